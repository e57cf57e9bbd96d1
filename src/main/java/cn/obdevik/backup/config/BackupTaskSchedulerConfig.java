/*
 * Registers a Spring scheduler bean named backupTaskScheduler, so backup scheduling can look it up
 * by that name.
 */
package cn.obdevik.backup.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 备份任务调度器配置
 * 用于配置备份任务的调度执行器，设置线程池参数
 */
@Configuration
public class BackupTaskSchedulerConfig {
    @Bean(name = "backupTaskScheduler")
    public ThreadPoolTaskScheduler  customTaskScheduler() {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // With a pool size of 1, scheduled backups run one at a time on a single thread, and a
        // later trigger waits while an earlier backup is still running.
        threadPoolTaskScheduler.setPoolSize(1);
        threadPoolTaskScheduler.setThreadNamePrefix("BackupTaskScheduler-");
        return threadPoolTaskScheduler;
    }
}
