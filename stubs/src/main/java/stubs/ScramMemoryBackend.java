/*
 * Stand-in for MongoDB's authentication, which mongo-java-server lacks: the SCRAM-SHA-1
 * conversation (saslStart, saslContinue) for one user, on top of the in-memory backend.
 * Clients that don't authenticate are let in as they are.
 */
package stubs;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ScramMemoryBackend extends MemoryBackend {
    private static final int ITERATIONS = 4096;

    private record Conversation(String nonce, byte[] saltedPassword, String firstMessages) {
    }

    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    public ScramMemoryBackend(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        try {
            if (command.equals("saslStart")) {
                return saslStart(channel, query);
            }
            if (command.equals("saslContinue")) {
                return saslContinue(channel, query);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return super.handleCommand(channel, databaseName, command, query);
    }

    /** client-first "n,,n=user,r=nonce" answered by server-first "r=nonce,s=salt,i=count" */
    private Document saslStart(Channel channel, Document query) throws GeneralSecurityException {
        String clientFirst = payload(query);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        // This stub accepts only SCRAM-SHA-1 and checks the user whatever database the command
        // arrives on, whereas MongoDB also offers SCRAM-SHA-256 and keeps each user in one
        // authentication database.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism")) || !user.equals(attribute(clientFirstBare, "n"))) {
            throw authenticationFailed();
        }
        String nonce = attribute(clientFirstBare, "r") + encode(randomBytes(18));
        // This stub draws a new random salt for every conversation, whereas MongoDB sends the salt
        // stored with the user, which is the same at each login.
        byte[] salt = randomBytes(16);
        String serverFirst = "r=" + nonce + ",s=" + encode(salt) + ",i=" + ITERATIONS;
        // MongoDB's SCRAM-SHA-1 password is the hex MD5 of "user:mongo:password"
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
        byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
        conversations.put(channel, new Conversation(nonce, saltedPassword, clientFirstBare + "," + serverFirst));
        return reply(false, serverFirst);
    }

    /** client-final "c=biws,r=nonce,p=proof" answered by "v=signature" once the proof holds */
    private Document saslContinue(Channel channel, Document query) throws GeneralSecurityException {
        Conversation conversation = conversations.remove(channel);
        String clientFinal = payload(query);
        int proofAt = clientFinal.lastIndexOf(",p=");
        if (conversation == null || proofAt < 0 || !conversation.nonce().equals(attribute(clientFinal, "r"))) {
            throw authenticationFailed();
        }
        String authMessage = conversation.firstMessages() + "," + clientFinal.substring(0, proofAt);
        byte[] clientKey = hmac(conversation.saltedPassword(), "Client Key");
        byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
        byte[] proof = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
        for (int i = 0; i < clientKey.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(clientKey, proof)) {
            throw authenticationFailed();
        }
        byte[] serverSignature = hmac(hmac(conversation.saltedPassword(), "Server Key"), authMessage);
        return reply(true, "v=" + encode(serverSignature));
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
