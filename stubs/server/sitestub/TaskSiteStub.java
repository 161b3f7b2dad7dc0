/*
 * Serves a JSON data file over HTTPS on loopback port 443, with the server built and started in
 * the constructor, so start returns a running instance that close stops. Requests to xxrwb.example
 * under /api/{duomi,xianwan}/{launch,status} go to api, which finds the account by its session
 * cookie. There, status reports the partner settings, and launch returns the task stored for a
 * token whose account and partner both match. Other requests get a stored page, keyed by https,
 * host and path, with its listed headers, or a 404 if there is no page or the method is not GET.
 * Any exception while handling a request gives a 500.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers that can't be had on this machine: the task site's API at
 * https://xxrwb.example/api/{duomi,xianwan}/{launch,status} and the partners' task pages. HTTPS on
 * 127.0.0.1:443 with the self-signed certificate that the build makes (target/stub-site.p12);
 * runs point the host names here with -Djdk.net.hosts.file=stubs/server/hosts.
 *
 * Its data is a JSON file:
 * <pre>
 * {"accounts": {"&lt;session cookie&gt;": {"userId": "u1", "duomi": {"enabled": true, "version": 1},
 *                                     "xianwan": {...}}},
 *  "launchTokens": {"&lt;64 hex&gt;": {"account": "&lt;session cookie&gt;", "partner": "duomi",
 *                                "task": {"taskId": ..., "title": ..., "url": ...,
 *                                         "packageName": ..., "downloadUrl": ..., "version": 1}}},
 *  "pages": {"https://host/path": {"html": "...", "headers": {"Set-Cookie": ["...", ...], ...}}}}
 * </pre>
 * The session cookie is named {@value #SESSION}. A page is looked up by its address without the
 * query.
 */
public final class TaskSiteStub implements AutoCloseable {
    public static final String SESSION = "xxrwb_session";
    public static final String KEYSTORE = "target/stub-site.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final JSONObject data;

    private TaskSiteStub(JSONObject data) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the data file until closed. */
    public static TaskSiteStub start(Path dataFile) throws Exception {
        return new TaskSiteStub(new JSONObject(Files.readString(dataFile)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("xxrwb.example") && path.matches("/api/(duomi|xianwan)/(launch|status)")) {
                api(exchange, path.split("/")[2], path.split("/")[3]);
                return;
            }
            JSONObject page = data.optJSONObject("pages") == null ? null
                : data.getJSONObject("pages").optJSONObject("https://" + host + path);
            if (page == null || !exchange.getRequestMethod().equals("GET")) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            JSONObject headers = page.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> names = headers.keys(); names.hasNext();) {
                    String name = names.next();
                    JSONArray values = headers.optJSONArray(name);
                    for (int i = 0; i < (values == null ? 1 : values.length()); i++) {
                        exchange.getResponseHeaders().add(name, values == null ? headers.getString(name) : values.getString(i));
                    }
                }
            }
            send(exchange, 200, "text/html; charset=utf-8", page.getString("html"));
        } catch (Exception error) {
            send(exchange, 500, "text/plain; charset=utf-8", "error");
        }
    }

    private void api(HttpExchange exchange, String partner, String operation) throws Exception {
        String session = session(exchange);
        JSONObject account = session == null ? null : data.getJSONObject("accounts").optJSONObject(session);
        if (account == null) {
            send(exchange, 401, "application/json", "{\"error\":\"no session\"}");
            return;
        }
        if (operation.equals("status") && exchange.getRequestMethod().equals("GET")) {
            JSONObject settings = account.optJSONObject(partner);
            send(exchange, 200, "application/json", new JSONObject()
                .put("userId", account.getString("userId"))
                .put("enabled", settings != null && settings.optBoolean("enabled"))
                .put("version", settings == null ? 0 : settings.optInt("version")).toString());
            return;
        }
        if (!operation.equals("launch") || !exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "application/json", "{\"error\":\"method\"}");
            return;
        }
        String body;
        try (InputStream input = exchange.getRequestBody()) {
            body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        String token = new JSONObject(body).optString("launchToken");
        JSONObject issued = data.getJSONObject("launchTokens").optJSONObject(token);
        if (issued == null || !session.equals(issued.optString("account"))
            || !partner.equals(issued.optString("partner"))) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown token\"}");
            return;
        }
        JSONObject handoff = new JSONObject(issued.getJSONObject("task").toString())
            .put("userId", account.getString("userId"));
        send(exchange, 200, "application/json", handoff.toString());
    }

    private static String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            for (HttpCookie cookie : HttpCookie.parse(part.trim())) {
                if (cookie.getName().equals(SESSION)) return cookie.getValue();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
        throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
