// Replacement for the app's server (and the Qiniu upload host), in memory, for tests and the start command; see README.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Serves the app's API under /playtask/v1/, the Qiniu form upload at the root (POST /) and the
 * uploaded or generated files under /files/. Every reply of the API is HTTP 200 with
 * {status, info, data}; status 0 is success, status >= 200 a domain error.
 */
public class ReplacementServer {
    public static final String BASE_PATH = "/playtask/v1/";
    static final long DAY = 24L * 3600 * 1000;
    static final int PAGE = 20;
    static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    static final String[] TABLES = {"tasks", "task_histories", "wishes", "wish_histories", "task_alarms", "tags", "task_tags", "wish_tags"};

    // ---- state ----
    static class User { long id; String account, email, password, nickname, avatarUrl, uuid; int balance, bronze; long created, modified;
        Map<Integer, Integer> badge = new LinkedHashMap<>(); Map<String, Boolean> settings = new LinkedHashMap<>(); }
    static class Dungeon { int id, categoryId, pledge, fee, managerFee, target, holiday, maxPlayer; String title, detail, cover, extraInfo; long start, finish, created; }
    static class Member { long id, userId; int dungeonId, progress, holidayUsed, group; long created; }
    static class Memorial { long id, userId; int dungeonId; String content, statusStr; boolean vacate, deleted; Long imageId; long created; }
    static class Comment { long id, memorialId, fromUser; Long toUser, toComment; String content; boolean deleted; long created; }
    static class Like { long id, memorialId, userId; boolean deleted; long created; }
    static class Note { long id, toUser, fromUser; int dungeonId; Long memorialId, commentId; String content; long created; }
    static class Image { long id, userId; String url, orientation; int width, height; Long originalTime; long created; }
    static class Balance { long id, userId; int amount, status; String title; long created; }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    final Map<Integer, Dungeon> dungeons = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final Map<Long, Memorial> memorials = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Like> likes = new LinkedHashMap<>();
    final List<Note> notes = new ArrayList<>();
    final Map<Long, Image> images = new LinkedHashMap<>();
    final List<Balance> balances = new ArrayList<>();
    final List<Map<String, Object>> orders = new ArrayList<>(), complains = new ArrayList<>(), reports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileTypes = new HashMap<>();
    final Map<String, Object> latestVersion = new LinkedHashMap<>();
    long seq = 1;
    final String accessKey = "replacement-ak";
    final byte[] secretKey = new byte[20];
    final SecureRandom random = new SecureRandom();

    static final String[][] SETTINGS = {
            {"notify_comment", "评论通知", "有人评论我的打卡时提醒我"},
            {"notify_reply", "回复通知", "有人回复我的评论时提醒我"},
            {"notify_like", "点赞通知", null}};
    static final Object[][] REPORT_CATEGORIES = {{"广告", 1}, {"色情", 2}, {"人身攻击", 3}, {"虚假打卡", 4}, {"其他", 5}};

    HttpServer http;
    ExecutorService executor;

    // ---- life cycle ----
    public static ReplacementServer start() throws IOException {
        return start(0);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer s = new ReplacementServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "replacement-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.seed();
        return s;
    }

    public String uploadHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String baseUrl() {
        return uploadHost() + BASE_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
        System.out.println("upload host: " + s.uploadHost());
        Thread.currentThread().join();
    }

    void seed() {
        random.nextBytes(secretKey);
        for (Object[] t : Arrays.asList(new Object[]{"default-avatar.png", new Color(0x9E9E9E)}, new Object[]{"cover-1.png", new Color(0xFF9800)},
                new Object[]{"cover-2.png", new Color(0x4CAF50)}, new Object[]{"cover-3.png", new Color(0x2196F3)}, new Object[]{"cover-4.png", new Color(0x9C27B0)})) {
            files.put((String) t[0], solidPng((Color) t[1]));
            fileTypes.put((String) t[0], "image/png");
        }
        setLatestVersion("1.0", 1, uploadHost() + "/files/latest.apk", "当前已是最新版本");
        long now = System.currentTimeMillis();
        int early = addCategory("早起"), sport = addCategory("运动"), study = addCategory("学习");
        addDungeon("21天早起挑战", early, 5000, 300, 200, 21, 2, 50, now - DAY, now + 20 * DAY);
        addDungeon("每日跑步30天", sport, 10000, 500, 0, 30, 3, 100, now - DAY, now + 29 * DAY);
        addDungeon("背单词14天", study, 2000, 100, 100, 14, 1, 2, now - DAY, now + 13 * DAY);
        addDungeon("冥想7天（已结束）", study, 1000, 100, 0, 7, 1, 30, now - 10 * DAY, now - 3 * DAY);
    }

    // ---- seeding helpers ----
    public synchronized int addCategory(String name) {
        int id = (int) seq++;
        categories.put(id, name);
        return id;
    }

    public synchronized int addDungeon(String title, int categoryId, int pledge, int fee, int managerFee, int target, int holiday,
                                       int maxPlayer, long startTime, long finishTime) {
        Dungeon d = new Dungeon();
        d.id = (int) seq++;
        d.title = title; d.categoryId = categoryId; d.pledge = pledge; d.fee = fee; d.managerFee = managerFee;
        d.target = target; d.holiday = holiday; d.maxPlayer = maxPlayer; d.start = startTime; d.finish = finishTime;
        d.created = System.currentTimeMillis();
        d.detail = "坚持" + target + "天，每天发一条打卡；可请假" + holiday + "天。";
        d.extraInfo = "押金 " + money(pledge) + " 元，完成后退还并分享未完成者的押金";
        d.cover = uploadHost() + "/files/cover-" + (1 + (d.id % 4)) + ".png";
        dungeons.put(d.id, d);
        return d.id;
    }

