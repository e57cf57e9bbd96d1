/*
 * Stand-in for the MongoDB and SMTP servers, which can't be had on this machine.
 * MongoDB: mongo-java-server, in memory, on 127.0.0.1:27017, with the user of application.yml.
 * SMTP: GreenMail on 127.0.0.1:3025; what arrived is read back over POP3 on 127.0.0.1:3110,
 * logging in as the recipient's address with any password.
 */
package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.bwaldvogel.mongo.MongoServer;

public class Stubs {
    /** spring.data.mongodb.username and password of application.yml */
    public static final String USER = "backup";
    public static final String PASSWORD = "backup";

    public static MongoServer mongo() {
        MongoServer server = new MongoServer(new ScramMemoryBackend(USER, PASSWORD));
        server.bind("127.0.0.1", 27017);
        return server;
    }

    public static GreenMail mail() {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();
        return greenMail;
    }

    public static void main(String[] args) throws InterruptedException {
        mongo();
        mail();
        System.out.println("MongoDB stand-in on 127.0.0.1:27017, SMTP on 127.0.0.1:3025, POP3 on 127.0.0.1:3110");
        Thread.currentThread().join();
    }
}
