/*
 * Stand-in for every server the app names (news feed, bet links, alerts, push server, sign-in,
 * community wall and poll comments). None of them can be reached here, and this is none of them:
 * it answers from what it is sent and from what it holds, seeded from stubs/data. It listens on
 * 127.0.0.1, ports 80 (http), 443 (https, key stubs/stubs-tls.p12) and 7777 (push); the app's JVM
 * finds it through stubs/hosts. Start it alone from the project's root, as root:
 *   java stubs/server/stubs/StubServer.java
 * The tests and the start command start it themselves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** Posts or comments in one answer of getCommunity and getPollComments. */
    static final int PAGE = 3;

    /** What the push server recorded, one "regId language" a registration. */
    public static final List<String> registrations = new ArrayList<>();

    static Path dir;
    static final Set<String> languages = new HashSet<>();
    static final Set<String> banned = new HashSet<>();
    static final List<String> links = new ArrayList<>();
    /** club, language, id, date, message, link */
    static final List<String[]> alerts = new ArrayList<>();
    /** Posts ("asm/en") and poll comments ("poll/ID"), each id, user, date, message, link. */
    static final Map<String, List<String[]>> threads = new HashMap<>();
    /** session cookie → user */
    static final Map<String, String> sessions = new HashMap<>();
    static int lastId;

    public static void main(String[] args) throws Exception {
        start(Paths.get("stubs"));
        System.out.println("stand-ins listening on 127.0.0.1:80, 443 and 7777");
    }

    /** Starts the stand-in once a JVM; later calls do nothing. */
    public static synchronized void start(Path stubs) throws Exception {
        if (dir != null) {
            return;
        }
        for (String line : Files.readAllLines(stubs.resolve("data/seed.txt"))) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "language": languages.add(f[1]); break;
                case "ban": banned.add(f[1]); break;
                case "link": links.add(f[1]); break;
                case "alert": alerts.add(new String[] {f[1], f[2], f[3], f[4], f[5], f[6]}); break;
                case "post": thread(f[1]).add(new String[] {f[2], f[3], f[4], f[5], f[6]}); break;
                default: break;
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stubpass".toCharArray();
        try (FileInputStream in = new FileInputStream(stubs.resolve("stubs-tls.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {https,
                HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0),
                HttpServer.create(new InetSocketAddress("127.0.0.1", 7777), 0)}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        dir = stubs;
    }

    static List<String[]> thread(String key) {
        return threads.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/selfoss/rss/")) {
                feed(ex, path.substring("/selfoss/rss/".length()));
            } else if (path.equals("/appli/lien-parier-android.php")) {
                StringBuilder xml = new StringBuilder("<links>");
                for (String link : links) {
                    xml.append("<link>").append(esc(link)).append("</link>");
                }
                send(ex, 200, "text/xml", xml.append("</links>").toString());
            } else if (path.equals("/gcm/register")) {
                register(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/_ah/login") && q.get("auth") != null) {
                String cookie = "SACSID=" + UUID.randomUUID();
                synchronized (StubServer.class) {
                    sessions.put(cookie, q.get("auth"));
                }
                ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; HttpOnly");
                ex.getResponseHeaders().add("Location", "/");
                send(ex, 302, "text/plain", "");
            } else if ((path.equals("/secure/notification") || path.startsWith("/secure/get"))
                    && !languages.contains(q.get("language"))) {
                send(ex, 404, "text/plain", "no such language");
            } else if (path.equals("/secure/notification")) {
                StringBuilder xml = new StringBuilder("<alerts>");
                for (String[] a : alerts) {
                    if (a[0].equals(q.get("club")) && a[1].equals(q.get("language"))) {
                        xml.append("<alert><id>").append(esc(a[2])).append("</id><message>").append(esc(a[4]))
                                .append("</message>").append(a[5].isEmpty() ? "" : "<link>" + esc(a[5]) + "</link>")
                                .append("<date>").append(esc(a[3])).append("</date></alert>");
                    }
                }
                send(ex, 200, "text/xml", xml.append("</alerts>").toString());
            } else if (path.equals("/secure/getCommunity")) {
                page(ex, "community", q.get("club") + "/" + q.get("language"), q.get("min"));
            } else if (path.equals("/secure/getPollComments")) {
                page(ex, "comment", "poll/" + q.get("pollId"), q.get("min"));
            } else if (path.equals("/secure/addCommunity")) {
                send(ex, 200, "text/plain", post(ex, q.get("club") + "/" + q.get("language"), q));
            } else if (path.equals("/secure/addPollComment")) {
                send(ex, 200, "text/plain", post(ex, "poll/" + q.get("pollId"), q));
            } else if (path.equals("/secure/addAbuse")) {
                send(ex, 200, "text/plain", report(ex, q.get("club") + "/" + q.get("language"), q.get("messageId")));
            } else if (path.equals("/secure/addAbusePollComment")) {
                send(ex, 200, "text/plain", report(ex, null, q.get("pollCommentId")));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The Atom feed held for that name, e.g. asm-en-1.xml. */
    static void feed(HttpExchange ex, String name) throws IOException {
        Path file = dir.resolve("data").resolve(name);
        if (!name.matches("asm-[a-z]+-\\d+\\.xml") || !Files.exists(file)) {
            send(ex, 404, "text/plain", "no such feed");
        } else {
            send(ex, 200, "application/atom+xml", Files.readString(file));
        }
    }

    static synchronized void register(HttpExchange ex, Map<String, String> f) throws IOException {
        String regId = f.getOrDefault("regId", "");
        if (regId.isEmpty() || !languages.contains(f.get("language"))) {
            send(ex, 400, "text/plain", "refused");
            return;
        }
        registrations.add(regId + " " + f.get("language"));
        System.out.println("push server recorded: " + regId + " " + f.get("language"));
        send(ex, 200, "text/plain", "ok");
    }

    /** One page of a thread, newest first, from offset min. */
    static synchronized void page(HttpExchange ex, String tag, String key, String min) throws IOException {
        List<String[]> items = new ArrayList<>(threads.getOrDefault(key, List.of()));
        items.sort((a, b) -> new Date(b[2]).compareTo(new Date(a[2])));
        int from = Math.min(min == null ? 0 : Integer.parseInt(min), items.size());
        StringBuilder xml = new StringBuilder("<" + tag + "s>");
        for (String[] i : items.subList(from, Math.min(from + PAGE, items.size()))) {
            xml.append('<').append(tag).append("><id>").append(esc(i[0])).append("</id><user>").append(esc(i[1]))
                    .append("</user><message>").append(esc(i[3])).append("</message>")
                    .append(i[4].isEmpty() ? "" : "<link>" + esc(i[4]) + "</link>")
                    .append("<date>").append(esc(i[2])).append("</date></").append(tag).append('>');
        }
        send(ex, 200, "text/xml", xml.append("</").append(tag).append("s>").toString());
    }

    /** The user of the request's session, or the answer that refuses it. */
    static String user(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null || header.isBlank()) {
            return "not logged in";
        }
        for (String cookie : header.split(";")) {
            String user = sessions.get(cookie.trim());
            if (user != null) {
                return banned.contains(user) ? "banish" : "=" + user;
            }
        }
        return "user unknown";
    }

    static synchronized String post(HttpExchange ex, String key, Map<String, String> q) {
        String user = user(ex);
        if (!user.startsWith("=")) {
            return user;
        }
        if (q.getOrDefault("message", "").isEmpty() || !threads.containsKey(key)) {
            return "failed";
        }
        thread(key).add(new String[] {"n" + ++lastId, user.substring(1), new Date().toGMTString(),
                q.get("message"), q.getOrDefault("link", "")});
        return "ok";
    }

    /** Accepts a report on a post of that thread, or on a poll comment when key is null. */
    static synchronized String report(HttpExchange ex, String key, String id) {
        String user = user(ex);
        if (!user.startsWith("=")) {
            return user;
        }
        for (Map.Entry<String, List<String[]>> t : threads.entrySet()) {
            if (key == null ? t.getKey().startsWith("poll/") : t.getKey().equals(key)) {
                for (String[] i : t.getValue()) {
                    if (i[0].equals(id)) {
                        return "ok";
                    }
                }
            }
        }
        return "failed";
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
