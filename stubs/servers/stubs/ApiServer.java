// Stand-in for the app's remote HTTP API (what unnamed.ApiClient calls) and for the radio
// statistics endpoint (Radio.FetchStatsTask), for runs and tests on this machine only.
// Fixed data comes from stub-data.json (stubs/data, on the test class path); users live in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replies have the shape ApiClient.parseResponse reads: {"sukses":true|false,"message":...,"data":...}.
 * Where ApiClient reads data with getString and parses it again, data is JSON text (a string);
 * where it reads getJSONObject("data") (pesan_pergantian_nc, pesan_channel), data is an object.
 * Failures are still HTTP 200 with sukses false, so ApiClient shows the message.
 */
public final class ApiServer {

    private final Map<String, Object> data;
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, String>> ncRequests = new ArrayList<>();
    private volatile int mport;
    private HttpServer http;
    private ExecutorService pool;

    /** mport: the voice server port that /setting reports (settable later with setMport). */
    public ApiServer(int mport) {
        this.mport = mport;
        this.data = asMap(Json.parse(readData()));
        for (Object u : asList(data.get("users"))) {
            Map<String, Object> user = new LinkedHashMap<>(asMap(u));
            users.put(str(user.get("id")), user);
        }
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns this. */
    public ApiServer start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for ApiClient.baseUrl (system property zantrioz.api): paths are appended to it. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The value for Radio's statistics URL (system property zantrioz.stats). */
    public String statsUrl() {
        return url() + "statistics?json=1";
    }

    public void setMport(int port) {
        mport = port;
    }

    /** Changes one field of the served setting, e.g. "build" (above 138: the app's update notice). */
    public synchronized void setSetting(String key, Object value) {
        asMap(data.get("setting")).put(key, value);
    }

    /** Points of a user, or -1 when the id is unknown. */
    public synchronized int points(String userId) {
        Map<String, Object> u = users.get(userId);
        return u == null ? -1 : num(u.get("poin"));
    }

    public synchronized void setPoints(String userId, int points) {
        users.get(userId).put("poin", (long) points);
    }

    /** A copy of a stored user (keys id, nama, pin, akun, poin, grade, warga, ch, status), or null. */
    public synchronized Map<String, Object> user(String userId) {
        Map<String, Object> u = users.get(userId);
        return u == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(u));
    }

