/*
 * Drives the /admin/backup endpoints over real HTTP on a random port, then checks what they leave:
 * files in DIR, mails held by GreenMail and the future held by BackupScheduledTask. The posted
 * MySQL parameters must reach the database that the JdbcTemplate fills. Stubs starts MongoDB and
 * SMTP servers once, and every test shares them. Each test starts with no DIR and a fresh
 * backup_t, and afterwards any schedule it left is cancelled.
 */
package cn.obdevik.backup;

import cn.obdevik.backup.config.BackupProperties;
import cn.obdevik.backup.scheduler.BackupScheduledTask;

import com.icegreen.greenmail.util.GreenMail;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.Stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * backup.path names the same folder as DIR, so the two must change together.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "backup.path=target/backup-test")
class BackupControllerTest {
    static final Path DIR = Path.of("target/backup-test");
    static MongoServer mongo;
    static GreenMail mail;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    BackupProperties backupProperties;
    @Autowired
    BackupScheduledTask backupScheduledTask;
    @Autowired
    MongoProperties mongoProperties;

    @BeforeAll
    static void startStandIns() {
        mongo = Stubs.mongo();
        mail = Stubs.mail();
    }

    @AfterAll
    static void stopStandIns() {
        mongo.shutdownNow();
        mail.stop();
    }

