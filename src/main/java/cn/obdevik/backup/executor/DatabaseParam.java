/*
 * Carries one backup's type, connection details, database name and optional mail recipient as
 * plain mutable properties, with no checks. Its property names match the form fields that the
 * tests post: type, url, driver, username, password, databaseName and email.
 */
package cn.obdevik.backup.executor;

/**
 * 数据库连接参数
 * 一次备份所需的类型、连接信息、数据库名与收件邮箱
 */
public class DatabaseParam {
    /**
     * Compared with the strings of DatabaseEnum, mysql or mongodb; any other value finds no
     * executor there.
     */
    private String type;
    private String url;
    private String driver;
    private String username;
    private String password;
    private String databaseName;
    /**
     * May be blank; the tests then expect no mail to be sent.
     */
    private String email;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
