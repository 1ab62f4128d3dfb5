/*
 * Stand-in for the SDK's account and payment server (a sign-in and billing service, not rebuilt).
 * Serves HTTPS on 127.0.0.1:443 for every host name the SDK names (stubs/hosts maps them here),
 * answers each path the SDK posts to in the shape the code reads ({"err":200,"c":{...}} or another
 * err with "msg"), and records each request (path and form fields) for a test to read.
 * A test's own calls set the init settings, a user's anti-addiction fields, errors and paid orders.
 */
package stubs.sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import stubs.StandInTls;

public final class SdkServerStandIn {

    private static SdkServerStandIn running;

    /** Paths answered only for a caller known by the token issued at login. */
    private static final Set<String> NEED_USER = new HashSet<>(Arrays.asList(
            "account/logout", "account/touristBindPhone", "account/getIndulgence", "account/realAuth",
            "account/getIndulgenceStatus", "account/toutiaoReturn", "DataReporting/info",
            "payment/order", "payment/order_test", "payment/verifyPay", "payment/getIndulgence",
            "payment/incOrderMoney"));

    /** The "c" of api/initialize; a test puts the settings it needs. */
    public final JSONObject init = new JSONObject();

    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    private final Map<String, Integer> broken = new HashMap<>();
    private final Set<String> dropped = new HashSet<>();
    private final Set<String> paid = new HashSet<>();
    private final List<String[]> paths = new ArrayList<>();
    private final List<Map<String, String>> forms = new ArrayList<>();
    private int serial;

    private SdkServerStandIn() {
        reset();
    }

