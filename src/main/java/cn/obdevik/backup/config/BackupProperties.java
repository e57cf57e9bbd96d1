/*
 * Holds the settings that Spring Boot binds from the backup prefix of the configuration, so a
 * field stays null until its key is given. Other beans read the values through the getters. The
 * setters also let code change a value at run time, as the tests do with databaseType, and the
 * change is visible to every bean sharing this instance.
 */
package cn.obdevik.backup.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 备份配置
 * 对应配置文件中 backup 前缀的各项
 */
@Component
@ConfigurationProperties(prefix = "backup")
public class BackupProperties {
    /** 启动时是否设置定时备份 */
    private Boolean enable;
    /** 定时备份的 Cron 表达式 */
    private String cron;
    /** 备份目录，相对于工作目录 */
    private String path;
    /** 备份邮件收件人 */
    private String email;
    /** 数据库类型：mysql 或 mongodb */
    private String databaseType;

    /**
     * Boolean, not boolean, so an absent key gives null rather than false, and unboxing it without
     * a check throws NullPointerException.
     */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }
}
