/*
 * Stand-in for the game's server, its socket, its billing and WeChat's sign-in, which can't be had here.
 * It is not the real server: one loopback HTTP server (MockWebServer) that answers every path ApiClient
 * names, in the shapes ApiClient reads, computed from what it is sent. WeChat codes give access tokens and
 * users, login/login issues app tokens and only those are accepted (others get 403), lists follow page and
 * per-page, orders are created unpaid, and room/game-queue sends userWait to the player's socket.
 * Point the app at it with -Dcatchtoy.server=<url()>.
 */
package com.pridatra.catchtoy.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class GameServer extends Dispatcher {

    private static final Logger LOGGER = Logger.getLogger(MockWebServer.class.getName());
    private static final Map<String, String> LISTS = new HashMap<>();
    private static final List<String> ECHOES = new ArrayList<>();

    static {
        LOGGER.setLevel(Level.WARNING);
        for (String path : "coin/list wawa/list grab/list contest/contest-list contest/ticket-list contest/rank-list room/index room/grab-list".split(" ")) {
            LISTS.put(path, "list");
        }
        LISTS.put("goods/index", "goodsList");
        LISTS.put("pay/list", "payList");
        for (String path : "task/banner task/popup pay/option contest/contest-info contest/room-list contest/room-info contest/user-rank wawa/detail invite/poster invite/bind".split(" ")) {
            ECHOES.add(path);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, String> wechatTokens = new ConcurrentHashMap<>();
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> addresses = new ConcurrentHashMap<>();
    private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>();
    public volatile int versionCode = 1;

    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        return url();
    }

    public String url() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public boolean connected(String appToken) {
        return sockets.containsKey(appToken) && !sockets.get(appToken).isEmpty();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        Map<String, String> params = new HashMap<>();
        for (HttpUrl query : new HttpUrl[]{url, HttpUrl.get("http://form/?" + request.getBody().readUtf8())}) {
            for (String name : query.queryParameterNames()) {
                params.put(name, query.queryParameter(name));
            }
        }
        String path = url.encodedPath();
        switch (path) {
            case "/sns/oauth2/access_token":
                return wechatAccessToken(params);
            case "/sns/userinfo":
                return wechatUserInfo(params);
            case "/appv1/app/version":
                return version(params);
            case "/appv1/app/download":
                return new MockResponse().setBody("apk " + params.get("code"));
            case "/appv1/login/login":
                return login(params);
        }
        final String token = params.remove("t");
        String user = token == null ? null : appTokens.get(token);
        if (user == null) {
            return new MockResponse().setResponseCode(403);
        }
        if (path.equals("/socket")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.computeIfAbsent(token, k -> new CopyOnWriteArrayList<>()).add(webSocket);
                }
            });
        }
        path = path.replace("/appv1/", "");
        JsonObject data = new Gson().toJsonTree(params).getAsJsonObject();
        switch (path) {
            case "user/info":
                data = new JsonObject();
                data.add("userArr", userArr(user));
                break;
            case "room/machine":
                data.add("goodsArr", goods(params.get("roomId")));
                break;
            case "room/game-queue":
                data.addProperty("position", queue(params.get("roomId"), user, token));
                break;
            case "room/game-cancel":
                queueOf(params.get("roomId")).remove(user);
                break;
            case "room/fast-start":
                int room = 1;
                while (!queueOf(String.valueOf(room)).isEmpty()) {
                    room++;
                }
                data.addProperty("roomId", String.valueOf(room));
                break;
            case "room/user-list":
                JsonArray users = new JsonArray();
                for (String id : queueOf(params.get("roomId"))) {
                    users.add(userArr(id));
                }
                data.add("list", users);
                break;
            case "wawa/save-express":
                addresses.put(user, data);
                break;
            case "wawa/express":
                data.add("expressArr", addresses.get(user));
                break;
            case "pay/alipay":
            case "pay/wechat":
            case "contest/alipay-ticket":
            case "contest/wechat-ticket":
                return json(order(params));
            case "lottery/grab-lottery":
            case "lottery/grab-lottery-draw":
                if (params.get("token") == null || params.get("token").isEmpty()) {
                    return json(result(1, "no win to draw for", data));
                }
                break;
            default:
                if (LISTS.containsKey(path)) {
                    data.add(LISTS.get(path), page(path, params));
                } else if (!ECHOES.contains(path)) {
                    return new MockResponse().setResponseCode(404);
                }
        }
        return json(result(0, "ok", data));
    }

    private MockResponse wechatAccessToken(Map<String, String> params) {
        JsonObject answer = new JsonObject();
        if (isEmpty(params.get("appid")) || isEmpty(params.get("secret")) || isEmpty(params.get("code"))) {
            answer.addProperty("errcode", 40029);
            answer.addProperty("errmsg", "invalid code");
            return json(answer);
        }
        // Any non-empty appid, secret and code yield a token here, and the same code works again.
        // WeChat instead checks the app's id and secret and accepts a code only once.
        String accessToken = "at" + ids.incrementAndGet();
        wechatTokens.put(accessToken, "openid-" + params.get("code"));
        answer.addProperty("access_token", accessToken);
        answer.addProperty("openid", wechatTokens.get(accessToken));
        // The token is kept for as long as this server runs, although expires_in says 7200
        // seconds. No refresh_token or scope is returned, unlike WeChat's reply, which carries
        // both.
        answer.addProperty("expires_in", 7200);
        return json(answer);
    }

    private MockResponse wechatUserInfo(Map<String, String> params) {
        JsonObject answer = new JsonObject();
        String openid = params.get("openid");
        if (openid == null || !openid.equals(wechatTokens.get(params.get("access_token")))) {
            answer.addProperty("errcode", 40001);
            answer.addProperty("errmsg", "invalid credential");
            return json(answer);
        }
        // Only openid, unionid, nickname, sex and language come back, whereas WeChat's userinfo
        // also carries province, city, country, headimgurl and privilege.
        answer.addProperty("openid", openid);
        answer.addProperty("unionid", "union-" + openid);
        answer.addProperty("nickname", "player " + openid.substring(7));
        answer.addProperty("sex", 1);
        answer.addProperty("language", "zh_CN");
        return json(answer);
    }

    private MockResponse version(Map<String, String> params) {
        JsonObject data = new JsonObject();
        data.addProperty("versionCode", versionCode);
        data.addProperty("needDownload", versionCode > Integer.parseInt(params.get("code")));
        data.addProperty("downloadUrl", "https://api.clawgame.example/appv1/app/download?code=" + versionCode);
        return json(result(0, "ok", data));
    }

    private MockResponse login(Map<String, String> params) {
        String openid = params.get("openid");
        if (!wechatTokens.containsValue(openid)) {
            return json(result(1, "login failed", null));
        }
        String user = "u-" + openid;
        names.put(user, params.get("nickname"));
        String appToken = "app" + ids.incrementAndGet();
        appTokens.put(appToken, user);
        JsonObject answer = result(0, "ok", null);
        answer.addProperty("appToken", appToken);
        return json(answer);
    }

    private JsonObject order(Map<String, String> params) {
        String orderId = "order" + ids.incrementAndGet();
        JsonObject answer = result(0, "ok", null);
        answer.addProperty("orderId", orderId);
        answer.addProperty("status", "unpaid");
        for (Map.Entry<String, String> param : params.entrySet()) {
            answer.addProperty(param.getKey(), param.getValue());
        }
        answer.addProperty("orderString", "orderId=" + orderId + "&status=unpaid");
        return answer;
    }

    private int queue(String roomId, String user, String token) {
        List<String> queue = queueOf(roomId);
        if (!queue.contains(user)) {
            queue.add(user);
        }
        int position = queue.indexOf(user) + 1;
        JsonObject wait = new JsonObject();
        wait.addProperty("action", "userWait");
        wait.addProperty("roomId", roomId);
        wait.addProperty("position", position);
        for (WebSocket socket : sockets.getOrDefault(token, new ArrayList<WebSocket>())) {
            socket.send(wait.toString());
        }
        return position;
    }

    private List<String> queueOf(String roomId) {
        return queues.computeIfAbsent(roomId, k -> new CopyOnWriteArrayList<>());
    }

    private JsonObject userArr(String user) {
        JsonObject userArr = new JsonObject();
        userArr.addProperty("id", user);
        userArr.addProperty("nickname", names.get(user));
        return userArr;
    }

    private static JsonObject goods(String roomId) {
        JsonObject goods = new JsonObject();
        goods.addProperty("goodsId", roomId);
        goods.addProperty("goodsName", "toy " + roomId);
        return goods;
    }

    private static JsonArray page(String path, Map<String, String> params) {
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        int perPage = params.containsKey("per-page") ? Integer.parseInt(params.get("per-page")) : 10;
        JsonArray items = new JsonArray();
        for (int id = (page - 1) * perPage + 1; id <= page * perPage; id++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", path + " " + id);
            items.add(item);
        }
        return items;
    }

    private static JsonObject result(int code, String info, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("info", info);
        if (data != null) {
            result.add("data", data);
        }
        return result;
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
