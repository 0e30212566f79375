package stubs.server;

import com.google.gson.JsonArray;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CPS XML API on service.example and api.example (/appapi/...): getPlan, execCancel,
 * redirectPayment, getChargeHistory, getGiftHistory, getMonthCapacity, getEMailNotice and setEMailNotice, plus the
 * charge result pages the payment page returns to (/appapi/charge/ChargePlanOKResultNormal and ...NGResultNormal).
 * Every answer is {@code <cps><result>N</result>...</cps>} (200 = done) computed from the account state: the
 * lines, their balances and reserved charges are the portal's ("portal.lines", "portal.shared", see PortalHandler);
 * plans, mail, mail notices, and histories, month capacities and names per line are in "cps" of stubs/account.json.
 * Errors carry system, errorCode, errorMessage, errorCodeCps and errorMessageCps (messages URL-encoded): 401 a
 * missing or stale form token (the session's one struts token, issued by getPlan and getEMailNotice and used up by
 * redirectPayment and setEMailNotice), 404 a line the account does not have or no reserved charge to cancel, 500 a
 * request the service refuses (plan, count, timing, mail, a reserved charge still set). redirectPayment answers 302 to the payment page (PaymentHandler) and keeps the payment in "cps.payments".
 * Plan timing "1" charges at once, "2" reserves the charge on the line ("cps.timings" names it; getPlan shows it as
 * ConfiguredPlan). Capacities are in GB. setOutage lets a test make the service answer an error result or HTTP status.
 */
