package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the service's account store: the one state every host handler reads and changes, seeded from
 * stubs/account.json. Handlers synchronize on this object while they change data.
 */
public final class AccountState {
    /** The seed data as loaded; requests change it in place. */
    public final JsonObject data;
    /** Login tokens issued by the sign-in host (auone_token) and the au ID each signs in; the portal login reads them. */
    public final Map<String, String> loginTokens = new ConcurrentHashMap<>();

    // ---- portal sessions (PortalHandler) ----
    /** Session cookie values the portal login set (VTKT and CCADAST), each to its au ID; logout drops them. */
    public final Map<String, String> portalSessions = new ConcurrentHashMap<>();

    private AccountState(JsonObject data) {
        this.data = data;
    }

    static AccountState load(File file) throws IOException {
        return new AccountState(JsonParser.parseString(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** The signed-in user's record ("user" in the data file). */
    public JsonObject user() {
        return data.getAsJsonObject("user");
    }
}
