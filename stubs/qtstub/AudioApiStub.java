/*
 * STAND-IN: the audio API and the SDK's log servers, which can't be had here. A small HTTP server
 * (com.sun.net.httpserver) on a loopback port that answers from stubs/catalogue.json:
 *  GET /auth/token?uin=&utk=                      sign-in: a token for any non-empty uin and utk
 *  GET /channels/{c}/programs/{p}/urls[?access_token=]  {"low":[..],"normal":[..],"high":[..],"super":[..]}
 *  GET /channels/{c}/live/urls                    the live channel's URLs, same shape
 * Statuses: 404 unknown channel or program, 401 unknown token, 410 the user's sign-in withdrawn,
 * 403 program closed to users, 402 paid program not bought. Billing answers unpaid: only a test's
 * own call to recordPurchase marks a program bought; withdraw is a test's call too.
 * As the log receiver (reached through http.proxyHost/http.proxyPort, since the SDK's log URLs are
 * fixed): a POST with X-QT-sec2 is a committed log, kept when X-QT-sec2 is the HMAC-MD5 of the body
 * followed by X-QT-sec3 under the key the stub was started with (200), refused (403) otherwise; a
 * POST to /logger.php is a gzip beacon, kept as text.
 */
package qtstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AudioApiStub implements HttpHandler {

    static class Program {
        int id;
        boolean fee;
        boolean closed;
        Map<String, List<String>> urls;
    }

    static class Channel {
        int id;
        List<Program> programs = Collections.emptyList();
        Map<String, List<String>> live;
    }

    static class Catalogue {
        List<Channel> channels;
    }

    /** A committed log as received: its headers and its decrypted text. */
    public static class ReceivedLog {
        public String deviceId;
        public String logType;
        public String text;
    }

    private final Catalogue catalogue;
    private final byte[] logKey;
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final Set<String> withdrawnUsers = ConcurrentHashMap.newKeySet();
    private final Set<String> purchases = ConcurrentHashMap.newKeySet();
    public final List<ReceivedLog> logs = new CopyOnWriteArrayList<>();
    public final List<String> beacons = new CopyOnWriteArrayList<>();
    public final AtomicInteger refusedLogs = new AtomicInteger();
    private HttpServer server;

    public AudioApiStub(String cataloguePath, byte[] logKey) throws IOException {
        try (Reader reader = new FileReader(cataloguePath, StandardCharsets.UTF_8)) {
            catalogue = new Gson().fromJson(reader, Catalogue.class);
        }
        this.logKey = logKey;
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's call: records that the user bought the program. */
    public void recordPurchase(String uin, int programId) {
        purchases.add(uin + "/" + programId);
    }

    /** A test's call: withdraws the user's sign-in; the user's tokens are refused from then on. */
    public void withdraw(String uin) {
        withdrawnUsers.add(uin);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status;
        Object answer = null;
        if (exchange.getRequestHeaders().containsKey("X-QT-sec2")) {
            status = receiveLog(exchange, body);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/logger.php")) {
            beacons.add(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8));
            status = 200;
        } else if (path.equals("/auth/token")) {
            String uin = query.get("uin");
            String utk = query.get("utk");
            if (uin == null || uin.isEmpty() || utk == null || utk.isEmpty()) {
                status = 401;
                answer = Collections.singletonMap("code", 401);
            } else {
                String token = UUID.randomUUID().toString();
                tokenUsers.put(token, uin);
                Map<String, Object> data = new HashMap<>();
                data.put("access_token", token);
                data.put("refresh_token", UUID.randomUUID().toString());
                data.put("user_id", uin);
                data.put("expires_in", 7200);
                Map<String, Object> token1 = new HashMap<>();
                token1.put("code", 0);
                token1.put("data", data);
                status = 200;
                answer = token1;
            }
        } else {
            String[] parts = path.split("/");
            Channel channel = parts.length > 2 && parts[1].equals("channels") ? findChannel(parts[2]) : null;
            if (channel != null && parts.length == 5 && parts[3].equals("live") && parts[4].equals("urls")
                    && channel.live != null) {
                status = 200;
                answer = channel.live;
            } else if (channel != null && parts.length == 6 && parts[3].equals("programs") && parts[5].equals("urls")) {
                Program program = findProgram(channel, parts[4]);
                String token = query.get("access_token");
                String uin = token == null ? null : tokenUsers.get(token);
                if (program == null) {
                    status = 404;
                } else if (token != null && uin == null) {
                    status = 401;
                } else if (uin != null && withdrawnUsers.contains(uin)) {
                    status = 410;
                } else if (program.closed) {
                    status = 403;
                } else if (program.fee && (uin == null || !purchases.contains(uin + "/" + program.id))) {
                    status = 402;
                } else {
                    status = 200;
                    answer = program.urls == null ? Collections.emptyMap() : program.urls;
                }
            } else {
                status = 404;
            }
        }
        byte[] out = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private int receiveLog(HttpExchange exchange, byte[] body) throws IOException {
        String mac = exchange.getRequestHeaders().getFirst("X-QT-sec2");
        String time = exchange.getRequestHeaders().getFirst("X-QT-sec3");
        try {
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(logKey, "HmacMD5"));
            hmac.update(body);
            StringBuilder hex = new StringBuilder();
            for (byte b : hmac.doFinal(time == null ? new byte[0] : time.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            if (!hex.toString().equals(mac)) {
                refusedLogs.incrementAndGet();
                return 403;
            }
            Cipher rc4 = Cipher.getInstance("RC4");
            rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(logKey, "RC4"));
            ReceivedLog log = new ReceivedLog();
            log.deviceId = exchange.getRequestHeaders().getFirst("X-QT-sec1");
            log.logType = exchange.getRequestHeaders().getFirst("X-QT-sec4");
            log.text = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(rc4.doFinal(body)))),
                    StandardCharsets.UTF_8);
            logs.add(log);
            return 200;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private Channel findChannel(String id) {
        for (Channel channel : catalogue.channels) {
            if (String.valueOf(channel.id).equals(id)) {
                return channel;
            }
        }
        return null;
    }

    private static Program findProgram(Channel channel, String id) {
        for (Program program : channel.programs) {
            if (String.valueOf(program.id).equals(id)) {
                return program;
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** java qtstub.AudioApiStub [port] [catalogue] [log key] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String cataloguePath = args.length > 1 ? args[1] : "stubs/catalogue.json";
        String key = args.length > 2 ? args[2] : "LOG_KEY_16_BYTES";
        AudioApiStub stub = new AudioApiStub(cataloguePath, key.getBytes(StandardCharsets.UTF_8));
        System.out.println("audio API stand-in and log receiver on http://127.0.0.1:" + stub.start(port));
    }
}