    /** Starts the stand-in once per JVM (class loader) and returns it. */
    public static synchronized SdkServerStandIn start() throws Exception {
        if (running == null) {
            SdkServerStandIn s = new SdkServerStandIn();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.sslContext()));
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "sdk-server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            running = s;
        }
        return running;
    }

    /** Back to the default settings, no users, nothing recorded. */
    public synchronized void reset() {
        for (String k : new ArrayList<>(iterable(init))) init.remove(k);
        try {
            init.put("wechat_appid", "wx_standin").put("indulge", 0).put("is_review", 0)
                    .put("open_register", 1).put("open_tourist_login", 1).put("open_wx_login", 1)
                    .put("marquee", "null").put("marquee_url", "null").put("open_float_view", 0)
                    .put("toutiao_app_channel", "").put("toutiao_app_id", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        users.clear();
        tokens.clear();
        failures.clear();
        dropped.clear();
        broken.clear();
        paid.clear();
        paths.clear();
        forms.clear();
    }

    /**
     * The user that logs in (or registers) with this username, made if new: user_id,
     * login_status_action, indulgence_is_login, indulgence, bind_phone, order_status.
     */
    public synchronized JSONObject user(String username) {
        JSONObject u = users.get(username);
        if (u == null) {
            try {
                u = new JSONObject().put("user_id", "U" + (1000 + ++serial)).put("username", username)
                        .put("login_status_action", 0).put("indulgence_is_login", 1).put("indulgence", "")
                        .put("bind_phone", 0).put("order_status", 1).put("first_login", 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            users.put(username, u);
        }
        return u;
    }

    /** Makes the path answer {"err":400,"msg":msg} until reset; a null msg answers normally again. */
    public synchronized void fail(String path, String msg) {
        if (msg == null) failures.remove(path);
        else failures.put(path, msg);
    }

    /** Makes the next n requests to the path get an HTTP 500 page that is not JSON. */
    public synchronized void breakNext(String path, int n) {
        broken.put(path, n);
    }

    /** true: requests to the path are recorded, then the connection is closed unanswered, until reset. */
    public synchronized void drop(String path, boolean drop) {
        if (drop) dropped.add(path);
        else dropped.remove(path);
    }

    public synchronized void markPaid(String cpOrderId) {
        paid.add(cpOrderId);
    }

    /** The form fields of each request to the path, oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) if (paths.get(i)[1].equals(path)) out.add(forms.get(i));
        return out;
    }

    /** The host each request to the path was sent to, oldest first. */
    public synchronized List<String> hosts(String path) {
        List<String> out = new ArrayList<>();
        for (String[] p : paths) if (p[1].equals(path)) out.add(p[0]);
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> form = parse(body + (raw == null ? "" : "&" + raw));
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        synchronized (this) {
            paths.add(new String[]{host, path});
            forms.add(form);
            Integer left = broken.get(path);
            if (dropped.contains(path)) {
                ex.close();
                return;
            } else if (left != null && left > 0) {
                broken.put(path, left - 1);
                status = 500;
                type = "text/html";
                out = "<html><body>down</body></html>";
            } else if (path.startsWith("Public/")) {
                type = "text/html; charset=utf-8";
                out = "<html><body>" + path + "</body></html>";
            } else {
                out = answer(path, form).toString();
            }
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> f) {
        try {
            if (failures.containsKey(path)) return new JSONObject().put("err", 400).put("msg", failures.get(path));
            JSONObject u = tokens.get(f.get("token"));
            if (NEED_USER.contains(path) && u == null)
                return new JSONObject().put("err", 401).put("msg", "登录已失效,请重新登录");
            JSONObject c = new JSONObject();
            switch (path) {
                case "api/initialize":
                    c = new JSONObject(init.toString());
                    break;
                case "account/login": {
                    String name = f.get("username");
                    if (name == null || name.isEmpty()) return new JSONObject().put("err", 400).put("msg", "帐号不能为空");
                    u = user(name);
                    String token = "T" + (++serial) + "-" + Math.abs(name.hashCode());
                    tokens.put(token, u);
                    c = new JSONObject(u.toString()).put("token", token).put("login_type", f.get("login_type"));
                    u.put("first_login", 0);
                    break;
                }
                case "account/logout":
                    tokens.remove(f.get("token"));
                    break;
                case "account/registerPhone":
                    user(f.get("phone")).put("password", f.get("password"));
                    break;
                case "account/touristBindPhone":
                    u.put("login_status_action", 0).put("bind_phone", 0).put("phone", f.get("phone"));
                    break;
                case "account/realAuth":
                    u.put("login_status_action", 0).put("indulgence_is_login", 1).put("full_name", f.get("full_name"));
                    break;
                case "account/getIndulgence":
                case "account/resetPswd":
                case "account/forgetPass":
                    c = new JSONObject((u != null ? u : user(String.valueOf(f.get("username")))).toString());
                    if (u != null) c.put("token", f.get("token"));
                    break;
                case "account/getIndulgenceStatus":
                    c.put("indulgence_is_login", u.getInt("indulgence_is_login")).put("indulgence", u.getString("indulgence"));
                    break;
                case "account/toutiaoReturn":
                    c.put("upload", 1);
                    break;
                case "payment/order":
                case "payment/order_test":
                    c.put("order_id", "PO" + (++serial)).put("cp_order_id", f.get("cp_order_id"));
                    break;
                case "payment/verifyPay":
                    c.put("upload", 1).put("cp_order_id", f.get("cp_order_id"));
                    if (!paid.contains(f.get("cp_order_id")))
                        return new JSONObject().put("err", 402).put("msg", "订单未支付").put("c", c.put("status", 0));
                    c.put("status", 1);
                    break;
                case "payment/getIndulgence":
                    c.put("order_status", u.getInt("order_status")).put("indulgence", u.getString("indulgence"));
                    break;
                case "account/getSmsCode":
                case "DataReporting/info":
                case "payment/huaweiNotify":
                case "payment/payNotify":
                case "payment/incOrderMoney":
                    break;
                default:
                    return new JSONObject().put("err", 404).put("msg", "no such path: " + path);
            }
            return new JSONObject().put("err", 200).put("msg", "ok").put("c", c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static List<String> iterable(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }
}
