/*
 * Stands in for the app's backend, which is not part of this project: a small HTTP server on
 * loopback that answers the five calls of net.taldano.altitude.api.ApiService with JSON in the
 * shape of the app's models. Everything is kept in memory and lost on stop:
 *   GET  config?uid&version&channel            -> {"config":{vip,pay[],tips,ad,menu}}
 *   POST order/create  uid, price, period, channel (form) -> WXCodeResp fields and orderInfo
 *   GET  order/list?uid                        -> {"payList":[{uid,orderid,status,paytotal,...}]}
 *   POST user/add      uid, name, phone (form) -> {"msg":...}
 *   POST user/update   uid, name, phone (form) -> {"msg":...}
 * Parameters are read from the query string and from a form body alike, whatever the method.
 * pay holds the whole-yuan plan prices that PayActivity shows; an order's paytotal is the price
 * it was created with, in fen (yuan * 100). There is no billing behind it: every order stays
 * unpaid (status 0, empty pay_time), so vip stays 0. A missing uid, price or period answers 400
 * with a msg; an unknown path answers 404.
 * Run alone with: java backend.BackendServer [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackendServer {

    /** Whole-yuan prices of the month, half-year and year plans, in PayActivity's order. */
    public static final int[] PLAN_PRICES = {18, 48, 88};
    /** The period values PayActivity sends, by the same index as PLAN_PRICES. */
    public static final String[] PLAN_PERIODS = {"month", "halfyear", "year"};
    public static final String TIPS = "开通会员后去除广告，享受全部高级功能。";
    /** 0 shows no ads in the app. */
    public static final int AD = 0;
    public static final String MENU = "VIP会员中心";

    public static final int STATUS_UNPAID = 0;
    public static final int STATUS_PAID = 1;

    private static final String WX_APP_ID = "wx5d3b8c2a1f0e4967";
    private static final String WX_PARTNER_ID = "1612345678";
    private static final String ALIPAY_APP_ID = "2021003141670000";

    private final int requestedPort;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, List<Order>> orders = new HashMap<String, List<Order>>();
    private int orderSeq = 0;

    private HttpServer server;

    static class User {
        String name;
        String phone;
    }

    static class Order {
        String uid;
        String orderid;
        int status;
        int paytotal;
        String period;
        String channel;
        String create_time;
        String pay_time;
    }

    /** port 0 picks any free port; start returns the one bound. */
    public BackendServer(int port) {
        this.requestedPort = port;
    }

    /**
     * Binds 127.0.0.1 and starts answering; returns the base URL, for example
     * "http://127.0.0.1:41234/", ready for the altitude.api_host setting.
     */
    public synchronized String start() throws IOException {
        if (server != null) {
            return getBaseUrl();
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        created.setExecutor(null);
        created.start();
        server = created;
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bound port, or -1 before start and after stop. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> params = readParams(exchange);
            JsonObject body;
            if ("config".equals(path)) {
                body = config(params);
            } else if ("order/create".equals(path)) {
                body = createOrder(params);
            } else if ("order/list".equals(path)) {
                body = payList(params);
            } else if ("user/add".equals(path)) {
                body = saveUser(params, false);
            } else if ("user/update".equals(path)) {
                body = saveUser(params, true);
            } else {
                send(exchange, 404, msg("not found: " + path));
                return;
            }
            send(exchange, 200, body);
        } catch (BadRequest e) {
            send(exchange, 400, msg(e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, msg("server error: " + e));
        } finally {
            exchange.close();
        }
    }

    // ---- the five calls ----

    private synchronized JsonObject config(Map<String, String> params) {
        String uid = trim(params.get("uid"));
        JsonObject config = new JsonObject();
        config.addProperty("vip", isVip(uid) ? 1 : 0);
        JsonArray pay = new JsonArray();
        for (int price : PLAN_PRICES) {
            pay.add(price);
        }
        config.add("pay", pay);
        config.addProperty("tips", TIPS);
        config.addProperty("ad", AD);
        config.addProperty("menu", MENU);
        JsonObject body = new JsonObject();
        body.add("config", config);
        return body;
    }

    private synchronized JsonObject createOrder(Map<String, String> params) {
        String uid = require(params, "uid");
        String period = require(params, "period");
        if (!Arrays.asList(PLAN_PERIODS).contains(period)) {
            throw new BadRequest("unknown period: " + period);
        }
        int price;
        try {
            price = Integer.parseInt(require(params, "price"));
        } catch (NumberFormatException e) {
            throw new BadRequest("price must be a whole number of fen");
        }
        if (price <= 0) {
            throw new BadRequest("price must be positive");
        }
        String channel = trim(params.get("channel"));
        if (channel.length() == 0) {
            channel = "wx";
        }

        Date now = new Date();
        Order order = new Order();
        order.uid = uid;
        orderSeq++;
        order.orderid = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now)
                + String.format(Locale.US, "%06d", orderSeq);
        order.status = STATUS_UNPAID;
        order.paytotal = price;
        order.period = period;
        order.channel = channel;
        order.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        order.pay_time = "";
        List<Order> list = orders.get(uid);
        if (list == null) {
            list = new ArrayList<Order>();
            orders.put(uid, list);
        }
        list.add(order);

        String timeStamp = String.valueOf(now.getTime() / 1000);
        String nonceStr = randomHex(16);
        // The prepay id is made up here from the time and random hex, whereas WeChat Pay issues
        // prepay ids from its own unified-order call, so the SDK receives an id WeChat never
        // issued.
        String prepayId = "wx" + new SimpleDateFormat("ddHHmmss", Locale.US).format(now) + randomHex(14);
        String packageValue = "Sign=WXPay";
        // The sorted fields are hashed with nothing appended, unlike WeChat Pay's MD5 signing,
        // which appends &key= and the merchant's API key before hashing and upper-casing.
        String sign = md5("appid=" + WX_APP_ID + "&noncestr=" + nonceStr + "&package=" + packageValue
                + "&partnerid=" + WX_PARTNER_ID + "&prepayid=" + prepayId + "&timestamp=" + timeStamp).toUpperCase(Locale.US);

        JsonObject body = new JsonObject();
        body.addProperty("appId", WX_APP_ID);
        body.addProperty("partnerId", WX_PARTNER_ID);
        body.addProperty("prepayId", prepayId);
        body.addProperty("packageValue", packageValue);
        body.addProperty("nonceStr", nonceStr);
        body.addProperty("timeStamp", timeStamp);
        body.addProperty("sign", sign);
        body.addProperty("orderInfo", aliOrderInfo(order));
        return body;
    }

    private synchronized JsonObject payList(Map<String, String> params) {
        String uid = trim(params.get("uid"));
        JsonArray array = new JsonArray();
        List<Order> list = orders.get(uid);
        if (list != null) {
            for (Order order : list) {
                JsonObject item = new JsonObject();
                item.addProperty("uid", order.uid);
                item.addProperty("orderid", order.orderid);
                item.addProperty("status", order.status);
                item.addProperty("paytotal", order.paytotal);
                item.addProperty("create_time", order.create_time);
                item.addProperty("pay_time", order.pay_time);
                array.add(item);
            }
        }
        JsonObject body = new JsonObject();
        body.add("payList", array);
        return body;
    }

    private synchronized JsonObject saveUser(Map<String, String> params, boolean update) {
        String uid = require(params, "uid");
        User user = users.get(uid);
        boolean existed = user != null;
        if (user == null) {
            user = new User();
            users.put(uid, user);
        }
        // A field left out keeps its stored value; a new user starts with empty ones.
        if (params.containsKey("name")) {
            user.name = params.get("name");
        } else if (user.name == null) {
            user.name = "";
        }
        if (params.containsKey("phone")) {
            user.phone = params.get("phone");
        } else if (user.phone == null) {
            user.phone = "";
        }
        if (update) {
            return msg(existed ? "更新成功" : "用户不存在，已新建");
        }
        return msg(existed ? "用户已存在，已更新" : "添加成功");
    }

    // ---- state, for callers in the same JVM ----

    /** vip is 1 only while the user has a paid order; with no billing here that never happens. */
    public synchronized boolean isVip(String uid) {
        List<Order> list = orders.get(uid == null ? "" : uid);
        if (list != null) {
            for (Order order : list) {
                if (order.status == STATUS_PAID) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The stored {name, phone} of a user, or null when unknown. */
    public synchronized String[] getUser(String uid) {
        User user = users.get(uid);
        return user == null ? null : new String[]{user.name, user.phone};
    }

    public synchronized int getOrderCount(String uid) {
        List<Order> list = orders.get(uid);
        return list == null ? 0 : list.size();
    }

    // ---- helpers ----

    /** The Alipay app-pay order string: sorted, URL-encoded key=value pairs ending in sign. */
    private String aliOrderInfo(Order order) {
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", order.orderid);
        biz.addProperty("total_amount", formatYuan(order.paytotal));
        biz.addProperty("subject", "GPS海拔表会员-" + order.period);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        biz.addProperty("timeout_express", "30m");
        String timestamp = order.create_time;
        StringBuilder sb = new StringBuilder();
        sb.append("app_id=").append(ALIPAY_APP_ID);
        sb.append("&biz_content=").append(encode(gson.toJson(biz)));
        sb.append("&charset=utf-8");
        sb.append("&format=json");
        sb.append("&method=alipay.trade.app.pay");
        sb.append("&notify_url=").append(encode("https://api.vendor.example/altitude/notify/alipay"));
        sb.append("&sign_type=RSA2");
        sb.append("&timestamp=").append(encode(timestamp));
        sb.append("&version=1.0");
        // The sign is 256 random bytes in Base64, not an RSA2 signature over the preceding pairs
        // made with the merchant's private key as sign_type=RSA2 declares to Alipay, so the string
        // only has the shape of a signed order.
        sb.append("&sign=").append(encode(randomBase64(256)));
        return sb.toString();
    }

    private static String formatYuan(int fen) {
        return String.format(Locale.US, "%d.%02d", fen / 100, Math.abs(fen % 100));
    }

    private Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (out.size() > 0 && (contentType == null || contentType.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(out.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String require(Map<String, String> params, String name) {
        String value = trim(params.get(name));
        if (value.length() == 0) {
            throw new BadRequest(name + " is required");
        }
        return value;
    }

    private static JsonObject msg(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("msg", text);
        return body;
    }

    private void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private String randomBase64(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer backend = new BackendServer(port);
        System.out.println("backend stand-in at " + backend.start());
    }
}
