/*
 * Dumps one MongoDB database into a timestamped script of shell commands: a use line, then for
 * each collection a createCollection call followed by one insert per document in extended JSON.
 * backup opens a client from the URL in the parameters, writes the file under the given directory,
 * and closes the client in a finally block. The client and database handles are fields set by
 * connectMongo, so exportAllCollections depends on connectMongo running first. The caller's path
 * builder is extended in place to the full file path.
 */
package cn.obdevik.backup.executor.impl;

import cn.obdevik.backup.executor.BackupExecutor;
import cn.obdevik.backup.executor.DatabaseParam;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bson.Document;
import org.bson.json.JsonWriterSettings;

/**
 * MongoDB 备份执行器实现类
 * 实现 BackupExecutor 接口，用于备份 MongoDB 数据库
 * 将所有集合和数据导出为 JavaScript 格式的文件
 */
public class MongoBackupExecutor implements BackupExecutor {
    /**
     * Supplies the connection URL and database name. It must come through the one-argument
     * constructor, because connectMongo reads it directly.
     */
    private DatabaseParam databaseParam;

    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;

    /**
     * 构造函数
     *
     * @param params 数据库连接参数
     */
    public MongoBackupExecutor(DatabaseParam params) {
        this.databaseParam = params;
    }

    public MongoBackupExecutor() {
    }

    /**
     * 执行 MongoDB 备份操作
     * 连接 MongoDB → 导出所有集合和数据 → 关闭连接
     *
     * @param path 备份文件输出路径
     */
    @Override
    public void backup(StringBuilder path) {
        try {
            connectMongo();
            exportAllCollections(path);
        } finally {
            // The client is still null if MongoClients.create threw, so it is checked before
            // closing.
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
    }

    /**
     * 连接 MongoDB 数据库
     * 创建 MongoDB 客户端和数据库实例
     */
    private void connectMongo() {
        String uri = databaseParam.getUrl();
        mongoClient = MongoClients.create(uri);
        mongoDatabase = mongoClient.getDatabase(databaseParam.getDatabaseName());
    }

    /**
     * 导出所有集合和数据到文件
     * 生成 JavaScript 格式的备份文件，包含创建集合和插入数据的命令
     *
     * @param path 备份文件输出路径基准
     */
    private void exportAllCollections(StringBuilder path) {
        // 获取当前时间字符串并拼接路径
        String dateString = getDateString();
        String dbName = databaseParam.getDatabaseName();
        String fileName = dbName + "_" + dateString + ".js";
        // Rejects a database name that would move the file into another directory. For the name
        // x/y, the file name x/y_<time>.js has getName y_<time>.js, which differs, so this throws.
        if (!new File(fileName).getName().equals(fileName)) {
            throw new IllegalArgumentException("Invalid database name: " + dbName);
        }
        // The caller's builder is mutated here, so after a backup it holds the full file path
        // rather than the directory.
        path.append(File.separator).append(fileName);

        File file = new File(path.toString());
        // If the directory cannot be created, the FileWriter below throws, and the catch wraps
        // that failure as a RuntimeException.
        file.getParentFile().mkdirs();

        // Opened in overwrite mode, so two backups within the same minute share a name and the
        // later one replaces the earlier.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            // 在文件开头选择数据库
            writer.write("use " + dbName + ";");
            writer.newLine();
            writer.newLine();

            // 获取MongoDB JSON输出格式化设置
            JsonWriterSettings writerSettings = JsonWriterSettings.builder()
                    .indent(false)
                    .build();

            // 遍历所有集合
            MongoIterable<String> collectionNames = mongoDatabase.listCollectionNames();
            for (String collectionName : collectionNames) {
                // 写入创建集合语句
                writer.write("db.createCollection(\"" + collectionName + "\");");
                writer.newLine();

                // 获取集合中的所有文档
                MongoCollection<Document> collection = mongoDatabase.getCollection(collectionName);
                FindIterable<Document> documents = collection.find();

                // 写入每个文档的插入语句
                for (Document doc : documents) {
                    // indent(false) keeps each document on one line, so every insert statement
                    // occupies exactly one line of the file.
                    String jsonStr = doc.toJson(writerSettings);
                    String insertStatement = "db.getCollection(\"" + collectionName + "\").insert(" + jsonStr + ");";
                    writer.write(insertStatement);
                    writer.newLine();
                }
                writer.newLine();
            }
        } catch (Exception e) {
            // Catches any failure, from the driver as well as from file IO, and keeps the original
            // exception as the cause.
            throw new RuntimeException("MongoDB \u93c1\u7248\u5d41\u7035\u714e\u56ad\u5bee\u509a\u7236: " + e.getMessage(), e);
        }
    }

    /**
     * 获取当前日期时间字符串
     * 格式：yyyyMMddHHmm
     *
     * @return 日期时间字符串
     */
    private String getDateString() {
        // Uses minute resolution in the JVM's default time zone. A new formatter is built on each
        // call, so no SimpleDateFormat instance is shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(new Date());
    }
}
