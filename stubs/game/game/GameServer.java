/*
 * Stand-in for the game's server (not rebuilt here): a plain HTTP server on 127.0.0.1 that answers
 * the paths com.ralnozo.zqyx.net.CommonApi calls, on the port that code names (8007), in the
 * errCode/errMsg/data JSON the client reads, and the Xiaomi login-validate path that XiaomiApi
 * calls once the setting mi.validate.url points it here. Answers are computed from the requests:
 * ralnozoIds derive from the channel uid, order ids are counted, play time adds up per uid, and an
 * order stays unpaid (only a test marks orders paid).
 */
package game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {

    public static final int PAY_PORT = 8007;

    /** When true, the channel has reported every order paid. Only test code sets it. */
    public static volatile boolean channelPaysOrders = false;

    private static final String SIGN_KEY = System.getProperty("server.sign.key", "YOUR_AES_PRIVATE_KEY");

    /** The catalogue: product id, name, price in cents. */
    private static final Object[][] PRODUCTS = {
            {"com.cyrator.boomforce.gems1", "一捧宝石", 600},
            {"com.cyrator.boomforce.gems2", "一袋宝石", 3000},
            {"com.taihegames.zqyx.battlepass", "战区通行证", 6800},
    };

    private static final Map<String, String> verifiedTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> playerOfRalnozoId = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static final Map<String, Integer> minutesPlayed = new ConcurrentHashMap<>();
    private static final AtomicInteger orderCount = new AtomicInteger();
    private static HttpServer server;

    /** Starts once; a port already taken by a running stand-in is left to it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PAY_PORT), 0);
        } catch (BindException e) {
            System.out.println("server stand-in: port " + PAY_PORT + " already in use, using the server there");
            return;
        }
        server.createContext("/", GameServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> params = params(exchange);
            answer = answer(exchange.getRequestURI().getPath(), params);
        } catch (Exception e) {
            answer = error(-1, "server error: " + e);
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject answer(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/api/biz/service/loginvalidate")) {
            return xiaomiLoginValidate(p);
        }
        if (!path.startsWith("/proxy/")) {
            return null;
        }
        if (p.containsKey("sign") && !p.get("sign").equals(sign(p))) {
            return error(1003, "签名错误");
        }
        switch (path) {
            case "/proxy/loginVerify":
                // Xiaomi accounts are numbers; a verified session is remembered for the id query.
                if (blank(p.get("token")) || p.get("uid") == null || !p.get("uid").matches("[0-9]+")) {
                    return error(1001, "登录验证失败");
                }
                verifiedTokens.put(p.get("token"), p.get("uid"));
                return ok(new JSONObject());
            case "/proxy/queryTaiheid": {
                if (blank(p.get("uid"))) {
                    return error(1001, "缺少渠道用户");
                }
                if (!p.get("uid").equals(verifiedTokens.get(String.valueOf(p.get("token"))))) {
                    return error(1004, "未知用户");
                }
                String ralnozoId = "rz" + p.get("uid");
                JSONObject data = new JSONObject().put("ralnozoId", ralnozoId);
                if (playerOfRalnozoId.containsKey(ralnozoId)) {
                    data.put("playerId", playerOfRalnozoId.get(ralnozoId));
                }
                return ok(data);
            }
            case "/proxy/bindGameUid":
                if (blank(p.get("ralnozoId")) || blank(p.get("playerId"))) {
                    return error(1002, "缺少ralnozoId或playerId");
                }
                playerOfRalnozoId.put(p.get("ralnozoId"), p.get("playerId"));
                return ok(new JSONObject());
            case "/proxy/getProducts": {
                JSONArray products = new JSONArray();
                for (Object[] product : PRODUCTS) {
                    products.put(new JSONObject().put("productId", product[0]).put("name", product[1]).put("price", product[2]));
                }
                return ok(new JSONObject().put("products", products));
            }
            case "/proxy/preorder": {
                Object[] product = product(p.get("productId"));
                if (blank(p.get("ralnozoId"))) {
                    return error(1002, "缺少ralnozoId");
                }
                if (product == null) {
                    return error(2001, "商品不存在");
                }
                String orderId = "ORDER" + orderCount.incrementAndGet();
                orders.put(orderId, new JSONObject().put("ralnozoId", p.get("ralnozoId"))
                        .put("productId", product[0]).put("totalFee", product[2]).put("paid", false));
                return ok(new JSONObject().put("orderId", orderId).put("totalFee", product[2]));
            }
            case "/proxy/paymentResult": {
                JSONObject order = orders.get(String.valueOf(p.get("orderId")));
                if (order == null) {
                    return error(2008, "订单不存在");
                }
                if (channelPaysOrders) {
                    order.put("paid", true);
                }
                return order.getBoolean("paid") ? ok(new JSONObject().put("orderId", p.get("orderId"))) : error(2009, "订单未支付");
            }
            case "/proxy/payCallbackByClient":
                return orders.containsKey(String.valueOf(p.get("orderId"))) ? ok(new JSONObject()) : error(2008, "订单不存在");
            case "/proxy/queryConsumeAmount": {
                if (blank(p.get("ralnozoId"))) {
                    return error(1002, "缺少ralnozoId");
                }
                int cents = 0;
                for (JSONObject order : orders.values()) {
                    if (order.getBoolean("paid") && order.getString("ralnozoId").equals(p.get("ralnozoId"))) {
                        cents += order.getInt("totalFee");
                    }
                }
                return ok(new JSONObject().put("consumeAmount", cents / 100.0));
            }
            case "/proxy/gameTime/uploadTime":
                return uploadTime(p);
            default:
                return null;
        }
    }

    /**
     * One upload is one more minute played. Age 0 is a player without real name (visitor time
     * adds up for good), under 18 a minor (daily time, and no play from 22:00 to 8:00). The limits
     * are the settings server.visitor.minutes (60) and server.minor.minutes (90).
     */
    private static JSONObject uploadTime(Map<String, String> p) throws JSONException {
        if (blank(p.get("uid"))) {
            return error(1001, "缺少渠道用户");
        }
        int age = Integer.parseInt(p.getOrDefault("age", "0"));
        int minutes = minutesPlayed.merge(p.get("uid"), 1, Integer::sum);
        int hour = java.time.LocalTime.now().getHour();
        int minorDailyMinutes = Integer.getInteger("server.minor.minutes", 90);
        int state;
        if (age == 0) {
            state = minutes >= Integer.getInteger("server.visitor.minutes", 60) ? 1 : 0;
        } else if (age < 18) {
            state = hour >= 22 || hour < 8 ? 2 : minutes >= minorDailyMinutes ? 3 : 0;
        } else {
            state = 0;
        }
        return ok(new JSONObject().put("state", state)
                .put("playTime", age > 0 && age < 18 ? minutes : 0)
                .put("totalTime", age == 0 ? minutes : 0)
                .put("leftTime", age > 0 && age < 18 ? Math.max(0, minorDailyMinutes - minutes) : 0));
    }

    /**
     * Xiaomi's session check: the account's real-name state comes from the settings mi.age (0 for
     * none) of the account that logged in.
     */
    private static JSONObject xiaomiLoginValidate(Map<String, String> p) throws JSONException {
        if (blank(p.get("uid")) || blank(p.get("session"))) {
            return new JSONObject().put("errcode", 1525);
        }
        int age = Integer.parseInt(System.getProperty("mi.age", "0"));
        int adult = age == 0 ? 409 : age < 18 ? 408 : 407;
        return new JSONObject().put("errcode", 200).put("adult", adult).put("age", age);
    }

    private static Object[] product(String productId) {
        for (Object[] product : PRODUCTS) {
            if (product[0].equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return data.put("errCode", 0).put("errMsg", "");
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errCode", code).put("errMsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The client's signature: md5 of the other params sorted by name, unencoded, plus the key. */
    private static String sign(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((text + SIGN_KEY).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
