/*
 * Dumps one MySQL database over JDBC into a timestamped .sql file holding, for each table, a name
 * comment, its CREATE TABLE statement and one INSERT per row. backup runs connectSQL first, which
 * loads the driver, opens the connection, switches to the target catalog and keeps a shared
 * Statement in a field. It then runs exportAllTableSchemas, which lists tables with that shared
 * statement and opens separate statements for each table's DDL and rows. Identifiers go through
 * quoteIdentifier, and column values are rendered as SQL literals in exportDataToInsert.
 */
package cn.obdevik.backup.executor.impl;

import cn.obdevik.backup.executor.BackupExecutor;
import cn.obdevik.backup.executor.DatabaseParam;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

/**
 * MySQL 备份执行器实现类
 * 实现 BackupExecutor 接口，用于备份 MySQL 数据库
 * 支持导出表结构和数据，生成 SQL 格式的备份文件
 */
public class MySQLBackupExecutor implements BackupExecutor {
    private Connection connection = null;
    private Statement statement = null;
    /**
     * Read by every step for the driver class, URL, credentials and database name, so it must be
     * set through the one-argument constructor.
     */
    private DatabaseParam databaseParam;

    /**
     * 构造函数
     *
     * @param params 数据库连接参数
     */
    public MySQLBackupExecutor(DatabaseParam params) {
        this.databaseParam = params;
    }

    public MySQLBackupExecutor() {
    }

