/*
 * StandInServer: a stand-in for the app's account/API service, for runs and tests on this machine only.
 * It is not part of the app's class path. Plain Java 17, JDK only; state lives in memory.
 *
 * It serves https (key made by stubs/server/start.sh) with the paths the app's code calls,
 * all under /v1 except the APK download:
 *   GET  /v1/auth/challenge          POST /v1/auth/start        POST /v1/auth/verify
 *   POST /v1/auth/login              POST /v1/auth/logout
 *   GET  /v1/me   PATCH /v1/me       POST /v1/me/password       POST /v1/me/password/code
 *   DELETE /v1/devices/{id}          POST /v1/devices/{id}/disconnect   POST /v1/links
 *   GET  /v1/locations               POST /v1/connect           POST /v1/lease    GET /v1/network-spot
 *   POST /v1/latency                 POST /v1/stats/reliability POST /v1/feedback
 *   GET  /v1/app-versions?platform=android (also /app-versions)  GET|HEAD /downloads/{apk} (Range)
 *   GET  /v1/endpoints: 404 (it holds no key for the signed directory)
 *   POST /v1/standin/expire: a test control, not the app's: ends the signed-in account's trial now
 * Emailed codes are not mailed: each is printed to stdout as one line "CODE <email> <purpose> <code>".
 * Every request is printed as "HTTP <method> <path> <status>".
 *
 * Run: java stubs/server/StandInServer.java <port> <keystore.p12> <password>
 * Optional system properties: standin.latest (release offered, default 0.1.62; its file is a small
 * generated zip), standin.minimum, standin.sha256 (the release hash to advertise, for a release whose
 * file does not match it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final SecureRandom RANDOM = new SecureRandom();
    static final int MAX_NUMBER = 100_000;          // proof-of-work range the client searches
    static final long CHALLENGE_TTL = 600;          // s; the client reuses a prefetched proof up to 8 min
    static final long CODE_TTL = 900;               // s an emailed code stays valid
    static final long SESSION_TTL = 30L * 86400;    // s a sign-in lasts
    static final long LEASE_TTL = 600;              // s a connect's lease lasts
    static final int TRIAL_DAYS = 7;
    static final int TRIAL_DEVICES = 2;
    static final long TRIAL_BYTES = 10L << 30;
    static final Pattern EMAIL = Pattern.compile("[^@\\s]{1,64}@[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?\\.[A-Za-z]{2,63}");
    static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    static final Set<String> PLATFORMS = Set.of("windows", "macos", "android", "linux", "ios");

    final int port;
    final byte[] hmacKey = bytes(32);
    final Map<String, User> usersByEmail = new HashMap<>();
    final Map<String, User> usersById = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();               // email|purpose -> code
    final Map<String, List<Long>> events = new HashMap<>();        // rate-limit key -> times (ms)
    final List<Location> locations = new ArrayList<>();
    final List<Object> feedback = new ArrayList<>();
    final Map<String, Map<String, Object>> latency = new HashMap<>(); // user id -> serverId -> {ms, at}
    final String latest = System.getProperty("standin.latest", "0.1.62");
    final String minimum = System.getProperty("standin.minimum");
    final byte[] apk;
    final String apkName;

    static final class User { String id, email, name, hash; byte[] salt; Instant created, planEnds; long usedBytes; }
    static final class Session { String token, userId, deviceId, revoked; Instant created; }
    static final class Device { String id, userId, name, kind, platform, uuid, location; Instant created, lastSeen, leaseEnds; }
    static final class Challenge { String hex, signature; long issued; boolean used; }
    static final class Code { String code; long issued; int attempts; }
    static final class Location {
        String id, name, city, country, publicKey, shortId; boolean available; int capacity;
        Location(String id, String name, String city, String country, boolean available, int capacity) {
            this.id = id; this.name = name; this.city = city; this.country = country;
            this.available = available; this.capacity = capacity;
            this.publicKey = x25519PublicKey(); this.shortId = hex(bytes(4));
        }
    }

    static final class ApiError extends RuntimeException {
        final int status; final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    StandInServer(int port) throws Exception {
        this.port = port;
        locations.add(new Location("sg-sin", "Singapore", "Singapore", "SG", true, 20));
        locations.add(new Location("id-jkt", "Indonesia", "Jakarta", "ID", true, 20));
        locations.add(new Location("jp-tyo", "Japan", "Tokyo", "JP", true, 20));
        locations.add(new Location("us-lax", "United States", "Los Angeles", "US", false, 20));
        apk = makeApk(latest);
        apkName = "Talvenia-" + latest + ".apk";
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java StandInServer.java <port> <keystore.p12> <password>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer standIn = new StandInServer(port);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("READY https://127.0.0.1:" + port);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        int status;
        try {
            if (path.startsWith("/downloads/")) {
                status = download(ex, path.substring("/downloads/".length()));
            } else {
                Object reply;
                Map<String, Object> body = readBody(ex, method);
                String api = path.startsWith("/v1/") ? path.substring(3) : path;
                synchronized (this) {
                    reply = route(method, api, query(ex.getRequestURI().getRawQuery()), body,
                            ex.getRequestHeaders().getFirst("Authorization"), ex.getRemoteAddress().getAddress().getHostAddress());
                }
                status = 200;
                send(ex, status, reply);
            }
        } catch (ApiError e) {
            status = e.status;
            send(ex, status, obj("error", obj("code", e.code, "message", e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            send(ex, status, obj("error", obj("code", "INTERNAL", "message", String.valueOf(e))));
        }
        log("HTTP " + method + " " + path + " " + status);
        ex.close();
    }

    static Map<String, Object> readBody(HttpExchange ex, String method) throws Exception {
        if (method.equals("GET") || method.equals("HEAD")) return new LinkedHashMap<>();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
                if (buffer.size() > 262144) throw new ApiError(413, "INVALID_REQUEST", "Body too large.");
            }
        }
        String text = buffer.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new LinkedHashMap<>();
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (RuntimeException e) {
            throw new ApiError(400, "INVALID_REQUEST", "Body is not valid JSON.");
        }
        if (!(parsed instanceof Map)) throw new ApiError(400, "INVALID_REQUEST", "Body must be a JSON object.");
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) parsed;
        return map;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, Object reply) {
        try {
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    // ---- routes ----

    Object route(String method, String path, Map<String, String> query, Map<String, Object> body, String auth, String remote) throws Exception {
        String[] part = path.split("/");
        String route = method + " " + path;
        switch (route) {
            case "GET /auth/challenge": return challenge();
            case "POST /auth/start": return authStart(body);
            case "POST /auth/verify": return authVerify(body);
            case "POST /auth/login": return authLogin(body);
            case "GET /app-versions": return appVersions(query);
            case "GET /endpoints": throw new ApiError(404, "NOT_FOUND", "No signed directory here.");
            default: break;
        }
        Session session = session(auth);
        User user = usersById.get(session.userId);
        switch (route) {
            case "POST /auth/logout": return logout(session, body);
            case "GET /me": return account(user);
            case "PATCH /me": return rename(user, body);
            case "POST /me/password": return changePassword(user, session, body);
            case "POST /me/password/code": fields(body, "", ""); sendCode(user.email, "password"); return obj("ok", true);
            case "GET /locations": return obj("locations", locationsJson());
            // where the caller comes from: only its address is known here (no address-to-place data)
            case "GET /network-spot": return obj("ip", remote);
            case "POST /links": return addLink(user, body);
            case "POST /connect": return connect(user, session, body);
            case "POST /lease": return renewLease(user, session, body);
            case "POST /latency": return latency(user, body);
            case "POST /stats/reliability": return reliability(user, body);
            case "POST /feedback": return feedback(user, body);
            // stand-in control, for tests: the caller's trial ends now (time passing for this account only)
            case "POST /standin/expire": user.planEnds = Instant.now().minusSeconds(1); return obj("ok", true);
            default: break;
        }
        if (part.length == 3 && part[1].equals("devices") && method.equals("DELETE")) return removeDevice(user, part[2], body);
        if (part.length == 4 && part[1].equals("devices") && part[3].equals("disconnect") && method.equals("POST")) {
            fields(body, "", "");
            Device device = ownDevice(user, part[2]);
            device.location = null;
            device.leaseEnds = null;
            return obj("ok", true);
        }
        throw new ApiError(404, "NOT_FOUND", "No such endpoint: " + method + " " + path + ".");
    }

    // ---- proof of work ----

    Object challenge() throws Exception {
        long now = System.currentTimeMillis();
        challenges.values().removeIf(c -> now - c.issued > CHALLENGE_TTL * 1000);
        String salt = hex(bytes(12));
        int number = RANDOM.nextInt(MAX_NUMBER + 1);
        Challenge c = new Challenge();
        c.hex = sha256Hex(salt + number);
        c.issued = now;
        c.signature = hmac(salt + "|" + c.hex + "|" + MAX_NUMBER + "|" + now);
        challenges.put(salt, c);
        return obj("algorithm", "SHA-256", "challenge", c.hex, "salt", salt, "signature", c.signature,
                "maxNumber", MAX_NUMBER, "expiresAt", Instant.ofEpochMilli(now + CHALLENGE_TTL * 1000).toString());
    }

    /** The proof the client's solver makes: {salt, number, signature}, number the one whose SHA-256(salt + number) is the challenge. */
    void checkProof(Object proof) throws Exception {
        if (proof == null) throw new ApiError(400, "CHECK_FAILED", "A solved challenge is required.");
        if (!(proof instanceof Map)) throw new ApiError(400, "INVALID_PROOF", "Proof must be an object.");
        Map<?, ?> p = (Map<?, ?>) proof;
        Object salt = p.get("salt"), number = p.get("number"), signature = p.get("signature");
        if (!(salt instanceof String) || !(number instanceof Long) || !(signature instanceof String)) {
            throw new ApiError(400, "INVALID_PROOF", "Proof needs salt, number and signature.");
        }
        Challenge c = challenges.get(salt);
        if (c == null || c.used || System.currentTimeMillis() - c.issued > CHALLENGE_TTL * 1000) {
            throw new ApiError(400, "CHECK_FAILED", "The challenge is unknown, used or expired.");
        }
        if (!MessageDigest.isEqual(c.signature.getBytes(StandardCharsets.UTF_8), ((String) signature).getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(400, "INVALID_CHALLENGE", "The challenge signature does not match.");
        }
        long n = (Long) number;
        if (n < 0 || n > MAX_NUMBER || !sha256Hex((String) salt + n).equals(c.hex)) {
            throw new ApiError(400, "INVALID_PROOF", "The proof does not solve the challenge.");
        }
        c.used = true;
    }

    // ---- sign-in ----

    Object authStart(Map<String, Object> body) throws Exception {
        fields(body, "email", "purpose,proof");
        String email = email(body);
        Object purpose = body.get("purpose");
        if (purpose != null && !"reset".equals(purpose)) throw validation("Purpose must be reset.");
        checkProof(body.get("proof"));
        User user = usersByEmail.get(email);
        if (purpose != null) {
            if (user == null) throw new ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email address.");
            sendCode(email, "reset");
            return obj("next", "code", "newAccount", false);
        }
        if (user != null && user.hash != null) return obj("next", "password");
        sendCode(email, "signin");
        return obj("next", "code", "newAccount", user == null);
    }

    void sendCode(String email, String purpose) {
        long now = System.currentTimeMillis();
        String key = email + "|" + purpose;
        Code last = codes.get(key);
        if (last != null && now - last.issued < 60_000) throw new ApiError(429, "CODE_TOO_SOON", "Wait a minute before asking for another code.");
        limit("codes|" + email, 5, 3600_000, new ApiError(429, "TOO_MANY_CODES", "Too many codes were requested."));
        Code code = new Code();
        code.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        code.issued = now;
        codes.put(key, code);
        log("CODE " + email + " " + purpose + " " + code.code);
    }

    /** Checks and uses up the emailed code; throws the error the app shows for it. */
    void useCode(String email, String purpose, Object given) {
        String key = email + "|" + purpose;
        Code code = codes.get(key);
        if (!(given instanceof String) || !((String) given).matches("\\d{6}")) throw new ApiError(400, "INVALID_CODE", "That code is not correct.");
        if (code == null) throw new ApiError(400, "INVALID_CODE", "No code was sent for this.");
        if (System.currentTimeMillis() - code.issued > CODE_TTL * 1000 || code.attempts >= 5) {
            codes.remove(key);
            throw new ApiError(400, "CODE_EXPIRED", "This code has expired.");
        }
        if (!MessageDigest.isEqual(code.code.getBytes(StandardCharsets.UTF_8), ((String) given).getBytes(StandardCharsets.UTF_8))) {
            code.attempts++;
            throw new ApiError(400, "INVALID_CODE", "That code is not correct.");
        }
        codes.remove(key);
    }

    Object authVerify(Map<String, Object> body) throws Exception {
        fields(body, "email,code,password", "purpose");
        String email = email(body);
        String password = password(body, "password");
        boolean reset = "reset".equals(body.get("purpose"));
        if (body.get("purpose") != null && !reset) throw validation("Purpose must be reset.");
        User user = usersByEmail.get(email);
        if (reset && user == null) throw new ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email address.");
        if (!reset && user != null && user.hash != null) throw new ApiError(409, "USE_PASSWORD", "This account uses a password.");
        useCode(email, reset ? "reset" : "signin", body.get("code"));
        boolean created = user == null;
        if (created) {
            user = new User();
            user.id = hex(bytes(8));
            user.email = email;
            user.name = email.substring(0, email.indexOf('@'));
            user.created = Instant.now();
            user.planEnds = user.created.plus(TRIAL_DAYS, ChronoUnit.DAYS);
            usersByEmail.put(email, user);
            usersById.put(user.id, user);
        }
        String userId = user.id;
        // a reset ends every earlier sign-in of the account
        if (reset) sessions.values().removeIf(s -> s.userId.equals(userId));
        setPassword(user, password);
        Session session = newSession(user);
        return obj("token", session.token, "user", userJson(user), "account", account(user), "newAccount", created);
    }

    Object authLogin(Map<String, Object> body) throws Exception {
        fields(body, "email,password", "");
        String email = email(body);
        if (!(body.get("password") instanceof String) || ((String) body.get("password")).isEmpty()) throw validation("Enter a valid password.");
        User user = usersByEmail.get(email);
        limit("login|" + email, 10, 900_000, new ApiError(429, "RATE_LIMITED", "Too many attempts."));
        if (user == null || user.hash == null || !checkPassword(user, (String) body.get("password"))) {
            throw new ApiError(400, "INVALID_CREDENTIALS", "Wrong email address or password.");
        }
        events.remove("login|" + email);
        Session session = newSession(user);
        return obj("token", session.token, "user", userJson(user));
    }

    Session newSession(User user) {
        Session s = new Session();
        s.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
        s.userId = user.id;
        s.created = Instant.now();
        sessions.put(s.token, s);
        return s;
    }

    Session session(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) throw new ApiError(401, "UNAUTHENTICATED", "Sign in first.");
        Session s = sessions.get(auth.substring(7).trim());
        if (s == null) throw new ApiError(401, "UNAUTHENTICATED", "Sign in first.");
        if (s.revoked != null) throw new ApiError(401, s.revoked, "This sign-in has ended.");
        if (s.created.plusSeconds(SESSION_TTL).isBefore(Instant.now())) {
            sessions.remove(s.token);
            throw new ApiError(401, "SESSION_EXPIRED", "Your session has expired.");
        }
        return s;
    }

    Object logout(Session session, Map<String, Object> body) {
        fields(body, "", "");
        sessions.remove(session.token);
        Device device = session.deviceId == null ? null : devices.get(session.deviceId);
        if (device != null) {
            device.location = null;
            device.leaseEnds = null;
        }
        return obj("ok", true);
    }

    // ---- account ----

    Map<String, Object> userJson(User u) {
        return obj("id", u.id, "email", u.email, "name", u.name, "hasPassword", u.hash != null, "createdAt", u.created.toString());
    }

    Map<String, Object> account(User u) {
        Instant now = Instant.now();
        List<Object> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (!d.userId.equals(u.id)) continue;
            list.add(obj("id", d.id, "name", d.name, "kind", d.kind, "platform", d.platform, "createdAt", d.created.toString(),
                    "lastSeenAt", d.lastSeen.toString(), "connected", active(d, now), "location", active(d, now) ? d.location : null));
        }
        long left = Math.max(0, TRIAL_BYTES - u.usedBytes);
        return obj("user", userJson(u),
                "plan", obj("planId", "trial", "planName", "Free trial", "months", null, "deviceLimit", TRIAL_DEVICES,
                        "expiresAt", u.planEnds.toString(), "active", u.planEnds.isAfter(now)),
                "usage", obj("usedBytes", u.usedBytes, "totalBytes", TRIAL_BYTES, "leftBytes", left, "ends", true, "date", u.planEnds.toString()),
                "devices", list,
                "locations", locationsJson());
    }

    Object rename(User user, Map<String, Object> body) {
        fields(body, "name", "");
        String name = text(body, "name", "Name", 1, 80);
        user.name = name;
        return obj("user", userJson(user));
    }

    Object changePassword(User user, Session session, Map<String, Object> body) throws Exception {
        fields(body, "newPassword", "currentPassword,code");
        String password = password(body, "newPassword");
        limit("password|" + user.id, 10, 900_000, new ApiError(429, "RATE_LIMITED", "Too many attempts."));
        if (user.hash != null) {
            if (body.get("code") != null) {
                useCode(user.email, "password", body.get("code"));
            } else if (body.get("currentPassword") instanceof String) {
                if (!checkPassword(user, (String) body.get("currentPassword"))) throw new ApiError(400, "INVALID_PASSWORD", "The current password is not correct.");
            } else {
                throw new ApiError(400, "PASSWORD_REQUIRED", "The current password or an emailed code is required.");
            }
        }
        setPassword(user, password);
        // other sign-ins of this account end with the old password
        sessions.values().removeIf(s -> s.userId.equals(user.id) && s != session);
        return obj("user", userJson(user));
    }

    // ---- devices, links, locations, connect and lease ----

    boolean active(Device d, Instant now) {
        return d.location != null && d.leaseEnds != null && d.leaseEnds.isAfter(now);
    }

    Device ownDevice(User user, String id) {
        Device d = devices.get(id);
        if (d == null || !d.userId.equals(user.id)) throw new ApiError(404, "NOT_FOUND", "No such device.");
        return d;
    }

    Object removeDevice(User user, String id, Map<String, Object> body) {
        fields(body, "", "");
        Device d = ownDevice(user, id);
        devices.remove(id);
        for (Session s : sessions.values()) {
            if (id.equals(s.deviceId)) s.revoked = "DEVICE_REVOKED";
        }
        return obj("ok", true);
    }

    Device newDevice(User user, String name, String kind, String platform) {
        long count = devices.values().stream().filter(d -> d.userId.equals(user.id)).count();
        if (count >= TRIAL_DEVICES) throw new ApiError(403, "DEVICE_LIMIT_REACHED", "The plan's device limit is reached.");
        Device d = new Device();
        d.id = hex(bytes(8));
        d.userId = user.id;
        d.name = name;
        d.kind = kind;
        d.platform = platform;
        d.uuid = UUID.randomUUID().toString();
        d.created = d.lastSeen = Instant.now();
        devices.put(d.id, d);
        return d;
    }

    void requirePlan(User user) {
        if (!user.planEnds.isAfter(Instant.now())) throw new ApiError(403, "SUBSCRIPTION_EXPIRED", "The plan has expired.");
        if (user.usedBytes >= TRIAL_BYTES) throw new ApiError(403, "SUBSCRIPTION_EXHAUSTED", "The data allowance is used up.");
    }

    Object addLink(User user, Map<String, Object> body) {
        fields(body, "name", "");
        requirePlan(user);
        Device d = newDevice(user, text(body, "name", "Name", 1, 80), "link", "link");
        Location l = pick(null);
        String url = "vless://" + d.uuid + "@127.0.0.1:" + port + "?encryption=none&flow=xtls-rprx-vision&security=reality&sni=www.example.com&fp=chrome&pbk="
                + l.publicKey + "&sid=" + l.shortId + "&type=tcp#" + d.name.replace(' ', '-');
        return obj("link", obj("id", d.id, "name", d.name, "kind", d.kind, "url", url));
    }

    List<Object> locationsJson() {
        Instant now = Instant.now();
        List<Object> list = new ArrayList<>();
        for (Location l : locations) {
            list.add(obj("id", l.id, "name", l.name, "city", l.city, "country", l.country, "protocols", List.of("vless-reality"),
                    "available", l.available, "load", l.available ? load(l, now) : null, "host", "127.0.0.1", "port", port));
        }
        return list;
    }

    int load(Location l, Instant now) {
        long used = devices.values().stream().filter(d -> l.id.equals(d.location) && active(d, now)).count();
        return (int) Math.min(100, used * 100 / l.capacity);
    }

    /** The named location, or for a blank one the available location with the lowest load. */
    Location pick(String id) {
        Instant now = Instant.now();
        Location best = null;
        for (Location l : locations) {
            if (id != null && !id.isEmpty()) {
                if (l.id.equals(id)) {
                    if (!l.available) throw new ApiError(503, "GATEWAY_UNAVAILABLE", "This location is not available right now.");
                    return l;
                }
            } else if (l.available && (best == null || load(l, now) < load(best, now))) {
                best = l;
            }
        }
        if (id != null && !id.isEmpty()) throw new ApiError(404, "LOCATION_UNKNOWN", "No such location.");
        if (best == null) throw new ApiError(503, "NO_LINK_SERVERS", "No location is available.");
        return best;
    }

    Object connect(User user, Session session, Map<String, Object> body) {
        fields(body, "", "location,deviceId,deviceName,platform,protocol");
        if (body.get("protocol") != null && !"vless-reality".equals(body.get("protocol"))) {
            throw new ApiError(400, "PROTOCOL_UNSUPPORTED", "Only vless-reality is served.");
        }
        String platform = body.get("platform") == null ? "android" : String.valueOf(body.get("platform"));
        platform(platform);
        requirePlan(user);
        Object location = body.get("location");
        if (location != null && !(location instanceof String)) throw validation("Location must be a string.");
        Location l = pick((String) location);
        Instant now = Instant.now();
        Device d;
        // the device this sign-in already connected as, unless another is named
        Object deviceId = body.get("deviceId") != null ? body.get("deviceId") : session.deviceId;
        if (deviceId != null) {
            d = devices.get(String.valueOf(deviceId));
            if (d == null || !d.userId.equals(user.id) || !"device".equals(d.kind)) {
                throw new ApiError(403, "DEVICE_REVOKED", "This device was removed from the account.");
            }
        } else {
            String name = body.get("deviceName") == null ? "Android device" : text(body, "deviceName", "Device name", 1, 64);
            d = newDevice(user, name, "device", platform);
        }
        if ((!l.id.equals(d.location) || !active(d, now)) && load(l, now) >= 100) {
            throw new ApiError(503, "ADDRESS_POOL_EXHAUSTED", "This location is full.");
        }
        session.deviceId = d.id;
        d.location = l.id;
        d.lastSeen = now;
        d.leaseEnds = now.plusSeconds(LEASE_TTL);
        return obj("deviceId", d.id, "location", l.id, "gatewayId", l.id,
                "config", obj("address", "127.0.0.1", "port", port, "id", d.uuid, "flow", "xtls-rprx-vision", "security", "reality",
                        "serverName", "www.example.com", "publicKey", l.publicKey, "shortId", l.shortId, "fingerprint", "chrome",
                        "dns", List.of("1.1.1.1", "9.9.9.9")),
                "lease", obj("expiresAt", d.leaseEnds.toString()));
    }

    Object renewLease(User user, Session session, Map<String, Object> body) {
        fields(body, "", "deviceId");
        Device d = devices.get(String.valueOf(body.get("deviceId") != null ? body.get("deviceId") : session.deviceId));
        if (d == null || !d.userId.equals(user.id)) throw new ApiError(403, "DEVICE_REVOKED", "This device was removed from the account.");
        requirePlan(user);
        Instant now = Instant.now();
        if (d.location == null) throw new ApiError(409, "GATEWAY_NOT_ASSIGNED", "This device holds no location.");
        Location l = pick(d.location);
        if (!active(d, now) && load(l, now) >= 100) throw new ApiError(503, "ADDRESS_POOL_EXHAUSTED", "This location is full.");
        d.lastSeen = now;
        d.leaseEnds = now.plusSeconds(LEASE_TTL);
        return obj("deviceId", d.id, "location", l.id, "lease", obj("expiresAt", d.leaseEnds.toString()));
    }

    // ---- reports ----

    Object latency(User user, Map<String, Object> body) {
        fields(body, "reports", "");
        if (!(body.get("reports") instanceof List) || ((List<?>) body.get("reports")).isEmpty() || ((List<?>) body.get("reports")).size() > 10) {
            throw new ApiError(400, "INVALID_REQUEST", "reports must hold 1 to 10 entries.");
        }
        Map<String, Object> stored = latency.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
        for (Object item : (List<?>) body.get("reports")) {
            Map<?, ?> r = item instanceof Map ? (Map<?, ?>) item : Map.of();
            Object id = r.get("serverId"), ms = r.get("ms");
            if (!(id instanceof String) || ((String) id).isBlank() || ((String) id).length() > 100 || !(ms instanceof Long) || (Long) ms < 1 || (Long) ms > 5000) {
                throw new ApiError(400, "INVALID_REQUEST", "Each report needs serverId and ms 1-5000.");
            }
            stored.put((String) id, obj("ms", ms, "at", Instant.now().toString()));
        }
        return obj("ok", true, "stored", stored.size());
    }

    Object reliability(User user, Map<String, Object> body) {
        fields(body, "batch,platform,entries", "");
        Object batch = body.get("batch"), entries = body.get("entries");
        if (!(batch instanceof String) || ((String) batch).isBlank() || ((String) batch).length() > 100) throw new ApiError(400, "INVALID_REQUEST", "batch must be a string.");
        platform(body.get("platform"));
        if (!(entries instanceof List) || ((List<?>) entries).size() > 62) throw new ApiError(400, "INVALID_REQUEST", "entries must be a list of at most 62 days.");
        for (Object e : (List<?>) entries) {
            if (!(e instanceof Map) || !(((Map<?, ?>) e).get("day") instanceof String) || !DAY.matcher((String) ((Map<?, ?>) e).get("day")).matches()) {
                throw new ApiError(400, "INVALID_REQUEST", "Each entry needs a day YYYY-MM-DD.");
            }
            LocalDate.parse((String) ((Map<?, ?>) e).get("day"));
        }
        return obj("ok", true, "accepted", ((List<?>) entries).size());
    }

    Object feedback(User user, Map<String, Object> body) {
        fields(body, "message,platform", "report,appVersion,system,language,connection,location,smartRoute,blockAds");
        if (!(body.get("message") instanceof String)) throw validation("Missing field: message.");
        // same normalization as the app: CRLF/CR to LF, control characters dropped, trimmed
        String message = ((String) body.get("message")).replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\\u0000-\\u0008\\u000B-\\u001F\\u007F]", "").strip();
        if (message.length() > 2000) throw validation("Message must be 0–2000 characters.");
        platform(body.get("platform"));
        if (body.get("report") != null && (!(body.get("report") instanceof Map) || Json.write(body.get("report")).length() > 32768)) {
            throw new ApiError(400, "INVALID_REQUEST", "report must be an object of at most 32 KiB.");
        }
        if (body.get("system") != null && String.valueOf(body.get("system")).length() > 120) throw validation("System must be 1–120 characters.");
        if (body.get("location") != null && String.valueOf(body.get("location")).length() > 80) throw validation("Location must be 1–80 characters.");
        limit("feedback|" + user.id, 5, 3600_000, new ApiError(429, "FEEDBACK_LIMIT", "Too much feedback was sent recently."));
        Map<String, Object> stored = new LinkedHashMap<>(body);
        stored.put("message", message);
        stored.put("user", user.id);
        stored.put("at", Instant.now().toString());
        feedback.add(stored);
        log("FEEDBACK " + user.email + " " + message.length());
        return obj("ok", true, "id", feedback.size());
    }

    // ---- update manifest and download ----

    Object appVersions(Map<String, String> query) throws Exception {
        String platform = query.get("platform");
        if (platform == null) throw validation("Missing field: platform.");
        platform(platform);
        if (!platform.equals("android")) throw new ApiError(404, "NOT_FOUND", "No release for " + platform + ".");
        return obj("latest", latest, "minimum", minimum, "url", "/downloads/" + apkName, "sha256", System.getProperty("standin.sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk))),
                "size", (long) apk.length, "notes", obj("en", "Stand-in release " + latest + ".", "id", "Rilis pengganti " + latest + "."));
    }

    int download(HttpExchange ex, String name) throws Exception {
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (!head && !ex.getRequestMethod().equals("GET")) throw new ApiError(405, "INVALID_REQUEST", "GET or HEAD only.");
        if (!name.equals(apkName)) throw new ApiError(404, "NOT_FOUND", "No such file.");
        long size = apk.length, from = 0, to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return 416;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(apk, (int) from, (int) length);
            }
        }
        return status;
    }

    static byte[] makeApk(String version) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stand-in-release.txt"));
            StringBuilder text = new StringBuilder("Talvenia stand-in release " + version + "\n");
            while (text.length() < 200_000) text.append(hex(bytes(32))).append('\n'); // large enough for ranged downloads
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- validation and helpers ----

    static ApiError validation(String message) {
        return new ApiError(400, "VALIDATION_ERROR", message);
    }

    /** Rejects fields outside required+optional and missing required ones, in the messages the app knows. */
    static void fields(Map<String, Object> body, String required, String optional) {
        Set<String> allowed = new HashSet<>(List.of((required + "," + optional).split(",")));
        for (String key : body.keySet()) {
            if (!allowed.contains(key)) throw validation("Unknown field: " + key + ".");
        }
        for (String key : required.split(",")) {
            if (!key.isEmpty() && body.get(key) == null) throw validation("Missing field: " + key + ".");
        }
    }

    static void platform(Object value) {
        if (!PLATFORMS.contains(String.valueOf(value))) throw validation("Platform must be windows, macos, android, linux, or ios.");
    }

    static String email(Map<String, Object> body) {
        Object value = body.get("email");
        String email = value instanceof String ? ((String) value).trim().toLowerCase() : "";
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw validation("Enter a valid email address.");
        return email;
    }

    static String password(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof String)) throw validation("Enter a valid password.");
        int length = ((String) body.get(key)).length();
        if (length < 12 || length > 128) throw validation("Password must be 12–128 characters.");
        return (String) body.get(key);
    }

    static String text(Map<String, Object> body, String key, String label, int min, int max) {
        String value = body.get(key) instanceof String ? ((String) body.get(key)).strip() : "";
        if (value.length() < min || value.length() > max) throw validation(label + " must be " + min + "–" + max + " characters.");
        return value;
    }

    /** Allows count events per window (ms) under key, else throws error. */
    void limit(String key, int count, long window, ApiError error) {
        long now = System.currentTimeMillis();
        List<Long> times = events.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> now - t > window);
        if (times.size() >= count) throw error;
        times.add(now);
    }

    static void setPassword(User user, String password) throws Exception {
        user.salt = bytes(16);
        user.hash = pbkdf2(password, user.salt);
    }

    static boolean checkPassword(User user, String password) throws Exception {
        return MessageDigest.isEqual(user.hash.getBytes(StandardCharsets.UTF_8), pbkdf2(password, user.salt).getBytes(StandardCharsets.UTF_8));
    }

    static String pbkdf2(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20_000, 256);
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha256Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A REALITY server key: the raw 32-byte X25519 public key, base64url without padding (43 chars). */
    static String x25519PublicKey() {
        try {
            byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            byte[] raw = java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, integers as Long, other numbers as Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object value = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing text");
            return value;
        }

        void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        char next() {
            if (i >= s.length()) throw new IllegalArgumentException("end of text");
            return s.charAt(i++);
        }

        Object value() {
            space();
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.startsWith("}", i)) { i++; return map; }
                do {
                    space();
                    if (next() != '"') throw new IllegalArgumentException("key expected");
                    String key = string();
                    space();
                    if (next() != ':') throw new IllegalArgumentException(": expected");
                    map.put(key, value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("} expected");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                space();
                if (s.startsWith("]", i)) { i++; return list; }
                do {
                    list.add(value());
                    space();
                    c = next();
                } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("] expected");
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i - 1)) {
                    i += word.length() - 1;
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i - 1, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("value expected");
            i = m.end();
            String number = m.group();
            if (m.group(2) == null && m.group(3) == null) {
                try { return Long.parseLong(number); } catch (NumberFormatException e) { /* too large */ }
            }
            return Double.parseDouble(number);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c != '\\') { b.append(c); continue; }
                c = next();
                switch (c) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    case '"': case '\\': case '/': b.append(c); break;
                    default: throw new IllegalArgumentException("bad escape");
                }
            }
            return b.toString();
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    if (it.hasNext()) b.append(',');
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                List<?> list = (List<?>) v;
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) b.append(',');
                    write(b, list.get(k));
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                quote(b, v.toString());
            }
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