    /** Creates a user as registration would; returns its id. */
    public synchronized long addUser(String account, String email, String password) {
        User u = new User();
        u.id = seq++;
        u.account = account; u.email = email; u.password = password; u.nickname = account;
        u.avatarUrl = uploadHost() + "/files/default-avatar.png";
        u.uuid = java.util.UUID.randomUUID().toString();
        u.created = u.modified = System.currentTimeMillis();
        for (String[] s : SETTINGS) u.settings.put(s[0], true);
        users.put(u.id, u);
        return u.id;
    }

    public synchronized long userId(String account) {
        User u = byAccount(account);
        return u == null ? -1 : u.id;
    }

    public synchronized void setBalance(String account, int cents) {
        byAccount(account).balance = cents;
    }

    public synchronized int getBalance(String account) {
        return byAccount(account).balance;
    }

    public synchronized void setLatestVersion(String versionName, int versionCode, String url, String description) {
        latestVersion.put("version_name", versionName);
        latestVersion.put("version_code", versionCode);
        latestVersion.put("url", url);
        latestVersion.put("description", description);
    }

    /** Makes the user a member of the dungeon without payment (seeding); returns the membership id. */
    public synchronized long addMember(String account, int dungeonId) {
        return join(byAccount(account), dungeons.get(dungeonId), System.currentTimeMillis()).id;
    }

    /** Posts a memorial as that user (who must be a member); returns its id. */
    public synchronized long postAs(String account, int dungeonId, String content, boolean vacate) {
        return postMemorial(byAccount(account), dungeons.get(dungeonId), content, vacate, null).id;
    }

    /** Comments (toCommentId null) or replies as that user; returns the comment id. */
    public synchronized long commentAs(String account, long memorialId, Long toCommentId, String content) {
        return addComment(byAccount(account), memorials.get(memorialId), toCommentId, content).id;
    }

    /** Likes a memorial as that user; returns the like id. */
    public synchronized long likeAs(String account, long memorialId) {
        return addLike(byAccount(account), memorials.get(memorialId)).id;
    }

    /** The rows of a sync table, or the recorded orders, complains or reports. */
    public synchronized List<Map<String, Object>> rows(String table) {
        return new ArrayList<>(table.equals("orders") ? orders : table.equals("complains") ? complains
                : table.equals("reports") ? reports : table(table));
    }