    /**
     * 执行 MySQL 备份操作
     * 连接数据库 → 导出表结构和数据 → 关闭连接
     *
     * @param path 备份文件输出路径
     */
    @Override
    public void backup(StringBuilder path) {
        // connectSQL must run first, because exportAllTableSchemas uses the connection and
        // statement fields it sets.
        try {
            this.connectSQL();
            this.exportAllTableSchemas(path);
            // This line is reached only after a successful export. The catch inside
            // exportAllTableSchemas closes the connection itself when its try block fails.
            this.connection.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 连接到 MySQL 数据库
     *
     * @throws SQLException 数据库连接异常
     */
    public void connectSQL() throws SQLException {
        try {
            // Loading and instantiating the driver class named in the parameters lets it register
            // with DriverManager before getConnection runs.
            Class.forName(databaseParam.getDriver()).newInstance();
            this.connection = DriverManager.getConnection(databaseParam.getUrl(), databaseParam.getUsername(), databaseParam.getPassword());
            // 表数据按表名查询，须切换到要备份的库
            this.connection.setCatalog(databaseParam.getDatabaseName());
            // This statement is kept in a field and reused by exportAllTableSchemas for the table
            // listing.
            this.statement = this.connection.createStatement();
        } catch (Exception e) {
            // Closes a connection that opened before a later step failed, then rethrows with only
            // the message text, so the original exception is not attached as the cause.
            if (this.connection != null) {
                this.connection.close();
            }
            throw new RuntimeException("\u9352\u6d98\u7f13\u93c1\u7248\u5d41\u6434\u64b9\u7e5b\u93ba\u30e5\u7d13\u752f\u9769\u7d30" + e.getMessage());
        }
    }

    /**
     * 导出所有表的结构和数据
     * 生成 SQL 格式的备份文件，包含创建表语句和插入数据语句
     *
     * @param path 备份文件输出路径基准
     * @throws SQLException 数据库操作异常
     */
    public void exportAllTableSchemas(StringBuilder path) throws SQLException {
        // 获取当前时间字符串并拼接路径
        String dateString = getDateString();
        String fileName = databaseParam.getDatabaseName() + "_" + dateString + ".sql";
        // Applies the same directory check as the Mongo executor: a name such as x/y yields a
        // different getName, so it throws before anything is written.
        if (!new File(fileName).getName().equals(fileName)) {
            throw new IllegalArgumentException("Invalid database name: " + databaseParam.getDatabaseName());
        }
        path.append(File.separator)
                .append(fileName);

        File file = new File(path.toString());
        file.getParentFile().mkdirs();

        // 创建文件写入器（覆盖模式，同一分钟内的再次备份不重复写入）
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            // Column 1 of each row is a table name.
            ResultSet resultSet = this.statement.executeQuery("SHOW TABLES FROM " + quoteIdentifier(databaseParam.getDatabaseName()));
            while (resultSet.next()) {
                // 获取当前表名
                String tableName = resultSet.getString(1);
                writer.write("/* \u741b\u3125\u6095\u951b\ufffd" + tableName + " */");
                writer.newLine();

                // 获取创建表的SQL语句
                Statement schemaStatement = this.connection.createStatement();
                // A separate statement is needed, because executing another query on the shared
                // statement would close resultSet while it is still being iterated.
                ResultSet schemaResultSet = schemaStatement.executeQuery("SHOW CREATE TABLE " +
                        quoteIdentifier(databaseParam.getDatabaseName()) +
                        "." +
                        quoteIdentifier(tableName));

                if (schemaResultSet.next()) {
                    // Column 2 of SHOW CREATE TABLE holds the DDL. The appended semicolon lets the
                    // file run as a script.
                    String createTableSQL = schemaResultSet.getString(2);
                    writer.write(createTableSQL + ";");
                    writer.newLine();

                    // 导出表数据
                    exportDataToInsert(tableName, writer);
                    writer.newLine();
                }

                // Closed after each table, so statements do not accumulate across many tables.
                schemaResultSet.close();
                schemaStatement.close();
            }
        } catch (Exception e) {
            this.connection.close();
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取当前日期时间字符串
     * 格式：yyyyMMddHHmm
     *
     * @return 日期时间字符串
     */
    private String getDateString(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(new Date());
    }

    /**
     * 将标识符用反引号包裹，并转义其中的反引号
     *
     * @param name 标识符
     * @return 带引号的标识符
     */
    private static String quoteIdentifier(String name) {
        // For example, my`t becomes `my``t`. String.valueOf turns null into the text null instead
        // of throwing.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * 导出表数据为 INSERT 语句
     *
     * @param tableName 表名
     * @param writer 文件写入器
     */
    private void exportDataToInsert(String tableName, BufferedWriter writer){
        try (Statement statement = this.connection.createStatement();
             ResultSet dataResultSet = statement.executeQuery("SELECT * FROM " + quoteIdentifier(tableName))) {
            ResultSetMetaData metaData = dataResultSet.getMetaData();
            // The column count is fixed for the whole table. An empty table produces no INSERT
            // lines.
            int columnCount = metaData.getColumnCount();

            // 遍历每一行数据
            while (dataResultSet.next()) {
                StringBuilder insertStatement = new StringBuilder();
                insertStatement.append("INSERT INTO ").append(quoteIdentifier(tableName)).append(" VALUES (");

                // 遍历每一列
                for (int i = 1; i <= columnCount; i++) {
                    Object value = dataResultSet.getObject(i);
                    // For example, bytes 0x0A and 0xFF become X'0aff', because HexFormat.of()
                    // writes lowercase digits without separators.
                    if (value instanceof byte[] bytes) {
                        // 二进制数据写为十六进制字面量，布尔值写为 1/0
                        insertStatement.append("X'").append(HexFormat.of().formatHex(bytes)).append("'");
                    } else if (value instanceof Boolean bool) {
                        // true becomes 1 and false becomes 0, written unquoted.
                        insertStatement.append(bool ? 1 : 0);
                    } else if (value != null) {
                        // 转义反斜杠和单引号，保证生成的语句可被执行
                        String escaped = value.toString().replace("\\", "\\\\").replace("'", "''");
                        insertStatement.append("'").append(escaped).append("'");
                    } else {
                        insertStatement.append("NULL");
                    }
                    // Adds a separator between columns but not after the last one.
                    if (i < columnCount) {
                        insertStatement.append(", ");
                    }
                }
                insertStatement.append(");");
                writer.write(insertStatement.toString());
                writer.newLine();
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
