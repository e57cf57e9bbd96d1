/*
 * Checks the backup that the application schedules at start from backup.enable and backup.cron.
 * With a per-second cron, a file must appear within 2.5 s, and with enable false the task must
 * hold no future. The static scheduled helper, shared with BackupControllerTest, reads the task's
 * private scheduledFuture field by reflection.
 */
package cn.obdevik.backup;

import cn.obdevik.backup.scheduler.BackupScheduledTask;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The backup that start-up schedules from the settings */
@SpringBootTest
@TestPropertySource(properties = {"backup.enable=true", "backup.cron=* * * * * *", "backup.path=target/backup-scheduled"})
class ScheduledBackupTest {
    @Autowired
    BackupScheduledTask backupScheduledTask;

    static ScheduledFuture<?> scheduled(BackupScheduledTask task) {
        return (ScheduledFuture<?>) ReflectionTestUtils.getField(task, "scheduledFuture");
    }

    @Test
    void backsUpConfiguredDatabaseOnSchedule() throws Exception {
        Thread.sleep(2500);
        // Stops the per-second job so that it writes nothing after the test.
        scheduled(backupScheduledTask).cancel(true);
        String[] files = new File("target/backup-scheduled").list();
        // list gives null for a missing folder; the file name must start with test_.
        assertTrue(files != null && files.length > 0 && files[0].startsWith("test_"));
    }

    @Nested
    @TestPropertySource(properties = "backup.enable=false")
    class Disabled {
        @Autowired
        BackupScheduledTask disabledTask;

        @Test
        void schedulesNothing() {
            assertNull(scheduled(disabledTask));
        }
    }
}
