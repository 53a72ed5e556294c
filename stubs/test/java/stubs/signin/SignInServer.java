/*
 * Stand-in for the sign-in server, which can't be had here: a small HTTP server on 127.0.0.1
 * speaking the protocol the app's AuthManager and ApiUrls use (GET <base>?q=version|salt|login|
 * rank|logout, XML answers). Users come from a plain text file (name password rank). Each user
 * gets a random salt; the login hash is checked with Guava's murmur3, independently of the app's
 * own hashing.
 * Run: mvn -q test-compile exec:java -Dexec.args="[port (0 = any)] [users file]" (README)
 */
package stubs.signin;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    private static final class User {
        final String password;
        final int rank;
        final String salt;

        User(String password, int rank, String salt) {
            this.password = password;
            this.rank = rank;
            this.salt = salt;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SignInServer(int port, Path usersFile) throws IOException {
        SecureRandom random = new SecureRandom();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) {
                String salt = Long.toHexString(random.nextLong());
                users.put(fields[0], new User(fields[1], Integer.parseInt(fields[2]), salt));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path users = Path.of(args.length > 1 ? args[1] : "stubs/users.txt");
        SignInServer server = new SignInServer(port, users);
        server.start();
        System.out.println("Sign-in server at " + server.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** True while the session id is signed in. */
    public boolean isLive(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    // murmur3 (32 bit, seed 0) of the US-ASCII bytes, as lowercase hex of its little-endian bytes
    private static String hash(String text) {
        return Hashing.murmur3_32_fixed().hashString(text, StandardCharsets.US_ASCII).toString();
    }

    private static String expectedLoginHash(User user) {
        return hash(hash(user.password).toUpperCase() + user.salt).toUpperCase();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String q = query.getOrDefault("q", "");
        User user = users.get(query.getOrDefault("un", ""));
        String sid = query.getOrDefault("sid", "");
        switch (q) {
            case "version":
                reply(exchange, 200, "<version>1</version>");
                break;
            case "salt":
                if (user == null) {
                    reply(exchange, 404, "");
                } else {
                    reply(exchange, 200, "<salt>" + user.salt + "</salt>");
                }
                break;
            case "login":
                if (user == null || !expectedLoginHash(user).equals(query.get("pw"))) {
                    reply(exchange, 403, "");
                } else {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, query.get("un"));
                    reply(exchange, 200, "<sid>" + id + "</sid>");
                }
                break;
            case "rank":
                if (!sessions.containsKey(sid)) {
                    reply(exchange, 403, "");
                } else {
                    reply(exchange, 200, "<rank>" + users.get(sessions.get(sid)).rank + "</rank>");
                }
                break;
            case "logout":
                reply(exchange, sessions.remove(sid) == null ? 403 : 200, "");
                break;
            default:
                reply(exchange, 400, "");
                break;
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = ("<response>" + body + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
