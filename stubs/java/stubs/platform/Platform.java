package stubs.platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the payments platform that the payments SDK (com.torbero.sdk) talks to: its REST API
 * (https://www.tillpoint.example/api/v1) and its hosted card form (https://www.checkout-host.example). The real
 * billing service can't be had. It keeps accounts (e-mail + password, access tokens, API keys), merchants (currency,
 * payment types, outlets with registers, acquirers), payments and uploaded debug logs in memory and answers every
 * call from the request and that state. A payment stays "processing" (unpaid) until a card is entered on its
 * checkout page (the form's POST, or a test's completeCheckout) or at a card reader (whose stand-in calls
 * completeCheckout); an approved payment with a paymentCallbackUrl is then reported to that URL server to server
 * (user_id = the payment's externalId, card_brand, masked_pan). Approved payments take refunds, captures, top-ups,
 * releases and signature images.
 * Run: java -Djdk.net.hosts.file=stubs/hosts -cp <classpath> stubs.platform.Platform (from the project root; binds
 * <address of www.tillpoint.example>:443 with stubs/tls/server.p12).
 */
public final class Platform {
    static final String API_HOST = "www.tillpoint.example", CHECKOUT_HOST = "www.checkout-host.example";
    static final String API = "/api/v1/", CHECKOUT = "/xx/checkout/credit_card_payment/";
    /** The merchant account the app's backend hands out (stubs.backend.Backend PROCESSOR_USER / _PASSWORD). */
    public static final String MERCHANT_USER = "cammeo-merchant", MERCHANT_PASSWORD = "cammeo-merchant-secret";
    public static final String MERCHANT_API_KEY = "tp-key-cammeo";
    /** An account whose merchant has not set up any outlet yet. */
    public static final String EMPTY_USER = "new-shop@tillpoint.example", EMPTY_PASSWORD = "new-shop-secret";
    /** A shop whose card readers go through the Core SDK (coreSdkEnabled), with Cammeo's settings otherwise. */
    public static final String CORE_USER = "core-shop@tillpoint.example", CORE_PASSWORD = "core-shop-secret";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Object LOCK = new Object();
    private static SSLContext tls;
    private static HttpsServer server;

    static final class Account {
        final String id, email, password, apiKey; final Map<String, Object> merchant;
        Account(String id, String email, String password, String apiKey, Map<String, Object> merchant) {
            this.id = id; this.email = email; this.password = password; this.apiKey = apiKey; this.merchant = merchant;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();     // e-mail -> account
    private static final Map<String, Account> TOKENS = new HashMap<>();             // access token -> account
    private static final Map<String, List<Map<String, Object>>> OUTLETS = new HashMap<>();  // merchant id -> outlets (with "registers")
    private static final Map<String, JsonObject> PAYMENTS = new LinkedHashMap<>();
    private static final Map<String, String> PAYMENT_MERCHANT = new HashMap<>();
    private static final List<JsonObject> DEBUG_LOGS = new ArrayList<>();
    private static int seq = 100;

    static {
        Map<String, Object> cammeo = m("id", "mer-1", "name", "Cammeo d.o.o.", "country", "BA", "city", "Sarajevo", "address", "Titova 1",
                "postalCode", "71000", "language", "bs", "registerMode", "full", "userUnlockPolicy", "allow_all", "coreSdkEnabled", false,
                "currency", m("code", "BAM", "number", 977, "exponent", 2, "symbol", "KM", "decimalMark", ",", "thousandsSeparator", "."),
                "paymentTypes", Arrays.asList(m("id", "pt-cash", "code", "cash", "openCashDrawer", true), m("id", "pt-card", "code", "creditCard", "openCashDrawer", false)),
                "acquirers", Arrays.asList(m("type", "torbero", "username", "cammeo-acq", "password", "acq-secret", "terminalNames", "Miura")),
                "onlineOutletId", "out-web", "onlineRegisterId", "reg-web");
        OUTLETS.put("mer-1", new ArrayList<>(Arrays.asList(
                m("id", "out-web", "name", "Web shop", "online", true, "registers", Arrays.asList(m("id", "reg-web", "name", "Web"))),
                m("id", "out-1", "name", "Office", "online", false, "registers", Arrays.asList(m("id", "reg-1", "name", "Desk 1"), m("id", "reg-2", "name", "Desk 2"))))));
        ACCOUNTS.put(MERCHANT_USER, new Account("usr-1", MERCHANT_USER, MERCHANT_PASSWORD, MERCHANT_API_KEY, cammeo));
        Map<String, Object> empty = m("id", "mer-2", "name", "New shop", "country", "BA", "currency", cammeo.get("currency"),
                "paymentTypes", cammeo.get("paymentTypes"));
        OUTLETS.put("mer-2", new ArrayList<Map<String, Object>>());
        ACCOUNTS.put(EMPTY_USER, new Account("usr-2", EMPTY_USER, EMPTY_PASSWORD, "tp-key-new-shop", empty));
        Map<String, Object> core = new LinkedHashMap<>(cammeo);
        core.putAll(m("id", "mer-3", "name", "Core shop", "coreSdkEnabled", true));
        OUTLETS.put("mer-3", OUTLETS.get("mer-1"));
        ACCOUNTS.put(CORE_USER, new Account("usr-3", CORE_USER, CORE_PASSWORD, "tp-key-core-shop", core));
    }

    // ---- running ----
    public static void main(String[] args) throws Exception {
        listen();
        System.out.println("payments platform listening on https://" + API_HOST + " and https://" + CHECKOUT_HOST + " (" + server.getAddress() + ")");
    }

    /** Starts the server in this JVM once (again after stop); later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            listen();
            // One handshake now sets the JDK's TLS classes up with its own providers, before a test host
            // (Robolectric) puts Conscrypt first, whose EC parameters the JDK's server side can't use.
            ((HttpsURLConnection) new URL("https://" + API_HOST + "/").openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new IllegalStateException("payments platform could not start", e);
        }
    }

    /** Stops listening (the platform is then unreachable) until start is called again; the state stays. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void listen() throws Exception {
        if (tls == null) tls = Backend.serverTls();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Platform::handle);
        server.start();
    }

    // ---- test calls ----
    /** A new access token for an account, as the platform's OAuth sign-in hands one to a partner app; null if the password is wrong. */
    public static String accessToken(String email, String password) {
        synchronized (LOCK) { return login(email, password); }
    }

    /**
     * Plays the card holder entering a card on the payment's checkout page: a valid number (Luhn) approves the
     * payment (and calls its paymentCallbackUrl), any other declines it. Returns the payment's new status, or null
     * for an unknown payment or one that is no longer processing.
     */
    public static String completeCheckout(String paymentId, String cardNumber) {
        JsonObject p;
        synchronized (LOCK) {
            p = PAYMENTS.get(paymentId);
            if (p == null || !"processing".equals(p.get("status").getAsString())) return null;
            String pan = cardNumber.replaceAll("\\s", "");
            if (!luhn(pan)) {
                p.addProperty("status", "declined");
                touch(p);
                return "declined";
            }
            String type = brand(pan);
            JsonObject customer = p.has("customer") && p.get("customer").isJsonObject() ? p.getAsJsonObject("customer") : new JsonObject();
            p.add("cardInfo", GSON.toJsonTree(m("cardholderName", str(customer, "fullName"), "digits", pan.substring(pan.length() - 4),
                    "type", type, "typeName", type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1))));
            p.addProperty("status", "approved");
            String amount = p.get("amount").getAsString(), kind = p.get("transactionType").getAsString();
            if (kind.equals("purchase")) p.addProperty("refundableAmount", amount);
            if (kind.equals("authorization")) p.addProperty("capturableAmount", amount);
            settle(p);
            touch(p);
            p = p.deepCopy();
            p.addProperty("merchantId", PAYMENT_MERCHANT.get(paymentId));
        }
        String url = str(p, "paymentCallbackUrl");
        if (!url.isEmpty()) notify(url, p, cardNumber.replaceAll("\\s", ""));
        return "approved";
    }

    /** The debug logs uploaded so far, as sent (paymentId, applicationLog, ...), each with the uploader's userId. */
    public static List<Map<String, String>> debugLogs() {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (LOCK) {
            for (JsonObject log : DEBUG_LOGS) {
                Map<String, String> m = new LinkedHashMap<>();
                for (String k : log.keySet()) m.put(k, str(log, k));
                out.add(m);
            }
        }
        return out;
    }

    /** Tells the payment's server that its payment was approved (server to server). */
    private static void notify(String url, JsonObject p, String pan) {
        try {
            String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
            String body = "user_id=" + enc(str(p, "externalId")) + "&payment_id=" + enc(str(p, "id")) + "&status=approved"
                    + "&card_brand=" + enc(p.getAsJsonObject("cardInfo").get("type").getAsString()) + "&masked_pan=" + enc(masked);
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("token", str(p, "id"));
            c.setRequestProperty("key", str(p, "merchantId"));
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            System.out.println("platform callback " + url + " for " + str(p, "id") + ": " + c.getResponseCode() + " " + read(c.getInputStream()));
        } catch (IOException e) {
            System.out.println("platform callback " + url + " failed: " + e);
        }
    }

    // ---- HTTP ----
    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        Object[] reply;
        try {
            String body = read(ex.getRequestBody());
            synchronized (LOCK) {
                if (host.equals(API_HOST) && path.startsWith(API)) reply = api(ex, path.substring(API.length()), body);
                else if (host.equals(CHECKOUT_HOST) && path.startsWith(CHECKOUT)) reply = checkout(ex.getRequestMethod(), path.substring(CHECKOUT.length()), body);
                else reply = new Object[]{404, "text/plain", "not found"};
            }
            if (reply[0].equals(303)) {     // the card form was posted: the card is entered outside the lock
                completeCheckout((String) reply[2], String.valueOf(form(body).get("cardNumber")));
                reply = checkout("GET", (String) reply[2], "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Object[]{500, "text/plain", String.valueOf(e)};
        }
        byte[] out = String.valueOf(reply[2]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply[1] + "; charset=utf-8");
        ex.sendResponseHeaders((Integer) reply[0], out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Object[] json(int code, Object body) { return new Object[]{code, "application/json", GSON.toJson(body)}; }

    private static Object[] error(int code, String message, String messageCode) {
        return json(code, m("status", m("message", message, "messageCode", messageCode)));
    }

    private static Object[] api(HttpExchange ex, String call, String body) {
        String method = ex.getRequestMethod();
        if (call.equals("authentication/login") && method.equals("POST")) {
            Map<String, String> f = form(body);
            String token = login(f.get("email"), f.get("password"));
            if (token == null) return error(401, "Wrong e-mail or password.", "invalid_credentials");
            return json(200, m("login", m("accessToken", token, "user", user(TOKENS.get(token)))));
        }
        Account a = TOKENS.get(ex.getRequestHeaders().getFirst("X-AccessToken"));
        String key = ex.getRequestHeaders().getFirst("X-ApiKey");
        for (Account x : ACCOUNTS.values()) if (key != null && key.equals(x.apiKey)) a = x;
        if (a == null) return error(401, "Not signed in.", "unauthorized");
        String merchantId = (String) a.merchant.get("id");
        List<Map<String, Object>> outlets = OUTLETS.get(merchantId);
        String[] seg = call.split("/");
        if (call.equals("users/me") && method.equals("GET")) return json(200, m("user", user(a)));
        if (call.equals("outlets") && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> o : outlets) list.add(m("id", o.get("id"), "name", o.get("name"), "online", o.get("online")));
            return json(200, m("outlets", list));
        }
        if (seg.length == 3 && seg[0].equals("outlets") && seg[2].equals("registers") && method.equals("GET")) {
            for (Map<String, Object> o : outlets) if (o.get("id").equals(seg[1])) return json(200, m("registers", o.get("registers")));
            return error(404, "Outlet not found.", "not_found");
        }
        if (call.equals("payments") && method.equals("POST")) return createPayment(a, outlets, JsonParser.parseString(body).getAsJsonObject());
        if (seg.length == 2 && seg[0].equals("payments") && method.equals("GET")) {
            JsonObject p = PAYMENTS.get(seg[1]);
            if (p == null || !merchantId.equals(PAYMENT_MERCHANT.get(seg[1]))) return error(404, "Payment " + seg[1] + " not found.", "not_found");
            return json(200, m("payment", p));
        }
        if (seg.length == 3 && seg[0].equals("payments") && method.equals("POST")) {
            JsonObject p = PAYMENTS.get(seg[1]);
            if (p == null || !merchantId.equals(PAYMENT_MERCHANT.get(seg[1]))) return error(404, "Payment " + seg[1] + " not found.", "not_found");
            if (!seg[2].equals("signature")) return followUp(p, seg[2], form(body));
            if (!body.contains("name=\"image\"")) return error(422, "image is missing.", "invalid_signature");
            p.add("signature", GSON.toJsonTree(m("fileUrl", "https://" + API_HOST + "/signatures/" + seg[1] + ".png")));
            touch(p);
            return json(200, m("payment", p));
        }
        if (call.equals("debug/logs") && method.equals("POST")) {
            JsonElement log = JsonParser.parseString(body).getAsJsonObject().get("debugLog");
            if (log == null || !log.isJsonObject()) return error(422, "debugLog is missing.", "invalid_debug_log");
            log.getAsJsonObject().addProperty("userId", a.id);
            DEBUG_LOGS.add(log.getAsJsonObject());
            return json(201, m());
        }
        return error(404, "No such call: " + method + " " + call, "not_found");
    }

    private static Object[] createPayment(Account a, List<Map<String, Object>> outlets, JsonObject body) {
        JsonObject in = body.has("payment") && body.get("payment").isJsonObject() ? body.getAsJsonObject("payment") : null;
        if (in == null) return error(422, "payment is missing.", "invalid_payment");
        BigDecimal amount;
        try {
            amount = new BigDecimal(str(in, "amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        String type = str(in, "transactionType"), paymentType = str(in, "paymentTypeId"), register = str(in, "registerId");
        if (!Arrays.asList("purchase", "authorization", "account_verification", "vault").contains(type))
            return error(422, "Transaction type '" + type + "' is not valid.", "invalid_transaction_type");
        if (amount.signum() <= 0 && !type.equals("account_verification")) return error(422, "Amount is not valid.", "invalid_amount");
        boolean typeOk = false, registerOk = false;
        for (Object t : (List<?>) a.merchant.get("paymentTypes")) typeOk |= ((Map<?, ?>) t).get("id").equals(paymentType);
        for (Map<String, Object> o : outlets) for (Object r : (List<?>) o.get("registers")) registerOk |= ((Map<?, ?>) r).get("id").equals(register);
        if (!typeOk) return error(422, "Payment type '" + paymentType + "' is not valid.", "invalid_payment_type");
        if (!registerOk) return error(422, "Register '" + register + "' is not valid.", "invalid_register");
        JsonObject p = in.deepCopy();
        String id = "pay-" + (++seq);
        String now = date(new Date());
        p.addProperty("id", id);
        p.addProperty("status", "processing");
        p.addProperty("userId", a.id);
        p.addProperty("createdAt", now);
        p.addProperty("updatedAt", now);
        p.addProperty("refundableAmount", "0.00");
        p.addProperty("capturableAmount", "0.00");
        p.addProperty("topupableAmount", "0.00");
        p.addProperty("receiptUrl", "https://" + API_HOST + "/receipts/" + id);
        if (body.has("customer") && body.get("customer").isJsonObject()) {
            JsonObject c = body.getAsJsonObject("customer").deepCopy();
            c.addProperty("updatedAt", now);
            p.add("customer", c);
        }
        PAYMENTS.put(id, p);
        PAYMENT_MERCHANT.put(id, (String) a.merchant.get("id"));
        return json(201, m("payment", p));
    }

    /**
     * Refund or capture (up to what is left of an approved payment), top-up of an approved authorization, or void
     * (release) of one. The refund, capture or top-up is a new payment: approved at once, or processing until a card
     * reader settles it (preferred_method=card_present). A void voids the authorization itself.
     */
    private static Object[] followUp(JsonObject p, String op, Map<String, String> f) {
        boolean auth = str(p, "transactionType").equals("authorization"), approved = str(p, "status").equals("approved");
        if (op.equals("void")) {
            if (!auth || !approved) return error(422, "Only an approved authorization can be released.", "invalid_state");
            p.addProperty("status", "voided");
            p.addProperty("capturableAmount", "0.00");
            touch(p);
            return json(200, m("payment", p));
        }
        String left = op.equals("refund") ? "refundableAmount" : "capturableAmount";
        if (!Arrays.asList("refund", "capture", "topup").contains(op) || !approved || auth == op.equals("refund"))
            return error(422, "The payment can't be given a " + op + ".", "invalid_state");
        BigDecimal amount = new BigDecimal(f.containsKey("amount") ? f.get("amount") : str(p, left));
        if (amount.signum() <= 0 || !op.equals("topup") && amount.compareTo(new BigDecimal(str(p, left))) > 0)
            return error(422, "Amount is not valid.", "invalid_amount");
        JsonObject n = GSON.toJsonTree(m("id", "pay-" + (++seq), "amount", amount.toPlainString(), "originalPaymentId", str(p, "id"),
                "transactionType", op.equals("topup") ? "authorization" : op, "paymentTypeId", str(p, "paymentTypeId"),
                "registerId", str(p, "registerId"), "status", "card_present".equals(f.get("preferred_method")) ? "processing" : "approved",
                "refundableAmount", op.equals("capture") ? amount.toPlainString() : "0.00",
                "capturableAmount", op.equals("topup") ? amount.toPlainString() : "0.00", "topupableAmount", "0.00")).getAsJsonObject();
        n.addProperty("createdAt", date(new Date()));
        touch(n);
        if (str(n, "status").equals("approved")) settle(n);
        PAYMENTS.put(str(n, "id"), n);
        PAYMENT_MERCHANT.put(str(n, "id"), PAYMENT_MERCHANT.get(str(p, "id")));
        return json(201, m("payment", n));
    }

    /** An approved refund or capture draws on the payment it follows. */
    private static void settle(JsonObject n) {
        JsonObject o = PAYMENTS.get(str(n, "originalPaymentId"));
        String kind = str(n, "transactionType"), left = kind.equals("refund") ? "refundableAmount" : "capturableAmount";
        if (o == null || kind.equals("authorization")) return;
        o.addProperty(left, new BigDecimal(str(o, left)).subtract(new BigDecimal(str(n, "amount"))).toPlainString());
        touch(o);
    }

    /** The hosted card form of a payment; posting it enters the card. */
    private static Object[] checkout(String method, String paymentId, String body) {
        JsonObject p = PAYMENTS.get(paymentId);
        if (p == null) return new Object[]{404, "text/html", "<html><body><h1>Payment not found</h1></body></html>"};
        if (method.equals("POST")) return new Object[]{303, "text/html", paymentId};
        String status = p.get("status").getAsString(), amount = p.get("amount").getAsString();
        String currency = String.valueOf(((Map<?, ?>) accountOf(paymentId).merchant.get("currency")).get("code"));
        String page = "<html><head><title>Card payment</title></head><body>";
        if (status.equals("processing")) {
            page += "<h1>" + (p.get("transactionType").getAsString().equals("vault") ? "Save your card" : "Pay " + amount + " " + currency) + "</h1>"
                    + "<form method=\"post\"><input name=\"cardNumber\" placeholder=\"Card number\"><input name=\"expiry\" placeholder=\"MM/YY\">"
                    + "<input name=\"cvc\" placeholder=\"CVC\"><button type=\"submit\">Submit</button></form>";
        } else {
            page += "<h1>Payment " + status + "</h1><script>if (window.TorbeRoApp) { TorbeRoApp.postMessage('{\"status\":\""
                    + (status.equals("approved") ? "success" : "failure") + "\"}'); TorbeRoApp.postMessage('{\"status\":\"closed\"}'); }</script>";
        }
        return new Object[]{200, "text/html", page + "</body></html>"};
    }

    // ---- helpers ----
    private static Account accountOf(String paymentId) {
        for (Account a : ACCOUNTS.values()) if (a.merchant.get("id").equals(PAYMENT_MERCHANT.get(paymentId))) return a;
        return null;
    }

    private static String login(String email, String password) {
        Account a = email == null ? null : ACCOUNTS.get(email);
        if (a == null || !a.password.equals(password)) return null;
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, a);
        return token;
    }

    private static Map<String, Object> user(Account a) { return m("id", a.id, "email", a.email, "merchant", a.merchant); }

    private static void touch(JsonObject p) { p.addProperty("updatedAt", date(new Date())); }

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static boolean luhn(String pan) {
        if (!pan.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static String brand(String pan) {
        int two = Integer.parseInt(pan.substring(0, 2));
        if (pan.startsWith("4")) return "visa";
        if (two >= 51 && two <= 55 || pan.startsWith("2")) return "mastercard";
        if (two == 34 || two == 37) return "amex";
        if (two == 50 || two >= 56 && two <= 69) return "maestro";
        return "unknown";
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String enc(String s) throws IOException { return URLEncoder.encode(s, "UTF-8"); }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return p;
    }
}
