// Part of the HTTP stand-in (see HttpStandIn): the update server's endpoints (app update, robot firmware, robot file sync).
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Answers from the files under dataDir, laid out as
 * <pre>
 *   app/&lt;package_name&gt;/&lt;versionCode&gt;/&lt;name&gt;.apk        (optional update_detail.txt beside it)
 *   stm/&lt;series&gt;/&lt;verName&gt;/&lt;FileName&gt;                  (STM32, STM8 "H0_STM8_RGB", F1/F2; FileName unique)
 *   sync/&lt;model&gt;/&lt;lang&gt;/&lt;version&gt;/&lt;name&gt;.json + media files (model lower case: m0, m1_1, c0 ...)
 * </pre>
 * The newest version folder is offered when the caller's version is older; otherwise the answer is "no update".
 * Sizes and CRC32 are computed from the files. Files are served with Content-Length (HEAD and "Range: bytes=N-" too).
 */
class UpdateEndpoints {

    private static final Gson GSON = new Gson();

    static void register(HttpServer server, final File dataDir) {
        if (isEmpty(dataDir)) {
            writeDefaultSet(dataDir);
        }
        // A: app update check
        HttpHandler appUpdate = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = params(ex);
                String pkg = p.get("package_name");
                if (pkg == null || !plain(pkg)) {
                    sendJson(ex, 400, map("code", 0, "msg", "package_name missing"));
                    return;
                }
                File verDir = newest(new File(dataDir, "app/" + pkg));
                File apk = verDir == null ? null : firstFile(verDir, ".apk");
                if (apk == null || compareVersion(p.get("version_code"), verDir.getName()) >= 0) {
                    log("app update " + pkg + " " + p.get("version_code") + ": no update");
                    sendJson(ex, 200, map("code", 0, "msg", "no update"));
                    return;
                }
                File detail = new File(verDir, "update_detail.txt");
                String text = detail.isFile() ? new String(read(detail), StandardCharsets.UTF_8)
                        : "Version " + verDir.getName();
                String url = base(ex) + "/app/" + pkg + "/" + verDir.getName() + "/" + apk.getName();
                log("app update " + pkg + " " + p.get("version_code") + " -> " + verDir.getName() + " " + url);
                sendJson(ex, 200, map("code", 1, "apk_url", url, "force_update", 0, "update_detail", text));
            }
        };
        server.createContext("/api/appstore/updateandnews", appUpdate);
        server.createContext("/api/appstore/apps/updateandnews", appUpdate);

        // B (GET, query) and C (POST, form): firmware check, same path, flat bean keys plus a "data" copy
        server.createContext("/api/stm", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (!path.equals("/api/stm") && !path.equals("/api/stm/")) {
                    sendStatus(ex, 404);
                    return;
                }
                Map<String, String> p = params(ex);
                String series = p.get("series");
                String verName = p.get("verName");
                File verDir = series == null || !plain(series) ? null : newest(new File(dataDir, "stm/" + series));
                File fw = verDir == null ? null : firstFile(verDir, "");
                Map<String, Object> info;
                if (fw == null || compareVersion(verName, verDir.getName()) >= 0) {
                    // the same fields as an offer, with no file in them
                    info = map("code", "0", "verName", verName, "FileLen", "0", "FileCrc", "0", "FileName", "");
                    log("firmware " + series + " " + verName + ": no update" + asked(ex));
                } else {
                    info = map("code", "1", "verName", verDir.getName(), "FileLen", String.valueOf(fw.length()),
                            "FileCrc", String.valueOf(crc32(fw)), "FileName", fw.getName());
                    log("firmware " + series + " " + verName + " -> " + verDir.getName() + " " + fw.getName() + asked(ex));
                }
                Map<String, Object> body = new LinkedHashMap<>(info);
                body.put("data", info);
                sendJson(ex, 200, body);
            }
        });

        // D: robot file list (newest version's JSON and media URLs)
        server.createContext("/api/v1/stm/file/sync/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = params(ex);
                String model = lower(p.get("model"));
                String lang = p.get("lang");
                String version = p.get("version");
                File verDir = plain(model) && plain(lang) ? newest(new File(dataDir, "sync/" + model + "/" + lang)) : null;
                if (verDir == null) {
                    log("sync version " + model + " " + lang + " " + version + ": unknown");
                    sendJson(ex, 200, map("code", 0, "model", model, "lang", lang, "ver_name", number(version)));
                    return;
                }
                boolean newer = compareVersion(version, verDir.getName()) < 0;
                List<String> list = new ArrayList<>();
                if (newer) {
                    for (File f : files(verDir)) {
                        if (!f.getName().endsWith(".json")) {
                            list.add(base(ex) + "/sync/" + model + "/" + lang + "/" + verDir.getName() + "/" + f.getName());
                        }
                    }
                }
                log("sync version " + model + " " + lang + " " + version + " -> " + verDir.getName() + " files " + list.size());
                sendJson(ex, 200, map("code", newer ? 1 : 0, "model", model, "lang", lang, "ver_name", number(verDir.getName()),
                        "json_data", jsonText(verDir), "sync_list", list));
            }
        });

        // E: the robot's JSON (the version asked for when held, else the newest)
        server.createContext("/api/v1/stm/file/sync/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> p = params(ex);
                String model = lower(p.get("model"));
                String lang = p.get("lang");
                String version = p.get("version");
                if (!plain(model) || !plain(lang)) {
                    sendStatus(ex, 404);
                    return;
                }
                File langDir = new File(dataDir, "sync/" + model + "/" + lang);
                File verDir = version != null && plain(version) && new File(langDir, version).isDirectory()
                        ? new File(langDir, version) : newest(langDir);
                if (verDir == null || jsonText(verDir) == null) {
                    log("sync json " + model + " " + lang + " " + version + ": unknown");
                    sendStatus(ex, 404);
                    return;
                }
                log("sync json " + model + " " + lang + " " + version + " -> " + verDir.getName());
                sendJson(ex, 200, map("code", 1, "model", model, "lang", lang, "version", number(verDir.getName()),
                        "json_data", jsonText(verDir)));
            }
        });

        // F: firmware file by name (any series)
        server.createContext("/stmfile/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String name = ex.getRequestURI().getPath().substring("/stmfile/".length());
                File found = null;
                if (plain(name)) {
                    for (File series : files(new File(dataDir, "stm"))) {
                        for (File ver : files(series)) {
                            File f = new File(ver, name);
                            if (f.isFile()) {
                                found = f;
                            }
                        }
                    }
                }
                sendFile(ex, found);
            }
        });

        // G and H: the APK and the robot files, by their path under dataDir
        HttpHandler files = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                File f = null;
                if (!Arrays.asList(path.split("/")).contains("..")) {
                    f = new File(dataDir, path.substring(1));
                }
                sendFile(ex, f);
            }
        };
        server.createContext("/app/", files);
        server.createContext("/sync/", files);
    }

    // ---- state

    private static boolean isEmpty(File dir) {
        String[] names = dir.list();
        return names == null || names.length == 0;
    }

    /** A small made-up set so that a run has something to serve. */
    private static void writeDefaultSet(File dataDir) {
        try {
            write(new File(dataDir, "app/com.dratafen.CRobotgplay/2/CRobotgplay-2.apk"), bytes("apk", 4096));
            write(new File(dataDir, "app/com.dratafen.CRobotgplay/2/update_detail.txt"),
                    "Version 2: robot connection fixes.".getBytes(StandardCharsets.UTF_8));
            for (String series : new String[]{"C0", "M0", "M1_1", "M2_1", "H0", "H1"}) {
                String ver = "02.00.00.00";
                write(new File(dataDir, "stm/" + series + "/" + ver + "/" + series + "_" + ver + ".bin"), bytes(series, 8192));
            }
            write(new File(dataDir, "stm/H0_STM8_RGB/02.00.00/H0_STM8_RGB_02.00.00.bin"), bytes("stm8", 2048));
            for (String f : new String[]{"F1", "F2"}) {
                write(new File(dataDir, "stm/" + f + "/01.00.01/DrataFen_" + f + "_V01.00.01_2026_12_16.bin"), bytes(f, 4096));
            }
            for (String model : new String[]{"m0", "m1_1", "m2_1", "c0"}) {
                for (String lang : new String[]{"cn", "en"}) {
                    String name = model + "_" + lang + "_2";
                    File dir = new File(dataDir, "sync/" + model + "/" + lang + "/2");
                    write(new File(dir, name + ".json"), ("{\"model\":\"" + model + "\",\"lang\":\"" + lang
                            + "\",\"version\":2,\"files\":[\"hello.mp3\",\"dance.mp3\"]}").getBytes(StandardCharsets.UTF_8));
                    write(new File(dir, "hello.mp3"), bytes(name + "hello", 3000));
                    write(new File(dir, "dance.mp3"), bytes(name + "dance", 5000));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("update stand-in: can't write " + dataDir, e);
        }
    }

    private static byte[] bytes(String seed, int len) {
        byte[] b = new byte[len];
        int h = seed.hashCode();
        for (int i = 0; i < len; i++) {
            h = h * 1103515245 + 12345;
            b[i] = (byte) (h >>> 16);
        }
        return b;
    }

    private static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    private static File[] files(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) {
            return new File[0];
        }
        Arrays.sort(fs);
        return fs;
    }

    /** The version folder with the highest version, or null. */
    private static File newest(File dir) {
        File best = null;
        for (File f : files(dir)) {
            if (f.isDirectory() && (best == null || compareVersion(best.getName(), f.getName()) < 0)) {
                best = f;
            }
        }
        return best;
    }

    private static File firstFile(File dir, String suffix) {
        for (File f : files(dir)) {
            if (f.isFile() && f.getName().endsWith(suffix) && !f.getName().equals("update_detail.txt")) {
                return f;
            }
        }
        return null;
    }

    private static String jsonText(File verDir) throws IOException {
        File json = firstFile(verDir, ".json");
        return json == null ? null : new String(read(json), StandardCharsets.UTF_8);
    }

    /** Dotted numeric versions, part by part; a missing or unreadable version counts as oldest. */
    static int compareVersion(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0;
            long q = i < y.length ? num(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Object number(String s) {
        return s != null && s.matches("\\d{1,9}") ? (Object) Integer.valueOf(s) : s;
    }

    static long crc32(File f) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(read(f));
        return crc.getValue();
    }

    private static byte[] read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean plain(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\")
                && !name.equals(".") && !name.equals("..");
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    // ---- HTTP

    /** Query parameters plus the body's fields (form, JSON or multipart). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int i = part.indexOf("name=\"");
                int head = part.indexOf("\r\n\r\n");
                if (i >= 0 && head > i) {
                    String name = part.substring(i + 6, part.indexOf('"', i + 6));
                    String value = part.substring(head + 4);
                    p.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            }
        } else if (text.trim().startsWith("{")) {
            Map<String, Object> m = GSON.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Object v = e.getValue();
                p.put(e.getKey(), v instanceof Double && (Double) v == Math.rint((Double) v)
                        ? String.valueOf(((Double) v).longValue()) : v == null ? null : String.valueOf(v));
            }
        } else {
            parseForm(text, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!k.isEmpty()) {
                p.put(k, v);
            }
        }
    }

    /** "http://host:port" as the caller reached this server. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    /** " (GET host/path)", to tell the firmware checks of different callers apart. */
    private static String asked(HttpExchange ex) {
        return " (" + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath() + ")";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void sendStatus(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            log("file " + ex.getRequestURI().getPath() + ": not found");
            sendStatus(ex, 404);
            return;
        }
        long len = f.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Math.min(len, Long.parseLong(range.substring(6, range.indexOf('-'))));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = range != null && from > 0 ? 206 : 200;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len - from));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        log("file " + ex.getRequestURI().getPath() + " " + (len - from) + " bytes");
        ex.sendResponseHeaders(status, len - from == 0 ? -1 : len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void log(String s) {
        System.out.println("update stand-in: " + s);
    }
}
