/*
 * Base for API calls run as an AsyncTask. A subclass names the module and method, and callers add
 * parameters before calling send. send builds apiUrl + module + "." + method, runs the readParams
 * hook, adds the HMAC signature and executes the task. The background thread POSTs the form body
 * and parses the JSON reply. On the main thread, an OK status reports any visit key to the
 * ChangeHandler and then passes the data object to handleData, while FAIL replies and transport or
 * parse errors go to RequestHandler.onError.
 */
package eu.obrarix.net;

import android.os.AsyncTask;

import eu.obrarix.Piano;
import eu.obrarix.exceptions.PianoDataException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Request extends AsyncTask {
    private static String baseUrl = "https://api.paywall.example/2.3/";
    private static String sandboxUrl = "http://api.sandbox.paywall.example/2.3/";


    /**
     * Changes the root only for requests constructed afterwards, because apiUrl copies baseUrl
     * when each instance is created.
     */
    public static void setBasePath(String baseUrl) {
        Request.baseUrl = baseUrl;
    }

    /**
     * Set by fetchResponse or performRequest before they cancel the task, then handed to onError
     * from onCancelled.
     */
    protected Exception error;
    protected RequestParams params;
    protected String status;
    protected RequestHandler requestHandler;
    private ChangeHandler changeHandler;

    /**
     * Holds the last visit key parsed from an OK reply, or null when the data object has none.
     */
    private String visitKey;
    private String apiUrl = baseUrl;
    /**
     * Timeouts are in milliseconds: 2 s to connect and 8 s to read.
     */
    private int connectTimeout = 2000;
    private int readTimeout = 8000;

    @Override
    protected Object doInBackground(Object[] params) {
        // send passes a RequestData[] as the varargs array, so this cast succeeds, and only the
        // first element is used.
        return performRequest((RequestData[]) params);
    }

    @Override
    protected void onPostExecute(Object response) {
        // AsyncTask calls this only when the task was not cancelled, so a null response or a
        // transport error never reaches handleResponse.
        handleResponse((JSONObject)response);
    }


    /**
     * Both handlers are required, because the setters throw on null. The default client_id and
     * app_id parameters are added here, before any parameters from the caller.
     */
    public Request(RequestHandler requestHandler, ChangeHandler changeHandler) {
        setHandler(requestHandler);
        setChangeHandler(changeHandler);
        prepareParams();
    }


    public RequestParams getParams() {
        return params;
    }

    public void send() {
        String targetUrl = apiUrl + getModule() + "." + getMethodName();
        readParams();
        // Signing must come last. computeSignature runs before the sign entry is added, so the
        // signature covers every other parameter, and anything added after this point would not be
        // signed.
        signParams();
        RequestData data = new RequestData(targetUrl, params);
        // AsyncTask allows execute only once per instance, so each call needs a new Request.
        execute(new RequestData[]{data});
    }


    protected void prepareParams() {
        params = new RequestParams();
        // Each id is added only when it is non-null and non-empty, so requests made before the ids
        // are configured carry neither parameter.
        if (Piano.getInstance().getClientId() != null && Piano.getInstance().getClientId().length() != 0) {
            params.add("client_id", Piano.getInstance().getClientId());
        }
        if (Piano.getInstance().getPackageName() != null && Piano.getInstance().getPackageName().length() != 0) {
            params.add("app_id", Piano.getInstance().getPackageName());
        }
    }

    /**
     * Hook for subclasses to add parameters just before signing, and it does nothing here.
     */
    protected void readParams() {
    }

    protected void signParams() {
        params.add("sign", params.computeSignature());
    }


    protected JSONObject performRequest(RequestData... requests) {
        JSONObject response = null;
        if (requests != null && requests.length > 0) {
            RequestData request = requests[0];
            response = fetchResponse(request);

            // fetchResponse cancels the task when an exception occurs. Returning null then lets
            // onCancelled report the stored error.
            if (isCancelled()) {
                return null;
            }

            if (response == null) {
                // Reached when fetchResponse got a status that is neither 200 nor 400 or above, or
                // never wrote a body and so kept code -1. Code -1 marks this case, and
                // cancel(false) sends delivery to onCancelled.
                error = new PianoDataException("The response is empty or cannot be parsed into a valid JSON", -1);
                cancel(false);
            } else {
                response = parseResponse(response);
            }
        }
        return response;
    }

    /**
     * Hook for subclasses to reshape the parsed reply on the background thread, and it returns the
     * reply unchanged here.
     */
    protected JSONObject parseResponse(JSONObject response) {
        return response;
    }

    /**
     * Runs on the main thread. A missing status field reports the JSONException, and a status
     * other than OK or FAIL calls neither handler.
     */
    protected void handleResponse(JSONObject response) {
        PianoDataException exception = null;
        JSONObject data = null;

        try {
            if (response != null)
                status = response.getString("status");
        } catch (JSONException ex) {
            status = null;
            requestHandler.onError(ex, this);
            return;
        }


        if (status != null && status.equals("OK")) {
            try {
                data = response.getJSONObject("data");
            } catch (Exception ex) {
                requestHandler.onError(ex, this);
                return;
            }


            // A missing visit key is logged and cleared, but handleData still runs.
            try {
                visitKey = data.getString("piano_visit_key");
                Piano.showSystemOut("Request parse piano visit key: " + visitKey);
                if (changeHandler != null) {
                    changeHandler.onChange(visitKey);
                }
            } catch (Exception ex){
                visitKey = null;
                Piano.showLog(Request.class.getName(), "Failed to parse piano visit key from response");
            }

            handleData(data);
        } else if (status != null && status.equals("FAIL")) {
            try {
                // For example, {"status":"FAIL","error":"x","code":401} becomes
                // onError(PianoDataException("x", 401)). If either field is missing, the
                // JSONException is reported instead and exception stays null.
                exception = new PianoDataException(response.getString("error"), response.getInt("code"));
            } catch (JSONException ex) {
                requestHandler.onError(ex, this);
            }

            if (exception != null) {
                requestHandler.onError(exception, this);
            }
        }

    }

    /**
     * The default passes the status string, which is "OK" here, as the result, and subclasses
     * override this to deliver the parsed data.
     */
    protected void handleData(JSONObject data) {
        requestHandler.onResult(status, this);
    }

    @Override
    protected void onCancelled() {
        requestHandler.onError(error, this);
    }

    protected void setHandler(RequestHandler requestHandler) {
        if (requestHandler == null) {
            throw new NullPointerException("Callback can not be null");
        }
        this.requestHandler = requestHandler;
    }

    protected void setChangeHandler(ChangeHandler changeHandler) {
        if (changeHandler == null) {
            throw new NullPointerException("Change handler can not be null");
        }
        this.changeHandler = changeHandler;
    }

    /**
     * Subclasses must override getModule and getMethodName, because send calls both and the base
     * versions throw.
     */
    protected String getModule() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Descendants must override this method");
    }

    protected String getMethodName() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Descendants must override this method");
    }


    /**
     * Opens a POST connection using the timeouts and headers from RequestData. The response code
     * is read only inside writeBody, so without a body the code stays -1 and null is returned. A
     * 200 reply is read from the input stream and a code of 400 or above from the error stream, so
     * a server error that still carries JSON is handled like a normal reply. Other codes give
     * null, and any exception, including one caused by a null URL or unparseable JSON, is stored
     * in error and cancels the task.
     */
    private JSONObject fetchResponse (RequestData requestData) {
        HttpURLConnection connection = null;
        JSONObject responseObject = null;
        URL url = null;
        int responseCode = -1;

        url = toUrl(requestData.getUrl());

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(this.connectTimeout);
            connection.setReadTimeout(this.readTimeout);

            connection.setRequestMethod(requestData.getMethod());
            connection.setRequestProperty("Content-Type", requestData.getContentType());
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "en-us");

            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.connect();

            if (connection.getDoOutput() && requestData.getBody() != null) {
                responseCode = writeBody(connection, requestData.getBody());
            }

            if (responseCode == 200) {
                responseObject = readResponse(connection);
            } else if (responseCode >= 400) {
                responseObject = readErrorResponse(connection);
            }
        } catch (Exception ex) {
            this.error = ex;
            cancel(true);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every path, including after
                // a caught exception.
                connection.disconnect();
            }
        }

        return responseObject;
    }

    private int writeBody(HttpURLConnection connection, byte[] bytes) throws IOException {
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            if (os != null) {
                os.write(bytes);
            }
            // Sending the body and asking for the code both happen here, so this is where the
            // exchange with the server completes.
            return connection.getResponseCode();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private JSONObject readResponse(HttpURLConnection connection) throws IOException, JSONException {
        InputStream in = null;

        try {
            in = new BufferedInputStream(connection.getInputStream());
            // A body that is not a JSON object throws JSONException, which fetchResponse turns
            // into a cancellation.
            return new JSONObject(readStream(in));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {

                }
            }
        }
    }

    private JSONObject readErrorResponse(HttpURLConnection connection) throws IOException, JSONException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(connection.getErrorStream());
            return new JSONObject(readStream(in));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private String readStream(InputStream is) throws IOException {
        // Copies the stream in 16 KiB chunks until end of stream, then decodes the whole buffer as
        // UTF-8 at once. Multi-byte characters split across chunks therefore still decode
        // correctly.
        byte[] buf = new byte[16384];
        int count = -1;
        String result = null;
        ByteArrayOutputStream outstream = null;

        outstream = new ByteArrayOutputStream();

        while ((count = is.read(buf)) != -1){
            outstream.write(buf, 0, count);
        }
        outstream.flush();

        try {
            result = outstream.toString("utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null for a malformed URL, after which fetchResponse fails at openConnection and
     * cancels the task.
     */
    private URL toUrl(String path) {
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        return url;
    }


    /**
     * Both callbacks run on the main thread: onResult gets the result from handleData, and onError
     * gets the failure. Each also receives the originating Request.
     */
    public interface RequestHandler {
        public void onResult(Object result, Request request);
        public void onError(Exception error, Request request);
    }

    /**
     * Receives each visit key parsed from an OK reply, before handleData runs.
     */
    public interface ChangeHandler {
        void onChange(String visitKey);
    }

}
