/*
 * Packages one API call for Request: the target URL, a form-urlencoded content type, the POST
 * method, and a body built from the parameters' query bytes.
 */
package eu.obrarix.net;

public class RequestData {
    private static String defaultMethod = "POST";

    protected String url = "";
    protected String contentType;
    protected byte[] body;
    protected String method;


    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }


    /**
     * A null url keeps the empty default. Null params leave body null, in which case fetchResponse
     * sends nothing and gets no response code.
     */
    public RequestData(String url, RequestParams params) {
        if (url != null) {
            this.url = url;
        }
        this.contentType = "application/x-www-form-urlencoded";
        this.method = defaultMethod;

        if (params != null) {
            body = params.getQueryBytes();
        }
    }
}
