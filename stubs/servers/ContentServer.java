// Stand-in for the content server the library syncs with (shared/survey/data.md §6): a small HTTP
// server on 127.0.0.1 answering the app's requests by their "action" parameter from the data files in
// a folder (stubs/content by default), and serving that folder's files/ with Range support; a
// folder there is served zipped under its name with ".zip" (the publications' previews).
// Later jobs add their answers with setAction and their files with addFile.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
    private volatile File mCatalogue;

    public ContentServer(File dataDirectory) throws IOException {
        mDataDirectory = dataDirectory;
        mCatalogue = new File(dataDirectory, "catalogue.json");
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
        byte[] content = file.isFile() ? Files.readAllBytes(file.toPath()) : zip(folder);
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
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, content.length - from);
        }
    }

    /** The folder's files, zipped at the archive's root. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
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