    @BeforeEach
    void setUp() {
        // Removing DIR lets backupFile see only this test's files and lets
        // refusesBadRequestsWritingNothing assert that DIR was never created.
        FileSystemUtils.deleteRecursively(DIR.toFile());
        jdbc.execute("DROP TABLE IF EXISTS backup_t");
        jdbc.execute("CREATE TABLE backup_t (id INT, name VARCHAR(20), flag BOOLEAN, data BLOB)");
        // Row 1 holds a quote and one backslash (the Java literal shows two), true and the bytes 0
        // and 'A'; row 2 holds NULLs and false.
        jdbc.update("INSERT INTO backup_t VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                1, "it's a\\b", true, new byte[] {0, 'A'}, 2, null, false, null);
    }

    @AfterEach
    void cancelSchedule() {
        // cancel(true) also interrupts a run in progress, so a per-second cron cannot write into
        // DIR during the next test.
        ScheduledFuture<?> future = scheduled();
        if (future != null) {
            future.cancel(true);
        }
    }

    /** POSTs the MySQL parameters of the test database, with the given fields in their place */
    ResponseEntity<String> post(String path, String... fields) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("type", "mysql");
        form.add("url", "jdbc:mysql://127.0.0.1:3306/test");
        form.add("driver", "com.mysql.cj.jdbc.Driver");
        form.add("username", "root");
        form.add("password", "");
        form.add("databaseName", "test");
        // fields are name and value pairs that replace the defaults: post("", "url", u) loops once
        // with i = 0; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.set(fields[i], fields[i + 1]);
        }
        return rest.postForEntity("/admin/backup" + path, form, String.class);
    }

    static Path backupFile(String suffix) throws Exception {
        // The stream must be closed. A missing DIR throws NoSuchFileException, and finding no
        // matching file throws NoSuchElementException.
        try (Stream<Path> files = Files.list(DIR)) {
            return files.filter(file -> file.toString().endsWith(suffix)).findFirst().orElseThrow();
        }
    }

    ScheduledFuture<?> scheduled() {
        return ScheduledBackupTest.scheduled(backupScheduledTask);
    }

    static void insertIntoMongo(String database) {
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:27017")) {
            client.getDatabase(database).getCollection("orders").insertOne(new Document("_id", 1).append("item", "pen"));
        }
    }

    @Test
    void backsUpMysqlDatabase() throws Exception {
        // the URL names no database: the tables are read from databaseName; a second backup overwrites the first
        post("", "url", "jdbc:mysql://127.0.0.1:3306/");
        ResponseEntity<String> response = post("", "url", "jdbc:mysql://127.0.0.1:3306/");

        assertEquals(200, response.getStatusCodeValue());
        assertTrue(response.getBody().contains("success"));
        String sql = Files.readString(backupFile(".sql"));
        // split yields one piece more than the number of matches, so 2 means the table is created
        // exactly once in the file.
        assertEquals(2, sql.split("CREATE TABLE `backup_t`").length);
        // Expected encoding: the quote doubled, the single backslash doubled, true as 1, the bytes
        // as X'0041', and id quoted like text.
        assertTrue(sql.contains("INSERT INTO `backup_t` VALUES ('1', 'it''s a\\\\b', 1, X'0041');"));
        assertTrue(sql.contains("INSERT INTO `backup_t` VALUES ('2', NULL, 0, NULL);"));
    }

    @Test
    void backsUpMongoDatabase() throws Exception {
        insertIntoMongo("shop");

        assertEquals(200, post("", "type", "mongodb", "url", "mongodb://127.0.0.1:27017", "databaseName", "shop")
                .getStatusCodeValue());
        // The whole script must match: a use line, a createCollection per collection, one JSON
        // insert per document, and blank lines between blocks.
        assertEquals("use shop;\n\ndb.createCollection(\"orders\");\n"
                        + "db.getCollection(\"orders\").insert({\"_id\": 1, \"item\": \"pen\"});\n\n",
                Files.readString(backupFile(".js")));
    }

    @Test
    void backsUpConfiguredDatabase() throws Exception {
        // A bare GET takes its parameters from the configuration; the type starts as mysql, which
        // the finally block restores.
        assertEquals(200, rest.getForEntity("/admin/backup", String.class).getStatusCodeValue());
        assertTrue(Files.readString(backupFile(".sql")).contains("CREATE TABLE `backup_t`"));

        // mongodb: spring.data.mongodb, with the user and password the stand-in checks
        insertIntoMongo("test");
        // These beans belong to the running application, so the next request sees the change, and
        // it must be undone for the other tests.
        backupProperties.setDatabaseType("mongodb");
        try {
            assertEquals(200, rest.getForEntity("/admin/backup", String.class).getStatusCodeValue());
            assertTrue(Files.readString(backupFile(".js")).contains("{\"_id\": 1, \"item\": \"pen\"}"));
            // then with no user, password, host or port set: no credentials, the driver's default address
            mongoProperties.setUsername(null);
            mongoProperties.setPassword(null);
            mongoProperties.setHost(null);
            mongoProperties.setPort(null);
            // With nothing set, the driver falls back to localhost:27017, where the in-memory
            // server admits clients that do not log in.
            assertEquals(200, rest.getForEntity("/admin/backup", String.class).getStatusCodeValue());
        } finally {
            backupProperties.setDatabaseType("mysql");
            mongoProperties.setUsername(Stubs.USER);
            mongoProperties.setPassword(Stubs.PASSWORD.toCharArray());
            mongoProperties.setHost("127.0.0.1");
            mongoProperties.setPort(27017);
        }
    }

    @Test
    void schedulesDailyBackup() {
        // Aims 90 minutes ahead, cut to a whole minute because only hour and minute are posted: at
        // 10:15:40 the target is 11:45:00.
        LocalDateTime at = LocalDateTime.now().plusMinutes(90).truncatedTo(ChronoUnit.MINUTES);
        post("/dayTiming", "hour", String.valueOf(at.getHour()), "minute", String.valueOf(at.getMinute()));

        // For 10:15:40 this is 5360 s; the 2 s margin covers the time spent on the request.
        long expected = Duration.between(LocalDateTime.now(), at).getSeconds();
        long delay = scheduled().getDelay(TimeUnit.SECONDS);
        assertTrue(Math.abs(delay - expected) <= 2, delay + " s instead of " + expected + " s");
    }

    @Test
    void schedulesCronBackupReplacingThePrevious() throws Exception {
        // Midnight on 1 January does not come during the test, so this schedule only gives a
        // future to be replaced.
        post("/timing", "cron", "0 0 0 1 1 *");
        ScheduledFuture<?> previous = scheduled();
        post("/timing", "cron", "* * * * * *");

        assertTrue(previous.isCancelled());
        Thread.sleep(2500);
        assertTrue(Files.readString(backupFile(".sql")).contains("CREATE TABLE `backup_t`"));
    }

    @Test
    void mailsTheBackupOnlyToAGivenAddress() throws Exception {
        // The GreenMail server is shared across tests, so it is cleared before counting.
        mail.purgeEmailFromAllMailboxes();
        // A blank address must still answer 200 but send nothing, so only the next request's mail
        // counts.
        assertEquals(200, post("", "email", " ").getStatusCodeValue());
        post("", "email", "someone@localhost");

        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("someone@localhost", messages[0].getAllRecipients()[0].toString());
        assertEquals("【数据库备份】test", messages[0].getSubject());
        // Part 0 is the text and part 1 the attachment, whose name must match a file in DIR that
        // starts with the database name.
        BodyPart attachment = ((MimeMultipart) messages[0].getContent()).getBodyPart(1);
        Path file = DIR.resolve(attachment.getFileName());
        assertTrue(file.getFileName().toString().startsWith("test_"));
        assertArrayEquals(Files.readAllBytes(file), attachment.getInputStream().readAllBytes());
    }

    @Test
    void refusesBadRequestsWritingNothing() {
        // Each request must fail with 500: an unknown type, no type, a name leading out of the
        // backup folder, and a closed port.
        assertEquals(500, post("", "type", "oracle").getStatusCodeValue());
        assertEquals(500, post("", "type", null).getStatusCodeValue());
        assertEquals(500, post("", "type", "mongodb", "url", "mongodb://127.0.0.1:27017", "databaseName", "../x")
                .getStatusCodeValue());
        assertEquals(500, post("", "url", "jdbc:mysql://127.0.0.1:1/test").getStatusCodeValue());
        assertFalse(Files.exists(DIR));
    }
}
