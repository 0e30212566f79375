package stubs.lola;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanretix.android.lola.secure.LOLaCore;
import com.lanretix.android.lola.secure.RequestObjectParam;
import com.lanretix.android.lola.secure.TokenRequestParam;
import com.lanretix.android.lola.secure.TokenResponse;
import com.lanretix.android.lola.secure.exception.NoTokenException;
import com.lanretix.android.lola.secure.exception.RequestException;
import com.lanretix.android.lola.secure.exception.SecureStorageException;
import com.lanretix.android.lola.secure.exception.ServerException;
import com.lanretix.android.lola.secure.exception.UnexpectedServerException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the login library's native core: NativeApi's native methods, as a Robolectric shadow. Tokens come
 * from the sign-in server (stand-in: stubs.server.SignInHandler) on LOLaCore's host over HTTPS; the refresh token
 * and the secure string are kept in files in the env directory (see ShadowLOLaCore). Failures are thrown as the
 * library's exceptions: no stored token NoTokenException, network failure RequestException, an error answer
 * ServerException(error_code), an answer that cannot be used UnexpectedServerException, storage SecureStorageException.
 */
@Implements(className = "com.lanretix.android.lola.secure.NativeApi", isInAndroidSdk = false)
public class ShadowNativeApi {

    @Implementation
    protected boolean verifyApplicationNative(String userAgent) {
        post("/lola/verify", userAgent, "");
        return true;
    }

    @Implementation
    protected void getMdnByIPNative(String clientID, String userAgent, Object network) {
        ShadowLOLaCore.cachedMdn = post("/lola/mdn", userAgent, "client_id=" + enc(clientID)).get("mdn").getAsString();
    }

    @Implementation
    protected void clearCachedMdnNative() {
        ShadowLOLaCore.cachedMdn = null;
    }

    /** An unsigned request object (JWT) carrying the request's values and the cached line number, if any. */
    @Implementation
    protected String createRequestObjectNative(String clientID, String userAgent, RequestObjectParam param, int mode) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "none");
        header.addProperty("kid", String.valueOf(mode));
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", clientID);
        claims.addProperty("client_id", clientID);
        claims.addProperty("redirect_uri", param.redirectUri);
        claims.addProperty("state", param.state);
        claims.addProperty("code_challenge", param.codeChallenge);
        claims.addProperty("code_challenge_method", param.codeChallengeMethod);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        if (ShadowLOLaCore.cachedMdn != null) {
            claims.addProperty("login_hint", ShadowLOLaCore.cachedMdn);
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Implementation
    protected TokenResponse getAuthTokenNative(String clientID, String userAgent, TokenRequestParam param) {
        // redirectUri arrives URL-encoded from the library (OidcParam keeps it so); it goes into the form as it is.
        JsonObject res = post("/lola/token", userAgent, "grant_type=authorization_code&client_id=" + enc(clientID)
                + "&code=" + enc(param.code) + "&redirect_uri=" + param.redirectUri
                + "&code_verifier=" + enc(param.codeVerifier));
        if (!res.has("refresh_token")) {
            throw new UnexpectedServerException(2, "no refresh_token in the token answer");
        }
        write(refreshTokenFile(clientID), res.get("refresh_token").getAsString());
        return tokenResponse(res);
    }

    @Implementation
    protected TokenResponse refreshAuthTokenNative(String clientID, String userAgent) {
        File file = refreshTokenFile(clientID);
        if (!file.isFile()) {
            throw new NoTokenException("no refresh token stored");
        }
        return tokenResponse(post("/lola/token", userAgent, "grant_type=refresh_token&client_id=" + enc(clientID)
                + "&refresh_token=" + enc(read(file))));
    }

    @Implementation
    protected boolean hasRefreshTokenNative(String clientID) {
        return refreshTokenFile(clientID).isFile();
    }

    @Implementation
    protected void storeSecureStringNative(String token) {
        write(ShadowLOLaCore.store("secure_string"), token);
    }

    @Implementation
    protected String getSecureStringNative() {
        File file = ShadowLOLaCore.store("secure_string");
        if (!file.isFile()) {
            throw new NoTokenException("no secure string stored");
        }
        return read(file);
    }

    private static File refreshTokenFile(String clientID) {
        return ShadowLOLaCore.store("refresh_token_" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(clientID.getBytes(StandardCharsets.UTF_8)));
    }

    private static TokenResponse tokenResponse(JsonObject res) {
        try {
            Constructor<TokenResponse> c = TokenResponse.class.getDeclaredConstructor(
                    String.class, String.class, long.class, String.class, String.class);
            c.setAccessible(true);
            return c.newInstance(res.get("access_token").getAsString(), string(res, "id_token"),
                    res.get("expires_in").getAsLong(), string(res, "auone_token"), string(res, "auone_url"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new UnexpectedServerException(2, "unusable token answer: " + e);
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : null;
    }

    /** POSTs a form to LOLaCore's host; returns the JSON answer or throws the library's exception. */
    private static JsonObject post(String path, String userAgent, String form) {
        int status;
        String body;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "https://" + LOLaCore.getInstance().getHostName() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", userAgent);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RequestException("request to the sign-in server failed", e);
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new UnexpectedServerException(status < 400 ? 2 : 1, "status " + status + ": " + body);
        }
        if (status != 200) {
            if (json.has("error_code")) {
                throw new ServerException(json.get("error_code").getAsString(), string(json, "error_description"));
            }
            throw new UnexpectedServerException(1, "status " + status);
        }
        return json;
    }

    private static void write(File file, String value) {
        try {
            Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SecureStorageException(2);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SecureStorageException(3);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
