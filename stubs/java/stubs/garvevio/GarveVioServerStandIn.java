/*
 * Stand-in for the GarveVio platform server (a sign-in and billing service, not rebuilt).
 * Serves HTTPS on 127.0.0.3:443 as api.garvevio.example (stubs/hosts), the channel's domain of
 * com.garvevio.opensdk: issues access tokens with an expiry (POST /oauth/token), checks them
 * (/oauth/check), answers api calls (/api/<name>), and signs each response's "data" JSON text
 * with an RSA key made at start (SHA256withRSA, base64), in the shape SignedRequest reads:
 * {"code":200,"message":"..","data":{...},"signature":".."}. Errors are HTTP statuses with
 * {"code":..,"message":".."}. "purchased" is false unless a test's own call sets it.
 */
package stubs.garvevio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import stubs.StandInTls;

public final class GarveVioServerStandIn {

    public static final String URL = "https://api.garvevio.example";
    /** Seconds a token lives. */
    private static final long EXPIRE_IN = 7200;

    private static GarveVioServerStandIn running;

    private final KeyPair keys;
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Set<String> purchased = new HashSet<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private boolean signing = true;

    private GarveVioServerStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** Starts the stand-in once per JVM (class loader) and returns it. */
    public static synchronized GarveVioServerStandIn start() throws Exception {
        if (running == null) {
            GarveVioServerStandIn s = new GarveVioServerStandIn();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.3", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.sslContext()));
            server.createContext("/", s::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "garvevio-server-stand-in");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            running = s;
        }
        return running;
    }

    /** The public half of the signing key, base64 X.509: the value for meta-data com.garvevio.PUBLIC_KEY. */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** No tokens, no purchases, nothing counted, responses signed. */
    public synchronized void reset() {
        tokenExpiry.clear();
        tokenUser.clear();
        purchased.clear();
        counts.clear();
        signing = true;
    }

    public synchronized void setPurchased(String userId, boolean value) {
        if (value) purchased.add(userId); else purchased.remove(userId);
    }

    /** false: responses carry "data" but no "signature". */
    public synchronized void setSigning(boolean signing) {
        this.signing = signing;
    }

    /** How many requests came to path (e.g. "/oauth/token"). */
    public synchronized int count(String path) {
        return counts.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        int status = 200;
        String message = "success";
        JSONObject data = new JSONObject();
        boolean sign;
        synchronized (this) {
            counts.merge(path, 1, Integer::sum);
            sign = signing;
            try {
                JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
                if (path.equals("/oauth/token")) {
                    if (body.optString("app_id").isEmpty()) {
                        status = 400;
                        message = "app_id missing";
                    } else {
                        String token = "AT-" + UUID.randomUUID();
                        tokenExpiry.put(token, System.currentTimeMillis() + EXPIRE_IN * 1000);
                        tokenUser.put(token, body.optString("user_id"));
                        data.put("access_token", token).put("expire_in", EXPIRE_IN);
                    }
                } else if (!valid(bearer)) {
                    status = 401;
                    message = "invalid access token";
                } else if (path.equals("/oauth/check")) {
                    String token = body.optString("token");
                    String user = body.optString("user_id");
                    if (!valid(token)) {
                        status = 401;
                        message = "invalid token";
                    } else {
                        data.put("user_id", user).put("purchased", purchased.contains(user))
                                .put("is_anonymous", user.isEmpty())
                                .put("expire_in", (tokenExpiry.get(token) - System.currentTimeMillis()) / 1000);
                    }
                } else if (path.startsWith("/api/")) {
                    data.put("api", path.substring(5)).put("user_id", tokenUser.get(bearer));
                } else {
                    status = 404;
                    message = "not found";
                }
            } catch (Exception e) {
                status = 400;
                message = String.valueOf(e.getMessage());
            }
        }
        StringBuilder out = new StringBuilder("{\"code\":").append(status)
                .append(",\"message\":").append(JSONObject.quote(message));
        if (status == 200) {
            String dataText = data.toString();
            out.append(",\"data\":").append(dataText);
            if (sign) out.append(",\"signature\":\"").append(sign(dataText)).append('"');
        }
        byte[] bytes = out.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private boolean valid(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
