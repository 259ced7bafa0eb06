/*
 * Serves session credentials and stored objects over loopback HTTP. handle routes each request;
 * credential accepts either a Bearer token or an MD5 Sign and records a new session token with its
 * fileKeys in sessions. A later PUT is stored only when its token's session lists the key and has
 * not expired.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in server (loopback, JDK only) for the app's backend and Tencent COS: GET /cos/credential (Bearer token)
 * and GET /sign (Sign header) hand out session credentials for the asked fileKeys; PUT /&lt;bucket&gt;/&lt;key&gt;
 * with such a session token (x-cos-security-token) stores the body in the folder, GET returns it.
 * Run: java -cp target/classes stubserver.CosStubServer &lt;port&gt; &lt;acceptedToken&gt; &lt;folder&gt;
 */
public class CosStubServer {

    private static final long VALIDITY_SECONDS = 30 * 60;

    private final HttpServer server;
    private final String acceptedToken;
    private final File folder;
    /** Session token to the keys it may write and its expiry in seconds. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private record Session(Set<String> keys, long expiredTime) {
    }

    public CosStubServer(int port, String acceptedToken, File folder) throws IOException {
        this.acceptedToken = acceptedToken;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CosStubServer server = new CosStubServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        server.start();
        System.out.println("CosStubServer on http://127.0.0.1:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("GET".equals(exchange.getRequestMethod()) && (path.equals("/cos/credential") || path.equals("/sign"))) {
                send(exchange, 200, credential(exchange, path.equals("/sign")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path);
            if ("PUT".equals(exchange.getRequestMethod())) {
                Session session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-cos-security-token")));
                String key = path.substring(path.indexOf('/', 1) + 1);
                // Only the session token, its key list and its expiry are checked here. Real COS
                // also verifies the request's Authorization signature, made with the temporary
                // secret key, which this stub never keeps or reads.
                if (session == null || !session.keys().contains(key) || now() >= session.expiredTime()) {
                    send(exchange, 403, new byte[0]);
                    return;
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                send(exchange, 200, new byte[0]);
            } else if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private String credential(HttpExchange exchange, boolean signed) {
        List<String> fileKeys = new ArrayList<>();
        String t = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("fileKeys")) {
                fileKeys.add(value);
            } else if (kv[0].equals("_t")) {
                t = value;
            }
        }
        boolean accepted;
        if (signed) {
            List<String> pairs = new ArrayList<>();
            for (String key : fileKeys) {
                pairs.add("fileKeys=" + key);
            }
            String text = String.join("&", pairs) + "&_t=" + t + "," + acceptedToken;
            accepted = md5Hex(text).equals(exchange.getRequestHeaders().getFirst("Sign"));
        } else {
            accepted = ("Bearer " + acceptedToken).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        }
        if (!accepted) {
            return "{\"code\":401,\"msg\":\"unauthorized\"}";
        }
        String sessionToken = random();
        long start = now();
        sessions.put(sessionToken, new Session(new HashSet<>(fileKeys), start + VALIDITY_SECONDS));
        return String.format("{\"code\":0,\"data\":{\"tmpSecretId\":\"%s\",\"tmpSecretKey\":\"%s\",\"sessionToken\":\"%s\","
                + "\"startTime\":%d,\"expiredTime\":%d}}", random(), random(), sessionToken, start, start + VALIDITY_SECONDS);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
