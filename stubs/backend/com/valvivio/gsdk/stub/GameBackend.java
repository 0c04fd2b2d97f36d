/*
 * Stand-in for the game's back end, which is a game's server and is not rebuilt here: a small
 * HTTP server on a loopback port that keeps its state in memory and answers each path that
 * BasicAPI names, as the back-end protocol in shared/PROJECT.md says. Its settings (the ad conf,
 * skip_ad, anti_addiction_status, blocked openids, the latest version) come from backend.json.
 */
package com.valvivio.gsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameBackend {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_DIGITS = "10X98765432";
    private static final long DAY_MS = 24L * 3600 * 1000;

    /** The settings read from backend.json; a test may change them while the server runs. */
    public final JSONObject settings;
    /** Every request received, in order: {"path", "session", "body"}. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, User> usersByOpenid = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private HttpServer server;

    private static class User {
        String hashedUid;
        long firstLogin;
        String idNum;
        JSONArray labels = new JSONArray();
        JSONObject ext = new JSONObject();
        int version;
        Map<String, Integer> counts = new HashMap<>();
    }

    public GameBackend(String settingsFile) throws IOException, JSONException {
        settings = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8));
    }

    /** Starts on a free loopback port and gives the host to put into InitParam. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the requests that reached path, in order. */
    public List<JSONObject> bodiesTo(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (requests) {
            for (JSONObject request : requests) {
                if (request.optString("path").equals(path)) {
                    bodies.add(request.optJSONObject("body"));
                }
            }
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject request = new JSONObject();
            request.put("path", path);
            request.put("session", exchange.getRequestHeaders().getFirst("session"));
            request.put("body", body);
            requests.add(request);
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            switch (path) {
                case "/api/ip":
                    reply = ip;
                    break;
                case "/api/ip_region":
                    reply = new JSONObject().put("ip", ip).put("region", "local").toString();
                    break;
                case "/api/timestamp":
                    reply = String.valueOf(System.currentTimeMillis() / 1000);
                    break;
                default:
                    synchronized (this) {
                        reply = answer(path, body).toString();
                    }
            }
        } catch (JSONException e) {
            status = 400;
            reply = "bad request: " + e.getMessage();
        } catch (UnknownPath e) {
            status = 404;
            reply = "no such path: " + path;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class UnknownPath extends Exception {
    }

    private JSONObject answer(String path, JSONObject body) throws JSONException, UnknownPath {
        switch (path) {
            case "/api/auth/client/login_v2":
                return login(body.getString("openid"));
            case "/api/auth/check_session/v2": {
                User user = usersByToken.get(body.optString("token"));
                if (user == null) {
                    return envelope(10001, "session 已失效", null);
                }
                return ok(userData(user, false).put("ttl", 7200));
            }
            case "/api/stat/event":
                return ok(null);
            case "/api/update/check_apk_update": {
                int latest = settings.getInt("latest_version_code");
                return ok(new JSONObject()
                        .put("need_update", body.getInt("version_code") < latest)
                        .put("version_code", latest)
                        .put("url", settings.getString("latest_version_url")));
            }
            default:
                break;
        }
        User user = usersByToken.get(body.optString("token"));
        if (user == null) {
            return envelope(10001, "登录已失效，请重新登录", null);
        }
        switch (path) {
            case "/api/lottery/get_daily_count":
            case "/api/lottery/incr_daily_count": {
                String key = body.getString("counter_key") + "@" + LocalDate.now().format(DateTimeFormatter.ISO_DATE);
                int count = user.counts.getOrDefault(key, 0);
                if (path.endsWith("incr_daily_count")) {
                    user.counts.put(key, ++count);
                }
                return ok(count);
            }
            case "/api/client/verify":
                // A licence-server stand-in: it never accepts a signature.
                return ok(new JSONObject().put("valid", false));
            case "/api/effect/report_apply_result":
                return ok(new JSONObject().put("server_eid", UUID.randomUUID().toString().replace("-", "")));
            case "/api/effect/report_result":
                return ok(null);
            case "/api/user/asset/update":
                user.ext = body.getJSONObject("ext");
                user.version = body.optBoolean("use_client_version") ? body.getInt("version") : user.version + 1;
                return ok(new JSONObject().put("version", user.version));
            case "/api/user/labels":
                return ok(new JSONObject().put("labels", user.labels));
            case "/api/user/set_labels":
                user.labels = body.getJSONArray("labels");
                return ok(new JSONObject().put("labels", user.labels));
            case "/api/anti_addiction/real_name_verify": {
                String idNum = body.optString("id_num");
                boolean valid = !body.optString("real_name").isEmpty() && isValidIdNumber(idNum);
                if (valid) {
                    user.idNum = idNum;
                }
                return ok(new JSONObject().put("real_name_status", valid ? "VERIFIED" : "NOT_VERIFY"));
            }
            case "/api/anti_addiction/check_online_time":
                return ok(new JSONObject().put("should_stop_playing", isMinor(user.idNum) ? 1 : 0));
            default:
                throw new UnknownPath();
        }
    }

    private JSONObject login(String openid) throws JSONException {
        JSONArray blocked = settings.optJSONArray("blocked_openids");
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            if (openid.equals(blocked.getString(i))) {
                return envelope(10017, settings.optString("blocked_message"), null);
            }
        }
        User user = usersByOpenid.get(openid);
        boolean register = user == null;
        if (register) {
            user = new User();
            user.hashedUid = UUID.nameUUIDFromBytes(openid.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            user.firstLogin = System.currentTimeMillis();
            usersByOpenid.put(openid, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return ok(userData(user, register)
                .put("token", token)
                .put("session", UUID.randomUUID().toString().replace("-", "")));
    }

    /** What login and check_session tell of the user, with the conf. */
    private JSONObject userData(User user, boolean register) throws JSONException {
        return new JSONObject()
                .put("hashed_uid", user.hashedUid)
                .put("register", register)
                .put("user_day_age", (System.currentTimeMillis() - user.firstLogin) / DAY_MS)
                .put("real_name_status", user.idNum != null ? "VERIFIED" : "NOT_VERIFY")
                .put("anti_addiction_status", settings.optInt("anti_addiction_status"))
                .put("skip_ad", settings.optInt("skip_ad"))
                .put("conf", settings.getJSONObject("conf"));
    }

    /** 18 characters: 17 digits holding a real birth date, then their check digit. */
    static boolean isValidIdNumber(String idNum) {
        if (idNum == null || idNum.length() != 18 || !idNum.substring(0, 17).matches("\\d{17}")) {
            return false;
        }
        try {
            LocalDate.parse(idNum.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNum.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(idNum.charAt(17)) == ID_CHECK_DIGITS.charAt(sum % 11);
    }

    private static boolean isMinor(String idNum) {
        if (idNum == null) {
            return false;
        }
        LocalDate birth = LocalDate.parse(idNum.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        return birth.plusYears(18).isAfter(LocalDate.now());
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope(0, "ok", data);
    }

    private static JSONObject envelope(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? JSONObject.NULL : data);
    }
}
