// Stand-in for the content server the library syncs with (shared/survey/data.md §6): a small HTTP
// server on 127.0.0.1 answering the app's requests by their "action" parameter from the data files in
// a folder (stubs/content by default), and serving that folder's files/ with Range support; a
// folder there is served zipped under its name with ".zip" (the publications' previews).
// Later jobs add their answers with setAction and their files with addFile.
// Get_Purchased_Publication answers with the url of the zip of the data folder's publication/, made
// at start, when the purchase it is sent gives the right to the issue in the catalogue.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

public class ContentServer {

    /** Answers one action from the request's parameters. */
    public interface Action {
        Response answer(Map<String, String> params) throws Exception;
    }

    public static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private final HttpServer mServer;
    private final File mDataDirectory;
    private final Map<String, Action> mActions = new ConcurrentHashMap<>();
    private final Map<String, File> mFiles = new ConcurrentHashMap<>();
    private final Map<String, String> mVariables = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> mRequests = new ConcurrentHashMap<>();
    private final AtomicReference<CountDownLatch> mFileHold = new AtomicReference<>();
    private final File mAccounts;
    private volatile File mCatalogue;

    public ContentServer(File dataDirectory) throws IOException {
        mDataDirectory = dataDirectory;
        mCatalogue = new File(dataDirectory, "catalogue.json");
        mAccounts = new File(dataDirectory.getParentFile(), "servers/external-login.xml");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        mVariables.put("base", getUrl());
        setAction("Sync", this::sync);
        setAction("Register_For_Gcm_Notifications", params -> new Response(200, "text/xml", "<ok/>"));
        setAction("Feedback", params -> new Response(200, "text/plain", "OK"));
        setAction("Get_Purchased_Publication", this::purchasedPublication);
        File publication = new File(dataDirectory, "publication");
        if (publication.isDirectory()) {
            addFile("/issues/publication.zip", zip(publication));
        }
        mServer.start();
    }

    /** Starts a server on the data in stubs/content. */
    public static ContentServer start() throws IOException {
        return new ContentServer(new File("stubs/content"));
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The address the app's content server setting points at. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Answers the action from now on; returns the answer it had. */
    public Action setAction(String action, Action answer) {
        return mActions.put(action, answer);
    }

    /** Serves a file at a path such as "/issues/42.zip", besides those in the data folder's files/. */
    public void addFile(String path, File file) {
        mFiles.put(path, file);
    }

    /** Text replacing "{name}" in the data files; "{base}" is this server's address. */
    public void setVariable(String name, String value) {
        mVariables.put(name, value);
    }

    public void setCatalogue(File catalogue) {
        mCatalogue = catalogue;
    }

    /**
     * The next file answer stops half-way until the latch is counted down, then its connection
     * drops, as an interrupted download's does.
     */
    public void holdNextFile(CountDownLatch release) {
        mFileHold.set(release);
    }

    /** The parameters of every request received for the action, oldest first. */
    public List<Map<String, String>> getRequests(String action) {
        return mRequests.getOrDefault(action, Collections.<Map<String, String>>emptyList());
    }

    /**
     * The catalogue's collections hold only the elements changed after the given date (seconds);
     * elements and objects without a modification date are always sent.
     */
    private Response sync(Map<String, String> params) throws Exception {
        long since = Long.parseLong(params.getOrDefault("date", "0"));
        JSONObject catalogue = new JSONObject(readData(mCatalogue));
        JSONObject answer = new JSONObject();
        for (Iterator<String> keys = catalogue.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = catalogue.get(key);
            if (value instanceof JSONArray) {
                JSONArray changed = new JSONArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    JSONObject element = ((JSONArray) value).getJSONObject(i);
                    if (element.optLong("modificationDate", Long.MAX_VALUE) > since) {
                        changed.put(element);
                    }
                }
                value = changed;
            }
            answer.put(key, value);
        }
        return new Response(200, "application/json", answer.toString());
    }

    /**
     * A free issue is served whatever the purchase type; a paid one for "sandbox" when the
     * catalogue's device is a sandbox device, for a market purchase or subscription whose receipt
     * carries the store's signature and pays for it, and for an external purchase or subscription
     * of the account whose login and password it is sent. Anything else gets an error.
     */
    private Response purchasedPublication(Map<String, String> params) throws Exception {
        JSONObject catalogue = new JSONObject(readData(mCatalogue));
        JSONObject publication = find(catalogue.getJSONArray("publications"), "id", params.get("project_id"));
        if (publication == null || !publication.getBoolean("isFree") && !isPaidFor(publication, catalogue, params)) {
            return new Response(200, "text/xml", "<publication><error>This issue is not purchased.</error></publication>");
        }
        return new Response(200, "text/xml", "<publication url=\"" + getUrl() + "issues/publication.zip\"/>");
    }

