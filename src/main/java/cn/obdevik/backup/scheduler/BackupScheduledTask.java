/*
 * Runs database backups on a scheduler and keeps one live schedule per instance: each scheduleTask
 * call cancels the previous unfinished schedule, then registers a new one driven by the given
 * trigger.
 */
package cn.obdevik.backup.scheduler;

import cn.obdevik.backup.executor.DatabaseParam;
import cn.obdevik.backup.service.BackupService;

import java.util.concurrent.ScheduledFuture;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class BackupScheduledTask {

  private static final Logger log = LoggerFactory.getLogger(BackupScheduledTask.class);

  @Resource private ThreadPoolTaskScheduler backupTaskScheduler;

  /**
   * Handle of the latest schedule; null until the first call.
   */
  ScheduledFuture<?> scheduledFuture;

  @Resource private BackupService backupService;

  public void scheduleTask(DatabaseParam param, Trigger trigger) {
    Runnable task =
        () -> {
          log.info("");
          backupService.backup(param);
        };
    // 如果任务已经被调度并且在执行中，取消它
    if (scheduledFuture != null && !scheduledFuture.isDone()) {
      // Passing true also interrupts a backup that is running at that moment.
      scheduledFuture.cancel(true);
    }
    // 重新设置定时任务
    scheduledFuture = backupTaskScheduler.schedule(task, trigger);
  }
}
