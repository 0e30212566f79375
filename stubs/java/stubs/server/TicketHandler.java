/*
 * Keeps every ticket, catalog entry and payment in the shared AccountState JSON and changes them
 * in place while holding a lock on that state. A paid start takes three requests. The API POST
 * records an open payment and redirects to billing. The billing page settles that payment once,
 * reading the stubs.ticket.pay property. The GET return starts the ticket only when the code says
 * paid and the stored payment agrees.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the ticket service and the billing service its paid tickets go through:
 * - ticket-server.example and tickets.example, /ticket/api/: the ticket JSON API the app calls through Retrofit
 *   (POST view-ticket-summary, search-ticket-catalog, issue-ticket, start-ticket-use, view-ticket-usage-history),
 *   each checking the CCADAST cookie against the sessions the portal login set (AccountState.portalSessions) and
 *   the au_phone_number against the user's lines ("portal"."lines"); and GET start-ticket-use, where billing
 *   returns with X-ResultCd and transactionId (a settled payment starts the ticket, anything else goes on to
 *   start-ticket-use/error);
 * - billing.example, /ticket/payment?transactionId=: the payment page start-ticket-use redirects to for a ticket with
 *   a price. Nobody pays here: it answers unpaid, unless a test has called payNext(); then the payment is settled.
 *   Either way it sends the browser back to the ticket service with the result.
 * Catalog, issued tickets, payments and their states live in "tickets"; "failStatus" maps an API path to an HTTP
 * status it then answers (empty in the seed, for tests of the error screens).
 */
public final class TicketHandler implements HttpHandler {
    static final String BILLING_HOST = "billing.example";
    static final List<String> HOSTS = Arrays.asList("ticket-server.example", "tickets.example", BILLING_HOST);

    static final String ISSUED = "0601";
    static final String IN_USE = "0602";
    static final String FINISHED = "0603";
    /** X-ResultCd billing sends back: settled, or not paid. */
    static final String PAID_CODE = "0000";
    static final String UNPAID_CODE = "9001";

    private static final String API = "/ticket/api/";
    private static final String RETURN_URL = "https://tickets.example/ticket/api/start-ticket-use";
    private static final String PAY = "stubs.ticket.pay";

    private final AccountState state;

    TicketHandler(AccountState state) {
        this.state = state;
    }

    /**
     * Makes the next ticket payment page load pay. Kept in a system property so that it reaches the listening server
     * from any Robolectric sandbox.
     */
    public static void payNext() {
        System.setProperty(PAY, "true");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (BILLING_HOST.equalsIgnoreCase(host)) {
            if (path.equals("/ticket/payment") && "GET".equals(method)) {
                payment(exchange, StandInServer.query(exchange));
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
            }
        } else if (path.equals(API + "start-ticket-use") && "GET".equals(method)) {
            paymentReturn(exchange, StandInServer.query(exchange));
        } else if (path.equals(API + "start-ticket-use/error") && "GET".equals(method)) {
            Map<String, String> q = StandInServer.query(exchange);
            page(exchange, "チケットの利用を開始できませんでした（" + q.get("X-ResultCd") + "）");
        } else if (path.startsWith(API) && "POST".equals(method)) {
            api(exchange, path.substring(API.length()));
        } else {
            StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    private void api(HttpExchange exchange, String name) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            error(exchange, 400, "body is not a JSON object");
            return;
        }
        synchronized (state) {
            JsonElement fail = tickets().getAsJsonObject("failStatus").get(name);
            if (fail != null && !fail.isJsonNull()) {
                error(exchange, fail.getAsInt(), "failStatus set for " + name);
                return;
            }
            if (!signedIn(exchange)) {
                error(exchange, 520, "no session for the CCADAST cookie");
                return;
            }
            String phone = string(body, "au_phone_number");
            if (phone == null || !userLines().contains(phone)) {
                error(exchange, 400, "au_phone_number is not a line of the signed-in user");
                return;
            }
            switch (name) {
                case "view-ticket-summary":
                    summary(exchange, phone);
                    break;
                case "search-ticket-catalog":
                    catalog(exchange, phone, body);
                    break;
                case "issue-ticket":
                    issue(exchange, phone, body);
                    break;
                case "start-ticket-use":
                    start(exchange, phone, body);
                    break;
                case "view-ticket-usage-history":
                    history(exchange, phone);
                    break;
                default:
                    error(exchange, 404, "no API " + name);
            }
        }
    }

