// Stand-in for the paywall API server that the SDK in eu.obrarix talks to (the real one is a sign-in and
// entitlement service that is not rebuilt here). A small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver): form POSTs to <base>module.method, each checked against its client's secret the
// way eu.obrarix.net.RequestParams signs it, JSON answers in the envelope that eu.obrarix.net.Request reads.
// Users, their packages with subscriptions, and the package list come from a data file
// (stubs/servers/paywall.json); it grants nothing that the file does not hold.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaywallServer {

    private final HttpServer mServer;
    private final JSONObject mData;
    // visit key -> the logged-in user
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    // pageview key handed out by user.verify -> seconds of reading reported for it
    private final Map<String, Long> mPageviews = new HashMap<>();
    private int mCounter;

    public PaywallServer(File dataFile, int port) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base path the SDK is given (Piano.setBasePath): calls go to base + module + "." + method. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/2.3/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Seconds of reading reported through content.sendanalytics for a pageview key, null if never handed out. */
    public synchronized Long getViewSeconds(String pageviewKey) {
        return mPageviews.get(pageviewKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = "POST".equals(exchange.getRequestMethod()) ? answer(call, params) : fail("POST only", 405);
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer = fail("Bad request: " + e.getMessage(), 400);
            } catch (JSONException ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String call, Map<String, String> params) throws Exception {
        if (!signatureMatches(params)) {
            return fail("Invalid signature", 401);
        }
        JSONObject user = params.get("piano_visit_key") == null ? null : mSessions.get(params.get("piano_visit_key"));
        switch (call) {
            case "user.login": {
                JSONObject found = findUser(params.get("username"), params.get("password"));
                if (found == null) {
                    return fail("Invalid credentials", 100);
                }
                String visitKey = "vk-" + (++mCounter);
                mSessions.put(visitKey, found);
                return ok(new JSONObject().put("piano_visit_key", visitKey).put("user", userStatus(found)));
            }
            case "user.logout":
                mSessions.remove(params.get("piano_visit_key"));
                return ok(new JSONObject().put("user", userStatus(null)));
            case "user.verifylogin":
            case "user.issue.get":
                return ok(new JSONObject().put("user", userStatus(user)));
            case "user.packages":
                if (params.get("service_id") == null) {
                    return fail("service_id is required", 400);
                }
                return ok(new JSONObject().put("user", userStatus(user)
                        .put("packages", userPackages(user, params.get("service_id"), params.get("package_id")))));
            case "user.verify": {
                if (params.get("article_id") == null || params.get("service_id") == null) {
                    return fail("article_id and service_id are required", 400);
                }
                String access;
                if (user != null) {
                    access = hasActiveSubscription(user, params.get("service_id")) ? "logged-access" : "logged-no-access";
                } else {
                    access = params.get("unique_id") != null ? "anonymous-no-access" : "unlogged";
                }
                String pageviewKey = "pv-" + (++mCounter);
                mPageviews.put(pageviewKey, 0L);
                return ok(new JSONObject().put("pageview_data", pageviewKey).put("user", new JSONObject().put("status", access)));
            }
            case "package.get":
                return ok(new JSONObject().put("packages", packages(params.get("package_id"))));
            case "content.sendanalytics": {
                JSONArray views = new JSONArray(params.get("data"));
                for (int i = 0; i < views.length(); i++) {
                    if (!mPageviews.containsKey(views.getJSONObject(i).getString("p"))) {
                        return fail("Unknown pageview " + views.getJSONObject(i).getString("p"), 404);
                    }
                }
                for (int i = 0; i < views.length(); i++) {
                    String key = views.getJSONObject(i).getString("p");
                    mPageviews.put(key, mPageviews.get(key) + views.getJSONObject(i).getLong("t"));
                }
                return new JSONObject().put("status", "OK");
            }
            default:
                return fail("Unknown method " + call, 404);
        }
    }

    // The client's secret signs every other parameter, sorted by key, as key=value pairs joined with "&",
    // values encoded RFC 3986 style; HMAC-SHA256, Base64.
    private boolean signatureMatches(Map<String, String> params) throws Exception {
        String secret = null;
        JSONArray clients = mData.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("client_id").equals(params.get("client_id"))) {
                secret = clients.getJSONObject(i).getString("secret");
            }
        }
        if (secret == null || params.get("sign") == null) {
            return false;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            if (param.getKey().equals("sign")) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(param.getKey());
            if (param.getValue() != null) {
                query.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        String signed = query.toString().replace("+", "%20").replace("%7E", "~").replace("*", "%2A");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(params.get("sign"));
    }

    private JSONObject findUser(String username, String password) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userStatus(JSONObject user) throws JSONException {
        return new JSONObject().put("status", user != null ? "logged" : "anonymous");
    }

    // The user's packages of one service (and one package when asked), with the subscriptions the data
    // gives them, expired ones included: judging them is the caller's part.
    private JSONArray userPackages(JSONObject user, String serviceId, String packageId) throws JSONException {
        JSONArray result = new JSONArray();
        if (user == null) {
            return result;
        }
        JSONArray owned = user.getJSONArray("packages");
        for (int i = 0; i < owned.length(); i++) {
            JSONObject pkg = findPackage(owned.getJSONObject(i).getLong("package_id"));
            if (pkg != null && pkg.getString("service_id").equals(serviceId)
                    && (packageId == null || packageId.equals(String.valueOf(pkg.getLong("id"))))) {
                result.put(new JSONObject().put("id", pkg.getLong("id")).put("name", pkg.getString("name"))
                        .put("subscriptions", owned.getJSONObject(i).getJSONArray("subscriptions")));
            }
        }
        return result;
    }

    private boolean hasActiveSubscription(JSONObject user, String serviceId) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray packages = userPackages(user, serviceId, null);
        for (int i = 0; i < packages.length(); i++) {
            JSONArray subscriptions = packages.getJSONObject(i).getJSONArray("subscriptions");
            for (int j = 0; j < subscriptions.length(); j++) {
                JSONObject subscription = subscriptions.getJSONObject(j);
                if (subscription.getString("start_date").compareTo(today) <= 0
                        && subscription.getString("end_date").compareTo(today) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject findPackage(long id) throws JSONException {
        JSONArray packages = mData.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getLong("id") == id) {
                return packages.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray packages(String packageId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray packages = mData.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);
            if (packageId == null || packageId.equals(String.valueOf(pkg.getLong("id")))) {
                result.put(new JSONObject().put("id", pkg.getLong("id")).put("name", pkg.getString("name"))
                        .put("approved_date", pkg.getString("approved_date")).put("items", pkg.getJSONArray("items")));
            }
        }
        return result;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "OK").put("data", data);
    }

    private static JSONObject fail(String error, int code) throws JSONException {
        return new JSONObject().put("status", "FAIL").put("error", error).put("code", code);
    }

    // key=value pairs joined with "&"; a key without "=" stands for a null value
    static Map<String, String> readForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
