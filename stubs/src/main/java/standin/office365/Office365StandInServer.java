// Stand-in for Microsoft's identity and Graph servers, which cannot be reached from here: a small local
// server whose token endpoint issues random tokens for a grant code it issued (once) or a refresh token
// it issued (400 otherwise), and whose /me/sendMail takes a bearer token it issued (401 otherwise) and
// keeps each mail. Run alone with: java standin.office365.Office365StandInServer [port]
package standin.office365;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Office365StandInServer {

    private final HttpServer server;
    private final Set<String> grantCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    /** The grant type of each token issued, in order. */
    public final List<String> grantsServed = new CopyOnWriteArrayList<>();

    /** The JSON body of each mail accepted, in order. */
    public final List<String> mails = new CopyOnWriteArrayList<>();

    public Office365StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", this::token);
        server.createContext("/me/sendMail", this::sendMail);
        server.start();
    }

    public String getTokenURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public String getGraphURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A grant code as a user's consent gives it, accepted once. */
    public String issueGrantCode() {
        String code = UUID.randomUUID().toString();
        grantCodes.add(code);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Client id, client secret, redirect URI and requested scope are all ignored here, unlike
     * Microsoft's token endpoint, which checks the client and the redirect URI before it redeems a
     * code.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String grantType = form.getOrDefault("grant_type", "");
        boolean granted = "authorization_code".equals(grantType) ? grantCodes.remove(form.get("code"))
                : "refresh_token".equals(grantType) && refreshTokens.contains(form.get("refresh_token"));
        if (!granted) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The grant is not valid.\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString(), refreshToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        grantsServed.add(grantType);
        // The expires_in value is fixed and never enforced: access and refresh tokens stay valid
        // for the life of the server, unlike real tokens, which expire.
        reply(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"offline_access user.read mail.send\",\"access_token\":\""
                + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private void sendMail(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !authorization.startsWith("Bearer ") || !accessTokens.contains(authorization.substring(7))) {
            reply(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is not valid.\"}}");
            return;
        }
        // The mail body is kept without being parsed, whereas Graph rejects a malformed message
        // with 400.
        mails.add(body);
        reply(exchange, 202, "");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Office365StandInServer server = new Office365StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("token URL " + server.getTokenURL() + " , Graph URL " + server.getGraphURL() + " , grant code " + server.issueGrantCode());
    }
}
