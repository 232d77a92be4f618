/*
 * Stand-in for the Spectrum server that the proxy fronts, which cannot be had here.
 * JDK only; start it with:  java stubs/spectrum/SpectrumServer.java <port> <user> <password>
 *
 * GET  /security/rest/token/access/session/0  token service: for Basic <user>:<password>, JSON
 *      {"session": ..., "access_token": ...} with fresh random values that it remembers.
 * POST /oauth2/token  OAuth2 client-credentials grant for client <user> with secret <password>
 *      (HTTP Basic): JSON {"access_token": ..., "token_type": "bearer"} with a fresh random token.
 * Any other path is the target: 200 text/plain with the method, path and query, the request
 * headers and the body that it received; 401 to Basic credentials other than its own, to a
 * Bearer token, or to SESSION and spectrum.authentication.token cookies, that it did not issue.
 * Wrong credentials at the token services get 401 too.
 */
package spectrum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class SpectrumServer implements HttpHandler {

    private final String basicCredentials;
    private final Map<String, String> sessionTokens = new HashMap<>();
    private final Set<String> bearerTokens = new HashSet<>();

    private SpectrumServer(String user, String password) {
        basicCredentials = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Spectrum stand-in at http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. Requests are handled one at a time. */
    public static HttpServer start(int port, String user, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new SpectrumServer(user, password));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        switch (exchange.getRequestURI().getPath()) {
            case "/security/rest/token/access/session/0":
                if (!basicCredentials.equals(authorization)) {
                    refuse(exchange);
                    return;
                }
                String session = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                sessionTokens.put(session, token);
                respond(exchange, "application/json",
                        "{\"session\": \"" + session + "\", \"access_token\": \"" + token + "\"}");
                return;
            case "/oauth2/token":
                if (!basicCredentials.equals(authorization)
                        || !new String(body, StandardCharsets.UTF_8).contains("grant_type=client_credentials")) {
                    refuse(exchange);
                    return;
                }
                String accessToken = UUID.randomUUID().toString();
                bearerTokens.add(accessToken);
                respond(exchange, "application/json",
                        "{\"access_token\": \"" + accessToken + "\", \"token_type\": \"bearer\"}");
                return;
            default:
                if (!isAuthorized(authorization, exchange.getRequestHeaders().get("Cookie"))) {
                    refuse(exchange);
                    return;
                }
                echo(exchange, body);
        }
    }

    private boolean isAuthorized(String authorization, List<String> cookieHeaders) {
        if (authorization != null && authorization.startsWith("Basic ") && !authorization.equals(basicCredentials)) {
            return false;
        }
        if (authorization != null && authorization.startsWith("Bearer ")
                && !bearerTokens.contains(authorization.substring("Bearer ".length()))) {
            return false;
        }
        Map<String, String> cookies = new HashMap<>();
        for (String header : cookieHeaders == null ? List.<String>of() : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                cookies.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        // with neither cookie both sides are null; a cookie that it did not issue fails
        return Objects.equals(sessionTokens.get(cookies.get("SESSION")), cookies.get("spectrum.authentication.token"));
    }

    private void echo(HttpExchange exchange, byte[] body) throws IOException {
        StringBuilder text = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n");
        exchange.getRequestHeaders().forEach((name, values) ->
                values.forEach(value -> text.append(name).append(": ").append(value).append('\n')));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text.append('\n').toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        respond(exchange, "text/plain", out.toByteArray());
    }

    private static void respond(HttpExchange exchange, String contentType, String content) throws IOException {
        respond(exchange, contentType, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, String contentType, byte[] content) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"spectrum\"");
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
    }
}
