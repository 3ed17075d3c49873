/*
 * Stand-in for the game's servers: the website's sign-in and session API, the CDN, and the
 * native-update host. It serves a data folder on 127.0.0.1 with the JDK's own HTTP server:
 *   GET  /cdn/version.txt, /cdn/files/<path>     the files as they are
 *   GET  /cdn/manifest.txt                       "path|size|crc32-hex" for every file under cdn/files
 *   GET  /app/login?ret=android&device=…[&u=NAME] a name form, or a new token and a redirect to
 *                                                branenix://login?u=NAME&t=TOKEN (no password check)
 *   POST /app/api/check, /app/api/logout         {"u":…,"t":…}: {"ok":true|false}; logout forgets it
 *   GET  /apk/native/native.txt                  "VERSION SIZE CRC32-HEX API" of apk/native/libmain.so,
 *                                                VERSION and API from apk/native/release.txt
 *   GET  /apk/native/libmain.so                  the file
 * Run: java -cp target/test-classes com.branenix.stubs.StubServer DATA_DIR [PORT]
 */
package com.branenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class StubServer {
    static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    final Path data;
    final HttpServer http;
    /** Issued tokens that are not logged out, each with the user it was issued to. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    public StubServer(File data, int port) throws IOException {
        this.data = data.toPath().toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Base address, such as http://127.0.0.1:8080 */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/cdn/manifest.txt")) send(x, 200, manifest().getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/apk/native/native.txt")) nativeInfo(x);
            else if (path.equals("/app/login")) login(x);
            else if (path.equals("/app/api/check") || path.equals("/app/api/logout")) session(x, path.endsWith("logout"));
            else if (path.equals("/cdn/version.txt") || path.startsWith("/cdn/files/") || path.equals("/apk/native/libmain.so")) file(x, path.substring(1));
            else send(x, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            send(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    void file(HttpExchange x, String relative) throws IOException {
        Path f = data.resolve(relative).normalize();
        if (!f.startsWith(data) || !Files.isRegularFile(f)) send(x, 404, "not found".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, Files.readAllBytes(f));
    }

    String manifest() throws IOException {
        Path files = data.resolve("cdn/files");
        try (Stream<Path> all = Files.walk(files)) {
            List<Path> list = all.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            StringBuilder out = new StringBuilder();
            for (Path f : list) {
                byte[] b = Files.readAllBytes(f);
                out.append(files.relativize(f).toString().replace(File.separatorChar, '/'))
                   .append('|').append(b.length).append('|').append(crc(b)).append('\n');
            }
            return out.toString();
        }
    }

    void nativeInfo(HttpExchange x) throws IOException {
        Path lib = data.resolve("apk/native/libmain.so"), release = data.resolve("apk/native/release.txt");
        if (!Files.isRegularFile(lib) || !Files.isRegularFile(release)) { send(x, 404, new byte[0]); return; }
        String[] versionApi = Files.readString(release).trim().split("\\s+");
        byte[] b = Files.readAllBytes(lib);
        send(x, 200, (versionApi[0] + " " + b.length + " " + crc(b) + " " + versionApi[1] + "\n").getBytes(StandardCharsets.UTF_8));
    }

    void login(HttpExchange x) throws IOException {
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String user = q.get("u");
        if (user == null || user.isEmpty()) {
            String page = "<html><body><h1>Sign in</h1><form method=\"get\" action=\"/app/login\">"
                    + "<input type=\"hidden\" name=\"ret\" value=\"" + html(q.getOrDefault("ret", "")) + "\">"
                    + "<input type=\"hidden\" name=\"device\" value=\"" + html(q.getOrDefault("device", "")) + "\">"
                    + "Name: <input name=\"u\"> <button>Sign in</button></form></body></html>";
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(x, 200, page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 10; i++) token.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        sessions.put(token.toString(), user);
        x.getResponseHeaders().set("Location", "branenix://login?u=" + enc(user) + "&t=" + token);
        send(x, 302, new byte[0]);
    }

    void session(HttpExchange x, boolean logout) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String u = json(body, "u"), t = json(body, "t");
        boolean ok = u != null && t != null && u.equals(sessions.get(t));
        if (ok && logout) sessions.remove(t);
        x.getResponseHeaders().set("Content-Type", "application/json");
        send(x, 200, ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8));
    }

    static String json(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new ConcurrentHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String html(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }

    static String crc(byte[] b) { CRC32 c = new CRC32(); c.update(b); return Long.toHexString(c.getValue()); }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server on " + s.url() + " serving " + s.data);
        System.out.println("Point the app at it: -Dbranenix.site=" + s.url() + " -Dbranenix.native=" + s.url() + "/apk/native/");
    }
}
