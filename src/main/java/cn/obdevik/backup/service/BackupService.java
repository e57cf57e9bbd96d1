/*
 * Builds connection settings either from the MongoDB properties or from the JDBC datasource
 * properties, and schedules them with the scheduled-task component. On each run it creates an
 * executor for the database type and has it write a dump under the working directory. The dump is
 * then mailed as an attachment. When backups are disabled, startup schedules nothing. The executor
 * gets a StringBuilder seeded with the base path, and the attached file is whatever that builder
 * holds after the executor returns.
 */
package cn.obdevik.backup.service;

import cn.obdevik.backup.config.BackupProperties;
import cn.obdevik.backup.executor.BackupExecutor;
import cn.obdevik.backup.executor.DatabaseEnum;
import cn.obdevik.backup.executor.DatabaseParam;
import cn.obdevik.backup.scheduler.BackupScheduledTask;
import cn.obdevik.common.framework.mail.bo.Attachment;
import cn.obdevik.common.framework.mail.bo.SendMailBO;
import cn.obdevik.common.framework.mail.core.MailExecutor;
import cn.obdevik.common.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class BackupService {
    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    @Resource
    private BackupProperties backupProperties;
    @Resource
    private MongoProperties mongoProperties;
    @Resource
    private MailExecutor mailExecutor;
    @Resource
    private DataSourceProperties dataSourceProperties;

    @Resource
    private BackupScheduledTask backupScheduledTask;


    @PostConstruct
    public void init() {
        if (!backupProperties.getEnable()) {
            return;
        }
        // The parameters are read once at startup, and this same DatabaseParam object is handed to
        // the scheduler.
        DatabaseParam param = buildDatabaseParam();
        log.info("初始化数据库备份计划：{},周期：{}", param, backupProperties.getCron());
        // 按配置的 Cron 表达式设置定时备份任务
        scheduleTaskAtSpecificTime(param, backupProperties.getCron());


    }

    // 使用 CronTrigger 设置一个定时任务
    public void scheduleTaskAtSpecificTime(DatabaseParam param, int hour, int minute) {
        // 使用 Cron 表达式设置任务每天在指定时间（秒 分 时 日 月 星期）运行
        Trigger trigger = new CronTrigger(String.format("0 %d %d * * *", minute, hour));  // 每天 HH:mm 执行
        // With hour 2 and minute 30 the expression is "0 30 2 * * *", which fires at 02:30:00
        // every day.
        backupScheduledTask.scheduleTask(param, trigger);
    }

    /**
     * The cron text must use Spring's six-field form, and CronTrigger rejects an invalid
     * expression with an IllegalArgumentException.
     */
    public void scheduleTaskAtSpecificTime(DatabaseParam param, String cron) {
        // 使用给定的 Cron 表达式设置定时任务
        Trigger trigger = new CronTrigger(cron);
        backupScheduledTask.scheduleTask(param, trigger);
    }

    public void backup(DatabaseParam param) {

        BackupExecutor executor = getBackupExecutorByType(param);
        // With user.dir "/app" and a configured path "backup", the builder starts as
        // "/app/backup".
        String path = System.getProperty("user.dir") + File.separator + backupProperties.getPath();
        StringBuilder builder = new StringBuilder(path);
        executor.backup(builder);
        log.info("数据库备份执行成功：{}", builder);
        // The mail is sent only if the executor returns normally, and an exception from it skips
        // both the log line and the mail.
        sendMail(builder.toString(), param);

    }

    /**
     * A type with no enum entry fails at once. Otherwise a new executor is created for every call
     * through its public constructor that takes a DatabaseParam, and any reflection failure is
     * wrapped in a RuntimeException.
     */
    public BackupExecutor getBackupExecutorByType(DatabaseParam param) {
        DatabaseEnum databaseEnum = DatabaseEnum.getExecutorByType(param.getType());
        if (databaseEnum == null) {
            throw new RuntimeException("未找到数据库类型");
        }
        try {

            return databaseEnum.getClazz().getConstructor(DatabaseParam.class).newInstance(param);
        } catch (Exception e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Rebuilds the parameters from the current properties and runs one backup now on the calling
     * thread, without checking the enable flag.
     */
    public void backupTest() {
        DatabaseParam param = buildDatabaseParam();
        backup(param);
    }


    private void sendMail(String path, DatabaseParam param) {
        // No mail is sent without a recipient or a path.
        if (StringUtils.isBlank(param.getEmail()) || StringUtils.isBlank(path)) {
            return;
        }
        SendMailBO sendMailBO = new SendMailBO();
        sendMailBO.setTo(param.getEmail());
        sendMailBO.setSubject("【数据库备份】" + param.getDatabaseName());
        sendMailBO.setSimple(false);
        sendMailBO.setContent("数据库备份");
        // The attachment is named after the last segment of the path.
        File file = new File(path);
        Attachment attachment = new Attachment();
        attachment.setName(file.getName());
        attachment.setFile(file);
        sendMailBO.setAttachment(Collections.singletonList(attachment));
        mailExecutor.sendMail(sendMailBO);

    }

    private String getDatabaseName(String url) {
        String[] urlParts = url.split("/");
        return urlParts[urlParts.length - 1].split("\\?")[0];
    }

    private String getType(String url) {
        String[] urlParts = url.split(":");
        return urlParts[1];
    }


    private DatabaseParam buildDatabaseParam() {
        DatabaseParam param = new DatabaseParam();
        // Any database type other than "mongodb" is read from the JDBC datasource.
        switch (backupProperties.getDatabaseType()) {
            case "mongodb" -> {
                param.setDatabaseName(mongoProperties.getMongoClientDatabase());
                param.setType("mongodb");
                param.setUrl(buildMongoDBUri());
                param.setUsername(mongoProperties.getUsername());
                // The char[] password becomes a String, and a missing password stays null.
                param.setPassword(mongoProperties.getPassword() != null ? String.copyValueOf(mongoProperties.getPassword()) : null);
            }
            default -> {

                param.setDatabaseName(getDatabaseName(dataSourceProperties.getUrl()));
                param.setType(getType(dataSourceProperties.getUrl()));
                param.setUrl(dataSourceProperties.getUrl());
                param.setDriver(dataSourceProperties.getDriverClassName());
                param.setUsername(dataSourceProperties.getUsername());
                param.setPassword(dataSourceProperties.getPassword());

            }
        }
        // The recipient is set for both branches.
        param.setEmail(backupProperties.getEmail());
        return param;
    }

    private String buildMongoDBUri() {
        // A configured URI is used as it is. Otherwise credentials (URL-encoded) are only given with a
        // username, unset host and port take the driver's defaults, and authSource falls back to "admin".
        if (mongoProperties.getUri() != null) {
            return mongoProperties.getUri();
        }
        // A username with no password still yields "user:@".
        char[] password = mongoProperties.getPassword() != null ? mongoProperties.getPassword() : new char[0];
        return String.format("mongodb://%s%s:%d/%s?authSource=%s",
                mongoProperties.getUsername() == null ? "" : URLEncoder.encode(mongoProperties.getUsername(), StandardCharsets.UTF_8)
                        + ":" + URLEncoder.encode(String.copyValueOf(password), StandardCharsets.UTF_8) + "@",
                mongoProperties.getHost() != null ? mongoProperties.getHost() : "localhost",
                mongoProperties.getPort() != null ? mongoProperties.getPort() : MongoProperties.DEFAULT_PORT,
                mongoProperties.getMongoClientDatabase(),
                mongoProperties.getAuthenticationDatabase() != null ? mongoProperties.getAuthenticationDatabase() : "admin");
    }


}
