package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Cammeo taxi backend that the app's API class talks to
 * (POST https://cammeo.backend.example/online/<endpoint>, form parameters in, one JSON object out),
 * plus the card vault's callback (online/vault/torbeRo). The real server can't be had.
 * It keeps users, PINs, favourites, cards and their sharing, rides, approvals and logs in memory and
 * computes every answer from the request and that state; the city it serves is seed data (City).
 * Rides move on by themselves with the server clock (Ride); -Dbackend.clock.speed=N (or
 * setClockSpeed) runs that clock N times faster than real time. The city group takes cards through
 * TorbeRo, or Monri with -Dbackend.card.processor=monri (or setCardProcessor). SMS are not sent: each PIN is printed
 * ("SMS to <phone>: PIN <pin>") and kept for lastPin. Pushes are printed ("PUSH to <user id>: ...") and kept for lastPush;
 * a driver's own change of destinations comes from driverProposesDestinations.
 * Run: java -Djdk.net.hosts.file=stubs/hosts -cp <classpath> stubs.backend.Backend (from the project
 * root; binds <address of cammeo.backend.example>:443 with stubs/tls/server.p12).
 */
public final class Backend {
    static final String HOST = "cammeo.backend.example", BASE = "https://" + HOST;
    static final int PORT = 443;
    static final Pattern PHONE = Pattern.compile("\\+[1-9][0-9]{7,14}");
    static final String DATETIME = "dd.MM.yyyy HH:mm:ss";
    static final double REFERRAL_BONUS = 5.0;
    static final String PROCESSOR_USER = "cammeo-merchant", PROCESSOR_PASSWORD = "cammeo-merchant-secret";
    static final String MONRI_MERCHANT_KEY = "cammeo-monri-merchant", MONRI_TOKEN = "cammeo-monri-token";
    /** The city group's card processor, "torbeRo" or "monri": the one getAvailableCars names and getCardProcessorCredentials logs in to. */
    private static volatile String processor = System.getProperty("backend.card.processor", "torbeRo");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static boolean started;

    // ---- state ----
    static final class User {
        final String id, created;
        String phone, firstName, lastName, email, gender = "", dob = "", pin, pushId = "";
        boolean active, gdprComplied, corporateRequested, driverRequested;
        int[] gdpr = {0, 0, 0, 0};   // newsletter, service end, push, contacted by driver
        double referralAmount;
        final List<Fav> favs = new ArrayList<>();
        User(String id, String created) { this.id = id; this.created = created; }
        String referralCode() { return "CAM" + id; }
    }

    static final class Fav {
        final int id; String type, street, houseNo, city; double lat, lng;
        Fav(int id) { this.id = id; }
    }

    static final class Card {
        final int id; final String ownerId, brand, pan;
        final Map<String, Long> users = new LinkedHashMap<>();   // shared with: user id -> time accepted
        final Set<String> invited = new HashSet<>();
        Card(int id, String ownerId, String brand, String pan) { this.id = id; this.ownerId = ownerId; this.brand = brand; this.pan = pan; }
    }

    private static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<Integer, Card> CARDS = new LinkedHashMap<>();
    private static final Map<Integer, Ride> RIDES = new LinkedHashMap<>();
    private static final Map<String, String> PINS = new HashMap<>();          // user id or phone -> last PIN
    private static final Map<String, String> PUSHES = new HashMap<>();        // user id -> data of the last push
    private static final Map<String, Integer> COUNTS = new HashMap<>();       // views and clicks
    private static final List<Map<String, Object>> FEEDBACK = new ArrayList<>();
    private static int seq = 1000;

    // ---- server clock ----
    private static double speed = Double.parseDouble(System.getProperty("backend.clock.speed", "1"));
    private static long realBase = System.currentTimeMillis(), clockBase = realBase;

    static synchronized long now() { return clockBase + (long) ((System.currentTimeMillis() - realBase) * speed); }

    /** Makes the server clock (and so the rides) run speed times faster than real time from now on. */
    public static synchronized void setClockSpeed(double s) { clockBase = now(); realBase = System.currentTimeMillis(); speed = s; }

    public static synchronized double clockSpeed() { return speed; }

    /** Makes the city group take cards through this processor ("torbeRo" or "monri") from now on. */
    public static void setCardProcessor(String p) { processor = p; }

    /** The last PIN sent by "SMS" to a phone number (as "+38761234567") or to a user id; null if none. */
    public static String lastPin(String phoneOrUserId) {
        synchronized (LOCK) { return PINS.get(phoneOrUserId); }
    }

    /** The data of the last push sent to a user id (JSON, as OneSignal's additionalData); null if none. */
    public static String lastPush(String userId) {
        synchronized (LOCK) { return PUSHES.get(userId); }
    }

    /** How often a view or click was logged, e.g. "logBannerView:<user id>:<banner id>", "logStoryClick:<story id>". */
    public static int logged(String what) {
        synchronized (LOCK) { return COUNTS.getOrDefault(what, 0); }
    }

    /** What the server holds of a ride (pickup, destinations, type, passengers, details, payment, card, voucher); null if none. */
    public static String ride(int servicesId) {
        synchronized (LOCK) { return RIDES.containsKey(servicesId) ? RIDES.get(servicesId).toString() : null; }
    }

    /** The driver of an accepted ride asks its passenger to approve new destinations (street, house no, ...); pushes the request. */
    public static boolean driverProposesDestinations(int servicesId, String... streetAndHouseNo) {
        synchronized (LOCK) {
            Ride r = RIDES.get(servicesId);
            long now = now();
            if (r != null) r.advance(now);
            if (r == null || !"ACCEPTED".equals(r.status)) return false;
            List<City.Addr> dests = new ArrayList<>();
            for (int i = 0; i + 1 < streetAndHouseNo.length; i += 2) {
                double[] g = City.geocode(streetAndHouseNo[i], streetAndHouseNo[i + 1], "");
                if (g == null) return false;
                dests.add(new City.Addr(streetAndHouseNo[i], streetAndHouseNo[i + 1], City.NAME, g[0], g[1]));
            }
            double price = City.tariff(r.typeId).price(City.length(City.route(stops(r.from, dests))));
            r.approval = new Ride.Approval(dests, now, price, City.round1(price * 1.2));
            r.approval.byDriver = true;
            push(r.userId, "action", "service-update-approval", "services_id", r.id, "currency", City.CURRENCY);
            return true;
        }
    }

    // ---- seed data ----
    static final Map<String, Integer> VOUCHERS = new HashMap<>();
    static {
        VOUCHERS.put("WELCOME10", 10);
        VOUCHERS.put("CAMMEO20", 20);
    }
    static final List<Map<String, Object>> BANNERS = Arrays.asList(
            m("id", 1, "banner_url", BASE + "/media/banner-night.png", "title1", "Ride home safely", "title2", "20% off at night with CAMMEO20",
                    "click_action_url", BASE + "/pages/night-rides", "duration_sec", 8),
            m("id", 2, "banner_url", BASE + "/media/banner-airport.png", "title1", "Airport transfer", "title2", "Book a Kombi for the whole family",
                    "click_action_url", BASE + "/pages/airport", "duration_sec", 6));
    static final List<Map<String, Object>> STORIES = Arrays.asList(
            m("id", 11, "thumbnail_url", BASE + "/media/story-city-thumb.png", "media_url", BASE + "/media/story-city.png", "media_type", "image",
                    "click_action_url", BASE + "/pages/city-guide", "media_id", 111, "media_title", "City guide"),
            m("id", 12, "thumbnail_url", BASE + "/media/story-safety-thumb.png", "media_url", BASE + "/media/story-safety.png", "media_type", "image",
                    "click_action_url", "", "media_id", 121, "media_title", "Safe rides"));
    static final List<Map<String, Object>> PROMOTIONS = Arrays.asList(
            m("id", 21, "thumbnail_url", BASE + "/media/promo-welcome-thumb.png", "media_type", "image", "media_url", BASE + "/media/promo-welcome.png",
                    "is_partner_promotion", 0, "click_url", BASE + "/pages/welcome", "promo_title", "10% off your first ride: WELCOME10"),
            m("id", 22, "thumbnail_url", BASE + "/media/promo-mall-thumb.png", "media_type", "image", "media_url", BASE + "/media/promo-mall.png",
                    "is_partner_promotion", 1, "click_url", BASE + "/pages/mall", "promo_title", "Shopping Mall weekend"),
            m("id", 23, "thumbnail_url", BASE + "/media/promo-kombi-thumb.png", "media_type", "image", "media_url", BASE + "/media/promo-kombi.png",
                    "is_partner_promotion", 0, "click_url", "", "promo_title", "Kombi for groups of up to 8"));
    static final List<Map<String, Object>> CANCEL_REASONS = Arrays.asList(
            m("id", 1, "reason", "The driver is taking too long"), m("id", 2, "reason", "I changed my plans"),
            m("id", 3, "reason", "I ordered by mistake"), m("id", 4, "reason", "Other"));
    static final List<Map<String, Object>> PRAISE_TYPES = Arrays.asList(
            m("id", 1, "name", "Praise for the driver", "service_related", 1), m("id", 2, "name", "Complaint about the driver", "service_related", 1),
            m("id", 3, "name", "Complaint about the vehicle", "service_related", 1), m("id", 4, "name", "Suggestion for the app", "service_related", 0));

    // ---- running ----
    public static void main(String[] args) throws Exception {
        InetSocketAddress a = listen();
        System.out.println("backend listening on " + BASE + ":" + PORT + " (" + a.getAddress().getHostAddress() + ":" + a.getPort() + ")");
    }

    /** Starts the server in this JVM once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            listen();
            // One handshake now sets the JDK's TLS classes up with its own providers, before a test host
            // (Robolectric) puts Conscrypt first, whose EC parameters the JDK's server side can't use.
            ((HttpsURLConnection) new URL(BASE + "/").openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start", e);
        }
        started = true;
    }

    /** The stand-in servers' TLS side: the certificate and key of stubs/tls/server.p12 (or -Dbackend.keystore). */
    public static SSLContext serverTls() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "stubs/tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private static InetSocketAddress listen() throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(HOST), PORT);
        HttpsServer server = HttpsServer.create(address, 50);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Backend::handle);
        server.start();
        return address;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            if (path.startsWith("/online/") && "POST".equals(ex.getRequestMethod())) {
                if (ex.getRequestHeaders().getFirst("token") == null || ex.getRequestHeaders().getFirst("key") == null) {
                    code = 403;
                    out = "missing token or key".getBytes(StandardCharsets.US_ASCII);
                } else {
                    Map<String, String> p = form(read(ex.getRequestBody()));
                    Object reply;
                    synchronized (LOCK) { reply = call(path.substring(8), p); }
                    if (reply == null) code = 404;
                    out = reply == null ? "no such endpoint".getBytes(StandardCharsets.US_ASCII) : ascii(GSON.toJson(reply));
                }
            } else if (path.matches("/media/(map/)?[a-z0-9-]+\\.png")) {
                type = "image/png";
                out = png(path.substring(7, path.length() - 4));
            } else if (path.matches("/(pages/[a-z0-9-]+|faq)")) {
                type = "text/html; charset=utf-8";
                out = ("<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1><p>" + City.NAME + " taxi</p></body></html>").getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                out = "not found".getBytes(StandardCharsets.US_ASCII);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /** JSON with every non-ASCII character escaped: the app reads the body with the platform charset. */
    private static byte[] ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // ---- helpers ----
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> map = m("response", "ok");
        map.putAll(m(kv));
        return map;
    }

    static Map<String, Object> err(String status) { return m("response", status); }

    private static String s(Map<String, String> p, String k) { return p.containsKey(k) ? p.get(k).trim() : ""; }

    private static int n(Map<String, String> p, String k) { return num(s(p, k)); }

    private static int num(String v) {
        try { return Integer.parseInt(v); } catch (NumberFormatException e) { return 0; }
    }

    private static double d(Map<String, String> p, String k) {
        try { return Double.parseDouble(s(p, k)); } catch (NumberFormatException e) { return 0; }
    }

    private static String time(String pattern, long t) { return new SimpleDateFormat(pattern).format(new Date(t)); }

    static double discounted(double price, String voucher) {
        Integer pct = VOUCHERS.get(voucher.toUpperCase());
        return pct == null ? price : City.round1(price * (100 - pct) / 100);
    }

    private static Map<String, Object> byId(List<Map<String, Object>> list, int id) {
        for (Map<String, Object> x : list) if (x.get("id").equals(id)) return x;
        return null;
    }

    private static void count(String what) { COUNTS.merge(what, 1, Integer::sum); }

    private static void sms(User u) {
        u.pin = String.format("%04d", RANDOM.nextInt(10000));
        PINS.put(u.id, u.pin);
        PINS.put(u.phone, u.pin);
        System.out.println("SMS to " + u.phone + ": PIN " + u.pin);
    }

    private static void push(String userId, Object... data) {
        PUSHES.put(userId, GSON.toJson(m(data)));
        System.out.println("PUSH to " + userId + ": " + PUSHES.get(userId));
    }

    /** The user with this number; loose also matches a number typed without its country code. */
    private static User byPhone(String phone, boolean loose) {
        String want = phone.replaceAll("[^0-9+]", ""), tail = want.replaceFirst("^[+0]+", "");
        for (User x : USERS.values()) if (x.phone.equals(want)) return x;
        if (loose && tail.length() >= 6) for (User x : USERS.values()) if (x.phone.endsWith(tail)) return x;
        return null;
    }

    private static User byEmail(String email) {
        for (User x : USERS.values()) if (!email.isEmpty() && x.email.equalsIgnoreCase(email)) return x;
        return null;
    }

    private static Map<String, Object> userReply(User u) {
        Map<String, Object> user = m("id", u.id, "active", u.active ? 1 : 0, "referal_code", u.referralCode(), "sms_auth_code", "",
                "first_name", u.firstName, "last_name", u.lastName, "gender", u.gender, "date_of_birth", u.dob.isEmpty() ? null : u.dob,
                "phone_number", u.phone, "email", u.email, "created", u.created, "corporate_account_active", 0,
                "gpdr_complied", u.gdprComplied ? 1 : 0, "prepaid_account_saldo", 0.0, "rating", 5.0,
                "referral_amount", u.referralAmount, "currency", City.CURRENCY);
        Map<String, Object> r = ok("user", user, "favorites", favs(u), "cards", cardsOf(u));
        Ride last = null;
        for (Ride x : RIDES.values()) if (x.userId.equals(u.id) && (x.active() || x.finished && !x.rated)) last = x;
        if (last != null)
            r.put("active_service", m("services_id", last.id, "countries_groups_id", last.groupId, "rated", last.rated ? 1 : 0,
                    "finished", last.finished ? 1 : 0, "price", last.finished ? last.price : last.quote));
        return r;
    }

    private static List<Object> favs(User u) {
        List<Object> out = new ArrayList<>();
        for (Fav f : u.favs)
            out.add(m("id", f.id, "favorite_type", f.type, "street", f.street, "house_no", f.houseNo, "city", f.city, "lat", f.lat, "lng", f.lng));
        return out;
    }

    private static List<Object> cardsOf(User u) {
        List<Object> out = new ArrayList<>();
        for (Card c : CARDS.values()) {
            boolean own = c.ownerId.equals(u.id);
            if (!own && !c.users.containsKey(u.id)) continue;
            List<Object> users = new ArrayList<>();
            if (own) for (Map.Entry<String, Long> e : c.users.entrySet()) {
                User x = USERS.get(e.getKey());
                users.add(m("id", c.id, "time_shared", time(DATETIME, e.getValue()), "first_name", x.firstName, "last_name", x.lastName,
                        "card_brand", c.brand, "card_masked_pan", c.pan, "user_id", x.id));
            }
            out.add(m("id", c.id, "card_brand", c.brand, "card_masked_pan", c.pan, "users", users, "owner", own ? 1 : 0));
        }
        return out;
    }

    private static boolean canPayWith(User u, int cardsId) {
        Card c = CARDS.get(cardsId);
        return c != null && (c.ownerId.equals(u.id) || c.users.containsKey(u.id));
    }

    private static Map<String, Object> vault(User u, String brand, String pan) {
        if (brand.isEmpty() || pan.isEmpty()) return err("invalid-card");
        Card c = new Card(++seq, u.id, brand, pan);
        CARDS.put(c.id, c);
        return ok("id", c.id);
    }

    private static Map<String, Object> setFav(User u, Fav f, Map<String, String> p) {
        String type = s(p, "favorite_type").toUpperCase();
        if (!Arrays.asList("HOME", "WORK", "OTHER").contains(type)) return err("invalid-favorite_type");
        f.type = type; f.street = s(p, "street"); f.houseNo = s(p, "house_no"); f.city = s(p, "city");
        double[] g = City.geocode(f.street, f.houseNo, f.city);
        f.lat = g == null ? 0 : g[0]; f.lng = g == null ? 0 : g[1];
        if (!u.favs.contains(f)) u.favs.add(f);
        return ok("favorites", favs(u));
    }

    private static Fav fav(User u, int id) {
        for (Fav f : u.favs) if (f.id == id) return f;
        return null;
    }

    /** The destinations JSON the app sends, located; null when one can't be found. */
    private static List<City.Addr> dests(String json) {
        List<City.Addr> out = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String street = str(o, "street"), no = str(o, "house_no"), city = str(o, "city");
                double[] g = City.geocode(street, no, city);
                if (g == null && o.has("lat") && o.get("lat").getAsDouble() != 0) g = new double[]{o.get("lat").getAsDouble(), o.get("lng").getAsDouble()};
                if (g == null) return null;
                out.add(new City.Addr(street, no, city.isEmpty() ? City.NAME : city, g[0], g[1]));
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return out;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString().trim() : "";
    }

    /** The pickup as sent (from_address, from_house_no, from_city), located; null when it can't be. */
    private static City.Addr pickup(Map<String, String> p) {
        double[] g = City.geocode(s(p, "from_address"), s(p, "from_house_no"), s(p, "from_city"));
        if (g == null && d(p, "from_lat") != 0) g = new double[]{d(p, "from_lat"), d(p, "from_lng")};
        return g == null ? null : new City.Addr(s(p, "from_address"), s(p, "from_house_no"), City.NAME, g[0], g[1]);
    }

    private static double[][] stops(City.Addr from, List<City.Addr> dests) {
        double[][] s = new double[dests.size() + 1][];
        s[0] = from.p();
        for (int i = 0; i < dests.size(); i++) s[i + 1] = dests.get(i).p();
        return s;
    }

    private static Map<String, Object> approvalJson(Ride r, long now) {
        Ride.Approval a = r.approval;
        List<Object> ds = new ArrayList<>();
        for (City.Addr x : a.dests) ds.add(m("street", x.street, "house_no", x.houseNo, "city", x.city, "geo", m("lat", x.lat, "lng", x.lng)));
        return ok("approval", m("services_id", r.id, "countries_groups_id", r.groupId, "cars_id", r.car.id, "time_entered", time(DATETIME, a.created),
                "destinations", ds, "price_min", a.priceMin, "price_max", a.priceMax, "driver_accepted", a.driverAccepted(now) ? 1 : 0,
                "passenger_accepted", a.byDriver ? 0 : 1, "service_change_expiration", time(DATETIME, a.created + Ride.APPROVAL_EXPIRES_MS),
                "expiry_time", (int) ((a.created + Ride.APPROVAL_EXPIRES_MS - now) / 1000)));
    }

    private static Map<String, Object> group() {
        return m("countries_groups_id", City.GROUP_ID, "online_payment_available", 1, "car_display_radius", City.CAR_DISPLAY_RADIUS_M,
                "card_processor", processor);
    }

    // ---- endpoints ----
    private static Object call(String endpoint, Map<String, String> p) {
        long now = now();
        for (Ride r : RIDES.values()) r.advance(now);
        User u = USERS.get(s(p, "user_id"));
        if (u == null && p.containsKey("user_id")) return err("invalid-user_id");
        boolean groupOk = !p.containsKey("countries_groups_id") || n(p, "countries_groups_id") == City.GROUP_ID;
        Ride ride = RIDES.get(n(p, "services_id"));
        if (ride != null && u != null && !ride.userId.equals(u.id)) ride = null;
        switch (endpoint) {
            // users and sign-in
            case "registerUser": {
                String phone = s(p, "phone_number"), referral = s(p, "referral");
                if (!PHONE.matcher(phone).matches()) return err("phone-number-not-valid");
                if (byPhone(phone, false) != null || byEmail(s(p, "email")) != null) return err("user-exists");
                User referrer = null;
                for (User x : USERS.values()) if (x.referralCode().equalsIgnoreCase(referral)) referrer = x;
                if (!referral.isEmpty() && referrer == null) return err("invalid-referral");
                if (referrer != null) referrer.referralAmount += REFERRAL_BONUS;
                User nu = new User(String.valueOf(++seq), time(DATETIME, now));
                nu.phone = phone; nu.firstName = s(p, "first_name"); nu.lastName = s(p, "last_name"); nu.email = s(p, "email");
                USERS.put(nu.id, nu);
                sms(nu);
                return userReply(nu);
            }
            case "checkUserPhoneNumber": {
                if (!PHONE.matcher(s(p, "phone_number")).matches()) return err("phone-number-not-valid");
                User x = byPhone(s(p, "phone_number"), false);
                return x == null ? err("invalid-phone_number") : ok("user_id", x.id);
            }
            case "sendLoginSMS":
            case "resendAuthSMS":
                sms(u);
                return ok();
            case "authSMS":
            case "logInWithPin":
                if (u.pin == null || !u.pin.equals(s(p, "auth_pin"))) return err("invalid-auth_pin");
                u.pin = null;
                u.active = true;
                return userReply(u);
            case "updatePhoneNumber":
            case "updateUser": {
                String phone = s(p, "phone_number");
                if (!PHONE.matcher(phone).matches()) return err("phone-number-not-valid");
                User other = byPhone(phone, false);
                if (other != null && other != u) return err("user-with-same-phone_number-exists");
                if (endpoint.equals("updateUser")) {
                    other = byEmail(s(p, "email"));
                    if (other != null && other != u) return err("user-exists");
                    u.firstName = s(p, "first_name"); u.lastName = s(p, "last_name"); u.email = s(p, "email");
                    u.gender = s(p, "gender"); u.dob = s(p, "date_of_birth");
                }
                if (!phone.equals(u.phone)) {
                    u.phone = phone;
                    u.active = false;
                    sms(u);
                }
                return endpoint.equals("updateUser") ? userReply(u) : ok();
            }
            case "appBoot":
            case "getUser":
                return userReply(u);
            case "deleteUser":
                USERS.remove(u.id);
                CARDS.values().removeIf(c -> c.ownerId.equals(u.id));
                for (Card c : CARDS.values()) { c.users.remove(u.id); c.invited.remove(u.id); }
                return ok();
            case "getGDPR":
                return ok("gdpr", m("can_send_newsletter", u.gdpr[0], "can_send_service_end", u.gdpr[1], "can_send_push", u.gdpr[2],
                        "can_be_contacted_by_driver", u.gdpr[3]));
            case "applyGDPR":
                u.gdpr = new int[]{n(p, "can_send_newsletter"), n(p, "can_send_service_end"), n(p, "can_send_push"), n(p, "can_be_contacted_by_driver")};
                u.gdprComplied = true;
                return ok();
            case "updatePushID":
                u.pushId = s(p, "push_id");
                return ok();
            case "requestCorporateAccount":
                if (u.corporateRequested) return err("request-exists");
                u.corporateRequested = true;
                return ok();
            case "requestDriverEmployment":
                if (!groupOk) return err("invalid-countries_groups_id");
                if (u.driverRequested) return err("request-exists");
                u.driverRequested = true;
                FEEDBACK.add(m("driver_request", u.id, "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
                        "phone_number", s(p, "phone_number"), "email", s(p, "email")));
                return ok();

            // favourites
            case "favoriteAdd":
                return setFav(u, new Fav(++seq), p);
            case "favoriteUpdate": {
                Fav f = fav(u, n(p, "favorite_id"));
                return f == null ? err("invalid-favorite_id") : setFav(u, f, p);
            }
            case "favoriteDelete": {
                Fav f = fav(u, n(p, "favorite_id"));
                if (f == null) return err("invalid-favorite_id");
                u.favs.remove(f);
                return ok("favorites", favs(u));
            }

            // cards
            case "getCardProcessorCredentials": {
                boolean monri = processor.equals("monri");
                return ok("username", monri ? MONRI_MERCHANT_KEY : PROCESSOR_USER, "password", monri ? MONRI_TOKEN : PROCESSOR_PASSWORD,
                        "processor", processor, "key1", "", "key2", "", "currency", City.CURRENCY);
            }
            case "monri/prepareTransaction":
                if (!processor.equals("monri") || !s(p, "merchant_key").equals(MONRI_MERCHANT_KEY) || !s(p, "authenticity_token").equals(MONRI_TOKEN))
                    return err("invalid-credentials");
                return ok("data", m("status", "approved", "id", "pt-" + (++seq), "client_secret", Long.toHexString(RANDOM.nextLong()),
                        "success", true));
            case "vault/monri":
            case "vault/torbeRo":
                return vault(u, s(p, "card_brand"), s(p, "masked_pan"));
            case "getCards":
                return ok("cards", cardsOf(u));
            case "cardShare": {
                Card c = CARDS.get(n(p, "cards_id"));
                if (c == null || !c.ownerId.equals(u.id)) return err("invalid-cards_id");
                User to = byPhone(s(p, "phone_number"), true);
                if (to == null) return err("invalid-phone_number");
                if (to == u) return err("users-same");
                c.invited.add(to.id);
                push(to.id, "action", "card-share", "from_user_id", u.id, "cards_id", c.id);
                return ok();
            }
            case "cardShareAccept": {
                User me = USERS.get(s(p, "user_id2"));
                if (me == null) return err("invalid-user_id");
                if (me == u) return err("users-same");
                Card c = CARDS.get(n(p, "cards_id"));
                if (c == null || !c.ownerId.equals(u.id) || !c.invited.remove(me.id)) return err("invalid-cards_id");
                c.users.put(me.id, now);
                return ok("cards", cardsOf(me));
            }
            case "cardRemove": {
                Card c = CARDS.get(n(p, "cards_id"));
                if (c != null && c.ownerId.equals(u.id)) CARDS.remove(c.id);
                else if (c == null || c.users.remove(u.id) == null) return err("invalid-cards_id");
                return ok("cards", cardsOf(u));
            }
            case "cardRemoveUser": {
                Card c = CARDS.get(n(p, "cards_id"));
                if (c == null || !c.ownerId.equals(u.id) || c.users.remove(s(p, "user_id2")) == null) return err("invalid-cards_id");
                return ok("cards", cardsOf(u));
            }

            // the map: places, cars, prices
            case "getAvailableCars": {
                double[] here = {d(p, "lat"), d(p, "lng")};
                if (City.dist(here, new double[]{City.LAT, City.LNG}) > City.SERVICE_RADIUS_M) return err("group-not-found");
                Object[] at = City.reverse(here);
                List<Object> cars = new ArrayList<>(), types = new ArrayList<>();
                for (City.Car c : City.CARS) {
                    double dist = City.dist(here, City.pos(c));
                    if (c.ride == null && dist <= City.CAR_DISPLAY_RADIUS_M)
                        cars.add(m("distance", Math.round(dist / 10) / 100.0, "lat", c.lat, "lng", c.lng, "bearing", c.bearing, "cars_id", c.id));
                }
                for (City.Tariff t : City.TARIFFS) types.add(m("id", t.id, "service_name", t.name));
                return ok("street", ((City.Street) at[0]).name, "house_no", String.valueOf(at[1]), "city", City.NAME, "service_types", types,
                        "cars", cars, "countries_group", group(), "currency", City.CURRENCY, "refresh_interval", 1, "show_pickup", 0);
            }
            case "geoCode": {
                double[] g = City.geocode(s(p, "street"), s(p, "house_no"), s(p, "city"));
                return g == null ? err("location-not-found") : ok("lat", g[0], "lng", g[1]);
            }
            case "autoCompleteStreetPOI": {
                if (!groupOk) return err("invalid-countries_groups_id");
                List<Object> items = new ArrayList<>();
                for (Object[] hit : City.search(s(p, "query"))) {
                    if (hit[0] instanceof City.Poi) {
                        City.Poi x = (City.Poi) hit[0];
                        double[] g = City.find(x.street).at(x.no);
                        items.add(m("type", "poi", "street", x.street, "display_name", x.name, "poi_type", x.type, "house_no", String.valueOf(x.no),
                                "city", City.NAME, "lat", g[0], "lng", g[1], "id", 100 + Arrays.asList(City.POIS).indexOf(x)));
                    } else {
                        City.Street x = (City.Street) hit[0];
                        String no = (String) hit[1];
                        double[] g = x.at(City.houseNo(no));
                        items.add(m("type", "street", "street", x.name, "display_name", x.name, "poi_type", 0, "house_no", no,
                                "city", City.NAME, "lat", g[0], "lng", g[1], "id", 1 + Arrays.asList(City.STREETS).indexOf(x)));
                    }
                }
                return ok("result", items);
            }
            case "calculatePrice": {
                if (!groupOk) return err("invalid-countries_groups_id");
                City.Addr from = pickup(p);
                if (from == null) return err(City.find(s(p, "from_address")) != null ? "invalid-from_house_no" : "routing-failed");
                List<City.Addr> dests = dests(s(p, "destinations"));
                if (dests == null) return err("routing-failed");
                double[][] stops = stops(from, dests);
                List<Object> points = new ArrayList<>(), addresses = new ArrayList<>(), types = new ArrayList<>();
                for (int i = 1; i < stops.length; i++) points.add(City.encode(City.route(stops[i - 1], stops[i])));
                addresses.add(m("street", from.street, "house_no", from.houseNo, "city", from.city, "geo", m("lat", from.lat, "lng", from.lng)));
                for (City.Addr a : dests) addresses.add(m("street", a.street, "house_no", a.houseNo, "city", a.city, "geo", m("lat", a.lat, "lng", a.lng)));
                double metres = City.length(City.route(stops));
                int etaAll = 0;
                String voucher = s(p, "voucher");
                for (City.Tariff t : City.TARIFFS) {
                    City.Car c = City.nearestFree(from.p(), t.id);
                    int eta = c == null ? 15 : City.minutes(City.pos(c), from.p());
                    if (t.id == 1) etaAll = eta;
                    double price = t.price(metres), max = City.round1(price * 1.2);
                    types.add(m("id", t.id, "service_name", t.name,
                            "price", m("price", price, "price_max", max, "price_is_fix", false, "discount_applied", VOUCHERS.containsKey(voucher.toUpperCase()),
                                    "price_w_discount", discounted(price, voucher), "price_w_discount_max", discounted(max, voucher), "eta", String.valueOf(eta)),
                            "currency", City.CURRENCY, "price_min", t.min, "price_per_minute", t.perMinute, "start_price", t.startPrice,
                            "start_trip", t.startPrice, "price_per_km", t.perKm, "pricing_details_available", 1, "icon_url", ""));
                }
                return ok("service_types", types, "addresses", addresses, "points", points, "eta", String.valueOf(etaAll),
                        "max_gps_distance", City.MAX_GPS_DISTANCE_M);
            }
            case "validateVoucher":
                if (!groupOk) return err("invalid-countries_groups_id");
                return VOUCHERS.containsKey(s(p, "voucher").toUpperCase()) ? ok() : err("invalid-voucher");

            // rides
            case "registerService": {
                if (!groupOk) return err("invalid-countries_groups_id");
                City.Tariff t = City.tariff(n(p, "services_types_id"));
                if (t == null) return err("invalid-services_types_id");
                City.Addr from = pickup(p);
                List<City.Addr> dests = dests(s(p, "destinations"));
                if (from == null || dests == null) return err("routing-failed");
                String pay = s(p, "payment_method").toUpperCase();
                if (!Arrays.asList("G", "K", "S", "C").contains(pay)) return err("invalid-payment_method");
                if (pay.equals("K") && !canPayWith(u, n(p, "cards_id"))) return err("invalid-cards_id");
                double quote = discounted(t.price(City.length(City.route(stops(from, dests)))), s(p, "voucher"));
                Ride r = new Ride(++seq, u.id, City.GROUP_ID, from, dests, t.id, Math.max(1, n(p, "passenger_count")), s(p, "details"),
                        pay, n(p, "cards_id"), n(p, "partners_id"), s(p, "voucher"), quote, now);
                RIDES.put(r.id, r);
                return ok("id", r.id, "countries_groups_id", r.groupId, "eta", String.valueOf(r.eta(now)));
            }
            case "getServiceStatus":
                return ride == null ? err("invalid-services_id") : ride.statusJson(now);
            case "cancelService":
                if (ride == null || !ride.active()) return err("invalid-services_id");
                if (ride.timeLeftCancel(now) == 0) return err("cannot_cancel_after_timeout");
                ride.cancel(now);
                return ok();
            case "setCancelReason":
                if (ride == null || !"UNKNOWN".equals(ride.status)) return err("invalid-services_id");
                ride.cancelReason = s(p, "reason");
                return ok();
            case "updatePaymentMethod": {
                if (ride == null || !ride.active()) return err("invalid-services_id");
                String pay = s(p, "payment_method").toUpperCase();
                if (!Arrays.asList("G", "K", "S", "C").contains(pay)) return err("invalid-payment_method");
                if (pay.equals("K") && !canPayWith(u, n(p, "cards_id"))) return err("invalid-cards_id");
                ride.payment = pay; ride.cardsId = n(p, "cards_id"); ride.voucher = s(p, "voucher"); ride.partnersId = n(p, "partners_id");
                return ok();
            }
            case "updateDestinations": {
                if (ride == null || !ride.active()) return err("invalid-services_id");
                List<City.Addr> dests = dests(s(p, "destinations"));
                if (dests == null || dests.isEmpty()) return err("routing-failed");
                if (ride.approval != null && ride.approval.expired(now)) ride.approval = null;
                if (!ride.status.equals("ACCEPTED")) {
                    ride.setDests(dests, now);
                    return ok();
                }
                Ride.Approval a = ride.approval;
                boolean same = a != null && a.dests.size() == dests.size();
                for (int i = 0; same && i < dests.size(); i++) same = a.dests.get(i).same(dests.get(i));
                if (same && a.driverAccepted(now)) {
                    ride.setDests(dests, now);
                    ride.approval = null;
                    return ok();
                }
                double price = City.tariff(ride.typeId).price(City.length(City.route(stops(ride.from, dests))));
                ride.approval = new Ride.Approval(dests, now, price, City.round1(price * 1.2));
                push("driver " + ride.car.id, "action", "service-update-approval", "services_id", ride.id);
                return err("approval-needed");
            }
            case "getApprovalStatus":
            case "acceptUpdateApproval":
            case "declineUpdateApproval": {
                if (ride == null || ride.approval == null || ride.approval.expired(now) || !ride.active()) {
                    if (ride != null) ride.approval = null;
                    return err("invalid-update-approval");
                }
                Map<String, Object> r = approvalJson(ride, now);
                if (endpoint.equals("declineUpdateApproval")) ride.approval = null;
                if (endpoint.equals("acceptUpdateApproval") && (ride.approval.byDriver || ride.approval.driverAccepted(now))) {
                    ride.setDests(ride.approval.dests, now);
                    ride.approval = null;
                }
                return r;
            }
            case "rateDriver": {
                if (ride == null || !ride.finished) return err("invalid-services_id");
                if (ride.rated) return err("service-rated");
                int rating = n(p, "rating");
                if (rating < 0 || rating > 5) return err("invalid-rating");
                ride.rated = true; ride.rating = rating; ride.comment = s(p, "comment");
                if (rating > 0) { ride.car.ratingSum += rating; ride.car.ratings++; }
                return ok();
            }
            case "getMyServices": {
                List<Object> list = new ArrayList<>();
                for (Ride r : RIDES.values()) {
                    if (!r.userId.equals(u.id) || !r.finished) continue;
                    City.Addr to = r.dests.isEmpty() ? r.from : r.dests.get(r.dests.size() - 1);
                    list.add(0, m("services_id", r.id, "countries_groups_id", r.groupId, "rated", r.rated ? 1 : 0, "finished", 1, "price", r.price,
                            "from_address", r.from.street, "from_house_no", r.from.houseNo, "from_city", r.from.city,
                            "to_address", to.street, "to_house_no", to.houseNo, "to_city", to.city, "currency", City.CURRENCY,
                            "time_service_end", time("HH:mm", r.tEnd), "time_service_start", time("HH:mm", r.tStart),
                            "date_service_end", time("dd.MM.yyyy", r.tEnd), "datetime_service_end", time("dd.MM.yyyy HH:mm", r.tEnd),
                            "worker", r.car.driver, "corporate_account", r.payment.equals("C") ? 1 : 0, "distance", City.round1(r.driven / 1000),
                            "payment_method", r.payment, "static_map_url", BASE + "/media/map/" + r.id + ".png",
                            "datetime_service_start", time("dd.MM.yyyy HH:mm", r.tStart), "car_number", r.car.number, "rating", r.rating));
                }
                return ok("services", list);
            }

            // content of the city group
            case "getBanners":
                return groupOk ? ok("data", BANNERS) : err("invalid-countries_groups_id");
            case "getBanner": {
                if (!groupOk) return err("invalid-countries_groups_id");
                Map<String, Object> least = null;
                for (Map<String, Object> b : BANNERS)
                    if (least == null || views(u, b) < views(u, least)) least = b;
                return ok("banner", least);
            }
            case "logBannerView":
            case "logBannerClick": {
                int id = n(p, endpoint.equals("logBannerView") ? "id" : "banner_id");
                if (byId(BANNERS, id) == null) return err("invalid-banner_id");
                count(endpoint + ":" + u.id + ":" + id);
                return ok();
            }
            case "logStoryView":
            case "logStoryClick": {
                Map<String, Object> story = byId(STORIES, n(p, "campaign_id"));
                if (story == null || !story.get("media_id").equals(n(p, "media_id"))) return err("invalid-campaign_id");
                count(endpoint + ":" + story.get("id"));
                return ok();
            }
            case "getPromotions":
                return groupOk ? ok("promotions", PROMOTIONS) : err("invalid-countries_groups_id");
            case "promotionClick": {
                Map<String, Object> promo = byId(PROMOTIONS, n(p, "id"));
                if (promo == null || "".equals(promo.get("click_url"))) return err("invalid-promotion_id");
                count("promotionClick:" + promo.get("id"));
                return ok();
            }
            case "getCancelReasons":
                return groupOk ? ok("reasons", CANCEL_REASONS) : m("response", "invalid-countries_groups_id", "reasons", new ArrayList<Object>());
            case "getPraiseAndComplaintTypes":
                return groupOk ? ok("data", PRAISE_TYPES) : err("invalid-countries_groups_id");
            case "logPraiseAndComplaint": {
                Map<String, Object> type = byId(PRAISE_TYPES, n(p, "type_id"));
                if (type == null) return err("invalid-type_id");
                if (s(p, "text").isEmpty()) return err("invalid-text");
                FEEDBACK.add(m("user_id", u.id, "services_id", n(p, "services_id"), "type", type.get("name"), "text", s(p, "text")));
                return ok();
            }
            case "getGroups":
                return ok("groups", Arrays.asList(m("countries_groups_id", City.GROUP_ID, "group_name", City.NAME)));
            case "getContactsForCity":
                return ok("email", "info@" + HOST, "phone_number", "+38733100100", "countries_groups_id", City.GROUP_ID);
            case "getTermsAndConditions":
                return ok("page", "<html><body><h1>Terms and conditions</h1><p>Taxi rides in " + City.NAME + " are ordered through the app and paid "
                        + "in " + City.CURRENCY + " by cash or card. A ride can be cancelled free of charge for " + Ride.CANCEL_WINDOW_MS / 60000
                        + " minutes after ordering, until the ride starts.</p></body></html>");
            default:
                return null;
        }
    }

    private static int views(User u, Map<String, Object> banner) {
        Integer v = COUNTS.get("logBannerView:" + u.id + ":" + banner.get("id"));
        return v == null ? 0 : v;
    }

    /** A generated picture: the route of a ride for media/map/<id>, otherwise a colour block named by the path. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(360, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x303030 | name.hashCode() & 0x8f8f8f));
        g.fillRect(0, 0, 360, 200);
        List<double[]> route = null;
        synchronized (LOCK) {
            Ride r = name.startsWith("map/") ? RIDES.get(num(name.substring(4))) : null;
            if (r != null) route = City.route(stops(r.from, r.dests));
        }
        if (route != null) {
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (double[] q : route) {
                minLat = Math.min(minLat, q[0]); maxLat = Math.max(maxLat, q[0]); minLng = Math.min(minLng, q[1]); maxLng = Math.max(maxLng, q[1]);
            }
            double scale = Math.min(320 / Math.max(1e-6, maxLng - minLng), 160 / Math.max(1e-6, maxLat - minLat));
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 360, 200);
            g.setColor(new Color(0x1E88E5));
            g.setStroke(new BasicStroke(4));
            for (int i = 1; i < route.size(); i++)
                g.drawLine(x(route.get(i - 1), minLng, scale), y(route.get(i - 1), minLat, scale), x(route.get(i), minLng, scale), y(route.get(i), minLat, scale));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int x(double[] q, double minLng, double scale) { return 20 + (int) ((q[1] - minLng) * scale); }

    private static int y(double[] q, double minLat, double scale) { return 180 - (int) ((q[0] - minLat) * scale); }
}
