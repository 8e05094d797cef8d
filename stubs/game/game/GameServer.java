/*
 * Stand-in for the game's server (not rebuilt here): an HTTP server (okhttp's MockWebServer) on
 * 127.0.0.1 that answers the paths com.ralnozo.zqyx.net.CommonApi calls, on the port that code
 * names (8007), in the errCode/errMsg/data JSON the client reads, the Xiaomi login-validate path
 * that XiaomiApi calls once the setting mi.validate.url points it here, the game's own /http/
 * paths, and the paths of the remote config, monitoring, push backend and help desk that settings
 * point here. Answers are computed from the requests:
 * ralnozoIds derive from the channel uid, order ids are counted, play time adds up per uid, and an
 * order stays unpaid (only a test marks orders paid).
 */
package game;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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

    /** The monitoring events uploaded, one JSON line each. */
    public static final List<String> monitoringEvents = Collections.synchronizedList(new ArrayList<>());
    /** The push tokens registered, with the user of each. */
    public static final Map<String, String> pushRegistrations = new ConcurrentHashMap<>();
    /** The help desk's tickets. */
    public static final List<JSONObject> helpTickets = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final AtomicInteger ticketCount = new AtomicInteger();
    private static final Map<String, String> verifiedTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> playerOfRalnozoId = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static final Map<String, Integer> minutesPlayed = new ConcurrentHashMap<>();
    private static final AtomicInteger orderCount = new AtomicInteger();
    private static final AtomicInteger echoCount = new AtomicInteger();
    private static MockWebServer server;

    /** Starts once; a port already taken by a running stand-in is left to it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        try {
            server.start(InetAddress.getByName("127.0.0.1"), PAY_PORT);
        } catch (BindException e) {
            System.out.println("server stand-in: port " + PAY_PORT + " already in use, using the server there");
        }
    }

    private static MockResponse handle(RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        String path = request.getRequestUrl().encodedPath();
        String query = request.getRequestUrl().encodedQuery();
        if (path.startsWith("/http/")) {
            return game(request.getMethod(), path, query, body);
        }
        if (path.startsWith("/help/")) {
            return help(request, path, new String(body, StandardCharsets.UTF_8));
        }
        if (path.equals("/config") || path.startsWith("/monitoring/") || path.startsWith("/push/")) {
            return service(request, path, body);
        }
        JSONObject answer;
        try {
            Map<String, String> params = new TreeMap<>();
            parse(query, params);
            parse(new String(body, StandardCharsets.UTF_8), params);
            answer = answer(path, params);
        } catch (Exception e) {
            answer = error(-1, "server error: " + e);
        }
        return answer == null ? new MockResponse().setResponseCode(404)
                : new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(answer.toString());
    }

    /**
     * The config service, the monitoring endpoints and the notification backend's /push/register
     * (a device's push token and user, which it keeps). /config answers the setting server.config
     * (a JSON object, default {}) to a request that names its bundle; /monitoring/config answers
     * the share of devices that monitor, the setting server.monitoring.percent (default 100);
     * /monitoring/events takes the uploaded lines, unless the setting server.monitoring.fail is
     * true (500). Each request is printed.
     */
    private static MockResponse service(RecordedRequest request, String path, byte[] body) {
        String lines = new String(body, StandardCharsets.UTF_8);
        System.out.println("server <- " + request.getMethod() + " " + path
                + (path.equals("/monitoring/events") ? " (" + lines.split("\n").length + " events)" : ""));
        if (path.equals("/config")) {
            return request.getRequestUrl().queryParameter("bundle_id") == null ? new MockResponse().setResponseCode(400)
                    : new MockResponse().setBody(System.getProperty("server.config", "{}"));
        }
        if (path.equals("/monitoring/config")) {
            return new MockResponse().setBody("{\"global\":" + System.getProperty("server.monitoring.percent", "100") + "}");
        }
        if (path.equals("/push/register") && request.getMethod().equals("POST")) {
            try {
                JSONObject registration = new JSONObject(lines);
                pushRegistrations.put(registration.getString("token"), registration.optString("userId"));
                return new MockResponse().setResponseCode(204);
            } catch (JSONException e) {
                return new MockResponse().setResponseCode(400);
            }
        }
        if (path.equals("/monitoring/events") && request.getMethod().equals("POST")) {
            if (Boolean.getBoolean("server.monitoring.fail")) {
                return new MockResponse().setResponseCode(500);
            }
            monitoringEvents.addAll(Arrays.asList(lines.split("\n")));
            return new MockResponse().setResponseCode(204);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * The help desk behind the support proxy, for a request that carries the proxy's credentials
     * (basic authorization): GET /help/tickets?repo=&user= lists that player's tickets, and a POST
     * of a ticket (JSON: repo, user, subject, extra) to /help/tickets opens one, answered with its
     * id and time. The desk acknowledges each new ticket with a reply a second later, which the
     * ticket's updated_at then shows. Each request is printed.
     */
    private static MockResponse help(RecordedRequest request, String path, String body) {
        System.out.println("server <- " + request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ") || authorization.length() <= 6) {
            return new MockResponse().setResponseCode(401);
        }
        if (!path.equals("/help/tickets")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            if (request.getMethod().equals("POST")) {
                JSONObject ticket = new JSONObject(body);
                java.time.Instant now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS);
                ticket.put("ticket_id", "T" + ticketCount.incrementAndGet()).put("updated_at", now.plusSeconds(1).toString());
                helpTickets.add(ticket);
                JSONObject opened = new JSONObject(ticket.toString()).put("updated_at", now.toString());
                return new MockResponse().setBody(new JSONObject().put("data", opened).toString());
            }
            JSONArray found = new JSONArray();
            for (JSONObject ticket : helpTickets) {
                if (ticket.optString("repo").equals(request.getRequestUrl().queryParameter("repo"))
                        && ticket.optString("user").equals(request.getRequestUrl().queryParameter("user"))) {
                    found.put(ticket);
                }
            }
            return new MockResponse().setBody(new JSONObject().put("data", found).toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /**
     * The game's own HTTP paths: /http/echo answers the method, query and body it got, with two
     * cookies; /http/status/<code> answers that status; /http/redirect?to=<url> redirects (302);
     * /http/bytes answers the 256 byte values; anything else under /http/ is 404.
     */
    private static MockResponse game(String method, String path, String query, byte[] request) {
        MockResponse response = new MockResponse();
        byte[] body;
        if (path.equals("/http/echo")) {
            body = (method + " " + (query == null ? "" : query) + " " + new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            response.addHeader("Set-Cookie", "echo=" + echoCount.incrementAndGet()).addHeader("Set-Cookie", "path=echo");
        } else if (path.startsWith("/http/status/")) {
            response.setResponseCode(Integer.parseInt(path.substring("/http/status/".length())));
            body = ("status " + response.getStatus().split(" ")[1]).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/http/redirect") && query != null && query.startsWith("to=")) {
            response.setResponseCode(302).setHeader("Location", URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8));
            body = new byte[0];
        } else if (path.equals("/http/bytes")) {
            body = new byte[256];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) i;
            }
        } else {
            response.setResponseCode(404);
            body = ("no page " + path).getBytes(StandardCharsets.UTF_8);
        }
        return response.setBody(new Buffer().write(method.equals("HEAD") ? new byte[0] : body));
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
