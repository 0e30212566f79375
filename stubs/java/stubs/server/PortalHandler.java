package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the portal's web hosts, built from the "portal" part of stubs/account.json:
 * - login.portal.example: tokenlogin (the login URL the sign-in host hands out: takes the auone_token, sets the
 *   session cookies VTKT and CCADAST and redirects to the done URL), login (the login page the portal sends a
 *   request without a valid session to) and logoutseq (drops the session and redirects to targeturl);
 * - token.login.portal.example: the done page (/res/vtktloaded);
 * - data.portal.example: the main page (main/LightMainPage, main/RefreshDataAfterReservationLight) and the
 *   session check (ticket/verify);
 * - portal.example: the carry-over page (kurikoshi/kurikoshiInfo) and the portal top (where logout ends).
 * "maintenance" or "sorry" set in the state turns the data pages into the portal's maintenance or sorry page,
 * "httpStatus" into an error answer with that status.
 */
final class PortalHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList(
            "login.portal.example", "token.login.portal.example", "data.portal.example", "portal.example");

    private static final String LOGIN_PAGE = "https://login.portal.example/net/vwc/cca_lg_eu_nets/login";
    private static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

    private final AccountState state;
    private final SecureRandom random = new SecureRandom();

    PortalHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = StandInServer.query(exchange);
        switch (host + path) {
            case "login.portal.example/net/vwc/cca_lg_eu_nets/tokenlogin":
                tokenLogin(exchange, q);
                break;
            case "login.portal.example/net/vwc/cca_lg_eu_nets/login":
                page(exchange, 200, "<h1>au ID login</h1><p>Sign in with your au ID to use the portal.</p>");
                break;
            case "login.portal.example/net/vwc/cca_lg_eu_nets/logoutseq":
                logout(exchange, q);
                break;
            case "token.login.portal.example/res/vtktloaded":
                page(exchange, 200, "<p>login done</p>");
                break;
            case "data.portal.example/main/LightMainPage":
            case "data.portal.example/main/RefreshDataAfterReservationLight":
                mainPage(exchange);
                break;
            case "data.portal.example/ticket/verify":
                verify(exchange);
                break;
            case "portal.example/kurikoshi/kurikoshiInfo":
                kurikoshi(exchange, q.get("selectedTelNo"));
                break;
            case "portal.example/":
                page(exchange, 200, "<h1>portal</h1>");
                break;
            default:
                page(exchange, 404, "<p>not found: " + esc(path) + "</p>");
        }
    }

    /** Signs the au ID of a login token in: new session cookies, then on to the done URL. */
    private void tokenLogin(HttpExchange exchange, Map<String, String> q) throws IOException {
        String token = q.get("auone_token");
        String auId = token == null ? null : state.loginTokens.remove(token);
        String done = q.containsKey("done") ? q.get("done") : "http://portal.example/";
        if (auId == null) {
            StandInServer.redirect(exchange, LOGIN_PAGE + "?targeturl=" + enc(done));
            return;
        }
        String vtkt = newCookieValue();
        String ccadast = newCookieValue();
        state.portalSessions.put(vtkt, auId);
        state.portalSessions.put(ccadast, auId);
        exchange.getResponseHeaders().add("Set-Cookie", "VTKT=" + vtkt + "; Domain=portal.example; Path=/; Secure");
        exchange.getResponseHeaders().add("Set-Cookie", "CCADAST=" + ccadast + "; Domain=portal.example; Path=/; Secure");
        StandInServer.redirect(exchange, done);
    }

    /** Ends the session of the cookies sent, clears them and goes on to targeturl. */
    private void logout(HttpExchange exchange, Map<String, String> q) throws IOException {
        for (String name : new String[] {"VTKT", "CCADAST"}) {
            String value = cookies(exchange).get(name);
            if (value != null) {
                state.portalSessions.remove(value);
            }
            exchange.getResponseHeaders().add("Set-Cookie", name
                    + "=; Domain=portal.example; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure");
        }
        StandInServer.redirect(exchange, q.containsKey("targeturl") ? q.get("targeturl") : "http://portal.example/");
    }

    /** The main page of the signed-in au ID: shared balances and each line by group (a-d) and slot. */
    private void mainPage(HttpExchange exchange) throws IOException {
        String auId = session(exchange, "VTKT");
        if (auId == null) {
            toLogin(exchange);
            return;
        }
        if (unavailable(exchange)) {
            return;
        }
        StringBuilder html = new StringBuilder();
        synchronized (state) {
            html.append(element("auid", auId));
            Map<String, Integer> slots = new HashMap<>();
            for (boolean uq : new boolean[] {false, true}) {
                String suffix = uq ? "_uq" : "";
                List<JsonObject> lines = lines(uq);
                if (lines.isEmpty()) {
                    continue;
                }
                JsonObject shared = portal().getAsJsonObject(uq ? "sharedUq" : "shared");
                if (shared != null) {
                    html.append(element("totBal" + suffix, gb(total(shared))))
                            .append(element("shrMonBal" + suffix, gb(number(shared, "monthly"))))
                            .append(element("shrAddBal" + suffix, gb(number(shared, "added"))))
                            .append(element("shrAddExp" + suffix, text(shared, "addedExpires")))
                            .append(element("stepChrPlanStepNum" + suffix, text(shared, "stepNum")));
                }
                for (JsonObject line : lines) {
                    String group = text(line, "group");
                    int slot = slots.merge(suffix + group, 1, Integer::sum) - 1;
                    String id = suffix + group + slot;
                    html.append("<div class=\"line\">")
                            .append(element("tel" + id, text(line, "tel")))
                            .append("<span id=\"line").append(id).append("\" data-plan-code=\"")
                            .append(esc(text(line, "planCode"))).append("\">").append(esc(text(line, "planName")))
                            .append("</span>")
                            .append("<img id=\"icon").append(id).append("\" src=\"/img/icon-")
                            .append(esc(text(line, "device"))).append(".png\">");
                    if (line.has("monthly")) {
                        html.append(element("monBal" + id, gb(number(line, "monthly"))))
                                .append(element("addBal" + id, gb(number(line, "added"))))
                                .append(element("exp" + id, text(line, "addedExpires")));
                    }
                    html.append(element("chg" + id, text(line, "charge")))
                            .append(element("num" + id, line.has("chargeCount")
                                    ? "残り " + text(line, "chargeCount") + "回" : "－"))
                            .append(element("tim" + id, text(line, "timing")))
                            .append(element("pay" + id, text(line, "payment")))
                            .append(element("stepChrPlanStepNum" + id, text(line, "stepNum")))
                            .append(element("enableCarryOver" + id, text(line, "carryOver")))
                            .append("</div>");
                }
            }
            if (slots.isEmpty()) {
                html.append("<div id=\"noline_warning\">No line is registered to this au ID.</div>");
            }
        }
        page(exchange, 200, html.toString());
    }

    /** Answers "200" for a live session (CCADAST), another code in the body otherwise. */
    private void verify(HttpExchange exchange) throws IOException {
        if (unavailable(exchange)) {
            return;
        }
        page(exchange, 200, session(exchange, "CCADAST") != null ? "200" : "401");
    }

    /** The carry-over page of one line of the session's account (selectedTelNo, digits or with hyphens). */
    private void kurikoshi(HttpExchange exchange, String selectedTelNo) throws IOException {
        if (session(exchange, "VTKT") == null) {
            toLogin(exchange);
            return;
        }
        if (unavailable(exchange)) {
            return;
        }
        String digits = selectedTelNo == null ? "" : selectedTelNo.replaceAll("[^0-9]", "");
        StringBuilder html = new StringBuilder();
        synchronized (state) {
            for (boolean uq : new boolean[] {false, true}) {
                for (JsonObject line : lines(uq)) {
                    if (!digits.isEmpty() && text(line, "tel").replaceAll("[^0-9]", "").equals(digits)) {
                        // Lines of groups a and b draw on the shared balances, c and d on their own.
                        boolean shared = "a".equals(text(line, "group")) || "b".equals(text(line, "group"));
                        JsonObject balances = shared ? portal().getAsJsonObject(uq ? "sharedUq" : "shared") : line;
                        html.append(element("totBal", gb(total(balances))))
                                .append(element("shrMonBal", gb(number(balances, "monthly"))))
                                .append(element("shrAddBal", gb(number(balances, "added"))))
                                .append(element("shrOneBal", gb(shared && line.has("monthly")
                                        ? total(line) : total(balances))));
                    }
                }
            }
        }
        page(exchange, 200, html.length() > 0 ? html.toString() : "<p>The line is not found.</p>");
    }

    /** Sends the HTTP error, maintenance or sorry page when the state sets one; true if it did. */
    private boolean unavailable(HttpExchange exchange) throws IOException {
        synchronized (state) {
            if (portal().has("httpStatus")) {
                page(exchange, portal().get("httpStatus").getAsInt(), "<p>error</p>");
                return true;
            }
            if (portal().get("maintenance").getAsBoolean()) {
                page(exchange, 200, "<div id=\"maintenance\">503</div>");
                return true;
            }
            if (portal().get("sorry").getAsBoolean()) {
                page(exchange, 200, "<div id=\"sorry\">503</div>");
                return true;
            }
        }
        return false;
    }

    private void toLogin(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        StandInServer.redirect(exchange, LOGIN_PAGE + "?targeturl="
                + enc("https://" + host + exchange.getRequestURI()));
    }

    /** The au ID of the session the named cookie holds, or null. */
    private String session(HttpExchange exchange, String cookie) {
        String value = cookies(exchange).get(cookie);
        return value == null ? null : state.portalSessions.get(value);
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private JsonObject portal() {
        return state.data.getAsJsonObject("portal");
    }

    /** Lines of the account, normal or UQ, in the state's order. */
    private List<JsonObject> lines(boolean uq) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement e : portal().getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            if (line.has("uq") && line.get("uq").getAsBoolean() == uq || !line.has("uq") && !uq) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Monthly plus added data, the added part only until it expires. */
    private static BigDecimal total(JsonObject balances) {
        BigDecimal total = number(balances, "monthly");
        String expires = text(balances, "addedExpires");
        if (expires.isEmpty() || LocalDateTime.now(TOKYO).isBefore(LocalDateTime.parse(expires, EXPIRY))) {
            total = total.add(number(balances, "added"));
        }
        return total;
    }

    private static BigDecimal number(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsBigDecimal() : BigDecimal.ZERO;
    }

    private static String text(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static String gb(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString() + "GB";
    }

    private static String element(String id, String text) {
        return "<span id=\"" + id + "\">" + esc(text) + "</span>";
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        StandInServer.send(exchange, status, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>portal</title></head><body>"
                        + body + "</body></html>");
    }

    private String newCookieValue() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
