package sdkserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * A stand-in for the SDK's own server (which is not reachable here), in memory, on 127.0.0.1, for
 * tests and the start example. It answers the paths SdkApi calls under {@link #baseUrl()} with
 * {"status":{"code":..,"message":".."},"data":..}, keeps accounts, codes, notices, orders and
 * feedback in memory, and serves uploaded avatars and the web-pay page.
 */
public class SdkServerStandIn {

    private static final String JSON = "application/json; charset=UTF-8";

    // field names go out as order_number, restore_number, is_demo...
    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final Random random = new Random();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Http http = new Http();

    // every store below is guarded by this object's lock
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Player> byAccount = new HashMap<>();
    private final Map<String, Player> byDevice = new HashMap<>();
    private final Map<String, Player> byFacebook = new HashMap<>();
    private final Map<String, Player> byTwitter = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> appKeys = new HashSet<>();
    private final List<Map<String, String>> notices = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private int androidVersion = 2;
    private int avatarUploads;
    private String outOfService;

    /** Starts listening on a free port of 127.0.0.1 (daemon threads). */
    public void start() {
        try {
            http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop();
    }

    /** http://127.0.0.1:&lt;port&gt;/api/, the value for the system property "sdk.server.url". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getListeningPort() + "/api/";
    }

    /** The last verification code sent to this address, as the user reads it in their mail. */
    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    public synchronized void registerAppKey(String key) {
        appKeys.add(key);
    }

    /** While message is not null, every API call is refused with code 503 and it, as during maintenance. */
    public synchronized void setOutOfService(String message) {
        outOfService = message;
    }

    public synchronized void setAndroidVersion(int version) {
        androidVersion = version;
    }

    public synchronized void addNotice(String title, String desc, String category) {
        Map<String, String> notice = new LinkedHashMap<>();
        notice.put("title", title);
        notice.put("desc", desc);
        notice.put("info_cate", category);
        notice.put("created_at", timeFormat.format(new Date()));
        notices.add(notice);
    }

    public synchronized List<Feedback> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** The order with this number, or null. */
    public synchronized Order order(String orderNumber) {
        return orders.get(orderNumber);
    }

    /** A stored order; status 0 is unpaid, 1 paid. */
    public static class Order {
        public final String orderNumber;
        public final String playerId;
        public final String total;
        public final String payMode;
        public final String productName;
        public final String payTime;
        public volatile int status;

        Order(String orderNumber, String playerId, String total, String payMode, String productName, String payTime) {
            this.orderNumber = orderNumber;
            this.playerId = playerId;
            this.total = total;
            this.payMode = payMode;
            this.productName = productName;
            this.payTime = payTime;
        }
    }

    /** A stored feedback form with the bytes of its "images[]" files. */
    public static class Feedback {
        public final String email;
        public final String playerId;
        public final String server;
        public final String ign;
        public final String orderNumber;
        public final String content;
        public final List<byte[]> images;

        Feedback(Form form, List<byte[]> images) {
            email = form.get("email");
            playerId = form.get("player_id");
            server = form.get("server");
            ign = form.get("ign");
            orderNumber = form.get("order_number");
            content = form.get("content");
            this.images = Collections.unmodifiableList(images);
        }
    }

    /** An account; its non-transient fields are the LogincallBack JSON. */
    private static class Player {
        String id;
        @SerializedName("UID")
        int uid;
        int restoreNumber;
        String account;
        String token;
        String nickname;
        String avatar;
        String funds = "0";
        int isDemo;
        transient String password;
        transient String deviceId;
        transient byte[] avatarBytes;
    }

    /** A logic error, answered as {"status":{"code":code,"message":message}}. */
    private static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The parameters and uploaded files of one request, as NanoHTTPD parsed them. */
    private static class Form {
        final Map<String, List<String>> params;
        final Map<String, String> files;

        Form(Map<String, List<String>> params, Map<String, String> files) {
            this.params = params;
            this.files = files;
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String required(String name) throws Refused {
            String value = get(name);
            if (value == null || value.isEmpty()) {
                throw new Refused(400, name + " is required");
            }
            return value;
        }

        /** Bytes of the file parts called name; NanoHTTPD keys repeated parts name, name1, name2... */
        List<byte[]> files(String name) throws IOException {
            List<byte[]> result = new ArrayList<>();
            for (int i = 0; files.containsKey(i == 0 ? name : name + i); i++) {
                result.add(Files.readAllBytes(Paths.get(files.get(i == 0 ? name : name + i))));
            }
            return result;
        }
    }

    private class Http extends NanoHTTPD {

        Http() {
            super("127.0.0.1", 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> files = new HashMap<>();
            try {
                if (session.getMethod() == Method.POST) {
                    // OkHttp sends multipart text parts as UTF-8 without saying so; NanoHTTPD
                    // would read them as US-ASCII
                    String type = session.getHeaders().get("content-type");
                    if (type != null && type.startsWith("multipart/") && !type.contains("charset")) {
                        session.getHeaders().put("content-type", type + "; charset=UTF-8");
                    }
                    session.parseBody(files);
                }
                if (!session.getUri().startsWith("/api/")) {
                    return notFound();
                }
                // the upload's temp files are deleted once serve returns, so handle reads them now
                return handle(session.getUri().substring(5), new Form(session.getParameters(), files));
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
            }
        }
    }

    private synchronized Response handle(String path, Form form) throws IOException {
        if (path.equals("pay")) {
            return payPage(form.get("order_number"));
        }
        if (path.startsWith("avatar/") && path.endsWith(".jpg")) {
            Player player = players.get(path.substring(7, path.length() - 4));
            if (player == null || player.avatarBytes == null) {
                return notFound();
            }
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/jpeg",
                    new ByteArrayInputStream(player.avatarBytes), player.avatarBytes.length);
        }
        try {
            if (outOfService != null) {
                throw new Refused(503, outOfService);
            }
            switch (path) {
                case "version":
                    return ok(Collections.singletonMap("android_version", String.valueOf(androidVersion)));
                case "init_check":
                    if (!appKeys.contains(form.get("key"))) {
                        throw new Refused(403, "app key is not valid");
                    }
                    return ok(null);
                case "send_code":
                    String email = form.required("email");
                    String type = form.required("type");
                    if (!type.equals("reg") && !type.equals("res")) {
                        throw new Refused(400, "type is not valid");
                    }
                    codes.put(email, String.format("%06d", random.nextInt(1000000)));
                    return ok(null);
                case "register":
                    return ok(login(toEmailAccount(null, form)));
                case "login":
                    Player player = byAccount.get(form.required("account"));
                    if (player == null) {
                        throw new Refused(404, "account does not exist");
                    }
                    if (!player.password.equals(form.get("password"))) {
                        throw new Refused(400, "wrong password");
                    }
                    return ok(login(player));
                case "reset_password":
                    String resetEmail = form.required("email");
                    Player resetting = byAccount.get(resetEmail);
                    if (resetting == null) {
                        throw new Refused(404, "account does not exist");
                    }
                    String password = form.required("password");
                    useCode(resetEmail, form.get("code"));
                    resetting.password = password;
                    return ok(null);
                case "quick_play":
                    return ok(login(guest(form.required("device_id"))));
                case "upgrade":
                    Player guest = players.get(form.required("player_id"));
                    if (guest == null || guest.isDemo != 1) {
                        throw new Refused(404, "guest account does not exist");
                    }
                    toEmailAccount(guest, form);
                    byDevice.remove(guest.deviceId);
                    return ok(login(guest));
                case "login_facebook":
                    return ok(login(social(form, "facebook_id", byFacebook, "fb_")));
                case "login_twitter":
                    return ok(login(social(form, "twitter_id", byTwitter, "tw_")));
                case "edit_nickname":
                    Player renamed = playerWithToken(form);
                    renamed.nickname = form.required("nickname");
                    return ok(renamed);
                case "edit_avatar":
                    Player pictured = playerWithToken(form);
                    List<byte[]> avatar = form.files("avatar");
                    if (avatar.isEmpty()) {
                        throw new Refused(400, "avatar is required");
                    }
                    pictured.avatarBytes = avatar.get(0);
                    // each upload gets an address of its own, as an image server gives, so no cache shows an old one
                    pictured.avatar = baseUrl() + "avatar/" + pictured.id + ".jpg?v=" + (++avatarUploads);
                    return ok(pictured);
                case "notice_list":
                    List<Map<String, String>> newestFirst = new ArrayList<>(notices);
                    Collections.reverse(newestFirst);
                    return ok(page(newestFirst, form));
                case "message_count":
                    return ok(notices.size());
                case "recharge":
                    return recharge(form);
                case "order_list":
                    String playerId = form.required("player_id");
                    List<Order> playerOrders = new ArrayList<>();
                    for (Order order : orders.values()) {
                        if (order.playerId.equals(playerId)) {
                            playerOrders.add(0, order);
                        }
                    }
                    List<Order> page = page(playerOrders, form);
                    return page.isEmpty() ? answer(204, "no orders", page) : ok(page);
                case "google_pay_check":
                    form.required("pay_type");
                    Order order = orders.get(form.required("order_number"));
                    if (order == null) {
                        throw new Refused(404, "order does not exist");
                    }
                    order.status = 1;
                    return ok(null);
                case "feedback":
                    for (String name : new String[]{"email", "server", "ign", "content"}) {
                        form.required(name);
                    }
                    feedbacks.add(new Feedback(form, form.files("images[]")));
                    return ok(null);
                default:
                    return notFound();
            }
        } catch (Refused e) {
            return answer(e.code, e.getMessage(), null);
        }
    }

    /** Makes player (or a new one when null) the e-mail account of the form once its code matches. */
    private Player toEmailAccount(Player player, Form form) throws Refused {
        String email = form.required("email");
        String password = form.required("password");
        if (byAccount.containsKey(email)) {
            throw new Refused(400, "account already exists");
        }
        useCode(email, form.get("code"));
        if (player == null) {
            player = newPlayer(email, email);
        }
        player.account = email;
        player.password = password;
        player.isDemo = 0;
        byAccount.put(email, player);
        return player;
    }

    /** The guest account of this device, made on its first quick play. */
    private Player guest(String deviceId) {
        Player player = byDevice.get(deviceId);
        if (player == null) {
            player = newPlayer(null, null);
            player.account = "guest" + player.uid;
            player.nickname = "Guest" + player.uid;
            player.restoreNumber = 100000 + random.nextInt(900000);
            player.isDemo = 1;
            player.deviceId = deviceId;
            byDevice.put(deviceId, player);
        }
        return player;
    }

    /** The Facebook or Twitter account with the id in form's idField, made on first use. */
    private Player social(Form form, String idField, Map<String, Player> byId, String prefix) throws Refused {
        String socialId = form.required(idField);
        Player player = byId.get(socialId);
        if (player == null) {
            player = newPlayer(prefix + socialId, form.get("nickname"));
            String avatar = form.get("avatar");
            if (avatar != null && !avatar.isEmpty()) {
                player.avatar = avatar;
            }
            byId.put(socialId, player);
        }
        return player;
    }

    private Response recharge(Form form) throws Refused {
        String params = form.required("params");
        if (!form.required("sign").startsWith(md5(params) + form.required("timestamp"))) {
            throw new Refused(400, "sign is not valid");
        }
        JsonObject pay;
        try {
            pay = JsonParser.parseString(params).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Refused(400, "params is not valid");
        }
        String[] names = {"key", "player_id", "product_id", "total", "pay_mode"};
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            JsonElement value = pay.get(names[i]);
            if (value != null && value.isJsonPrimitive()) {
                values[i] = value.getAsString();
            } else if (!names[i].equals("pay_mode")) {
                throw new Refused(400, names[i] + " is required");
            }
        }
        Order order = new Order("SO" + (orders.size() + 1), values[1], values[3], values[4], values[2],
                timeFormat.format(new Date()));
        orders.put(order.orderNumber, order);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("order_number", order.orderNumber);
        data.put("player_id", order.playerId);
        data.put("total", order.total);
        return ok(data);
    }

    private Response payPage(String orderNumber) {
        Order order = orders.get(orderNumber);
        if (order == null) {
            return notFound();
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay</title></head><body>"
                + "<p>Order " + order.orderNumber + "</p><p>Total " + order.total + "</p>"
                + "<button onclick=\"MyInterface.pay_callback(200, 'paid')\">Pay</button></body></html>";
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", html);
    }

    private Player newPlayer(String account, String nickname) {
        Player player = new Player();
        player.uid = 100001 + players.size();
        player.id = String.valueOf(player.uid);
        player.account = account;
        player.nickname = nickname;
        // the address an uploaded avatar will be served at; 404 until then
        player.avatar = baseUrl() + "avatar/" + player.id + ".jpg";
        players.put(player.id, player);
        return player;
    }

    /** Issues a fresh token. */
    private Player login(Player player) {
        player.token = UUID.randomUUID().toString().replace("-", "");
        return player;
    }

    private Player playerWithToken(Form form) throws Refused {
        Player player = players.get(form.get("player_id"));
        if (player == null || player.token == null || !player.token.equals(form.get("token"))) {
            throw new Refused(401, "token is invalid");
        }
        return player;
    }

    /** Checks the code sent to this address and consumes it. */
    private void useCode(String email, String code) throws Refused {
        if (code == null || !code.equals(codes.get(email))) {
            throw new Refused(400, "verification code is wrong");
        }
        codes.remove(email);
    }

    /** Page "page" (from 1) of ten; empty past the end. */
    private static <T> List<T> page(List<T> all, Form form) throws Refused {
        String page = form.required("page");
        if (!page.matches("[1-9][0-9]{0,5}")) {
            throw new Refused(400, "page is not valid");
        }
        int from = Math.min((Integer.parseInt(page) - 1) * 10, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + 10, all.size())));
    }

    private Response ok(Object data) {
        return answer(200, "success", data);
    }

    private Response answer(int code, String message, Object data) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("status", status);
        body.add("data", gson.toJsonTree(data));
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, JSON, gson.toJson(body));
    }

    private static Response notFound() {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
