// Stand-in for the external login server that the "external" sign-in strategy posts to
// (com.brisanor.android.lcmn.managers.authentication.ExternalAuthenticationDataProvider); the real one is a
// publisher's own account service. A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver):
// a form POST with login and password gets an XML answer, a root element with the account's status and
// version attributes and the account's messages, projects and subscriptions, read from a data file
// (stubs/servers/external-login.xml); a wrong login or password gets status 1000.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ExternalLoginServer {

    private final HttpServer mServer;
    private final Document mUsers;

    public ExternalLoginServer(File dataFile, int port) throws Exception {
        mUsers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The endpoint the app posts to as it is (the synced loginServiceURL). */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        byte[] body;
        try {
            Map<String, String> form = PaywallServer.readForm(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                body = new byte[0];
            } else {
                body = answer(form.get("login"), form.get("password"));
            }
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] answer(String login, String password) throws Exception {
        Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element response = answer.createElement("response");
        answer.appendChild(response);
        Element account = null;
        NodeList users = mUsers.getElementsByTagName("user");
        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            if (user.getAttribute("login").equals(login) && user.getAttribute("password").equals(password)) {
                account = user;
            }
        }
        if (account == null) {
            response.setAttribute("status", "1000");
            response.setAttribute("version", "2");
        } else {
            response.setAttribute("status", account.getAttribute("status"));
            response.setAttribute("version", account.getAttribute("version"));
            NodeList children = account.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    response.appendChild(answer.importNode(children.item(i), true));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(out));
        return out.toByteArray();
    }
}
