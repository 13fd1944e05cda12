/*
 * STAND-IN for the app's backend, https://api.example: a small working HTTPS server on this
 * machine that keeps its state in memory and serves every operation the app calls, in the app's
 * envelope {"code":0,"data":{...}}. Data the app cannot make itself (other users, a group
 * subscription with a shop coupon, WeChat QR images, system messages) comes from stubs/seed.json.
 * SMS codes are written to target/stub-sms.txt in place of the SMS gateway; carrierToken() issues
 * one-click tokens in place of the carrier gateway. Start alone: see README. The tests and the
 * start command start it once per JVM (start()).
 */
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static StubServer running;

    /**
     * A failure answer: HTTP status, code and the Chinese message the app shows. An ended session
     * answers 403, not 401: the host's HttpURLConnection drops a 401 body in streaming mode.
     */
    static final class Fail extends RuntimeException {
        final int status; final String code; final JSONObject data;
        Fail(int status, String code, String message) { this(status, code, message, null); }
        Fail(int status, String code, String message, JSONObject data) { super(message); this.status = status; this.code = code; this.data = data; }
    }

    static final class Member {
        Set<String> categoryIds = new LinkedHashSet<>(), muted = new LinkedHashSet<>(), hidden = new HashSet<>();
        boolean notifications; int read; JSONObject coupon;
    }

    static final class Post {
        String postId, content, publishedAt, categoryId = "", onlyFor; List<String> images = new ArrayList<>();
    }

    /** A personal ("subscription") or group ("groupSubscription") subscription. */
    static final class Sub {
        String type, id, ownerId, name, description = "", avatarURL = "", qrToken, apiId, wechatQR = "", ownerQR = "";
        boolean isPrivate, isPaid, deleted, hasShop; int monthly, annual;
        List<JSONObject> categories = new ArrayList<>();
        JSONObject coupon = obj("enabled", false, "thresholdCents", 0, "reductionCents", 0, "validityDays", 7);
        Set<String> couponReceivers = new HashSet<>();
        Map<String, Member> members = new LinkedHashMap<>();
        List<Post> posts = new ArrayList<>();
        boolean group() { return type.equals("groupSubscription"); }
    }

    static final class Media { String id, owner, kind, scope; boolean committed, discarded; }

    static final class Home {
        Map<String, JSONObject> items = new LinkedHashMap<>(); Map<String, Integer> pins = new HashMap<>();
        List<JSONObject> groups = new ArrayList<>(); int pinCounter;
    }

    final SecureRandom random = new SecureRandom();
    final byte[] signingKey = bytes(32);
    final JSONObject seed;
    final Path outbox = Paths.get(System.getProperty("stub.outbox", "target/stub-sms.txt"));
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, JSONObject> sessions = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, JSONObject> refreshed = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> carrierTokens = new HashMap<>();
    final Map<String, String> selections = new HashMap<>();
    final Map<String, Sub> subs = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, JSONObject> idempotent = new HashMap<>();
    final Map<String, Home> homes = new HashMap<>();
    final Map<String, List<JSONObject>> inbox = new HashMap<>();
    final Map<String, Map<String, String>> push = new HashMap<>();
    final List<JSONObject> complaints = new ArrayList<>();
    final Map<String, JSONObject> grants = new HashMap<>();
    final Map<String, String> fileOwners = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    public static synchronized StubServer start() {
        if (running == null) {
            try { running = new StubServer(); } catch (Exception e) { throw new IllegalStateException("stub server did not start", e); }
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub backend on https://api.example (127.0.0.1:443); SMS codes in " + running.outbox);
        Thread.currentThread().join();
    }

    private StubServer() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
        loadSeed();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) { store.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> { Thread thread = new Thread(runnable, "stub-server"); thread.setDaemon(true); return thread; }));
        server.start();
    }

    // ---- seed -------------------------------------------------------------------------------

    void loadSeed() throws Exception {
        for (JSONObject user : list(seed, "users")) users.put(user.optString("userId"), obj("userId", user.optString("userId"), "phone", user.optString("phone"), "nickname", user.optString("nickname"), "avatarUrl", "", "avatarFileId", ""));
        for (JSONObject item : list(seed, "subscriptions")) {
            Sub s = new Sub();
            s.type = item.optString("type"); s.id = item.optString("id"); s.ownerId = item.optString("owner");
            s.name = item.optString("name"); s.description = item.optString("description"); s.hasShop = item.optBoolean("hasShop");
            s.qrToken = hex(32); s.apiId = hex(32);
            for (int i = 0; i < item.optJSONArray("categories").length(); i++) s.categories.add(obj("categoryId", s.id + "-c" + i, "name", item.optJSONArray("categories").optString(i)));
            if (item.has("coupon")) s.coupon = item.optJSONObject("coupon");
            if (item.has("wechatGroupQR")) s.wechatQR = qrImage(s.id + "-wechat", item.optString("wechatGroupQR"));
            if (item.has("ownerQR")) s.ownerQR = qrImage(s.id + "-owner", item.optString("ownerQR"));
            for (JSONObject m : list(item, "members")) {
                Member member = new Member();
                for (String name : strings(m, "categories")) member.categoryIds.add(categoryId(s, name));
                s.members.put(m.optString("userId"), member);
            }
            for (JSONObject p : list(item, "posts")) {
                Post post = new Post();
                post.postId = "p-" + hex(8); post.content = p.optString("content");
                post.categoryId = p.has("category") ? categoryId(s, p.optString("category")) : "";
                post.publishedAt = Instant.now().minus(Duration.ofMinutes(p.optInt("minutesAgo"))).toString();
                s.posts.add(post);
            }
            subs.put(key(s.type, s.id), s);
        }
        for (String userId : users.keySet()) welcome(userId);
    }

    /** Renders a QR of the text to a PNG that the server then serves over https. */
    String qrImage(String name, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        files.put("/static/" + name + ".png", png.toByteArray());
        return "https://api.example/static/" + name + ".png";
    }

    /** Every user starts with the seeded system messages and push settings. */
    void welcome(String userId) {
        List<JSONObject> messages = new ArrayList<>();
        List<JSONObject> seeded = list(seed, "messages");
        for (int i = 0; i < seeded.size(); i++) {
            JSONObject message = copy(seeded.get(i));
            put(message, "messageId", "msg-" + hex(6)); put(message, "readStatus", "unread");
            put(message, "createdAt", Instant.now().minus(Duration.ofMinutes(10L * (i + 1))).toString());
            messages.add(message);
        }
        inbox.put(userId, messages);
        Map<String, String> modes = new HashMap<>();
        for (JSONObject type : list(seed, "pushTypes")) modes.put(type.optString("key"), type.optString("mode"));
        push.put(userId, modes);
    }

    // ---- what tests and runs may read, in place of the SMS and carrier gateways ---------------

    /** The carrier gateway's token for a SIM of this phone number. */
    public synchronized String carrierToken(String phone) {
        String token = hex(16);
        carrierTokens.put(token, phone);
        return token;
    }

    /** Uploads of this user that are neither used by a post or complaint nor discarded. */
    public synchronized int pendingUploads(String userId) {
        int count = 0;
        for (Media m : media.values()) if (m.owner.equals(userId) && !m.committed && !m.discarded) count++;
        return count;
    }

    /** The complaints this user filed, oldest first. */
    public synchronized List<JSONObject> complaints(String userId) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject complaint : complaints) if (complaint.optString("userId").equals(userId)) result.add(copy(complaint));
        return result;
    }

    // ---- HTTP -------------------------------------------------------------------------------

    void exchange(HttpExchange http) throws IOException {
        byte[] answer; int status = 200; String type = "application/json; charset=utf-8";
        try {
            byte[] body = readAll(http.getRequestBody());
            String path = http.getRequestURI().getPath();
            synchronized (this) {
                if (http.getRequestMethod().equals("GET")) {
                    answer = files.get(path);
                    if (answer == null) { status = 404; answer = new byte[0]; }
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (http.getRequestMethod().equals("PUT")) {
                    answer = new byte[0];
                    status = put(path, http, body) ? 200 : 403;
                } else {
                    JSONObject data;
                    try {
                        data = post(path, http.getRequestHeaders().getFirst("Authorization"), new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        answer = obj("code", 0, "data", data).toString().getBytes(StandardCharsets.UTF_8);
                    } catch (Fail fail) {
                        status = fail.status;
                        answer = obj("code", fail.code, "message", fail.getMessage(), "data", fail.data).toString().getBytes(StandardCharsets.UTF_8);
                    } catch (JSONException bad) {
                        status = 400;
                        answer = obj("code", "INVALID_ARGUMENT", "message", "请求参数有误。").toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (Exception e) {
            status = 500; answer = obj("code", "INTERNAL", "message", "服务暂时不可用，请稍后重试。").toString().getBytes(StandardCharsets.UTF_8);
        }
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = http.getResponseBody()) { out.write(answer); }
    }

    JSONObject post(String path, String authorization, JSONObject body) throws Exception {
        if (path.equals("/api/app/login")) return login(body.optString("operation"), body);
        String user = user(authorization);
        if (path.equals("/api/app/subscription")) return subscription(body.optString("operation"), user, body);
        if (path.equals("/api/app/media") && body.optString("operation").equals("prepareUpload")) return prepareUpload(user, body);
        if (path.startsWith("/api/functions/")) return function(path.substring("/api/functions/".length()), body.optString("routeAction", path.substring("/api/functions/".length())), user, body);
        throw new Fail(404, "NOT_FOUND", "接口不存在。");
    }

    String user(String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JSONObject session = sessions.get(token);
        if (session == null || Instant.parse(session.optString("expiresAt")).isBefore(Instant.now())) throw new Fail(403, "AUTH_REQUIRED", "登录已失效，请重新登录。");
        return session.optString("userId");
    }

    // ---- sign-in ----------------------------------------------------------------------------

    JSONObject login(String operation, JSONObject body) throws Exception {
        switch (operation) {
            case "sendSmsCode": {
                String phone = phone(body);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                smsCodes.put(phone, code);
                Files.write(outbox, (phone + " " + code + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return obj("resendAfterSeconds", 60);
            }
            case "smsLogin": {
                String phone = phone(body);
                if (!body.optString("code").equals(smsCodes.get(phone))) throw new Fail(400, "SMS_CODE_INVALID", "验证码错误或已过期。");
                smsCodes.remove(phone);
                return accounts(phone);
            }
            case "oneClickLogin": {
                String phone = carrierTokens.remove(body.optString("carrierToken"));
                if (phone == null) throw new Fail(400, "ONE_CLICK_INVALID", "一键登录凭证无效，请改用验证码登录。");
                return accounts(phone);
            }
            case "selectAccount": {
                String phone = selections.remove(body.optString("selectionToken"));
                if (phone == null) throw new Fail(400, "SELECTION_EXPIRED", "账号选择已过期，请重新登录。");
                JSONObject user = users.get(body.optString("accountId"));
                if (user == null || !user.optString("phone").equals(phone)) throw new Fail(400, "ACCOUNT_INVALID", "所选账号不可用。");
                return session(user.optString("userId"));
            }
            case "refresh": {
                JSONObject earlier = refreshed.get(body.optString("refreshRequestId"));
                if (earlier != null) return earlier;
                String userId = refreshTokens.remove(body.optString("refreshToken"));
                if (userId == null) throw new Fail(403, "REFRESH_INVALID", "登录已失效，请重新登录。");
                sessions.values().removeIf(s -> s.optString("refreshToken").equals(body.optString("refreshToken")));
                JSONObject next = session(userId);
                refreshed.put(body.optString("refreshRequestId"), next);
                return next;
            }
            case "logout":
                refreshTokens.remove(body.optString("refreshToken"));
                sessions.values().removeIf(s -> s.optString("refreshToken").equals(body.optString("refreshToken")));
                return obj();
            default: throw new Fail(400, "UNSUPPORTED", "不支持的登录方式。");
        }
    }

    String phone(JSONObject body) {
        String phone = body.optString("phone");
        if (!phone.matches("1[0-9]{10}")) throw new Fail(400, "PHONE_INVALID", "手机号格式不正确。");
        return phone;
    }

    /** One account signs in; several ask the app to choose (409); an unknown number registers. */
    JSONObject accounts(String phone) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject user : users.values()) if (user.optString("phone").equals(phone)) found.add(user);
        if (found.isEmpty()) {
            String userId = "u-" + hex(6);
            users.put(userId, obj("userId", userId, "phone", phone, "nickname", "用户" + phone.substring(7), "avatarUrl", "", "avatarFileId", ""));
            welcome(userId);
            return session(userId);
        }
        if (found.size() == 1) return session(found.get(0).optString("userId"));
        String token = hex(16);
        selections.put(token, phone);
        JSONArray accounts = new JSONArray();
        for (JSONObject user : found) accounts.put(obj("accountId", user.optString("userId"), "nickname", user.optString("nickname")));
        throw new Fail(409, "ACCOUNT_SELECTION_REQUIRED", "请选择要登录的账号。", obj("authMode", "accountSelection", "selectionToken", token, "accounts", accounts));
    }

    JSONObject session(String userId) {
        String token = hex(24), refresh = hex(24);
        Instant expires = Instant.now().plus(Duration.ofHours(2));
        sessions.put(token, obj("userId", userId, "refreshToken", refresh, "expiresAt", expires.toString()));
        refreshTokens.put(refresh, userId);
        JSONObject user = users.get(userId);
        return obj("authMode", "opaqueSession", "sessionToken", token, "refreshToken", refresh, "sessionExpiresAt", expires.toString(),
                "user", obj("userId", userId, "nickname", user.optString("nickname"), "avatarUrl", user.optString("avatarUrl")));
    }

    // ---- subscriptions ----------------------------------------------------------------------

    JSONObject subscription(String operation, String u, JSONObject body) throws Exception {
        String idem = body.optString("idempotencyKey");
        String idemKey = u + "|" + operation + "|" + idem;
        if (!idem.isEmpty() && idempotent.containsKey(idemKey)) return idempotent.get(idemKey);
        JSONObject answer = subscriptionOperation(operation, u, body);
        if (!idem.isEmpty()) idempotent.put(idemKey, answer);
        return answer;
    }

    JSONObject subscriptionOperation(String operation, String u, JSONObject body) throws Exception {
        boolean group = operation.startsWith("group.subscription.");
        String type = group ? "groupSubscription" : "subscription";
        String id = body.optString(group ? "groupId" : "recordId");
        String op = operation.substring(group ? "group.subscription.".length() : "subscription.".length());
        switch (op) {
            case "mine": {
                JSONArray items = new JSONArray();
                for (Sub s : subs.values()) if (s.type.equals(type) && !s.deleted && (s.ownerId.equals(u) || (!body.optBoolean("ownerOnly") && s.members.containsKey(u)))) items.put(item(s, u));
                return obj("items", items);
            }
            case "search": {
                String query = body.optString("query").trim().toLowerCase(Locale.ROOT);
                if (query.isEmpty()) throw new Fail(400, "QUERY_REQUIRED", "请输入订阅名称。");
                JSONArray items = new JSONArray();
                for (Sub s : subs.values()) if (!s.deleted && !s.isPrivate && s.name.toLowerCase(Locale.ROOT).contains(query)) items.put(item(s, u));
                return obj("items", items);
            }
            case "scan": {
                for (Sub s : subs.values()) if (s.type.equals(type) && s.qrToken.equals(body.optString("qrToken"))) return item(find(type, s.id, u, false), u);
                throw new Fail(404, "NOT_FOUND", "二维码对应的订阅不存在。");
            }
            case "detail": return item(find(type, id, u, false), u);
            case "create": {
                Sub s = new Sub();
                s.type = "subscription"; s.id = "r-" + hex(6); s.ownerId = u; s.qrToken = hex(32); s.apiId = hex(32);
                info(s, body, true);
                applyCategories(s, body.optJSONArray("categories"));
                s.isPrivate = body.optBoolean("isPrivate");
                prices(s, body);
                subs.put(key(s.type, s.id), s);
                return item(s, u);
            }
            case "info.update": { Sub s = find(type, id, u, true); info(s, body, false); return item(s, u); }
            case "categories.update": { Sub s = find(type, id, u, true); applyCategories(s, body.optJSONArray("categories")); return item(s, u); }
            case "manage.update": {
                Sub s = find(type, id, u, true);
                applyCategories(s, body.optJSONArray("categories"));
                prices(s, body);
                if (!group && body.optBoolean("isPrivate") && !s.isPrivate) s.members.clear();
                if (!group) s.isPrivate = body.optBoolean("isPrivate");
                return item(s, u);
            }
            case "subscribe": case "categories.select": return item(join(find(type, id, u, false), u, body), u);
            case "unsubscribe": { Sub s = find(type, id, u, false); s.members.remove(u); return obj(); }
            case "delete": { find(type, id, u, true).deleted = true; return obj(); }
            case "posts": {
                Sub s = reader(type, id, u);
                JSONArray items = new JSONArray();
                List<Post> visible = visible(s, u);
                for (Post p : visible) items.put(obj("postId", p.postId, "content", p.content, "publishedAt", p.publishedAt, "imageURLs", new JSONArray(p.images),
                        "categoryId", p.categoryId, "categoryName", categoryName(s, p.categoryId)));
                // The count for a read receipt comes only while this subscriber has unread posts.
                Member m = s.members.get(u);
                return obj("items", items, "readDeliveryCount", m != null && visible.size() > m.read ? visible.size() : null);
            }
            case "messages.read": {
                Sub s = reader(type, id, u);
                Member m = s.members.get(u);
                if (m != null) m.read = Math.max(m.read, Math.min(body.optInt("readDeliveryCount"), visible(s, u).size()));
                return obj();
            }
            case "post.create": return createPost(find(type, id, u, true), u, body);
            case "post.media.upload": return upload(u, "post", "", body);
            case "message.complaint.media.upload": { target(u, body); return upload(u, "complaint", scope(body), body); }
            case "post.media.discard": case "message.complaint.media.discard": {
                int count = 0;
                for (String mediaId : strings(body, "mediaIds")) {
                    Media m = media.get(mediaId);
                    if (m != null && m.owner.equals(u) && !m.committed && !m.discarded) { m.discarded = true; files.remove("/media/" + mediaId); count++; }
                }
                return obj("discarded", count);
            }
            case "notification.update": {
                Sub s = find(type, id, u, false);
                Member m = s.members.get(u);
                if (m == null) throw new Fail(403, "NOT_SUBSCRIBED", "订阅后才能设置通知。");
                if (body.optBoolean("enabled")) m.muted.remove(body.optString("categoryId")); else m.muted.add(body.optString("categoryId"));
                return item(s, u);
            }
            case "message.delete": {
                Object[] target = target(u, body);
                Sub s = (Sub) target[0]; Post p = (Post) target[1];
                if (s.ownerId.equals(u)) { s.posts.remove(p); return obj(); }
                // A hidden post that was read leaves the read mark, so the mark still counts visible posts.
                Member m = s.members.get(u);
                if (visible(s, u).indexOf(p) < m.read) m.read--;
                m.hidden.add(p.postId);
                return obj();
            }
            case "message.complaint.create": return complain(u, body);
            case "subscribers": {
                Sub s = find(type, id, u, true);
                JSONArray categories = new JSONArray(), subscribers = new JSONArray();
                for (JSONObject c : s.categories) {
                    int count = 0;
                    for (Member m : s.members.values()) if (m.categoryIds.contains(c.optString("categoryId"))) count++;
                    categories.put(obj("name", c.optString("name"), "subscriberCount", count));
                }
                for (Map.Entry<String, Member> entry : s.members.entrySet()) {
                    JSONArray names = new JSONArray();
                    for (String categoryId : entry.getValue().categoryIds) names.put(categoryName(s, categoryId));
                    JSONObject user = users.get(entry.getKey());
                    subscribers.put(obj("nickname", user.optString("nickname"), "avatarURL", user.optString("avatarUrl"), "categoryNames", names));
                }
                return obj("subscriberCount", s.members.size(), "categories", categories, "subscribers", subscribers);
            }
            case "coupon.get": {
                Sub s = find(type, id, u, false);
                JSONObject coupon = copy(s.coupon);
                put(coupon, "canManage", s.ownerId.equals(u)); put(coupon, "hasShop", s.hasShop);
                Member m = s.members.get(u);
                if (m != null && m.coupon != null) put(coupon, "receivedCoupon", m.coupon);
                return coupon;
            }
            case "coupon.save": {
                Sub s = find(type, id, u, true);
                boolean enabled = body.optBoolean("enabled");
                int threshold = body.optInt("thresholdCents"), reduction = body.optInt("reductionCents"), days = body.optInt("validityDays");
                if (enabled && (reduction <= 0 || reduction >= threshold)) throw new Fail(400, "COUPON_INVALID", "减免金额须大于 0 且小于消费门槛。");
                if (days < 1 || days > 365) throw new Fail(400, "COUPON_INVALID", "有效期须为 1–365 天。");
                s.coupon = obj("enabled", enabled, "thresholdCents", threshold, "reductionCents", reduction, "validityDays", days);
                return copy(s.coupon);
            }
            case "home.organization": {
                Home home = home(u);
                return obj("items", new JSONArray(home.items.values()), "groups", new JSONArray(home.groups));
            }
            case "home.pin.update": {
                Home home = home(u);
                String key = listed(u, body);
                if (body.optBoolean("isPinned")) home.pins.put(key, ++home.pinCounter); else home.pins.remove(key);
                return obj();
            }
            case "home.item.move": {
                Home home = home(u);
                String key = listed(u, body), destination = destination(body, true);
                String groupId = destination.equals("group") ? folder(home, body.optString("groupId")).optString("groupId") : null;
                home.items.put(key, obj("sourceType", body.optString("sourceType"), "containerId", body.optString("containerId"), "destination", destination, "groupId", groupId));
                return obj();
            }
            case "home.group.create": {
                JSONObject folder = obj("groupId", "hg-" + hex(6), "name", folderName(body), "destination", "home");
                home(u).groups.add(folder);
                return obj("groupId", folder.optString("groupId"));
            }
            case "home.group.update": {
                JSONObject folder = folder(home(u), body.optString("groupId"));
                put(folder, "name", folderName(body));
                return obj("groupId", folder.optString("groupId"));
            }
            case "home.group.delete": {
                Home home = home(u);
                JSONObject folder = folder(home, body.optString("groupId"));
                home.groups.remove(folder);
                for (JSONObject placement : home.items.values()) if (folder.optString("groupId").equals(placement.optString("groupId"))) { put(placement, "destination", "home"); placement.remove("groupId"); }
                return obj();
            }
            case "home.group.pin.update": {
                Home home = home(u);
                JSONObject folder = folder(home, body.optString("groupId"));
                if (body.optBoolean("isPinned")) put(folder, "homePinOrder", ++home.pinCounter); else folder.remove("homePinOrder");
                return obj();
            }
            case "home.group.move": {
                put(folder(home(u), body.optString("groupId")), "destination", destination(body, false));
                return obj();
            }
            default: throw new Fail(400, "UNSUPPORTED", "不支持的操作。");
        }
    }

    /** A subscription the user may see; private ones only for their owner. */
    Sub find(String type, String id, String u, boolean ownerOnly) {
        Sub s = subs.get(key(type, id));
        if (s == null || s.deleted || (s.isPrivate && !s.ownerId.equals(u))) throw new Fail(404, "NOT_FOUND", "订阅不存在或已删除。");
        if (ownerOnly && !s.ownerId.equals(u)) throw new Fail(403, "FORBIDDEN", "只有创建者可以进行此操作。");
        return s;
    }

    /** A subscription whose posts the user may read: its owner or a subscriber. */
    Sub reader(String type, String id, String u) {
        Sub s = find(type, id, u, false);
        if (!s.ownerId.equals(u) && !s.members.containsKey(u)) throw new Fail(403, "NOT_SUBSCRIBED", "订阅后才能查看内容。");
        return s;
    }

    JSONObject item(Sub s, String u) {
        boolean group = s.group(), owner = s.ownerId.equals(u);
        Member m = s.members.get(u);
        JSONObject item = obj(group ? "groupId" : "recordId", s.id, "name", s.name, "description", s.description, "avatarURL", s.avatarURL,
                group ? "isOwner" : "isCreator", owner, "isSubscribed", m != null, "isPrivate", s.isPrivate, "isPaid", s.isPaid,
                "monthlyPriceCents", s.monthly, "annualPriceCents", s.annual, "subscriberCount", s.members.size(),
                "categories", new JSONArray(s.categories), group ? "selectedCategoryIds" : "subscribedCategoryIds", new JSONArray(m == null ? List.of() : m.categoryIds),
                "mutedCategoryIds", new JSONArray(m == null ? List.of() : m.muted));
        List<Post> visible = owner || m != null ? visible(s, u) : List.of();
        if (!visible.isEmpty()) {
            Post latest = visible.get(visible.size() - 1);
            put(item, "latestPostContent", latest.content); put(item, "latestPostPublishedAt", latest.publishedAt);
        }
        put(item, "unreadCount", m == null ? 0 : Math.max(0, visible.size() - m.read));
        Integer pin = home(u).pins.get(key(s.type, s.id));
        if (pin != null) put(item, "homePinOrder", pin);
        String payload = "https://www.subscribe-hub.example/app/" + (group ? "group-subscription" : "subscription") + "?token=" + s.qrToken;
        if (group) {
            put(item, "subscriptionQRPayload", payload); put(item, "wechatGroupQRCodeURL", s.wechatQR); put(item, "ownerQRCodeURL", s.ownerQR);
            if (owner) put(item, "apiSubscriptionId", s.apiId);
        } else {
            put(item, "qrPayload", payload);
            if (owner) put(item, "subscriptionId", s.apiId);
        }
        return item;
    }

    /** Posts in publishing order that reach this user: their categories, not hidden by them. */
    List<Post> visible(Sub s, String u) {
        Member m = s.members.get(u);
        List<Post> result = new ArrayList<>();
        for (Post p : s.posts) {
            if (p.onlyFor != null && !p.onlyFor.equals(u)) continue;
            if (m != null && !s.ownerId.equals(u) && (m.hidden.contains(p.postId) || (!p.categoryId.isEmpty() && !m.categoryIds.isEmpty() && !m.categoryIds.contains(p.categoryId)))) continue;
            result.add(p);
        }
        return result;
    }

    void info(Sub s, JSONObject body, boolean create) {
        String name = body.optString("name").trim(), description = body.optString("description").trim();
        if (name.isEmpty() || name.length() > 40) throw new Fail(400, "NAME_REQUIRED", "请填写订阅名称，最多 40 个字符。");
        if (description.isEmpty() || description.length() > 1200) throw new Fail(400, "DESCRIPTION_REQUIRED", "请填写订阅介绍，最多 1200 个字符。");
        if (create && body.optString("avatarBase64").isEmpty()) throw new Fail(400, "AVATAR_REQUIRED", "请选择订阅头像。");
        s.name = name; s.description = description;
        if (!body.optString("avatarBase64").isEmpty()) {
            String mediaId = "a-" + hex(8);
            files.put("/media/" + mediaId, image(body.optString("avatarContentType"), body.optString("avatarBase64")));
            s.avatarURL = "https://api.example/media/" + mediaId;
        }
    }

    void prices(Sub s, JSONObject body) {
        int monthly = body.optInt("monthlyPriceCents"), annual = body.optInt("annualPriceCents");
        if (monthly < 0 || annual < 0) throw new Fail(400, "PRICE_INVALID", "价格不能为负数。");
        s.isPaid = body.optBoolean("isPaid"); s.monthly = monthly; s.annual = annual;
    }

    /** Keeps the ids of names that stay; a dropped category leaves every subscriber's choice. */
    void applyCategories(Sub s, JSONArray names) {
        List<String> list = new ArrayList<>();
        if (names != null) for (int i = 0; i < names.length(); i++) list.add(names.optString(i).trim());
        if (list.size() > 20 || list.contains("") || new HashSet<>(list).size() != list.size() || list.stream().anyMatch(n -> n.length() > 20)) {
            throw new Fail(400, "CATEGORY_INVALID", "类目不能为空或重复，最多 20 个，每个不超过 20 个字符。");
        }
        List<JSONObject> next = new ArrayList<>();
        for (String name : list) {
            JSONObject kept = null;
            for (JSONObject c : s.categories) if (c.optString("name").equals(name)) kept = c;
            next.add(kept != null ? kept : obj("categoryId", s.id + "-c" + hex(4), "name", name));
        }
        s.categories = next;
        Set<String> ids = new HashSet<>();
        for (JSONObject c : next) ids.add(c.optString("categoryId"));
        for (Member m : s.members.values()) { m.categoryIds.retainAll(ids); m.muted.retainAll(ids); }
    }

    /** Subscribes, or changes the categories of a subscriber; a first subscription gets the welcome post and the coupon. */
    Sub join(Sub s, String u, JSONObject body) {
        if (s.ownerId.equals(u)) throw new Fail(400, "OWNER", "不能订阅自己创建的订阅。");
        Set<String> chosen = new LinkedHashSet<>(strings(body, "categoryIds"));
        Set<String> known = new HashSet<>();
        for (JSONObject c : s.categories) known.add(c.optString("categoryId"));
        if (!known.containsAll(chosen)) throw new Fail(400, "CATEGORY_INVALID", "所选栏目不存在。");
        if (!s.categories.isEmpty() && chosen.isEmpty()) throw new Fail(400, "CATEGORY_REQUIRED", "请至少选择一个栏目。");
        Member m = s.members.get(u);
        if (m == null) {
            m = new Member();
            s.members.put(u, m);
            Post welcome = new Post();
            welcome.postId = (s.group() ? "group_subscription_success_" : "subscription_success_") + hex(6);
            welcome.content = "你已成功订阅「" + s.name + "」。"; welcome.publishedAt = Instant.now().toString(); welcome.onlyFor = u;
            s.posts.add(welcome);
            if (s.group() && s.hasShop && s.coupon.optBoolean("enabled") && s.couponReceivers.add(u)) {
                m.coupon = obj("title", "满 " + s.coupon.optInt("thresholdCents") / 100.0 + " 减 " + s.coupon.optInt("reductionCents") / 100.0 + " 元券",
                        "expiresAt", Instant.now().plus(Duration.ofDays(s.coupon.optInt("validityDays"))).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString());
            }
        }
        m.categoryIds = chosen;
        if (body.has("notificationsEnabled")) m.notifications = body.optBoolean("notificationsEnabled");
        return s;
    }

    JSONObject createPost(Sub s, String u, JSONObject body) {
        String content = body.optString("content").trim(), categoryId = body.optString("categoryId");
        if (content.isEmpty() || content.length() > 5000) throw new Fail(400, "CONTENT_REQUIRED", "请填写发布内容，最多 5000 字。");
        if (!s.categories.isEmpty() && categoryName(s, categoryId).isEmpty()) throw new Fail(400, "CATEGORY_REQUIRED", "请选择发布类目。");
        if (s.categories.isEmpty() && !categoryId.isEmpty()) throw new Fail(400, "CATEGORY_INVALID", "该订阅没有类目。");
        List<String> ids = strings(body, "mediaIds");
        if (ids.size() > 9) throw new Fail(400, "MEDIA_INVALID", "最多上传 9 张图片。");
        for (String id : ids) usable(id, u, "post", "");
        Post post = new Post();
        post.postId = "p-" + hex(8); post.content = content; post.categoryId = categoryId; post.publishedAt = Instant.now().toString();
        for (String id : ids) { media.get(id).committed = true; post.images.add("https://api.example/media/" + id); }
        s.posts.add(post);
        return obj("postId", post.postId);
    }

    JSONObject upload(String u, String kind, String scope, JSONObject body) {
        Media m = new Media();
        m.id = "m-" + hex(8); m.owner = u; m.kind = kind; m.scope = scope;
        files.put("/media/" + m.id, image(body.optString("imageContentType"), body.optString("imageBase64")));
        media.put(m.id, m);
        return obj("mediaId", m.id);
    }

    void usable(String id, String u, String kind, String scope) {
        Media m = media.get(id);
        if (m == null || !m.owner.equals(u) || !m.kind.equals(kind) || !m.scope.equals(scope) || m.discarded) throw new Fail(400, "MEDIA_INVALID", "图片已失效，请重新上传。");
    }

    byte[] image(String contentType, String base64) {
        if (!contentType.equals("image/jpeg") && !contentType.equals("image/png")) throw new Fail(400, "IMAGE_INVALID", "只支持 JPEG 或 PNG 图片。");
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            if (data.length == 0 || data.length > 5 * 1024 * 1024) throw new IllegalArgumentException();
            return data;
        } catch (IllegalArgumentException e) { throw new Fail(400, "IMAGE_INVALID", "图片无效或过大。"); }
    }

    /** The post a message operation names, in a subscription the user reads. */
    Object[] target(String u, JSONObject body) {
        String type = body.optString("sourceType");
        if (!type.equals("subscription") && !type.equals("groupSubscription")) throw new Fail(400, "INVALID_ARGUMENT", "消息来源无效。");
        Sub s = reader(type, body.optString("containerId"), u);
        for (Post p : visible(s, u)) if (p.postId.equals(body.optString("postId"))) return new Object[]{s, p};
        throw new Fail(404, "NOT_FOUND", "消息不存在或已删除。");
    }

    String scope(JSONObject body) { return body.optString("sourceType") + ":" + body.optString("containerId") + ":" + body.optString("postId"); }

    JSONObject complain(String u, JSONObject body) {
        target(u, body);
        List<String> reasons = List.of("sexual", "violence", "illegal", "fraud", "spam", "infringement", "harassment", "minors", "privacy", "other");
        if (!reasons.contains(body.optString("reasonCode"))) throw new Fail(400, "REASON_INVALID", "请选择投诉类别。");
        if (body.optString("reasonText").trim().isEmpty()) throw new Fail(400, "REASON_TEXT_REQUIRED", "请填写补充说明。");
        List<String> ids = strings(body, "mediaIds");
        if (ids.size() > 6) throw new Fail(400, "MEDIA_INVALID", "最多上传 6 张截图。");
        for (String id : ids) usable(id, u, "complaint", scope(body));
        for (String id : ids) media.get(id).committed = true;
        JSONObject complaint = obj("complaintId", "cp-" + hex(6), "userId", u, "scope", scope(body), "reasonCode", body.optString("reasonCode"),
                "reasonText", body.optString("reasonText").trim(), "mediaIds", new JSONArray(ids), "clientContext", body.optJSONObject("clientContext"));
        complaints.add(complaint);
        return obj("complaintId", complaint.optString("complaintId"));
    }

    // ---- home organisation ------------------------------------------------------------------

    Home home(String u) { return homes.computeIfAbsent(u, k -> new Home()); }

    /** The key of a container this user has on their home list (owned or subscribed). */
    String listed(String u, JSONObject body) {
        Sub s = subs.get(key(body.optString("sourceType"), body.optString("containerId")));
        if (s == null || s.deleted || (!s.ownerId.equals(u) && !s.members.containsKey(u))) throw new Fail(404, "NOT_FOUND", "订阅不存在或已取消。");
        return key(s.type, s.id);
    }

    JSONObject folder(Home home, String groupId) {
        for (JSONObject folder : home.groups) if (folder.optString("groupId").equals(groupId)) return folder;
        throw new Fail(404, "GROUP_NOT_FOUND", "分组不存在。");
    }

    String folderName(JSONObject body) {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 30) throw new Fail(400, "GROUP_NAME_REQUIRED", "分组名不能为空，最多 30 个字符。");
        return name;
    }

    String destination(JSONObject body, boolean groupAllowed) {
        String destination = body.optString("destination");
        if (!destination.equals("home") && !destination.equals("hidden") && !(groupAllowed && destination.equals("group"))) throw new Fail(400, "INVALID_ARGUMENT", "目标位置无效。");
        return destination;
    }

    // ---- shared functions: messages, profile, push settings ---------------------------------

    JSONObject function(String action, String route, String u, JSONObject body) throws Exception {
        JSONObject user = users.get(u);
        switch (action + "/" + route) {
            case "WX_Message_List/App_Message_CreateLink": {
                JSONObject message = message(u, body.optString("messageId"));
                if (message.optString("targetId").isEmpty()) throw new Fail(400, "MESSAGE_LINK_UNAVAILABLE", "该消息没有可打开的页面。");
                return obj("url", "https://www.subscribe-hub.example/app/" + message.optString("type") + "?id=" + message.optString("targetId"));
            }
            case "WX_Message_List/WX_Message_List": {
                List<JSONObject> all = new ArrayList<>(inbox.get(u));
                all.sort((a, b) -> b.optString("createdAt").compareTo(a.optString("createdAt")));
                int from = body.has("cursor") ? Integer.parseInt(body.optString("cursor")) : 0, size = Math.max(1, Math.min(50, body.optInt("pageSize", 20)));
                int to = Math.min(all.size(), from + size), unread = 0;
                for (JSONObject message : all) if (!message.optString("readStatus").equals("read")) unread++;
                JSONObject page = obj("list", new JSONArray(all.subList(Math.min(from, to), to)), "unreadCounts", obj("all", unread), "hasMore", to < all.size(),
                        "nextCursor", to < all.size() ? String.valueOf(to) : null);
                if (!all.isEmpty()) put(page, "latest", all.get(0));
                return page;
            }
            case "WX_Message_MarkRead/WX_Message_MarkRead": {
                for (String id : strings(body, "messageIds")) put(message(u, id), "readStatus", "read");
                return obj();
            }
            case "WX_User_GetProfile/WX_User_GetProfile":
                return obj("profile", obj("nickname", user.optString("nickname"), "avatarUrl", user.optString("avatarUrl"), "avatarFileId", user.optString("avatarFileId")));
            case "WX_User_Profile_Manage/WX_User_SaveAvatarName": {
                String nickname = body.optString("nickname").trim(), fileId = body.optString("avatarFileId");
                if (nickname.isEmpty() || nickname.length() > 30) throw new Fail(400, "NICKNAME_REQUIRED", "请填写昵称，最多 30 个字符。");
                if (nickname.contains("云帆")) throw new Fail(400, "NICKNAME_INVALID", "昵称不能包含平台名称。");
                if (!fileId.isEmpty() && !fileId.equals(user.optString("avatarFileId"))) {
                    String objectId = fileOwners.get(u + "|" + fileId);
                    if (objectId == null) throw new Fail(400, "AVATAR_INVALID", "头像文件无效，请重新上传。");
                    put(user, "avatarFileId", fileId); put(user, "avatarUrl", "https://api.example/" + objectId);
                }
                put(user, "nickname", nickname);
                return obj("profile", obj("nickname", nickname, "avatarUrl", user.optString("avatarUrl"), "avatarFileId", user.optString("avatarFileId")));
            }
            case "WX_Common_PushSettings_Manage/WX_Common_PushSettings_Save": {
                String mode = body.optString("mode");
                if (!push.get(u).containsKey(body.optString("typeKey")) || (!mode.equals("realtime") && !mode.equals("silent"))) throw new Fail(400, "INVALID_ARGUMENT", "通知设置无效。");
                push.get(u).put(body.optString("typeKey"), mode);
                return pushTypes(u);
            }
            case "WX_Common_PushSettings_Manage/WX_Common_PushSettings_Get": return pushTypes(u);
            default: throw new Fail(404, "NOT_FOUND", "接口不存在。");
        }
    }

    JSONObject message(String u, String id) {
        for (JSONObject message : inbox.get(u)) if (message.optString("messageId").equals(id)) return message;
        throw new Fail(404, "NOT_FOUND", "消息不存在。");
    }

    JSONObject pushTypes(String u) {
        JSONArray types = new JSONArray();
        for (JSONObject type : list(seed, "pushTypes")) types.put(obj("key", type.optString("key"), "title", type.optString("title"), "description", type.optString("description"),
                "app", obj("mode", push.get(u).get(type.optString("key")))));
        return obj("types", types);
    }

    // ---- signed avatar upload ---------------------------------------------------------------

    JSONObject prepareUpload(String u, JSONObject body) throws Exception {
        String contentType = body.optString("contentType"), md5 = body.optString("contentMD5");
        int length = body.optInt("contentLength");
        if (!body.optString("businessType").equals("profile/avatar")) throw new Fail(400, "INVALID_ARGUMENT", "不支持的上传类型。");
        if (!contentType.equals("image/jpeg") || length <= 0 || length > 5 * 1024 * 1024 || md5.length() != 24) throw new Fail(400, "IMAGE_INVALID", "图片无效或过大。");
        String objectId = "users/" + u + "/avatar-" + hex(8) + ".jpg";
        long expires = Instant.now().plus(Duration.ofMinutes(15)).getEpochSecond();
        JSONObject grant = obj("authMode", "serverSignedCosPut", "method", "PUT", "businessType", "profile/avatar",
                "uploadUrl", "https://api.example/" + objectId + "?q-key-time=" + expires + "&q-signature=" + sign(objectId, md5, contentType, length, expires),
                "objectId", objectId, "expiresAt", Instant.ofEpochSecond(expires).toString(),
                "requiredHeaders", obj("Content-MD5", md5, "Content-Type", contentType), "fileId", "cos://" + objectId);
        grants.put(objectId, obj("owner", u, "md5", md5, "contentType", contentType, "length", length, "expires", expires, "fileId", grant.optString("fileId")));
        return grant;
    }

    /** The PUT must match what was signed: path, expiry, checksum, type and length. */
    boolean put(String path, HttpExchange http, byte[] body) throws Exception {
        String objectId = path.substring(1);
        JSONObject grant = grants.get(objectId);
        String query = http.getRequestURI().getRawQuery();
        if (grant == null || query == null) return false;
        long expires = grant.optLong("expires");
        String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        boolean valid = query.equals("q-key-time=" + expires + "&q-signature=" + sign(objectId, grant.optString("md5"), grant.optString("contentType"), grant.optInt("length"), expires))
                && Instant.now().getEpochSecond() <= expires && md5.equals(grant.optString("md5")) && md5.equals(http.getRequestHeaders().getFirst("Content-MD5"))
                && grant.optString("contentType").equals(http.getRequestHeaders().getFirst("Content-Type")) && body.length == grant.optInt("length");
        if (!valid) return false;
        grants.remove(objectId);
        files.put(path, body);
        fileOwners.put(grant.optString("owner") + "|" + grant.optString("fileId"), objectId);
        return true;
    }

    String sign(String objectId, String md5, String contentType, int length, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return hex(mac.doFinal(("PUT\n/" + objectId + "\n" + md5 + "\n" + contentType + "\n" + length + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- helpers ----------------------------------------------------------------------------

    static String key(String type, String id) { return type + ":" + id; }

    String categoryId(Sub s, String name) {
        for (JSONObject c : s.categories) if (c.optString("name").equals(name)) return c.optString("categoryId");
        throw new IllegalArgumentException("seed names an unknown category: " + name);
    }

    static String categoryName(Sub s, String categoryId) {
        for (JSONObject c : s.categories) if (c.optString("categoryId").equals(categoryId)) return c.optString("name");
        return "";
    }

    byte[] bytes(int count) { byte[] value = new byte[count]; random.nextBytes(value); return value; }

    String hex(int count) { return hex(bytes(count)); }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    static JSONObject obj(Object... pairs) {
        JSONObject value = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i + 1] != null) put(value, (String) pairs[i], pairs[i + 1]);
        return value;
    }

    static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static void put(JSONObject value, String name, Object item) {
        try { value.put(name, item); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static List<JSONObject> list(JSONObject value, String name) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = value.optJSONArray(name);
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        return result;
    }

    static List<String> strings(JSONObject value, String name) {
        List<String> result = new ArrayList<>();
        JSONArray array = value.optJSONArray(name);
        if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return result;
    }
}