public final class CpsHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList("service.example", "api.example");
    /** Where the payment page returns to; WebViewFragment watches these page names. */
    static final String RESULT_PAGE = "https://service.example/appapi/charge/";
    static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private static final String OUTAGE = "stubs.cps.outage.";
    /** setEMailNotice parameter and the getEMailNotice element it is kept and read back as; the first seven are required. */
    private static final String[][] NOTICES = {
            {"VT12", "vt12"}, {"VT2", "vt2"}, {"ET1", "et1"}, {"ET2", "et2"}, {"NIGHT_NOTICE", "nightNotice"},
            {"VT12_PUSH", "vt12_push"}, {"VT2_PUSH", "vt2_push"},
            {"STEPCHARGE_VT12", "stepcharge_vt12"}, {"STEPCHARGE_VT2", "stepcharge_vt2"}};

    private final AccountState state;
    private final SecureRandom random = new SecureRandom();

    CpsHandler(AccountState state) {
        this.state = state;
    }

    /**
     * Makes the API named (e.g. "getPlan", "*" for all) answer the result code given ("402"), or the HTTP status
     * given ("http:503"), until called again with null. Kept in a system property so that it reaches the listening
     * server from any Robolectric sandbox.
     */
    public static void setOutage(String api, String answer) {
        if (answer == null) {
            System.clearProperty(OUTAGE + api);
        } else {
            System.setProperty(OUTAGE + api, answer);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String api = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/appapi/charge/ChargePlanOKResultNormal") || path.equals("/appapi/charge/ChargePlanNGResultNormal")) {
            resultPage(exchange, StandInServer.query(exchange).get("id"));
            return;
        }
        String outage = System.getProperty(OUTAGE + api, System.getProperty(OUTAGE + "*"));
        if (outage != null && outage.startsWith("http:")) {
            StandInServer.send(exchange, Integer.parseInt(outage.substring(5)), "text/html", "<html><body>unavailable</body></html>");
            return;
        }
        Map<String, String> p = StandInServer.form(exchange);
        String xml;
        synchronized (state) {
            if (outage != null) {
                xml = error(Integer.parseInt(outage), "E" + outage, "service unavailable");
            } else if (path.equals("/appapi/charge/getPlan")) {
                xml = getPlan(p);
            } else if (path.equals("/appapi/charge/execCancel")) {
                xml = execCancel(p);
            } else if (path.equals("/appapi/charge/redirectPayment")) {
                xml = redirectPayment(p);
                if (xml.startsWith(PaymentHandler.URL)) {
                    StandInServer.redirect(exchange, xml);
                    return;
                }
            } else if (path.equals("/appapi/history/getChargeHistory")) {
                xml = getChargeHistory(p);
            } else if (path.equals("/appapi/history/getGiftHistory")) {
                xml = getGiftHistory(p);
            } else if (path.equals("/appapi/kurikoshi/getMonthCapacity")) {
                xml = getMonthCapacity(p);
            } else if (path.equals("/appapi/email/getEMailNotice")) {
                xml = getEMailNotice();
            } else if (path.equals("/appapi/email/setEMailNotice")) {
                xml = setEMailNotice(p);
            } else {
                StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
                return;
            }
        }
        StandInServer.send(exchange, 200, "application/xml", xml);
    }

    private String getPlan(Map<String, String> p) {
        JsonObject line = line(state, p.get("PHONE"));
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        JsonObject cps = cps(state);
        String token = newToken();
        cps.addProperty("token", token);
        cps.addProperty("tokenTel", digits(str(line, "tel")));

        StringBuilder x = open(200).append("<planList>");
        JsonArray plans = cps.getAsJsonArray("plans");
        for (JsonElement plan : plans) {
            planFields(x.append("<plan>"), plan.getAsJsonObject()).append("</plan>");
        }
        x.append("</planList>");
        JsonObject first = plans.get(0).getAsJsonObject();
        x.append("<defaultPlan>");
        el(x, "id", str(first, "id"));
        el(x, "count", str(first, "count").split(",")[0]);
        el(x, "timing", str(first, "timing").split(",")[0]);
        x.append("</defaultPlan>");
        el(x, "presentCount", reserved(line) ? str(line, "chargeCount") : "0");
        JsonObject configured = null;
        for (JsonElement plan : plans) {
            if (reserved(line) && (str(plan.getAsJsonObject(), "capacity") + "GB").equals(str(line, "charge"))) {
                configured = plan.getAsJsonObject();
            }
        }
        if (configured != null) {
            planFields(x.append("<ConfiguredPlan>"), configured);
            el(x, "presentCount", str(line, "chargeCount"));
            for (Map.Entry<String, JsonElement> timing : cps.getAsJsonObject("timings").entrySet()) {
                if (timing.getValue().getAsString().equals(str(line, "timing"))) {
                    el(x, "presentTiming", timing.getKey());
                }
            }
            x.append("</ConfiguredPlan>");
        }
        el(x, "mailExistFlag", str(cps, "mail").isEmpty() ? "0" : "1");
        el(x, "token", token);
        return close(x);
    }

    private String execCancel(Map<String, String> p) {
        JsonObject line = line(state, p.get("PHONE"));
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        if (!reserved(line)) {
            return error(404, "E404", "no reserved charge");
        }
        line.addProperty("charge", "");
        line.remove("chargeCount");
        line.addProperty("timing", "");
        line.addProperty("payment", "");
        return close(open(200));
    }

    /** The payment page's URL for the payment when it is accepted, else the error answer. */
    private String redirectPayment(Map<String, String> p) {
        String tel = useToken(p);
        if (tel == null) {
            return error(401, "E401", "invalid token");
        }
        JsonObject line = line(state, tel);
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        JsonObject plan = plan(state, p.get("PLANID"));
        if (plan == null || !Arrays.asList(str(plan, "count").split(",")).contains(p.get("NUMBER"))
                || !Arrays.asList(str(plan, "timing").split(",")).contains(p.get("TIMING"))) {
            return error(500, "E500", "invalid plan, count or timing");
        }
        if (reserved(line)) {
            return error(500, "E500", "a reserved charge is set");
        }
        JsonObject cps = cps(state);
        String mail = p.get("MAIL1");
        if (mail != null && !mail.isEmpty()) {
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return error(500, "E500", "invalid mail address");
            }
            cps.addProperty("mail", mail);
        } else if (str(cps, "mail").isEmpty()) {
            return error(500, "E500", "mail address required");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("tel", tel);
        payment.addProperty("planId", str(plan, "id"));
        payment.addProperty("count", p.get("NUMBER"));
        payment.addProperty("timing", p.get("TIMING"));
        payment.addProperty("status", "open");
        if (!cps.has("payments")) {
            cps.add("payments", new JsonObject());
        }
        String id = newToken();
        cps.getAsJsonObject("payments").add(id, payment);
        return PaymentHandler.URL + "?id=" + id;
    }

    private String getChargeHistory(Map<String, String> p) {
        JsonObject line = line(state, p.get("PHONE"));
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        StringBuilder x = open(200);
        for (JsonElement e : array(perLine(state, line), "charges")) {
            JsonObject row = e.getAsJsonObject();
            x.append("<chargeHistory>");
            el(x, "kind", str(row, "kind"));
            el(x, "date", when(row).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            for (String name : new String[] {"couponName", "capacity", "price", "period", "payment", "fromType", "fromPhoneNo", "fromName"}) {
                if (row.has(name)) {
                    el(x, name, name.equals("payment") ? enc(str(row, name)) : str(row, name));
                }
            }
            x.append("</chargeHistory>");
        }
        return close(x);
    }

    private String getGiftHistory(Map<String, String> p) {
        JsonObject line = line(state, p.get("PHONE"));
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        StringBuilder x = open(200);
        String[][] lists = {{"giftHistorySendList", "giftsSent", "toPhone"}, {"giftHistoryRecieveList", "giftsReceived", "fromPhone"}};
        for (String[] list : lists) {
            x.append('<').append(list[0]).append('>');
            for (JsonElement e : array(perLine(state, line), list[1])) {
                JsonObject row = e.getAsJsonObject();
                x.append("<giftHistory>");
                el(x, "dateTime", when(row).format(DateTimeFormatter.ofPattern("yyyyMMddkkmmss")));
                el(x, "capacity", str(row, "capacity"));
                el(x, list[2], str(row, list[2]));
                el(x, "thanksFlag", str(row, "thanksFlag"));
                x.append("</giftHistory>");
            }
            x.append("</").append(list[0]).append('>');
        }
        return close(x);
    }

    /** A line sharing its group's data (groups a and b) answers for the group, its lines as items; another for itself. */
    private String getMonthCapacity(Map<String, String> p) {
        JsonObject line = line(state, p.get("PHONE"));
        if (line == null) {
            return error(404, "E404", "no such line");
        }
        JsonArray group = new JsonArray();
        for (JsonElement e : lines(state)) {
            JsonObject l = e.getAsJsonObject();
            if (l == line || shared(line) && str(l, "group").equals(str(line, "group")) && str(l, "uq").equals(str(line, "uq"))) {
                group.add(e);
            }
        }
        StringBuilder x = open(200);
        BigDecimal total = BigDecimal.ZERO;
        for (String part : new String[] {"month", "carryover", "loyalty", "campaign"}) {
            BigDecimal sum = BigDecimal.ZERO;
            StringBuilder items = new StringBuilder();
            for (JsonElement e : group) {
                JsonObject l = perLine(state, e.getAsJsonObject());
                BigDecimal capacity = l.has(part) ? l.get(part).getAsBigDecimal() : BigDecimal.ZERO;
                sum = sum.add(capacity);
                items.append("<Item>");
                el(items, "phone", digits(str(e.getAsJsonObject(), "tel")));
                el(items, "Name", enc(str(l, "name")));
                el(items, "capacity", capacity.toPlainString());
                items.append("</Item>");
            }
            total = total.add(sum);
            el(x, part, sum.toPlainString());
            if (!part.equals("carryover")) {
                x.append('<').append(part).append("Items>").append(items).append("</").append(part).append("Items>");
            }
        }
        el(x, "total", total.toPlainString());
        return close(x);
    }

    private String getEMailNotice() {
        JsonObject cps = cps(state);
        String token = newToken();
        cps.addProperty("token", token);
        cps.remove("tokenTel");
        StringBuilder x = open(200);
        JsonObject notice = cps.getAsJsonObject("mailNotice");
        for (String name : notice.keySet()) {
            el(x, name, str(notice, name));
        }
        el(x, "token", token);
        return close(x);
    }

    private String setEMailNotice(Map<String, String> p) {
        if (useToken(p) == null) {
            return error(401, "E401", "invalid token");
        }
        for (int i = 0; i < NOTICES.length; i++) {
            String value = p.get(NOTICES[i][0]);
            if (value == null ? i < 7 : !value.equals("0") && !value.equals("1")) {
                return error(500, "E500", "invalid " + NOTICES[i][0]);
            }
        }
        JsonObject notice = cps(state).getAsJsonObject("mailNotice");
        for (String[] n : NOTICES) {
            if (p.get(n[0]) != null) {
                notice.addProperty(n[1], p.get(n[0]));
            }
        }
        return close(open(200));
    }

    /** The page the payment page returns to: says what became of the payment. */
    private void resultPage(HttpExchange exchange, String id) throws IOException {
        JsonObject payment;
        synchronized (state) {
            JsonObject payments = cps(state).getAsJsonObject("payments");
            payment = payments == null || id == null || !payments.has(id) ? null : payments.getAsJsonObject(id).deepCopy();
        }
        if (payment == null) {
            StandInServer.send(exchange, 404, "text/html", "<html><body>no such payment</body></html>");
            return;
        }
        StandInServer.send(exchange, 200, "text/html", "<html><body><p id=\"status\">" + str(payment, "status")
                + "</p><p>" + esc(str(payment, "planId")) + " x " + esc(str(payment, "count")) + "</p></body></html>");
    }

    /**
     * Checks the form token against the session's (the parameter struts.token.name names the one holding it) and
     * uses it up. Returns the line getPlan issued it for ("" for getEMailNotice's), or null when it does not match.
     */
    private String useToken(Map<String, String> p) {
        JsonObject cps = cps(state);
        String name = p.get("struts.token.name");
        String token = name == null ? null : p.get(name);
        if (token == null || !cps.has("token") || !token.equals(str(cps, "token"))) {
            return null;
        }
        cps.remove("token");
        String tel = cps.has("tokenTel") ? str(cps, "tokenTel") : "";
        cps.remove("tokenTel");
        return tel;
    }

    // ---- the account state ----

    static JsonObject cps(AccountState state) {
        return state.data.getAsJsonObject("cps");
    }

    /** The account's lines (the portal's). */
    static JsonArray lines(AccountState state) {
        return state.data.getAsJsonObject("portal").getAsJsonArray("lines");
    }

    /** The account's line with this number (hyphens and the like ignored), or null. */
    static JsonObject line(AccountState state, String phone) {
        String digits = digits(phone);
        for (JsonElement e : lines(state)) {
            if (!digits.isEmpty() && digits(str(e.getAsJsonObject(), "tel")).equals(digits)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** What the CPS keeps for a line ("cps.perLine" by number): histories, month capacity, name. */
    static JsonObject perLine(AccountState state, JsonObject line) {
        JsonObject all = cps(state).getAsJsonObject("perLine");
        String tel = digits(str(line, "tel"));
        if (!all.has(tel)) {
            all.add(tel, new JsonObject());
        }
        return all.getAsJsonObject(tel);
    }

    /** Lines of groups a and b draw on the shared balances ("portal.shared"), c and d on their own. */
    static boolean shared(JsonObject line) {
        return "a".equals(str(line, "group")) || "b".equals(str(line, "group"));
    }

    /** A reserved charge is the line's "charge" (e.g. "1GB"), "chargeCount", "timing" and "payment". */
    static boolean reserved(JsonObject line) {
        return !str(line, "charge").isEmpty();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static JsonObject plan(AccountState state, String id) {
        for (JsonElement e : cps(state).getAsJsonArray("plans")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    /** When a history row happened: "time" (ISO, rows added by requests) or "daysAgo" (seed rows). */
    static LocalDateTime when(JsonObject row) {
        return row.has("time") ? LocalDateTime.parse(str(row, "time"))
                : LocalDateTime.now(TOKYO).minusDays(row.get("daysAgo").getAsLong());
    }

    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    // ---- the XML ----

    private static StringBuilder planFields(StringBuilder x, JsonObject plan) {
        for (String name : new String[] {"id", "capacity", "price", "period", "count", "timing"}) {
            el(x, name, str(plan, name));
        }
        return x;
    }

    private static StringBuilder open(int result) {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cps><result>").append(result).append("</result>");
    }

    private static String close(StringBuilder x) {
        return x.append("</cps>").toString();
    }

    private static String error(int result, String code, String message) {
        StringBuilder x = open(result);
        el(x, "system", "CPS");
        el(x, "errorCode", code);
        el(x, "errorMessage", enc(message));
        el(x, "errorCodeCps", code);
        el(x, "errorMessageCps", enc(message));
        return close(x);
    }

    private static void el(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