    // ---- HTTP ----
    static class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String info) { super(info); this.status = status; }
    }

    static class Req {
        String method, path; String[] seg; Map<String, String> params = new HashMap<>(); List<String> wild = new ArrayList<>();
        User user; byte[] body; String contentType, sessionCookie;

        boolean is(String m, String pattern) {
            String[] ps = pattern.split("/");
            if (!m.equals(method) || ps.length != seg.length) return false;
            List<String> matched = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) matched.add(seg[i]);
                else if (!ps[i].equals(seg[i])) return false;
            }
            wild = matched;
            return true;
        }

        String wild(int i) { return wild.get(i); }
        long wildNum(int i) { return num(wild.get(i)); }
        String param(String k) { return params.get(k); }
        boolean has(String k) { return params.get(k) != null; }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            if (path.startsWith(BASE_PATH)) {
                Req r = new Req();
                r.method = method; r.path = path.substring(BASE_PATH.length());
                while (r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
                r.seg = r.path.split("/");
                r.body = body;
                r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
                parseForm(ex.getRequestURI().getRawQuery(), r.params);
                if (r.contentType == null || r.contentType.startsWith("application/x-www-form-urlencoded"))
                    parseForm(new String(body, StandardCharsets.UTF_8), r.params);
                List<String> cookies = ex.getRequestHeaders().get("Cookie");
                if (cookies != null) for (String line : cookies) for (String c : line.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("session")) r.sessionCookie = kv[1];
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                synchronized (this) {
                    Long uid = r.sessionCookie == null ? null : sessions.get(r.sessionCookie);
                    r.user = uid == null ? null : users.get(uid);
                    try {
                        Object data = api(r, ex);
                        reply.put("status", 0);
                        reply.put("info", "ok");
                        reply.put("data", data);
                    } catch (ApiError e) {
                        reply.put("status", e.status);
                        reply.put("info", e.getMessage());
                    } catch (NumberFormatException e) {
                        reply.put("status", 200);
                        reply.put("info", "参数错误");
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                String key = path.substring("/files/".length());
                byte[] data;
                synchronized (this) { data = files.get(key); }
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, fileTypes.get(key), data);
            } else if (method.equals("POST") && (path.equals("/") || path.isEmpty())) {
                upload(ex, body);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // one exchange a connection: a kept-alive connection reused by the client could stall
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(data); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            try {
                into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static long num(String s) {
        return Math.round(Double.parseDouble(s.trim()));
    }

    static boolean bool(String s) {
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static String money(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    User me(Req r) {
        if (r.user == null) throw new ApiError(201, "请先登录");
        return r.user;
    }

    User self(Req r, long sid) {
        User u = me(r);
        if (u.id != sid) throw new ApiError(203, "没有权限");
        return u;
    }

    static String need(Req r, String key, String what) {
        String v = r.param(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(200, what + "不能为空");
        return v.trim();
    }

    User byAccount(String account) {
        for (User u : users.values()) if (u.account.equals(account) || u.email.equalsIgnoreCase(account)) return u;
        return null;
    }

    // ---- API routing ----
    Object api(Req r, HttpExchange ex) {
        // users, sessions
        if (r.is("POST", "users")) return register(r);
        if (r.is("POST", "sessions")) return login(r, ex);
        if (r.is("GET", "sessions/*")) return autoLogin(r, ex);
        if (r.is("DELETE", "sessions/*")) {
            sessions.remove(r.wild(0));
            ex.getResponseHeaders().add("Set-Cookie", "session=; Path=/; Max-Age=0");
            return null;
        }
        if (r.is("GET", "latest_version")) return latestVersion;
        if (r.is("GET", "open_id/*")) return "o" + Integer.toHexString(r.wild(0).hashCode() & 0x7fffffff) + "-" + Integer.toHexString(new StringBuilder(r.wild(0)).reverse().toString().hashCode() & 0x7fffffff);
        if (r.is("GET", "users/*")) return userJson(self(r, r.wildNum(0)));
        if (r.is("PUT", "users/*")) return updateUser(self(r, r.wildNum(0)), r);
        if (r.is("GET", "users/*/settings")) return settings(self(r, r.wildNum(0)));
        if (r.is("PUT", "users/*/settings")) return putSettings(self(r, r.wildNum(0)), r);
        // images
        if (r.is("POST", "images")) return imageJson(addImage(me(r), r));
        if (r.is("POST", "qiniu_tokens")) { me(r); return uploadToken(); }
        // dungeons
        if (r.is("GET", "dungeon_categories")) {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, String> e : categories.entrySet()) out.add(map("id", e.getKey(), "name", e.getValue()));
            return out;
        }
        if (r.is("GET", "dungeons")) {
            List<Object> out = new ArrayList<>();
            Integer cat = r.has("category_id") ? (int) num(r.param("category_id")) : null;
            for (Dungeon d : dungeons.values()) if (cat == null || d.categoryId == cat) out.add(dungeonJson(d, r.user, null));
            return out;
        }
        if (r.is("GET", "dungeons/*/users/*/notifications")) return notifications(self(r, r.wildNum(1)), dungeon(r.wildNum(0)), r);
        if (r.is("PUT", "users/*/dungeons/*")) return joinByBalance(self(r, r.wildNum(0)), dungeon(r.wildNum(1)));
        if (r.is("GET", "users/*/dungeons")) return joined(self(r, r.wildNum(0)), r);
        if (r.is("POST", "dungeons/*/complains")) {
            User u = me(r);
            Dungeon d = dungeon(r.wildNum(0));
            complains.add(map("id", seq++, "user_id", u.id, "dungeon_id", d.id, "content", need(r, "content", "内容"),
                    "image_id", r.has("image_id") ? num(r.param("image_id")) : null, "created_time", now()));
            return null;
        }
        if (r.is("POST", "dungeons/*/orders")) return order(me(r), dungeon(r.wildNum(0)), r);
        // memorials
        if (r.is("GET", "dungeons/*/memorials")) return memorialList(me(r), dungeon(r.wildNum(0)), null, !r.has("all") || bool(r.param("all")), r);
        if (r.is("GET", "dungeons/*/users/*/memorials")) return memorialList(me(r), dungeon(r.wildNum(0)), r.wildNum(1), true, r);
        if (r.is("POST", "dungeons/*/users/*/memorials")) {
            User u = self(r, r.wildNum(1));
            Long imageId = null;
            if (r.has("image_ids")) for (String s : r.param("image_ids").split("[,\\s\\[\\]]+")) if (!s.isEmpty()) { imageId = num(s); break; }
            if (imageId != null && !images.containsKey(imageId)) throw new ApiError(204, "图片不存在");
            return memorialJson(postMemorial(u, dungeon(r.wildNum(0)), r.param("content"), bool(r.param("vacate")), imageId));
        }
        if (r.is("POST", "memorials/*/likes")) return likeJson(addLike(me(r), memorial(r.wildNum(0))));
        if (r.is("DELETE", "memorial_likes/*")) {
            Like l = likes.get(r.wildNum(0));
            if (l == null || l.deleted) throw new ApiError(204, "赞不存在");
            if (l.userId != me(r).id) throw new ApiError(203, "没有权限");
            l.deleted = true;
            return null;
        }
        if (r.is("POST", "memorials/*/comments")) {
            Long to = r.has("to_memorial_comment_id") ? num(r.param("to_memorial_comment_id")) : null;
            return commentJson(addComment(me(r), memorial(r.wildNum(0)), to, r.param("content")));
        }
        if (r.is("DELETE", "memorial_comments/*")) {
            Comment c = comments.get(r.wildNum(0));
            if (c == null || c.deleted) throw new ApiError(204, "评论不存在");
            if (c.fromUser != me(r).id) throw new ApiError(203, "没有权限");
            c.deleted = true;
            return null;
        }
        if (r.is("DELETE", "memorials/*")) {
            Memorial m = memorial(r.wildNum(0));
            if (m.userId != me(r).id) throw new ApiError(203, "没有权限");
            m.deleted = true;
            return null;
        }
        if (r.is("GET", "memorial_report_categories")) {
            List<Object> out = new ArrayList<>();
            for (Object[] c : REPORT_CATEGORIES) out.add(map("name", c[0], "value", c[1]));
            return out;
        }
        if (r.is("POST", "memorials/*/reports")) {
            User u = me(r);
            Memorial m = memorial(r.wildNum(0));
            int cat = (int) num(need(r, "category", "类别"));
            boolean known = false;
            for (Object[] c : REPORT_CATEGORIES) known |= c[1].equals(cat);
            if (!known) throw new ApiError(200, "举报类别无效");
            reports.add(map("id", seq++, "user_id", u.id, "memorial_id", m.id, "category", cat, "detail", r.param("detail"), "created_time", now()));
            return null;
        }
        // wallet
        if (r.is("GET", "users/*/balance_details")) {
            User u = self(r, r.wildNum(0));
            Long before = r.has("before") ? num(r.param("before")) : null;
            List<Balance> list = new ArrayList<>();
            for (Balance b : balances) if (b.userId == u.id && (before == null || b.created < before)) list.add(b);
            list.sort(Comparator.comparingLong((Balance b) -> b.created).thenComparingLong(b -> b.id).reversed());
            List<Object> out = new ArrayList<>();
            for (Balance b : list.subList(0, Math.min(PAGE, list.size())))
                out.add(map("id", b.id, "amount", b.amount, "status", b.status, "title", b.title, "created_time", b.created));
            return out;
        }
        if (r.is("POST", "users/*/withdraw")) return withdraw(self(r, r.wildNum(0)), r);
        // generic sync
        if (r.seg.length == 3 && r.seg[0].equals("users") && isTable(r.seg[2])) {
            User u = self(r, num(r.seg[1]));
            if (r.method.equals("POST")) return syncCreate(u, r.seg[2], null, r);
            if (r.method.equals("GET")) return syncPull(u, r.seg[2], r.has("after") ? num(r.param("after")) : 0);
        }
        if (r.method.equals("POST") && r.seg.length == 3) {
            String parent = r.seg[0], child = r.seg[2];
            if (parent.equals("tasks") && child.equals("task_histories")) return syncCreate(me(r), "task_histories", parentRow(me(r), "tasks", r.seg[1]), r);
            if (parent.equals("tasks") && child.equals("alarms")) return syncCreate(me(r), "task_alarms", parentRow(me(r), "tasks", r.seg[1]), r);
            if (parent.equals("wishes") && child.equals("wish_histories")) return syncCreate(me(r), "wish_histories", parentRow(me(r), "wishes", r.seg[1]), r);
        }
        if (r.is("PUT", "*/*") && isTable(r.wild(0))) return syncUpdate(me(r), r.wild(0), r.wildNum(1), r);
        throw new ApiError(404, "接口不存在: " + r.method + " " + r.path);
    }

    // ---- users ----
    Object register(Req r) {
        String account = need(r, "account", "账号"), email = need(r, "email", "邮箱"), password = need(r, "password", "密码");
        for (User u : users.values()) {
            if (u.account.equals(account)) throw new ApiError(205, "账号已被注册");
            if (u.email.equalsIgnoreCase(email)) throw new ApiError(205, "邮箱已被注册");
        }
        return userJson(users.get(addUser(account, email, password)));
    }

    Object login(Req r, HttpExchange ex) {
        String account = need(r, "account", "账号"), password = need(r, "password", "密码");
        User u = byAccount(account);
        if (u == null || !u.password.equals(password)) throw new ApiError(202, "账号或密码错误");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        sessions.put(id.toString(), u.id);
        return session(id.toString(), u, ex);
    }

    Object autoLogin(Req r, HttpExchange ex) {
        Long uid = sessions.get(r.wild(0));
        if (uid == null || !users.containsKey(uid)) throw new ApiError(201, "登录已过期，请重新登录");
        return session(r.wild(0), users.get(uid), ex);
    }

    Object session(String id, User u, HttpExchange ex) {
        ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; Max-Age=" + (30L * 24 * 3600));
        return map("id", id, "user", userJson(u));
    }

    Object updateUser(User u, Req r) {
        if (r.has("nickname")) u.nickname = need(r, "nickname", "昵称");
        if (r.has("avatar")) {
            Image img = images.get(num(r.param("avatar")));
            if (img == null) throw new ApiError(204, "图片不存在");
            u.avatarUrl = img.url;
        }
        if (r.has("new_password")) {
            if (!u.password.equals(r.param("old_password"))) throw new ApiError(202, "原密码错误");
            u.password = need(r, "new_password", "新密码");
        }
        u.modified = now();
        return userJson(u);
    }

    Object settings(User u) {
        List<Object> out = new ArrayList<>();
        for (String[] s : SETTINGS) out.add(map("key", s[0], "value", u.settings.get(s[0]), "name", s[1], "detail", s[2]));
        return out;
    }

    Object putSettings(User u, Req r) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!u.settings.containsKey(e.getKey())) throw new ApiError(200, "未知设置项");
            u.settings.put(e.getKey(), bool(e.getValue()));
        }
        return settings(u);
    }

    int score(User u) {
        long s = 0;
        for (Map<String, Object> h : table("task_histories"))
            if (h.get("user_id").equals(u.id) && !(Boolean) h.get("deleted") && !Boolean.TRUE.equals(h.get("canceled"))) {
                Map<String, Object> t = find("tasks", (Long) h.get("task_id"));
                if (t != null && t.get("score") != null) s += ((Number) t.get("score")).longValue();
            }
        for (Map<String, Object> h : table("wish_histories"))
            if (h.get("user_id").equals(u.id) && !(Boolean) h.get("deleted") && !Boolean.TRUE.equals(h.get("canceled"))) {
                Map<String, Object> w = find("wishes", (Long) h.get("wish_id"));
                if (w != null && w.get("score") != null) s -= ((Number) w.get("score")).longValue();
            }
        return (int) s;
    }

    Map<String, Object> userJson(User u) {
        Map<String, Object> badge = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : u.badge.entrySet()) badge.put(String.valueOf(e.getKey()), e.getValue());
        return map("id", u.id, "account", u.account, "email", u.email, "nickname", u.nickname, "avatar_url", u.avatarUrl,
                "score", score(u), "bronze", u.bronze, "balance", u.balance, "badge", map("dungeons", badge),
                "created_time", u.created, "modified_time", u.modified, "deleted", false, "uuid", u.uuid);
    }

    // ---- images and upload ----
    Image addImage(User u, Req r) {
        Image i = new Image();
        i.id = seq++;
        i.userId = u.id;
        i.url = need(r, "url", "图片地址");
        i.orientation = r.param("orientation");
        i.width = r.has("width") ? (int) num(r.param("width")) : 0;
        i.height = r.has("height") ? (int) num(r.param("height")) : 0;
        i.originalTime = r.has("original_time") ? num(r.param("original_time")) : null;
        i.created = now();
        images.put(i.id, i);
        return i;
    }

    Map<String, Object> imageJson(Image i) {
        return i == null ? null : map("id", i.id, "url", i.url, "width", i.width, "height", i.height,
                "orientation", i.orientation, "original_time", i.originalTime, "created_time", i.created, "user_id", i.userId);
    }

    /**
     * The policy holds only scope and deadline, and upload checks the signature and deadline but
     * never the scope, whereas Qiniu enforces a bucket-only scope by refusing to overwrite an
     * existing key.
     */
    String uploadToken() {
        String policy = GSON.toJson(map("scope", "playtask", "deadline", now() / 1000 + 3600));
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return accessKey + ":" + sign(encoded) + ":" + encoded;
    }

    String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Qiniu form upload: multipart fields token, key (optional), crc32 (optional), file. */
    void upload(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        byte[] file = parts.get("file");
        String error = null;
        int code = 200;
        if (token == null) { code = 401; error = "token not specified"; }
        else {
            String[] t = token.split(":");
            if (t.length != 3 || !t[0].equals(accessKey) || !t[1].equals(sign(t[2]))) { code = 401; error = "bad token"; }
            else {
                JsonObject policy = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
                if (policy.get("deadline").getAsLong() < now() / 1000) { code = 401; error = "expired token"; }
            }
        }
        if (error == null && file == null) { code = 400; error = "file not specified"; }
        if (error == null && parts.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file);
            if (crc.getValue() != Long.parseLong(new String(parts.get("crc32"), StandardCharsets.UTF_8).trim())) { code = 406; error = "crc32 not match"; }
        }
        Map<String, Object> reply;
        if (error != null) reply = map("error", error);
        else {
            String type = file.length > 3 && (file[0] & 0xff) == 0xFF && (file[1] & 0xff) == 0xD8 ? "image/jpeg"
                    : file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G' ? "image/png" : "application/octet-stream";
            int[] size = imageSize(file);
            String key;
            synchronized (this) {
                // Without a key field the name comes from the shared counter plus the type's
                // extension, and an existing key is overwritten; Qiniu names such a file by its
                // content hash and, under a bucket-only scope, refuses the overwrite.
                key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8)
                        : "u" + (seq++) + (type.equals("image/png") ? ".png" : type.equals("image/jpeg") ? ".jpg" : "");
                files.put(key, file);
                fileTypes.put(key, type);
            }
            // The reply always has this shape, with orientation fixed at Top-left and width and
            // height 0 when the file is not a readable image; Qiniu answers with hash and key
            // unless the policy sets a returnBody.
            reply = map("url", uploadHost() + "/files/" + key, "orientation", "Top-left", "width", size[0], "height", size[1], "key", key);
        }
        send(ex, code, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, next));
            pos = next + 2;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    static int[] imageSize(byte[] data) {
        try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (it.hasNext()) {
                ImageReader reader = it.next();
                reader.setInput(in);
                int[] size = {reader.getWidth(0), reader.getHeight(0)};
                reader.dispose();
                return size;
            }
        } catch (IOException | RuntimeException e) {
            // not an image
        }
        return new int[]{0, 0};
    }

    static byte[] solidPng(Color color) {
        try {
            BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 96, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- dungeons ----
    Dungeon dungeon(long id) {
        Dungeon d = dungeons.get((int) id);
        if (d == null) throw new ApiError(204, "副本不存在");
        return d;
    }

    Member membership(User u, Dungeon d) {
        if (u == null) return null;
        for (Member m : members) if (m.userId == u.id && m.dungeonId == d.id) return m;
        return null;
    }

    int players(Dungeon d) {
        int n = 0;
        for (Member m : members) if (m.dungeonId == d.id) n++;
        return n;
    }

    int cost(Dungeon d) {
        return d.pledge + d.fee + d.managerFee;
    }

    Member join(User u, Dungeon d, long time) {
        Member m = new Member();
        m.id = seq++;
        m.userId = u.id;
        m.dungeonId = d.id;
        m.created = time;
        m.group = players(d) / 10;
        members.add(m);
        return m;
    }

    void checkJoinable(User u, Dungeon d) {
        if (membership(u, d) != null) throw new ApiError(205, "你已加入该副本");
        if (d.finish < now()) throw new ApiError(208, "副本已结束");
        if (players(d) >= d.maxPlayer) throw new ApiError(207, "副本人数已满");
    }

    Object joinByBalance(User u, Dungeon d) {
        checkJoinable(u, d);
        int cost = cost(d);
        if (u.balance < cost) throw new ApiError(206, "余额不足");
        u.balance -= cost;
        u.modified = now();
        addBalance(u, -cost, 0, "加入副本：" + d.title);
        join(u, d, now());
        return dungeonJson(d, u, null);
    }

    Object order(User u, Dungeon d, Req r) {
        checkJoinable(u, d);
        String no = "PT" + now() + (seq++);
        String info = "partner=\"replacement\"&out_trade_no=\"" + no + "\"&subject=\"" + d.title + "\"&body=\"dungeon " + d.id
                + "\"&total_fee=\"" + money(cost(d)) + "\"&zone=\"" + r.param("zone") + "\"";
        orders.add(map("id", no, "user_id", u.id, "dungeon_id", d.id, "amount", cost(d), "info", info, "paid", false, "created_time", now()));
        return info;
    }

    Object joined(User u, Req r) {
        Boolean closed = r.has("closed") ? bool(r.param("closed")) : null;
        Long before = r.has("before") ? num(r.param("before")) : null;
        List<Member> list = new ArrayList<>();
        for (Member m : members) {
            Dungeon d = dungeons.get(m.dungeonId);
            if (m.userId == u.id && (closed == null || closed == (d.finish < now())) && (before == null || m.created < before)) list.add(m);
        }
        list.sort(Comparator.comparingLong((Member m) -> m.created).thenComparingLong(m -> m.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Member m : list.subList(0, Math.min(PAGE, list.size()))) out.add(dungeonJson(dungeons.get(m.dungeonId), u, m));
        return out;
    }

    /** The dungeon as the user sees it; with a membership, the joined-list form (id = membership id). */
    Map<String, Object> dungeonJson(Dungeon d, User u, Member asMember) {
        Member m = asMember != null ? asMember : membership(u, d);
        boolean over = d.finish < now();
        int status;
        String statusStr;
        if (m == null) { status = 0; statusStr = over ? "已结束" : d.start > now() ? "报名中" : "进行中"; }
        else if (!over) { status = 1; statusStr = d.start > now() ? "未开始" : "进行中"; }
        else if (m.progress >= d.target) { status = 5; statusStr = "挑战成功"; }
        else { status = 2; statusStr = "挑战失败"; }
        String report = status == 5 ? "挑战成功！完成 " + m.progress + "/" + d.target + " 天，押金 " + money(d.pledge) + " 元已退还。"
                : status == 2 ? "挑战失败，完成 " + m.progress + "/" + d.target + " 天。" : null;
        List<Object> about = new ArrayList<>();
        about.add(map("header", "玩法", "body", d.detail, "fold", false));
        about.add(map("header", "费用", "body", "押金 " + money(d.pledge) + " 元，报名费 " + money(d.fee) + " 元，管理费 " + money(d.managerFee) + " 元。", "fold", true));
        about.add(map("header", "结算", "body", "完成目标天数退还押金，并平分未完成者的押金。", "fold", true));
        return map("id", asMember != null ? asMember.id : d.id, "dungeon_id", d.id, "title", d.title, "max_player", d.maxPlayer,
                "class_name", categories.get(d.categoryId), "current_player", players(d), "start_time", d.start, "finish_time", d.finish,
                "detail", d.detail, "volume", d.maxPlayer, "fee", d.fee, "manager_fee", d.managerFee, "pledge", d.pledge, "bronze_pledge", 0.0,
                "status_str", statusStr, "status", status, "cover", d.cover, "extra_info", d.extraInfo, "target", d.target,
                "holiday", d.holiday, "progress", m == null ? 0 : m.progress, "utc", true,
                "created_time", asMember != null ? asMember.created : d.created, "report", report, "about", about);
    }

    Object notifications(User u, Dungeon d, Req r) {
        Long before = r.has("before") ? num(r.param("before")) : null;
        if (before == null) u.badge.remove(d.id);
        List<Note> list = new ArrayList<>();
        for (Note n : notes) if (n.toUser == u.id && n.dungeonId == d.id && (before == null || n.created < before)) list.add(n);
        list.sort(Comparator.comparingLong((Note n) -> n.created).thenComparingLong(n -> n.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Note n : list.subList(0, Math.min(PAGE, list.size()))) {
            User from = users.get(n.fromUser);
            Memorial m = n.memorialId == null ? null : memorials.get(n.memorialId);
            Comment c = n.commentId == null ? null : comments.get(n.commentId);
            out.add(map("id", n.id, "avatar_url", from.avatarUrl, "nickname", from.nickname,
                    "memorial", m == null || m.deleted ? null : memorialJson(m),
                    "memorial_comment", c == null || c.deleted ? null : commentJson(c), "content", n.content, "created_time", n.created));
        }
        return out;
    }

    void notifyUser(long toUser, User from, Memorial m, Comment c, String content, String setting) {
        User to = users.get(toUser);
        if (to == null || to.id == from.id) return;
        Note n = new Note();
        n.id = seq++; n.toUser = toUser; n.fromUser = from.id; n.dungeonId = m.dungeonId; n.memorialId = m.id;
        n.commentId = c == null ? null : c.id; n.content = content; n.created = now();
        notes.add(n);
        if (Boolean.TRUE.equals(to.settings.get(setting))) to.badge.merge(m.dungeonId, 1, Integer::sum);
    }

    // ---- memorials ----
    Memorial memorial(long id) {
        Memorial m = memorials.get(id);
        if (m == null || m.deleted) throw new ApiError(204, "打卡不存在");
        return m;
    }

    Memorial postMemorial(User u, Dungeon d, String content, boolean vacate, Long imageId) {
        Member member = membership(u, d);
        if (member == null) throw new ApiError(203, "你还未加入该副本");
        if (vacate) {
            if (member.holidayUsed >= d.holiday) throw new ApiError(209, "请假天数已用完");
            member.holidayUsed++;
        } else {
            member.progress++;
        }
        Memorial m = new Memorial();
        m.id = seq++; m.userId = u.id; m.dungeonId = d.id; m.content = content == null ? "" : content; m.vacate = vacate;
        m.imageId = imageId; m.created = now();
        m.statusStr = vacate ? "请假 " + member.holidayUsed + "/" + d.holiday : "打卡 " + member.progress + "/" + d.target;
        memorials.put(m.id, m);
        return m;
    }

    Object memorialList(User me, Dungeon d, Long ofUser, boolean all, Req r) {
        Long before = r.has("before") ? num(r.param("before")) : null;
        Member mine = membership(me, d);
        List<Memorial> list = new ArrayList<>();
        for (Memorial m : memorials.values()) {
            if (m.deleted || m.dungeonId != d.id || (before != null && m.created >= before)) continue;
            if (ofUser != null && m.userId != ofUser) continue;
            if (!all && mine != null) {
                Member theirs = membership(users.get(m.userId), d);
                if (theirs == null || theirs.group != mine.group) continue;
            }
            list.add(m);
        }
        list.sort(Comparator.comparingLong((Memorial m) -> m.created).thenComparingLong(m -> m.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Memorial m : list.subList(0, Math.min(PAGE, list.size()))) out.add(memorialJson(m));
        return out;
    }

    Map<String, Object> memorialJson(Memorial m) {
        User u = users.get(m.userId);
        List<Object> ls = new ArrayList<>(), cs = new ArrayList<>();
        for (Like l : likes.values()) if (l.memorialId == m.id && !l.deleted) ls.add(likeJson(l));
        for (Comment c : comments.values()) if (c.memorialId == m.id && !c.deleted) cs.add(commentJson(c));
        return map("id", m.id, "dungeon_id", m.dungeonId, "user_id", u.id, "nickname", u.nickname, "avatar_url", u.avatarUrl,
                "content", m.content, "created_time", m.created, "image", m.imageId == null ? null : imageJson(images.get(m.imageId)),
                "status_str", m.statusStr, "vacate", m.vacate, "likes", ls, "comments", cs);
    }

    Like addLike(User u, Memorial m) {
        for (Like l : likes.values()) if (l.memorialId == m.id && l.userId == u.id && !l.deleted) return l;
        Like l = new Like();
        l.id = seq++; l.memorialId = m.id; l.userId = u.id; l.created = now();
        likes.put(l.id, l);
        notifyUser(m.userId, u, m, null, "赞了你的打卡", "notify_like");
        return l;
    }

    Map<String, Object> likeJson(Like l) {
        User u = users.get(l.userId);
        return map("id", l.id, "memorial_id", l.memorialId, "user_id", u.id, "nickname", u.nickname, "avatar_url", u.avatarUrl, "created_time", l.created);
    }

    Comment addComment(User u, Memorial m, Long toCommentId, String content) {
        if (content == null || content.trim().isEmpty()) throw new ApiError(200, "评论内容不能为空");
        Comment to = null;
        if (toCommentId != null) {
            to = comments.get(toCommentId);
            if (to == null || to.deleted || to.memorialId != m.id) throw new ApiError(204, "评论不存在");
        }
        Comment c = new Comment();
        c.id = seq++; c.memorialId = m.id; c.fromUser = u.id; c.content = content; c.created = now();
        if (to != null) { c.toComment = to.id; c.toUser = to.fromUser; }
        comments.put(c.id, c);
        if (to != null) notifyUser(to.fromUser, u, m, c, content, "notify_reply");
        if (to == null || to.fromUser != m.userId) notifyUser(m.userId, u, m, c, content, "notify_comment");
        return c;
    }

    Map<String, Object> commentJson(Comment c) {
        User from = users.get(c.fromUser), to = c.toUser == null ? null : users.get(c.toUser);
        return map("id", c.id, "memorial_id", c.memorialId, "from_user_id", from.id, "from_nickname", from.nickname,
                "from_avatar_url", from.avatarUrl, "to_user_id", to == null ? null : to.id, "to_nickname", to == null ? null : to.nickname,
                "to_memorial_comment_id", c.toComment, "content", c.content, "created_time", c.created);
    }

    // ---- wallet ----
    void addBalance(User u, int amount, int status, String title) {
        Balance b = new Balance();
        b.id = seq++; b.userId = u.id; b.amount = amount; b.status = status; b.title = title; b.created = now();
        balances.add(b);
    }

    Object withdraw(User u, Req r) {
        String account = need(r, "account", "账号"), name = need(r, "name", "姓名");
        int amount = (int) num(need(r, "amount", "金额"));
        int method = r.has("method") ? (int) num(r.param("method")) : 0;
        if (method != 0 && method != 1) throw new ApiError(200, "提现方式无效");
        if (amount <= 0) throw new ApiError(200, "金额无效");
        if (amount > u.balance) throw new ApiError(206, "余额不足");
        u.balance -= amount;
        u.modified = now();
        addBalance(u, -amount, 1, (method == 0 ? "提现到支付宝 " : "提现到微信 ") + account + "（" + name + "）");
        return true;
    }

    // ---- generic sync ----
    static final Map<String, String[]> FIELDS = new HashMap<>();
    static {
        // name:type, type s string, i int, l long, b boolean
        FIELDS.put("tasks", new String[]{"title:s", "score:i", "type:i", "loop:i", "rank:i", "pinned:b"});
        FIELDS.put("task_histories", new String[]{"completion_time:l", "canceled:b"});
        FIELDS.put("wishes", new String[]{"title:s", "score:i", "rank:i", "loop:i"});
        FIELDS.put("wish_histories", new String[]{"satisfied_time:l", "canceled:b"});
        FIELDS.put("task_alarms", new String[]{"hour:i", "minute:i", "sunday:b", "monday:b", "tuesday:b", "wednesday:b", "thursday:b",
                "friday:b", "saturday:b", "sound:b", "label:s", "delay:l"});
        FIELDS.put("tags", new String[]{"name:s", "type:i"});
        FIELDS.put("task_tags", new String[]{"task_id:l", "tag_id:l"});
        FIELDS.put("wish_tags", new String[]{"wish_id:l", "tag_id:l"});
    }
    static final Map<String, String> LINK_TABLE = new HashMap<>();
    static {
        LINK_TABLE.put("task_id", "tasks");
        LINK_TABLE.put("wish_id", "wishes");
        LINK_TABLE.put("tag_id", "tags");
    }

    static boolean isTable(String name) {
        return Arrays.asList(TABLES).contains(name);
    }

    List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    Map<String, Object> find(String table, Long id) {
        if (id == null) return null;
        for (Map<String, Object> row : table(table)) if (row.get("id").equals(id)) return row;
        return null;
    }

    Map.Entry<String, Long> parentRow(User u, String table, String sid) {
        Map<String, Object> row = find(table, num(sid));
        if (row == null || !row.get("user_id").equals(u.id)) throw new ApiError(204, "记录不存在");
        return new java.util.AbstractMap.SimpleEntry<>(table.equals("tasks") ? "task_id" : "wish_id", (Long) row.get("id"));
    }

    void apply(User u, String table, Map<String, Object> row, Req r) {
        for (String f : FIELDS.get(table)) {
            String[] nt = f.split(":");
            String v = r.param(nt[0]);
            if (v == null) continue;
            Object value = nt[1].equals("s") ? v : nt[1].equals("i") ? (Object) (int) num(v) : nt[1].equals("l") ? (Object) num(v) : (Object) bool(v);
            if (LINK_TABLE.containsKey(nt[0])) {
                Map<String, Object> target = find(LINK_TABLE.get(nt[0]), (Long) value);
                if (target == null || !target.get("user_id").equals(u.id)) throw new ApiError(204, "记录不存在");
            }
            row.put(nt[0], value);
        }
        if (r.has("created_time")) row.put("created_time", num(r.param("created_time")));
        if (r.has("modified_time")) row.put("modified_time", num(r.param("modified_time")));
        if (r.has("deleted")) row.put("deleted", bool(r.param("deleted")));
    }

    Object syncCreate(User u, String table, Map.Entry<String, Long> parent, Req r) {
        String uuid = r.param("uuid");
        if (uuid != null) for (Map<String, Object> row : table(table))
            if (row.get("user_id").equals(u.id) && uuid.equals(row.get("uuid"))) return syncUpdate(u, table, (Long) row.get("id"), r);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", seq++);
        row.put("user_id", u.id);
        row.put("created_time", now());
        row.put("modified_time", now());
        row.put("deleted", false);
        row.put("uuid", uuid != null ? uuid : java.util.UUID.randomUUID().toString());
        if (parent != null) row.put(parent.getKey(), parent.getValue());
        for (String f : FIELDS.get(table)) {
            String[] nt = f.split(":");
            if (!LINK_TABLE.containsKey(nt[0]) && !nt[1].equals("s")) row.put(nt[0], nt[1].equals("i") ? (Object) 0 : nt[1].equals("l") ? (Object) 0L : (Object) false);
        }
        apply(u, table, row, r);
        if (table.endsWith("_tags") && (row.get("tag_id") == null || row.get(table.equals("task_tags") ? "task_id" : "wish_id") == null))
            throw new ApiError(200, "参数错误");
        table(table).add(row);
        return new LinkedHashMap<>(row);
    }

    Object syncUpdate(User u, String table, long sid, Req r) {
        Map<String, Object> row = find(table, sid);
        if (row == null || !row.get("user_id").equals(u.id)) throw new ApiError(204, "记录不存在");
        apply(u, table, row, r);
        return new LinkedHashMap<>(row);
    }

    Object syncPull(User u, String table, long after) {
        List<Map<String, Object>> out = new ArrayList<>();
        Predicate<Map<String, Object>> mine = row -> row.get("user_id").equals(u.id) && (Long) row.get("modified_time") > after;
        for (Map<String, Object> row : table(table)) if (mine.test(row)) out.add(new LinkedHashMap<>(row));
        out.sort(Comparator.comparingLong((Map<String, Object> row) -> (Long) row.get("modified_time")).thenComparingLong(row -> (Long) row.get("id")));
        return out;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
