package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the update host (updates.example, update.example): app/update_android.xml, the app's update
 * settings, written from "portal.update.version" of stubs/account.json (each member an element of that name, an
 * array a repeated element). "maintenance" or "sorry" set in "portal.update" answers the maintenance or sorry page
 * in its place; "down" set there closes each connection unanswered.
 */
final class UpdateXmlHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList("updates.example", "update.example");

    private final AccountState state;

    UpdateXmlHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equalsIgnoreCase("/app/update_android.xml")) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        if (state.data.getAsJsonObject("portal").getAsJsonObject("update").has("down")) {
            // Out of service: the connection closes with no answer.
            exchange.close();
            return;
        }
        String body;
        synchronized (state) {
            JsonObject update = state.data.getAsJsonObject("portal").getAsJsonObject("update");
            if (update.get("maintenance").getAsBoolean() || update.get("sorry").getAsBoolean()) {
                String id = update.get("maintenance").getAsBoolean() ? "maintenance" : "sorry";
                StandInServer.send(exchange, 200, "text/html", "<!DOCTYPE html><html><body><div id=\"" + id
                        + "\">The service is not available now.</div></body></html>");
                return;
            }
            body = xml("version", update.getAsJsonObject("version"));
        }
        StandInServer.send(exchange, 200, "application/xml", body);
    }

    /** An XML document with the given root holding the members of the object. */
    static String xml(String root, JsonObject members) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        append(xml, root, members);
        return xml.toString();
    }

    private static void append(StringBuilder xml, String name, JsonElement value) {
        if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                append(xml, name, item);
            }
            return;
        }
        xml.append('<').append(name).append('>');
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                append(xml, member.getKey(), member.getValue());
            }
        } else if (!value.isJsonNull()) {
            xml.append(PortalHandler.esc(value.getAsString()));
        }
        xml.append("</").append(name).append(">\n");
    }
}
