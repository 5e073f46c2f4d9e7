/*
 * StubServer: a stand-in for two servers the app cannot reach here, for local runs and tests.
 *  - The app's backend server (networking/Cloud SERVER_URL): request keys, users and their
 *    registered friends, categories, memos (find, create, update, delete, report, share), memo
 *    images and the audit trail, with the commands and parameters the app sends.
 *  - Facebook's Graph API, under /graph/: me, me/friends and <id>/picture, for the people, tokens
 *    and friendships of the people data file.
 * Everything is kept in memory and lost on stop. JDK only (com.sun.net.httpserver), bound to
 * 127.0.0.1; one line is printed for each request served (method, path, status).
 *
 * Run:  java -cp <classes> [-Dstub.people=stubs/data/people.tsv] [-Dstub.keyMinutes=60]
 *            stubserver.StubServer [port, default 8080]
 * In-process: StubServer s = StubServer.start(0); ... s.baseUrl(), s.graphUrl() ... s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Answers both sets of paths from in-memory maps, one request at a time under the object's lock.
 * Its Graph side answers only GET on me, me/friends and <id>/picture, where Facebook's Graph API
 * serves many more paths and methods.
 */
public class StubServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] CATEGORIES = {"see", "eat", "spoil", "feel", "fix", "sleep"};
    static final String CLOSED_CATEGORY = "sleep";   // Status 0: shown as "coming soon"
    static final int PAGE_SIZE = 20;
    static final double NEAR_KM = 50;
    /** Memo text fields: request parameter (matched ignoring case) -> JSON field. */
    static final String[][] TEXT_FIELDS = {{"memoText", "MemoText"},
            {"businessGoogleMapId", "BusinessGoogleMapId"}, {"businessName", "BusinessName"},
            {"businessAddress", "BusinessAddress"}, {"businessState", "BusinessState"},
            {"businessCity", "BusinessCity"}, {"businessUrl", "BusinessUrl"}, {"businessPhone", "BusinessPhone"}};
    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("authentication/generaterequestskey",
            "users/loginuser", "categories/getcategories", "memos/findmemos", "memos/creatememo",
            "memos/updatememo", "memos/deletememo", "memos/reportonmemo", "memos/sharememo",
            "memos/getmemoimage", "memos/sharedpage", "audit/reportopenscreen", "audit/reportsearchmemos",
            "audit/reportmemoaction", "audit/updateapplicationstate", "audit/ping"));

    static class Person { String id, name, email, token; int rgb; Set<String> friends = new LinkedHashSet<>(); }

    static class User {
        String code, codeEnc, fbId, name, email;
        List<String> friendIds = new ArrayList<>();
        String key() { return fbId.substring(0, 3) + hash(fbId, 6) + fbId.substring(fbId.length() - 3) + "_" + name; }
    }

    static class Memo {
        String code, image = "", cats = "", created, updated;
        User writer;
        boolean priv;
        double lat, lon;
        long stamp;                                   // order of last change, newest = highest
        Map<String, String> text = new HashMap<>();
        List<Map<String, Object>> reports = new ArrayList<>();
        String text(String field) { return text.getOrDefault(field, ""); }
    }

    /** A refused request: answered {"errorMessage":...} with the given status. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Refusal(int status, String msg) { super(msg); this.status = status; }
    }

    static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final Map<String, Person> people = new LinkedHashMap<>();
    private final Map<String, Person> peopleByToken = new HashMap<>();
    private final Map<String, Long> keys = new HashMap<>();               // request key -> expiry (ms)
    private final Map<String, User> usersByFb = new LinkedHashMap<>();
    private final Map<String, User> usersByCode = new HashMap<>();
    private final Map<String, Memo> memos = new LinkedHashMap<>();
    private final Map<String, byte[]> memoImages = new HashMap<>();
    private final Map<String, byte[]> sharedImages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> served = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int keyMinutes = Integer.getInteger("stub.keyMinutes", 60);
    private int nextUser = 1, nextMemo = 1;
    private long stamp = 0;
    private HttpServer http;
    private ExecutorService pool;

    // ------------------------------------------------------------------ public API

    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.loadPeople(System.getProperty("stub.people", "stubs/data/people.tsv"));
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String graphUrl() { return baseUrl() + "/graph/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The parameters (query and form body) of every request served for a path such as "audit/ping". */
    public synchronized List<Map<String, String>> requests(String command) {
        List<Map<String, String>> list = served.getOrDefault(normalize(command).toLowerCase(Locale.ROOT), Collections.emptyList());
        return new ArrayList<>(list);
    }

    /** Makes every request key issued so far expired. */
    public synchronized void expireKeys() { keys.replaceAll((k, v) -> 0L); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer: backend " + s.baseUrl() + "  graph " + s.graphUrl()
                + "  people " + s.people.size() + "  key minutes " + s.keyMinutes);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = normalize(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        Reply r;
        try {
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.trim().startsWith("{")) params.putAll(parseForm(body.trim()));   // a form body
            Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            p.putAll(params);
            String host = ex.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                served.computeIfAbsent(path.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                        .add(Collections.unmodifiableMap(params));
                r = path.startsWith("graph/") ? graph(method, path.substring(6), p)
                        : backend(method, path.toLowerCase(Locale.ROOT), p, host == null ? baseUrl() : "http://" + host);
            }
        } catch (Refusal e) {
            r = json(e.status, obj("errorMessage", e.getMessage()));
        } catch (IllegalArgumentException e) {
            r = json(400, obj("errorMessage", "bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            r = json(500, obj("errorMessage", e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        ex.getResponseBody().write(r.body);
        ex.close();
        System.out.println(method + " " + ex.getRequestURI().getPath() + " " + r.status);
    }

    private static String normalize(String path) { return path.replaceAll("/+", "/").replaceAll("^/|/$", ""); }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Reply data(Object o) { return json(200, obj("Data", o)); }

    static Reply image(byte[] bytes) { return new Reply(200, imageType(bytes), bytes); }

    // ------------------------------------------------------------------ backend

    private Reply backend(String method, String cmd, Map<String, String> p, String base) {
        if (!COMMANDS.contains(cmd)) return json(404, obj("errorMessage", "unknown command " + cmd));
        boolean isGet = cmd.equals("memos/getmemoimage") || cmd.equals("memos/sharedpage");
        if (!method.equals(isGet ? "GET" : "POST")) return json(405, obj("errorMessage", "use " + (isGet ? "GET" : "POST")));
        if (cmd.equals("authentication/generaterequestskey")) return generateKey(p);
        if (cmd.equals("memos/sharedpage")) {              // the public page a share links to
            byte[] b = sharedImages.get(p.getOrDefault("code", ""));
            return b == null ? json(404, obj("errorMessage", "nothing shared for this code")) : image(b);
        }
        String rk = p.getOrDefault("requestKey", "");
        Long expiry = keys.get(rk.substring(rk.lastIndexOf('-') + 1));
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            return json(200, obj("Error", obj("ErrorCode", 1001, "ErrorMessage", "request key missing or expired")));
        }
        switch (cmd) {
            case "users/loginuser": return loginUser(p);
            case "categories/getcategories": return data(categories());
            case "memos/findmemos": return findMemos(p);
            case "memos/creatememo": return createMemo(p, base);
            case "memos/updatememo": return updateMemo(p, base);
            case "memos/deletememo": return deleteMemo(p);
            case "memos/reportonmemo": return reportMemo(p);
            case "memos/sharememo": return shareMemo(p, base);
            case "memos/getmemoimage": {
                byte[] b = memoImages.get(p.getOrDefault("code", ""));
                return b == null ? json(404, obj("errorMessage", "no image for this memo")) : image(b);
            }
            default: return data("ok");                       // audit/*: recorded in requests()
        }
    }

    private Reply generateKey(Map<String, String> p) {
        if (p.getOrDefault("licenseKey", "").isBlank()) throw refuse("licenseKey is missing");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String key = HexFormat.of().formatHex(b);
        keys.put(key, System.currentTimeMillis() + keyMinutes * 60_000L);
        return data(obj("Key", key, "KeyExpirationMinutes", keyMinutes));
    }

    private Reply loginUser(Map<String, String> p) {
        String fb = required(p, "facebookId", "facebookId is missing").trim();
        String name = required(p, "name", "name is missing").trim();
        if (!fb.matches("[0-9A-Za-z]{3,}")) throw refuse("facebookId must be at least 3 letters or digits");
        if (name.contains("_") || name.contains(",")) throw refuse("name must not contain '_' or ','");
        User u = usersByFb.get(fb);
        if (u == null) {
            u = new User();
            u.fbId = fb;
            u.code = "U" + nextUser++;
            u.codeEnc = "E" + hash("code:" + fb, 12).toUpperCase(Locale.ROOT);
            usersByFb.put(fb, u);
            usersByCode.put(u.code, u);
        }
        u.name = name;
        u.email = p.getOrDefault("email", "");
        u.friendIds = list(p.get("friendsIds"));
        List<String> friendKeys = new ArrayList<>(), friendCodes = new ArrayList<>();
        for (String id : u.friendIds) {
            User f = usersByFb.get(id);
            if (f != null && f != u) { friendKeys.add(f.key()); friendCodes.add(f.codeEnc); }
        }
        return data(obj("Code", u.code, "Code_Encrypted", u.codeEnc, "Key", u.key(),
                "RegisteredFriendsKeys_Encrypted", String.join(",", friendKeys),
                "FriendsCodes_Encrypted", String.join(",", friendCodes)));
    }

    private static List<Object> categories() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < CATEGORIES.length; i++) {
            String n = CATEGORIES[i];
            out.add(obj("Code", i + 1, "Name", n, "Status", n.equals(CLOSED_CATEGORY) ? 0 : 1, "ShowOrder", i + 1,
                    "EnabledImage", "cat_" + n + "_on.png", "DisabledImage", "cat_" + n + "_off.png"));
        }
        return out;
    }

    private Reply findMemos(Map<String, String> p) {
        User u = user(p);
        boolean ownOnly = flag(p, "onlyPrivateMemos"), near = flag(p, "useLocation");
        String place = p.getOrDefault("googleMapId", "");
        List<String> cats = list(p.get("categoryCodes")), writers = list(p.get("friendsCodes"));
        String text = p.getOrDefault("searchText", "").trim().toLowerCase(Locale.ROOT);
        double lat = number(p, "latitude"), lon = number(p, "longitude");
        List<Memo> hits = new ArrayList<>();
        for (Memo m : memos.values()) {
            boolean ok = m.writer == u || (!ownOnly && !m.priv && u.friendIds.contains(m.writer.fbId));
            ok &= place.isEmpty() || place.equals(m.text("BusinessGoogleMapId"));
            ok &= cats.isEmpty() || !Collections.disjoint(cats, list(m.cats));
            ok &= writers.isEmpty() || writers.contains(m.writer.codeEnc);
            ok &= text.isEmpty() || (m.text("BusinessName") + "\n" + m.text("BusinessAddress") + "\n"
                    + m.text("BusinessCity") + "\n" + m.text("MemoText")).toLowerCase(Locale.ROOT).contains(text);
            ok &= !near || km(lat, lon, m.lat, m.lon) <= NEAR_KM;
            if (ok) hits.add(m);
        }
        hits.sort((a, b) -> Long.compare(b.stamp, a.stamp));
        Map<String, List<Memo>> places = new LinkedHashMap<>();   // in order of each place's newest memo
        for (Memo m : hits) {
            String id = m.text("BusinessGoogleMapId");
            String key = !id.isEmpty() ? "id:" + id : ("at:" + m.text("BusinessName").trim() + "\n"
                    + m.text("BusinessAddress").trim()).toLowerCase(Locale.ROOT);
            places.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        List<List<Memo>> all = new ArrayList<>(places.values());
        int from = (int) Math.min(all.size(), (Math.max(1, (long) number(p, "pageNumber")) - 1) * PAGE_SIZE);
        List<Object> out = new ArrayList<>();
        for (List<Memo> group : all.subList(from, Math.min(all.size(), from + PAGE_SIZE))) {
            Memo top = group.stream().filter(m -> m.writer == u).findFirst().orElse(group.get(0));
            List<Object> others = new ArrayList<>();
            for (Memo m : group) if (m != top) others.add(memoJson(m));
            Map<String, Object> j = memoJson(top);
            j.put("FriendsRecommendations", others);
            out.add(j);
        }
        return json(200, obj("Data", out, "ExtraResponseItems", Arrays.asList(
                obj("Key", "total_memos_number", "Value", hits.size()))));
    }

    private Reply createMemo(Map<String, String> p, String base) {
        User u = user(p);
        Memo m = new Memo();
        m.code = "M" + nextMemo;
        m.writer = u;
        apply(m, p, true, base);
        nextMemo++;
        m.created = m.updated;
        memos.put(m.code, m);
        return data(memoJson(m));
    }

    private Reply updateMemo(Map<String, String> p, String base) {
        Memo m = writersMemo(p);
        apply(m, p, false, base);
        return data(memoJson(m));
    }

    private Reply deleteMemo(Map<String, String> p) {
        Memo m = writersMemo(p);
        memos.remove(m.code);
        memoImages.remove(m.code);
        sharedImages.remove(m.code);
        return data(obj("Code", m.code));
    }

    private Reply reportMemo(Map<String, String> p) {
        User u = user(p);
        Memo m = memo(p);
        m.reports.add(obj("userCode", u.code, "comment", p.getOrDefault("comment", ""), "reportedOn", now()));
        return data(obj("Code", m.code, "ReportsCount", m.reports.size()));
    }

    private Reply shareMemo(Map<String, String> p, String base) {
        user(p);
        Memo m = memo(p);
        sharedImages.put(m.code, decodeImage(required(p, "shareImage", "shareImage is missing"), "shareImage"));
        return data(base + "/memos/sharedpage?code=" + m.code);
    }

    /** Checks every given field first, then changes the memo: nothing changes on a refusal. */
    private void apply(Memo m, Map<String, String> p, boolean creating, String base) {
        if (creating || p.containsKey("businessName")) required(p, "businessName", "business name is missing");
        if (creating || p.containsKey("businessAddress")) required(p, "businessAddress", "business address is missing");
        String cats = creating || p.containsKey("categoryCodes")
                ? categoryCodes(required(p, "categoryCodes", "categories are missing")) : null;
        double lat = p.containsKey("latitude") ? number(p, "latitude") : m.lat;
        double lon = p.containsKey("longitude") ? number(p, "longitude") : m.lon;
        String image = p.containsKey("memoImage") ? p.get("memoImage").trim() : null;
        byte[] bytes = image == null || image.isEmpty() || image.startsWith("GooglePlaceID:") || image.startsWith("url:")
                ? null : decodeImage(image, "memoImage");
        for (String[] f : TEXT_FIELDS) if (p.containsKey(f[0])) m.text.put(f[1], p.get(f[0]).trim());
        if (cats != null) m.cats = cats;
        if (p.containsKey("memoIsPrivate")) m.priv = flag(p, "memoIsPrivate");
        m.lat = lat;
        m.lon = lon;
        if (bytes != null) {
            memoImages.put(m.code, bytes);
            m.image = "url:" + base + "/memos/getmemoimage?code=" + m.code;
        } else if (image != null && !image.equals(m.image)) {
            memoImages.remove(m.code);
            m.image = image;
        }
        m.updated = now();
        m.stamp = ++stamp;
    }

    private Map<String, Object> memoJson(Memo m) {
        Map<String, Object> j = obj("Code", m.code, "UserKey", m.writer.key(), "MemoText", m.text("MemoText"),
                "MemoImage", m.image, "MemoIsPrivate", m.priv, "CategoryCodes", m.cats, "CreatedOn", m.created,
                "LastUpdatedOn", m.updated, "Latitude", m.lat, "Longitude", m.lon);
        for (String[] f : TEXT_FIELDS) j.putIfAbsent(f[1], m.text(f[1]));
        return j;
    }

    private User user(Map<String, String> p) {
        User u = usersByCode.get(p.getOrDefault("userCode", ""));
        if (u == null) throw refuse("unknown user; sign in first");
        return u;
    }

    private Memo memo(Map<String, String> p) {
        Memo m = memos.get(p.getOrDefault("code", ""));
        if (m == null) throw refuse("no such memo");
        return m;
    }

    private Memo writersMemo(Map<String, String> p) {
        User u = user(p);
        Memo m = memo(p);
        if (m.writer != u) throw refuse("only the memo's writer may change or delete it");
        return m;
    }

    /** "1, 3,1" -> "1,3"; every code must be an open category. */
    private String categoryCodes(String s) {
        Set<String> codes = new LinkedHashSet<>(list(s));
        for (String c : codes) {
            int i = c.matches("\\d{1,2}") ? Integer.parseInt(c) - 1 : -1;
            if (i < 0 || i >= CATEGORIES.length) throw refuse("unknown category " + c);
            if (CATEGORIES[i].equals(CLOSED_CATEGORY)) throw refuse("category " + CATEGORIES[i] + " is coming soon");
        }
        if (codes.isEmpty()) throw refuse("categories are missing");
        return String.join(",", codes);
    }

    private byte[] decodeImage(String base64, String what) {
        byte[] b;
        try {
            b = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));   // a raw '+' may arrive as ' '
        } catch (IllegalArgumentException e) {
            throw refuse(what + " is not base64");
        }
        if (imageType(b).equals("application/octet-stream")) throw refuse(what + " is not a PNG, JPEG, GIF or WebP image");
        return b;
    }

    private Refusal refuse(String msg) { return new Refusal(400, msg); }

    private String required(Map<String, String> p, String name, String msg) {
        String v = p.get(name);
        if (v == null || v.isBlank()) throw refuse(msg);
        return v;
    }

    private static boolean flag(Map<String, String> p, String name) {
        String v = p.getOrDefault(name, "").trim();
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** A number sent by the app; Utils.SetDoubleParam may write a decimal comma. Absent = 0. */
    private double number(Map<String, String> p, String name) {
        String v = p.getOrDefault(name, "").trim().replace(',', '.');
        if (v.isEmpty()) return 0;
        try {
            double d = Double.parseDouble(v);
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException e) { /* refused below */ }
        throw refuse(name + " is not a number");
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.isBlank()) out.add(x.trim());
        return out;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String now() { return LocalDateTime.now().format(DATE); }

    // ------------------------------------------------------------------ Graph API

    private Reply graph(String method, String path, Map<String, String> p) {
        if (!method.equals("GET")) return graphError(405, "Unsupported method", "GraphMethodException", 100);
        // The token is read only from the access_token parameter. Graph also accepts it in an
        // Authorization: Bearer header, which this stub ignores, so such a request is treated as
        // having no token.
        Person me = peopleByToken.get(p.getOrDefault("access_token", ""));
        String[] parts = path.split("/");
        // Answers with the picture itself: a 64x64 square of the person's colour, with status 200.
        // The type, width, height and redirect parameters are ignored. Graph by default answers
        // with a redirect to the profile photo.
        if (parts.length == 2 && parts[1].equals("picture")) {
            // With a missing or unknown token, me/picture gets a 404 here saying that object 'me'
            // does not exist. Graph instead refuses with an OAuthException (code 2500) asking for
            // an active access token.
            Person who = parts[0].equals("me") ? me : people.get(parts[0]);
            return who == null ? graphError(404, "Object with ID '" + parts[0] + "' does not exist", "GraphMethodException", 100)
                    : new Reply(200, "image/png", png(who.rgb));
        }
        // Only the bare paths match. A path with a version segment before it, such as
        // graph/<version>/me, splits into two parts whose second is not "picture", so it ends up
        // in this 404, although Graph accepts versioned paths.
        if (!path.equals("me") && !path.equals("me/friends")) {
            return graphError(404, "Unknown path components: /" + path, "OAuthException", 2500);
        }
        if (me == null) return graphError(400, "Invalid OAuth access token.", "OAuthException", 190);
        if (path.equals("me")) {
            Map<String, Object> j = new LinkedHashMap<>();
            // Field names other than id, name and email are skipped silently, and email is put in
            // even when the people file leaves it empty. Graph refuses a nonexisting field with
            // error code 100, and it leaves email out when the person has none or the token lacks
            // the email permission.
            for (String f : list(p.getOrDefault("fields", "id,name"))) {
                if (f.equals("id")) j.put("id", me.id);
                if (f.equals("name")) j.put("name", me.name);
                if (f.equals("email")) j.put("email", me.email);
            }
            return json(200, j);
        }
        List<Object> friends = new ArrayList<>();
        // Lists every friend from the people file, in one page with no paging object, so
        // total_count always equals the number listed. Graph lists only friends who also use the
        // app and granted the friends permission, pages the list, and counts all of the person's
        // friends in total_count.
        for (String id : me.friends) friends.add(obj("id", id, "name", people.get(id).name));
        return json(200, obj("data", friends, "summary", obj("total_count", friends.size())));
    }

    /**
     * Graph error bodies also carry an fbtrace_id, and for some errors an error_subcode. The
     * bodies built here have only message, type and code.
     */
    private static Reply graphError(int status, String msg, String type, int code) {
        return json(status, obj("error", obj("message", msg, "type", type, "code", code)));
    }

    private static byte[] png(int rgb) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The people file: tab separated, '#' comments, a header line naming the columns. */
    private void loadPeople(String file) throws IOException {
        String[] header = null;
        int n = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length && i < cells.length; i++) row.put(header[i].trim().toLowerCase(Locale.ROOT), cells[i].trim());
            Person x = new Person();
            x.id = row.getOrDefault("facebookid", "");
            x.name = row.getOrDefault("name", "");
            x.email = row.getOrDefault("email", "");
            x.token = row.getOrDefault("token", "");
            if (x.id.isEmpty() || x.name.isEmpty() || x.token.isEmpty()) throw new IOException(file + ":" + n + ": facebookId, name and token are needed");
            x.rgb = Integer.parseInt(row.getOrDefault("colour", "808080").replace("#", ""), 16);
            x.friends.addAll(list(row.get("friends")));
            people.put(x.id, x);
            peopleByToken.put(x.token, x);
        }
        for (Person x : people.values()) {                    // friendship goes both ways
            for (String f : x.friends) {
                if (!people.containsKey(f)) throw new IOException(file + ": " + x.name + " has an unknown friend " + f);
                people.get(f).friends.add(x.id);
            }
        }
    }

    // ------------------------------------------------------------------ small helpers

    static String hash(String s, int hexChars) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d).substring(0, hexChars);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String imageType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    /** obj("a", 1, "b", "x") -> an ordered map for toJson. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Maps, collections, strings, numbers, booleans and null as JSON. */
    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) { sb.append(sep); write(sb, x); sep = ","; }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}