    /** Adds or replaces a user. ch "400" (three characters) with a matching akun makes an admin. */
    public synchronized void addUser(String id, String nama, String pin, String akun,
                                     int poin, int grade, String warga, String ch) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("nama", nama);
        u.put("pin", pin);
        u.put("akun", akun);
        u.put("poin", (long) poin);
        u.put("grade", (long) grade);
        u.put("warga", warga);
        u.put("ch", ch);
        users.put(id, u);
    }

    /** The NC change requests received on ganti_nc (fields of the form). */
    public synchronized List<Map<String, String>> ncRequests() {
        return new ArrayList<>(ncRequests);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            // Keep empty segments: pesan_channel/<id>/ with an empty warga has "" at the end.
            String[] seg = path.substring(1).split("/", -1);
            Map<String, String> form = "POST".equals(ex.getRequestMethod())
                    ? parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : Collections.emptyMap();
            reply = route(seg, form);
            if (reply == null) {
                code = 404;
                reply = "not found";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = "error";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                code == 200 ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized String route(String[] s, Map<String, String> form) {
        String arg1 = s.length > 1 ? s[1] : "";
        String arg2 = s.length > 2 ? s[2] : "";
        switch (s[0]) {
            case "setting": {
                Map<String, Object> set = new LinkedHashMap<>(asMap(data.get("setting")));
                set.put("mport", (long) mport);
                return ok(Json.write(List.of(set)));
            }
            case "login": {
                Map<String, Object> u = users.get(arg1);
                if (u == null) return fail("ID belum terdaftar");
                return ok(Json.write(List.of(u)));
            }
            case "register": {
                String id = form.getOrDefault("id", "");
                String nama = form.getOrDefault("nama", "").trim();
                if (id.isEmpty() || nama.isEmpty()) return fail("Data pendaftaran tidak lengkap");
                if (users.containsKey(id)) return fail("ID sudah terdaftar");
                addUser(id, nama, form.getOrDefault("pin", ""), form.getOrDefault("email", ""),
                        num(data.get("newUserPoints")), 0, "", "");
                users.get(id).put("detail", form.getOrDefault("detail", ""));
                return okMessage("Pendaftaran berhasil");
            }
            case "channel_default":
                return ok(Json.write(data.get("channels")));
            case "status":
                return ok(Json.write(data.get("statuses")));
            case "channel_radio":
                return ok(Json.write(data.get("stations")).replace("${api}", url()));
            case "statistics":
                return Json.write(data.get("stats"));
            case "update_status": {
                Map<String, Object> st = null;
                for (Object o : asList(data.get("statuses")))
                    if (str(asMap(o).get("status_id")).equalsIgnoreCase(arg2)) st = asMap(o);
                if (st == null) return fail("Status tidak dikenal");
                String r = pay(arg1, num(st.get("status_poin")));
                if (r != null) return r;
                users.get(arg1).put("status", st.get("status_id"));
                return pointsReply(arg1);
            }
            case "naikGrade": {
                // The path carries the current grade; the server uses its own stored grade n and
                // charges (n+1)*1000 for grade n+1.
                Map<String, Object> u = users.get(arg1);
                if (u == null) return fail("ID belum terdaftar");
                int next = num(u.get("grade")) + 1;
                String r = pay(arg1, next * 1000);
                if (r != null) return r;
                u.put("grade", (long) next);
                return pointsReply(arg1);
            }
            case "ganti_nama": {
                String id = form.getOrDefault("id", "");
                String nama = form.getOrDefault("nama", "").trim();
                if (nama.isEmpty()) return fail("Nama kosong");
                String r = pay(id, 10000);
                if (r != null) return r;
                users.get(id).put("nama", nama);
                return okMessage("Nama berhasil diganti");
            }
            case "ganti_nc": {
                if (!users.containsKey(form.getOrDefault("id", ""))) return fail("ID belum terdaftar");
                ncRequests.add(new LinkedHashMap<>(form));
                return okMessage("Permohonan diterima");
            }
            case "warga": {
                // warga/<id>/<channel>/<inviter ID>: the user becomes warga of that channel.
                Map<String, Object> u = users.get(arg1);
                if (u == null) return fail("ID belum terdaftar");
                if (!arg2.matches("\\d+")) return fail("Channel tidak benar");
                u.put("warga", arg2);
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("warga", arg2);
                return ok(Json.write(d));
            }
            case "colek":
                return spend(arg1, 2);
            case "privat":
                return spend(arg1, 5);
            case "kirim":
                // Only the sender is charged; the receiver claims the 10 points through bonus.
                return spend(arg1, 10);
            case "bonus": {
                if (!users.containsKey(arg1)) return fail("ID belum terdaftar");
                if (!arg2.matches("\\d+")) return fail("Bonus tidak benar");
                Map<String, Object> u = users.get(arg1);
                u.put("poin", (long) (num(u.get("poin")) + Integer.parseInt(arg2)));
                return pointsReply(arg1);
            }
            case "logout": {
                // Online points: one point per whole secondsPerOnlinePoint (60 s in the data file)
                // of the online time in the path, in seconds.
                if (!users.containsKey(arg1)) return fail("ID belum terdaftar");
                if (!arg2.matches("\\d+")) return fail("Waktu tidak benar");
                long earned = Long.parseLong(arg2) / Math.max(1, num(data.get("secondsPerOnlinePoint")));
                Map<String, Object> u = users.get(arg1);
                u.put("poin", num(u.get("poin")) + earned);
                return pointsReply(arg1);
            }
            case "pesan_nc":
                return ok(Json.write(List.of(data.get("pesan_nc"))));
            case "pesan_user":
                return ok(Json.write(List.of(data.get("pesan_user"))));
            case "pesan_pergantian_nc":
                return okObject(data.get("pesan_pergantian_nc"));
            case "pesan_channel": {
                // pesan_channel/<id>/<warga channel>: jumlah_aktif counts the warga of that channel,
                // nc names the user whose ch is that channel.
                Map<String, Object> cfg = asMap(data.get("pesan_channel"));
                int count = 0;
                String nc = str(cfg.get("nc_kosong"));
                for (Map<String, Object> u : users.values()) {
                    if (!arg2.isEmpty() && arg2.equals(str(u.get("warga")))) count++;
                    if (!arg2.isEmpty() && arg2.equals(str(u.get("ch")))) nc = str(u.get("nama"));
                }
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("jam", cfg.get("jam"));
                d.put("jumlah_aktif", String.valueOf(count));
                d.put("nc", nc);
                return okObject(d);
            }
            default:
                return null;
        }
    }

    /** Deducts cost; null on success, else the failure reply. */
    private String pay(String userId, int cost) {
        Map<String, Object> u = users.get(userId);
        if (u == null) return fail("ID belum terdaftar");
        int have = num(u.get("poin"));
        if (have < cost) return fail("Poin anda tidak cukup. Dibutuhkan " + cost + " poin, poin anda " + have);
        u.put("poin", (long) (have - cost));
        return null;
    }

    private String spend(String userId, int cost) {
        String r = pay(userId, cost);
        return r != null ? r : pointsReply(userId);
    }

    private String pointsReply(String userId) {
        Map<String, Object> u = users.get(userId);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("poin", u.get("poin"));
        d.put("grade", u.get("grade"));
        return ok(Json.write(d));
    }

    private static String ok(String dataText) {
        return envelope(true, "ok", dataText);
    }

    private static String okObject(Object dataObject) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sukses", true);
        m.put("message", "ok");
        m.put("data", dataObject);
        return Json.write(m);
    }

    // Replies to the POST paths carry no user text: ApiClient strips every "null" from them.
    private static String okMessage(String message) {
        return envelope(true, message, null);
    }

    private static String fail(String message) {
        return envelope(false, message, null);
    }

    private static String envelope(boolean sukses, String message, String dataText) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sukses", sukses);
        m.put("message", message);
        if (dataText != null) m.put("data", dataText);
        return Json.write(m);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String readData() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stub-data.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return Files.readString(Path.of("stubs/data/stub-data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return (List<Object>) o;
    }

    private static int num(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays, strings, longs/doubles, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw error();
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // Any other escaped character is kept as itself, so \" gives a quote, \\ a
                        // backslash and \/ a slash, as standard JSON does. Escapes that standard
                        // JSON rejects are also accepted here: \x gives x and raises no error.
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private char peek() {
            ws();
            return s.charAt(i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(e.getKey().toString(), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v); // numbers, booleans, null
            }
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