    /** The line's current tickets (issued or in use). */
    private void summary(HttpExchange exchange, String phone) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : tickets().getAsJsonArray("owned")) {
            JsonObject t = e.getAsJsonObject();
            if (phone.equals(t.get("au_phone_number").getAsString()) && !FINISHED.equals(status(t))) {
                list.add(describe(t));
            }
        }
        send(exchange, account(phone, "tickets", list));
    }

    /** One page of the catalog, "catalogPageSize" entries a page, each with its tariffs. */
    private void catalog(HttpExchange exchange, String phone, JsonObject body) throws IOException {
        JsonElement pageValue = body.get("page");
        int page = pageValue == null ? 0 : pageValue.getAsInt();
        if (page < 1) {
            error(exchange, 400, "page must be 1 or more");
            return;
        }
        JsonArray all = tickets().getAsJsonArray("catalog");
        int size = tickets().get("catalogPageSize").getAsInt();
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(all.get(i).deepCopy());
        }
        JsonObject reply = account(phone, "ticket_catalogs", list);
        JsonObject account = reply.getAsJsonArray("accounts").get(0).getAsJsonObject();
        account.addProperty("page", page);
        account.addProperty("total_count", all.size());
        account.addProperty("has_next", page * size < all.size());
        send(exchange, reply);
    }

    /** A new ticket of a catalog entry and tariff, to be started before scheduled_finish_at. */
    private void issue(HttpExchange exchange, String phone, JsonObject body) throws IOException {
        JsonObject entry = find(tickets().getAsJsonArray("catalog"), "ticket_catalog_id",
                string(body, "ticket_catalog_id"));
        JsonObject tariff = entry == null ? null : find(entry.getAsJsonArray("tariffs"), "ticket_catalog_tariff_id",
                string(body, "ticket_catalog_tariff_id"));
        if (tariff == null) {
            error(exchange, 400, "no such ticket_catalog_id / ticket_catalog_tariff_id");
            return;
        }
        String location = string(body, "location_control_id");
        if ("1".equals(string(entry, "location_identification_div")) && location == null) {
            error(exchange, 400, "this ticket needs location_control_id");
            return;
        }
        JsonArray owned = tickets().getAsJsonArray("owned");
        long now = System.currentTimeMillis();
        JsonObject ticket = new JsonObject();
        // Ids count the owned tickets, so with three owned the new one is T00000004; this handler
        // only ever adds to owned, which keeps the ids it makes distinct.
        ticket.addProperty("ticket_id", String.format("T%08d", owned.size() + 1));
        ticket.addProperty("au_phone_number", phone);
        ticket.addProperty("ticket_catalog_id", string(entry, "ticket_catalog_id"));
        ticket.addProperty("ticket_catalog_tariff_id", string(tariff, "ticket_catalog_tariff_id"));
        ticket.addProperty("location_control_id", location);
        ticket.addProperty("status", ISSUED);
        ticket.addProperty("issued_at", format(now));
        // A valid_days of 7 puts scheduled_finish_at seven days of milliseconds ahead, written in
        // Tokyo time; nothing here refuses a start after that time.
        ticket.addProperty("scheduled_finish_at", format(now + entry.get("valid_days").getAsLong() * 24 * 3600 * 1000));
        owned.add(ticket);

        JsonObject reply = new JsonObject();
        reply.add("ticket_id", ticket.get("ticket_id"));
        reply.add("scheduled_finish_at", ticket.get("scheduled_finish_at"));
        send(exchange, reply);
    }

    /** A free ticket starts at once; one with a price redirects to billing with a new payment. */
    private void start(HttpExchange exchange, String phone, JsonObject body) throws IOException {
        JsonObject ticket = find(tickets().getAsJsonArray("owned"), "ticket_id", string(body, "ticket_id"));
        if (ticket == null || !phone.equals(string(ticket, "au_phone_number"))) {
            error(exchange, 400, "no such ticket_id on this line");
            return;
        }
        if (!ISSUED.equals(status(ticket))) {
            error(exchange, 400, "ticket is not waiting to be used (status " + status(ticket) + ")");
            return;
        }
        int price = tariff(ticket).get("price").getAsInt();
        if (price == 0) {
            begin(ticket);
            send(exchange, describe(ticket));
            return;
        }
        String transactionId = UUID.randomUUID().toString().replace("-", "");
        JsonObject payment = new JsonObject();
        payment.addProperty("transactionId", transactionId);
        payment.add("ticket_id", ticket.get("ticket_id"));
        payment.addProperty("price", price);
        payment.addProperty("paid", false);
        payment.add("resultCode", null);
        tickets().getAsJsonArray("payments").add(payment);
        StandInServer.redirect(exchange, "https://" + BILLING_HOST + "/ticket/payment?transactionId=" + transactionId);
    }

    /** Tickets of the line whose use has started, the latest start first. */
    private void history(HttpExchange exchange, String phone) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement e : tickets().getAsJsonArray("owned")) {
            JsonObject t = e.getAsJsonObject();
            if (phone.equals(t.get("au_phone_number").getAsString()) && !ISSUED.equals(status(t))) {
                list.add(describe(t));
            }
        }
        // In Gson, asList returns a view backed by the array, so sorting it reorders list itself
        // before the reply is built from it.
        List<JsonElement> sorted = list.asList();
        sorted.sort((a, b) -> b.getAsJsonObject().get("record_start_at").getAsString()
                .compareTo(a.getAsJsonObject().get("record_start_at").getAsString()));
        send(exchange, account(phone, "tickets", list));
    }

    /** Billing: settles the payment (paid only after payNext) and returns to the ticket service with the result. */
    private void payment(HttpExchange exchange, Map<String, String> q) throws IOException {
        String code;
        String transactionId = q.get("transactionId");
        synchronized (state) {
            JsonObject payment = find(tickets().getAsJsonArray("payments"), "transactionId", transactionId);
            if (payment == null || !payment.get("resultCode").isJsonNull()) {
                StandInServer.send(exchange, 404, "text/html",
                        "<html><body>no open payment " + transactionId + "</body></html>");
                return;
            }
            // clearProperty both reads and resets the flag, so one payNext() settles only the next
            // page that finds an open payment; pages for unknown or already settled payments
            // return earlier and leave the flag set.
            boolean paid = "true".equals(System.clearProperty(PAY));
            code = paid ? PAID_CODE : UNPAID_CODE;
            payment.addProperty("paid", paid);
            payment.addProperty("resultCode", code);
        }
        StandInServer.redirect(exchange, RETURN_URL + "?X-ResultCd=" + code + "&transactionId=" + enc(transactionId));
    }

    /** The ticket service's side of the return: a settled payment starts its ticket, anything else is an error. */
    private void paymentReturn(HttpExchange exchange, Map<String, String> q) throws IOException {
        String code = q.get("X-ResultCd");
        synchronized (state) {
            JsonObject payment = find(tickets().getAsJsonArray("payments"), "transactionId", q.get("transactionId"));
            // The code in the query is not enough on its own: the stored payment must also be
            // paid, so a return URL with X-ResultCd 0000 for an unpaid payment goes on to the
            // error page.
            if (payment != null && PAID_CODE.equals(code) && payment.get("paid").getAsBoolean()) {
                JsonObject ticket = find(tickets().getAsJsonArray("owned"), "ticket_id", string(payment, "ticket_id"));
                if (ISSUED.equals(status(ticket))) {
                    begin(ticket);
                }
                page(exchange, string(catalogEntry(ticket), "ticket_catalog_nm") + "の利用を開始しました");
                return;
            }
        }
        StandInServer.redirect(exchange, RETURN_URL + "/error?X-ResultCd=" + enc(String.valueOf(code))
                + "&transactionId=" + enc(String.valueOf(q.get("transactionId"))));
    }

    private void begin(JsonObject ticket) {
        long now = System.currentTimeMillis();
        long hours = Long.parseLong(tariff(ticket).get("usage_time_range").getAsString());
        ticket.addProperty("status", IN_USE);
        ticket.addProperty("record_start_at", format(now));
        ticket.addProperty("usage_finish_at", format(now + hours * 3600 * 1000));
    }

    /** The stored status; a ticket in use whose usage_finish_at has passed becomes finished. */
    private static String status(JsonObject ticket) {
        String status = ticket.get("status").getAsString();
        // A ticket finishes only when its status is read: the stored status turns 0603 on the
        // first read after usage_finish_at, not at that moment.
        if (IN_USE.equals(status) && parse(ticket.get("usage_finish_at").getAsString()) <= System.currentTimeMillis()) {
            ticket.addProperty("status", FINISHED);
            return FINISHED;
        }
        return status;
    }

    /** A ticket as the app reads it: its catalog entry's and tariff's fields plus its own. */
    private JsonObject describe(JsonObject ticket) {
        JsonObject out = catalogEntry(ticket).deepCopy();
        out.remove("tariffs");
        out.remove("valid_days");
        for (Map.Entry<String, JsonElement> e : tariff(ticket).entrySet()) {
            out.add(e.getKey(), e.getValue());
        }
        for (String key : new String[] {"ticket_id", "status", "scheduled_finish_at", "record_start_at",
                "usage_finish_at"}) {
            if (ticket.has(key)) {
                out.add(key, ticket.get(key));
            }
        }
        return out;
    }

    private JsonObject catalogEntry(JsonObject ticket) {
        return find(tickets().getAsJsonArray("catalog"), "ticket_catalog_id", string(ticket, "ticket_catalog_id"));
    }

    private JsonObject tariff(JsonObject ticket) {
        return find(catalogEntry(ticket).getAsJsonArray("tariffs"), "ticket_catalog_tariff_id",
                string(ticket, "ticket_catalog_tariff_id"));
    }

    /** The request's CCADAST cookie is a session the portal login set for the user. */
    private boolean signedIn(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("CCADAST")) {
                        return state.user().get("auId").getAsString().equals(state.portalSessions.get(kv[1]));
                    }
                }
            }
        }
        return false;
    }

    /** The user's line numbers, digits only: the "tel" of each of the portal's "lines". */
    private List<String> userLines() {
        List<String> numbers = new ArrayList<>();
        for (JsonElement line : state.data.getAsJsonObject("portal").getAsJsonArray("lines")) {
            numbers.add(line.getAsJsonObject().get("tel").getAsString().replaceAll("[^0-9]", ""));
        }
        return numbers;
    }

    private JsonObject tickets() {
        return state.data.getAsJsonObject("tickets");
    }

    private static JsonObject account(String phone, String key, JsonArray list) {
        JsonObject account = new JsonObject();
        account.addProperty("au_phone_number", phone);
        account.add(key, list);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        JsonObject reply = new JsonObject();
        reply.add("accounts", accounts);
        return reply;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        if (value != null) {
            for (JsonElement e : list) {
                if (value.equals(string(e.getAsJsonObject(), key))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void send(HttpExchange exchange, JsonObject reply) throws IOException {
        StandInServer.send(exchange, 200, "application/json", reply.toString());
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", status);
        body.addProperty("message", message);
        StandInServer.send(exchange, status, "application/json", body.toString());
    }

    private static void page(HttpExchange exchange, String text) throws IOException {
        StandInServer.send(exchange, 200, "text/html", "<html><head><title>" + text + "</title></head><body><p>" + text
                + "</p></body></html>");
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f;
    }

    private static String format(long millis) {
        return dateFormat().format(new Date(millis));
    }

    private static long parse(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException("bad date in stubs/account.json: " + text, e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
