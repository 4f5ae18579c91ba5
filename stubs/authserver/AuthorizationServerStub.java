/*
 * Stand-in for the authorization server, a sign-in service these machines lack; it is not that server.
 * It serves only what the library calls, for the clients and users below, on 127.0.0.1 only:
 * /oauth2/authorize (username and password as parameters stand in for the login page), /oauth2/token,
 * /oauth2/introspect, /oauth2/revoke, /res3client/captcha and /res3client/cdkey. Access tokens are HS256 JWTs
 * signed with a key made at start. The cdkey endpoint is an activation (licence) check: it always refuses.
 * Start: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=authserver.AuthorizationServerStub -Dexec.args=9000
 */
package authserver;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

public class AuthorizationServerStub {
    /** client id -> secret, appId */
    private static final Map<String, String[]> CLIENTS = new HashMap<>();
    /** username -> password, userId, phoneNumber */
    private static final Map<String, String[]> USERS = new HashMap<>();

    static {
        CLIENTS.put("gac-client", new String[]{"gac-secret", "app-1001"});
        USERS.put("alice", new String[]{"alice-pass", "u-1001", "13800000001"});
        USERS.put("bob", new String[]{"bob-pass", "u-1002", "13800000002"});
    }

    private final HttpServer server;
    private final MACSigner signer;
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
    /** refresh token or code -> client id, username, redirect uri */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    private AuthorizationServerStub(int port) throws IOException, JOSEException {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        signer = new MACSigner(key);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AuthorizationServerStub start(int port) throws IOException, JOSEException {
        return new AuthorizationServerStub(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AuthorizationServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("authorization server stand-in on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    query = new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
            Map<String, List<String>> params = URLUtils.parseParameters(query);
            if (path.equals("/oauth2/authorize")) {
                authorize(exchange, params);
            } else if (path.startsWith("/oauth2/")) {
                String clientId = authenticateClient(exchange.getRequestHeaders().getFirst("Authorization"));
                if (clientId == null) {
                    sendError(exchange, 401, "invalid_client", "client authentication failed");
                } else if (path.equals("/oauth2/token")) {
                    token(exchange, clientId, params);
                } else if (path.equals("/oauth2/introspect")) {
                    JSONObject claims = activeClaims(param(params, "token"));
                    JSONObject res = claims == null ? new JSONObject() : new JSONObject(claims);
                    res.put("active", claims != null);
                    send(exchange, 200, "application/json", res.toJSONString());
                } else if (path.equals("/oauth2/revoke")) {
                    accessTokens.remove(param(params, "token"));
                    refreshTokens.remove(param(params, "token"));
                    send(exchange, 200, "text/plain", "");
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            } else if (path.startsWith("/res3client/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")
                        || activeClaims(authorization.substring(7)) == null) {
                    send(exchange, 401, "text/plain", "unauthorized");
                } else if (path.equals("/res3client/captcha")) {
                    boolean hasPhone = param(params, "phoneNumber") != null;
                    send(exchange, hasPhone ? 200 : 400, "text/plain", hasPhone ? "true" : "phoneNumber is need");
                } else if (path.equals("/res3client/cdkey")) {
                    send(exchange, 200, "text/plain", "false");
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String clientId = param(params, "client_id");
        String redirectUri = param(params, "redirect_uri");
        String username = param(params, "username");
        // Authorization request errors get a plain-text 400 here. Under the OAuth 2.0 standard,
        // once the client and redirect URI are valid, errors are sent back to the redirect URI as
        // error parameters.
        if (!CLIENTS.containsKey(clientId) || redirectUri == null || !"code".equals(param(params, "response_type"))) {
            send(exchange, 400, "text/plain", "invalid authorization request");
        } else if (!passwordMatches(username, param(params, "password"))) {
            send(exchange, 400, "text/plain", "bad username or password");
        } else {
            // Codes here have no lifetime and stay usable until redeemed or the process ends,
            // while the OAuth 2.0 standard asks for short-lived codes.
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{clientId, username, redirectUri});
            Map<String, List<String>> answer = new HashMap<>();
            answer.put("code", Collections.singletonList(code));
            if (param(params, "state") != null) {
                answer.put("state", Collections.singletonList(param(params, "state")));
            }
            exchange.getResponseHeaders().set("Location", redirectUri + "?" + URLUtils.serializeParameters(answer));
            send(exchange, 302, "text/plain", "");
        }
    }

    private void token(HttpExchange exchange, String clientId, Map<String, List<String>> params) throws Exception {
        // Any requested scope is ignored and no scope is returned. The OAuth 2.0 standard requires
        // the token response to name the scope when it differs from the one requested.
        String grantType = String.valueOf(param(params, "grant_type"));
        String username = null;
        switch (grantType) {
            case "authorization_code":
            case "refresh_token":
                String[] grant = grantType.equals("refresh_token")
                        ? refreshTokens.remove(String.valueOf(param(params, "refresh_token")))
                        : codes.remove(String.valueOf(param(params, "code")));
                if (grant == null || !grant[0].equals(clientId)
                        || (grantType.equals("authorization_code") && !grant[2].equals(param(params, "redirect_uri")))) {
                    sendError(exchange, 400, "invalid_grant", "invalid " + grantType.replace('_', ' '));
                    return;
                }
                username = grant[1];
                break;
            case "password":
                username = param(params, "username");
                if ("phoneNumber".equals(param(params, "username_type"))) {
                    username = null;
                    for (Map.Entry<String, String[]> user : USERS.entrySet()) {
                        if (user.getValue()[2].equals(param(params, "username"))) {
                            username = user.getKey();
                        }
                    }
                }
                if (!passwordMatches(username, param(params, "password"))) {
                    sendError(exchange, 400, "invalid_grant", "bad username or password");
                    return;
                }
                break;
            case "client_credentials":
                break;
            default:
                sendError(exchange, 400, "unsupported_grant_type", grantType + " is not supported");
                return;
        }
        send(exchange, 200, "application/json", issue(clientId, username).toJSONString());
    }

    private JSONObject issue(String clientId, String username) throws JOSEException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject();
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("sub", username == null ? clientId : username);
        claims.put("aud", Collections.singletonList(clientId));
        claims.put("client_id", clientId);
        claims.put("appId", CLIENTS.get(clientId)[1]);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        if (username != null) {
            claims.put("userId", USERS.get(username)[1]);
            claims.put("userName", username);
            claims.put("phoneNumber", USERS.get(username)[2]);
        }
        JWSObject jwt = new JWSObject(new JWSHeader(JWSAlgorithm.HS256), new Payload(claims));
        jwt.sign(signer);
        String token = jwt.serialize();
        accessTokens.put(token, claims);
        JSONObject res = new JSONObject();
        res.put("access_token", token);
        res.put("token_type", "Bearer");
        res.put("expires_in", 3600);
        if (username != null) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, new String[]{clientId, username});
            res.put("refresh_token", refreshToken);
        }
        return res;
    }

    private JSONObject activeClaims(String token) {
        JSONObject claims = token == null ? null : accessTokens.get(token);
        if (claims == null || (Long) claims.get("exp") <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return claims;
    }

    private static String authenticateClient(String authorization) {
        try {
            ClientSecretBasic basic = ClientSecretBasic.parse(authorization);
            String[] client = CLIENTS.get(basic.getClientID().getValue());
            return client != null && client[0].equals(basic.getClientSecret().getValue()) ? basic.getClientID().getValue() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean passwordMatches(String username, String password) {
        return username != null && USERS.containsKey(username) && USERS.get(username)[0].equals(password);
    }

    private static String param(Map<String, List<String>> params, String name) {
        return MultivaluedMapUtils.getFirstValue(params, name);
    }

    private static void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
        JSONObject res = new JSONObject();
        res.put("error", error);
        res.put("error_description", description);
        send(exchange, status, "application/json", res.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
