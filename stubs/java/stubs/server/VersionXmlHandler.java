package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the portal's config host (config.portal.example): povoapp/setting/duplicateTableVersion.xml, the
 * version settings (web zip version and password, the plan codes the app serves, intervals), written from
 * "portal.versions" of stubs/account.json.
 */
final class VersionXmlHandler implements HttpHandler {
    static final String HOST = "config.portal.example";

    private final AccountState state;

    VersionXmlHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/povoapp/setting/duplicateTableVersion.xml")) {
            StandInServer.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String body;
        synchronized (state) {
            body = UpdateXmlHandler.xml("versions", state.data.getAsJsonObject("portal").getAsJsonObject("versions"));
        }
        StandInServer.send(exchange, 200, "application/xml", body);
    }
}
