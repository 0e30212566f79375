/*
 * Answers the sign-in hosts from one AccountState: authorize redirects back with a code, and
 * /lola/token trades that code plus the PKCE verifier for tokens, or a refresh token for new ones.
 * Codes and refresh tokens exist only in this handler's in-memory maps, so they are gone after a
 * restart and unknown to any other instance of this handler. Each token answer also records a
 * fresh login token in state.loginTokens.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the sign-in service the login library talks to:
 * - [test.]oa.connect.service.example: the OIDC authorize endpoint (…/cca?ID=OIDCAcpt);
 * - [test.]ast.connect.service.example: the library's latest_version.json (reachability probe);
 * - [test.]connect.auth.example: the endpoints of the library's native core: /lola/verify (application check by
 *   User-Agent), /lola/mdn (the line's number), /lola/token (code + PKCE exchange and refresh).
 * Clients, the user and token lifetimes come from the "signIn" and "user" parts of stubs/account.json; "down" set
 * in "signIn" puts the service out of reach.
 */
final class SignInHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList(
            "oa.connect.service.example", "test.oa.connect.service.example",
            "ast.connect.service.example", "test.ast.connect.service.example",
            "connect.auth.example", "test.connect.auth.example");

    /** "LOLa-Carrier ( v05.03.00a-Android; MODEL; RELEASE; package )" */
    private static final Pattern USER_AGENT = Pattern.compile("LOLa-Carrier \\( v[^;]+-Android; [^;]+; [^;]+; (\\S+) \\)");
    private static final long CODE_MILLIS = 10 * 60 * 1000;

    private final AccountState state;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    /** What a code or refresh token stands for. */
    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String codeChallenge;
        final String nonce;
        final long expiresAt;

        Grant(String clientId, String redirectUri, String codeChallenge, String nonce, long expiresAt) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
            this.nonce = nonce;
            this.expiresAt = expiresAt;
        }
    }

    SignInHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (signIn().has("down")) {
            // Out of service: the connection closes with no answer.
            exchange.close();
        } else if (path.matches("/net/id/(k3_)?hny_oidc_rt_net/cca")) {
            authorize(exchange, StandInServer.query(exchange));
        } else if (path.equals("/res/LOLa/resources/Android/latest_version.json")) {
            JsonObject body = new JsonObject();
            body.add("version", signIn().get("latestVersion"));
            StandInServer.send(exchange, 200, "application/json", body.toString());
        } else if (path.equals("/lola/verify") && "POST".equals(exchange.getRequestMethod())) {
            verify(exchange);
        } else if (path.equals("/lola/mdn") && "POST".equals(exchange.getRequestMethod())) {
            mdn(exchange, StandInServer.form(exchange));
        } else if (path.equals("/lola/token") && "POST".equals(exchange.getRequestMethod())) {
            token(exchange, StandInServer.form(exchange));
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    /** Redirects to redirect_uri with a fresh code and the given state, or with error/error_description. */
    private void authorize(HttpExchange exchange, Map<String, String> q) throws IOException {
        JsonObject client = client(q.get("client_id"));
        String redirectUri = q.get("redirect_uri");
        if (!"OIDCAcpt".equals(q.get("ID")) || client == null || redirectUri == null
                || !contains(client.getAsJsonArray("redirectUris"), redirectUri)) {
            // No trusted redirect_uri: answer here instead of redirecting.
            StandInServer.send(exchange, 400, "text/plain", "invalid client_id or redirect_uri");
            return;
        }
        String state = q.get("state");
        String error = null;
        String description = null;
        if (!"code".equals(q.get("response_type"))) {
            error = "unsupported_response_type";
            description = "response_type must be code";
        } else if (isEmpty(state) || isEmpty(q.get("code_challenge")) || !"S256".equals(q.get("code_challenge_method"))) {
            error = "invalid_request";
            description = "state, code_challenge and code_challenge_method=S256 are required";
        } else if (q.get("scope") == null || !Arrays.asList(q.get("scope").split(" ")).contains("openid")) {
            error = "invalid_scope";
            description = "scope must contain openid";
        } else if (q.containsKey("request") && !requestObjectMatches(q.get("request"), q)) {
            error = "invalid_request_object";
            description = "request object does not match the request";
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        if (error != null) {
            location.append("error=").append(enc(error)).append("&error_description=").append(enc(description));
        } else {
            String code = newToken();
            codes.put(code, new Grant(q.get("client_id"), redirectUri, q.get("code_challenge"), q.get("nonce"),
                    System.currentTimeMillis() + CODE_MILLIS));
            location.append("code=").append(enc(code));
        }
        if (state != null) {
            location.append("&state=").append(enc(state));
        }
        StandInServer.redirect(exchange, location.toString());
    }

    /** The request object (JWT) must name the same client, redirect_uri, state and code_challenge. */
    private boolean requestObjectMatches(String jwt, Map<String, String> q) {
        try {
            JsonObject claims = JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String name : new String[] {"client_id", "redirect_uri", "state", "code_challenge"}) {
                if (!claims.has(name) || !claims.get(name).getAsString().equals(q.get(name))) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Accepts an application whose User-Agent names a registered package. */
    private void verify(HttpExchange exchange) throws IOException {
        Matcher m = USER_AGENT.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        if (m.matches()) {
            for (JsonElement c : signIn().getAsJsonArray("clients")) {
                if (c.getAsJsonObject().get("packageName").getAsString().equals(m.group(1))) {
                    StandInServer.send(exchange, 200, "application/json", "{}");
                    return;
                }
            }
        }
        error(exchange, 403, "unauthorized_client", "application not registered");
    }

    /** The number of the line the request comes from: the account's line. */
    private void mdn(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (client(form.get("client_id")) == null) {
            error(exchange, 400, "invalid_client", "unknown client_id");
            return;
        }
        JsonObject body = new JsonObject();
        synchronized (state) {
            body.add("mdn", state.user().get("mdn"));
        }
        StandInServer.send(exchange, 200, "application/json", body.toString());
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        if (client(clientId) == null) {
            error(exchange, 400, "invalid_client", "unknown client_id");
            return;
        }
        if ("authorization_code".equals(form.get("grant_type"))) {
            // The code leaves the map before any check, so it works only once: a request with a
            // wrong redirect_uri or verifier still uses it up.
            Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (grant == null || grant.expiresAt < System.currentTimeMillis() || !grant.clientId.equals(clientId)) {
                error(exchange, 400, "invalid_grant", "unknown or expired code");
            } else if (!grant.redirectUri.equals(form.get("redirect_uri"))) {
                error(exchange, 400, "invalid_grant", "redirect_uri differs from the authorization request");
            } else if (form.get("code_verifier") == null || !s256(form.get("code_verifier")).equals(grant.codeChallenge)) {
                error(exchange, 400, "invalid_grant", "code_verifier does not match code_challenge");
            } else {
                String refreshToken = newToken();
                refreshTokens.put(refreshToken, grant);
                issue(exchange, grant, refreshToken);
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // Refresh tokens do less than in a service that expires or rotates them: the entry is
            // never removed and never checked for expiry. The answer carries no new refresh_token,
            // so one token refreshes without end.
            Grant grant = form.get("refresh_token") == null ? null : refreshTokens.get(form.get("refresh_token"));
            if (grant == null || !grant.clientId.equals(clientId)) {
                error(exchange, 400, "HNY41003", "refresh token is not valid");
            } else {
                issue(exchange, grant, null);
            }
        } else {
            error(exchange, 400, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
        }
    }

    /** Access and ID tokens for the account's user, plus a login token and the URL that signs the app in with it. */
    private void issue(HttpExchange exchange, Grant grant, String refreshToken) throws IOException {
        String auId;
        synchronized (state) {
            auId = state.user().get("auId").getAsString();
        }
        long now = System.currentTimeMillis() / 1000;
        long lifetime = signIn().get("accessTokenSeconds").getAsLong();
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://" + exchange.getRequestHeaders().getFirst("Host"));
        claims.addProperty("sub", auId);
        claims.addProperty("aud", grant.clientId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + lifetime);
        if (grant.nonce != null) {
            claims.addProperty("nonce", grant.nonce);
        }
        String loginToken = newToken();
        state.loginTokens.put(loginToken, auId);

        JsonObject body = new JsonObject();
        // The access token is random text that nothing stores, so no endpoint here can look it up;
        // only its expires_in comes from the account data.
        body.addProperty("access_token", newToken());
        body.addProperty("id_token", unsignedJwt(claims));
        body.addProperty("expires_in", lifetime);
        body.addProperty("auone_token", loginToken);
        body.addProperty("auone_url", "https://login.portal.example/net/vwc/cca_lg_eu_nets/tokenlogin?auone_token=" + loginToken);
        if (refreshToken != null) {
            body.addProperty("refresh_token", refreshToken);
        }
        StandInServer.send(exchange, 200, "application/json", body.toString());
    }

    private static void error(HttpExchange exchange, int status, String code, String description) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_code", code);
        body.addProperty("error_description", description);
        StandInServer.send(exchange, status, "application/json", body.toString());
    }

    private JsonObject signIn() {
        return state.data.getAsJsonObject("signIn");
    }

    private JsonObject client(String clientId) {
        for (JsonElement c : signIn().getAsJsonArray("clients")) {
            if (c.getAsJsonObject().get("clientId").getAsString().equals(clientId)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean contains(Iterable<JsonElement> values, String value) {
        for (JsonElement v : values) {
            if (v.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Unlike an ID token from a provider that signs its tokens, this one has alg none and an empty
     * third part, so a client that checks the signature rejects it.
     */
    private static String unsignedJwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