    private boolean isPaidFor(JSONObject publication, JSONObject catalogue, Map<String, String> params) throws Exception {
        String type = params.getOrDefault("purchase_type", "");
        if (type.equals("sandbox")) {
            return catalogue.getJSONObject("device").getBoolean("sandbox");
        }
        if (type.startsWith("external_")) {
            return isPaidByAccount(publication, type, params.get("username"), params.get("password"));
        }
        String receipt = params.get("purchase_json");
        if (!type.startsWith("market_") || receipt == null || !signature(receipt).equals(params.get("purchase_signature"))) {
            return false;
        }
        JSONObject purchase = new JSONObject(receipt);
        String productId = purchase.getString("productId");
        if (type.equals("market_purchase")) {
            return productId.equals(publication.getString("appStoreProductIdentifier"));
        }
        JSONObject subscription = find(catalogue.getJSONArray("subscriptions"), "appStoreProductIdentifier", productId);
        if (!type.equals("market_subscription") || subscription == null || subscription.getLong("titleId") != publication.getLong("titleId")) {
            return false;
        }
        // The subscription pays for the issues released while it runs.
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(purchase.getLong("purchaseTime"));
        Matcher period = Pattern.compile("(\\d+)(week|month|year)").matcher(subscription.getString("type"));
        if (!period.find()) {
            return false;
        }
        int unit = period.group(2).equals("week") ? Calendar.WEEK_OF_YEAR : period.group(2).equals("month") ? Calendar.MONTH : Calendar.YEAR;
        end.add(unit, Integer.parseInt(period.group(1)));
        long release = publication.getLong("releaseDate") * 1000;
        return purchase.getLong("purchaseTime") <= release && release <= end.getTimeInMillis();
    }

    /**
     * Purchases and subscriptions made outside the app store belong to the accounts the sign-in
     * stand-ins share (the external login server's data): a subscription pays for the issues
     * released from its first to its last day, a purchase for its project.
     */
    private boolean isPaidByAccount(JSONObject publication, String type, String login, String password) throws Exception {
        NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mAccounts).getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            if (!user.getAttribute("login").equals(login) || !user.getAttribute("password").equals(password) || !user.getAttribute("status").equals("0")) {
                continue;
            }
            if (!type.equals("external_subscription")) {
                NodeList projects = user.getElementsByTagName("project");
                for (int j = 0; j < projects.getLength(); j++) {
                    if (((Element) projects.item(j)).getAttribute("identifier").equals(publication.getString("appStoreProductIdentifier"))) {
                        return true;
                    }
                }
                return false;
            }
            String release = new SimpleDateFormat("yyyy-MM-dd").format(new Date(publication.getLong("releaseDate") * 1000));
            NodeList subscriptions = user.getElementsByTagName("subscription");
            for (int j = 0; j < subscriptions.getLength(); j++) {
                Element subscription = (Element) subscriptions.item(j);
                if (subscription.getAttribute("notValidBefore").compareTo(release) <= 0 && release.compareTo(subscription.getAttribute("notValidAfter")) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app store's signature of a receipt: its SHA-256 digest in Base64. */
    private static String signature(String receipt) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject find(JSONArray elements, String key, String value) throws Exception {
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).optString(key).equals(value)) {
                return elements.getJSONObject(i);
            }
        }
        return null;
    }

    private static File zip(File folder) throws IOException {
        File zip = File.createTempFile("publication", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
             Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    out.putNextEntry(new ZipEntry(folder.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
                    Files.copy(path, out);
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    private String readData(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> variable : mVariables.entrySet()) {
            text = text.replace("{" + variable.getKey() + "}", variable.getValue());
        }
        return text;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = readParams(exchange);
            String action = params.get("action");
            if (action != null) {
                mRequests.computeIfAbsent(action, a -> Collections.synchronizedList(new ArrayList<>())).add(params);
                Action answer = mActions.get(action);
                respond(exchange, answer != null ? answer.answer(params) : new Response(404, "text/plain", "Unknown action"));
            } else {
                sendFile(exchange);
            }
        } catch (Exception e) {
            respond(exchange, new Response(500, "text/plain", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** GET answers "Range: bytes=N-" with 206 and the bytes from N. */
    private void sendFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = mFiles.containsKey(path) ? mFiles.get(path) : new File(mDataDirectory, path);
        File folder = new File(mDataDirectory, path.replaceFirst("\\.zip$", ""));
        if (!path.startsWith("/files/") && !mFiles.containsKey(path) || !file.isFile() && !(path.endsWith(".zip") && folder.isDirectory())) {
            respond(exchange, new Response(404, "text/plain", "Not found"));
            return;
        }
        byte[] content = Files.readAllBytes((file.isFile() ? file : zip(folder)).toPath());
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (matcher != null && matcher.find()) {
            from = Integer.parseInt(matcher.group(1));
            if (from >= content.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                respond(exchange, new Response(416, "text/plain", ""));
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
        OutputStream out = exchange.getResponseBody();
        CountDownLatch hold = mFileHold.getAndSet(null);
        if (hold != null) {
            out.write(content, from, (content.length - from) / 2);
            out.flush();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        out.write(content, from, content.length - from);
        out.close();
    }

    private static void respond(HttpExchange exchange, Response response) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", response.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
    }

    /** Query parameters, then those of a form or multipart body (a file part's value is its content). */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Lenient: a part's content ends where the next boundary starts, with or without a CRLF before it. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            boolean isFile = part.substring(0, headersEnd).contains("filename=");
            params.put(name.group(1), isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
