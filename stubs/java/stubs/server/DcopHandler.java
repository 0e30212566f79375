package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the support site's DCOP pages (the DCOP host):
 * - GET …/DSS0030001BL.do: the lines page, whose HTML comments carry the markers the app reads line by line
 *   (title, error box, terms URL, join action, dss token, one dual/single list block per line with its state);
 * - GET …/kiyaku.html: the terms the app shows before joining;
 * - POST …/DSS0030002BL.do: the join of the line whose chargeStatusFlg is sent, with the page's dss token (used
 *   once); a selectable line becomes applied ("申込済") and the completion markers answer.
 * The lines are the portal's ("portal"."lines": tel, planName); their DCOP state is "dcop"."lines", by tel: the
 * list they are shown in, status, message codes, and inRange (whether a join completes in range or out of range).
 * Requests change that state. "maintenance" answers the maintenance page, "errorCode" puts that code in the lines
 * page's error box and "joinErrorCode" fails the join with that code; all off in the seed, for tests of the error
 * screens.
 */
final class DcopHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList("cs1.auone.jp");

    private static final String DIR = "/aus/au-support/dss/DSS003W001/";
    private static final String LINES = DIR + "DSS0030001BL.do";
    private static final String JOIN = DIR + "DSS0030002BL.do";
    private static final String TERMS = DIR + "kiyaku.html";
    /** Code answered for a missing, stale or reused dss token: reloading the lines page gives a fresh one. */
    private static final String TOKEN_ERROR = "msg.dss.0002";
    /** Code of a line that is already applied (the notice the app also reads on not selectable lines). */
    private static final String APPLIED = "msg.dss.0012";
    private static final Pattern FLAG =
            Pattern.compile("dssServiceDispInfo(Dual|Single)List\\[(\\d+)\\]\\.chargeStatusFlg");

    private final AccountState state;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    DcopHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        if (path.equals(LINES) && "GET".equals(exchange.getRequestMethod())) {
            lines(exchange, host);
        } else if (path.equals(JOIN) && "POST".equals(exchange.getRequestMethod())) {
            join(exchange, StandInServer.form(exchange));
        } else if (path.equals(TERMS)) {
            terms(exchange);
        } else {
            StandInServer.send(exchange, 404, "text/html", "<html><body>not found: " + path + "</body></html>");
        }
    }

    private void lines(HttpExchange exchange, String host) throws IOException {
        StringBuilder html = new StringBuilder();
        synchronized (state) {
            if (dcop().get("maintenance").getAsBoolean()) {
                maintenance(exchange);
                return;
            }
            String token = newToken();
            tokens.add(token);
            html.append("<HTML>\n<HEAD>\n<TITLE>データチャージ申込</TITLE>\n</HEAD>\n<BODY>\n");
            String errorCode = string(dcop(), "errorCode");
            if (errorCode != null) {
                html.append("<div id=\"error_box\">ご利用いただけない状態です【").append(errorCode).append("】</div>\n");
            }
            html.append("<!-- dejira_disp_change_flg=\"false\" -->\n");
            html.append("<!-- dejira_transition_control_flg=\"false\" -->\n");
            html.append("<!-- dejira_goriyou_kiyaku=\"https://").append(host).append(TERMS).append("\" -->\n");
            html.append("<!-- dss_service_disp_info action=\"").append(JOIN).append("\" -->\n");
            html.append("<!-- name=\"dss\" value=\"").append(token).append("\" -->\n");
            for (String list : new String[] {"dual", "single"}) {
                int number = 0;
                for (JsonElement e : portalLines()) {
                    String tel = e.getAsJsonObject().get("tel").getAsString();
                    JsonObject line = dcop().getAsJsonObject("lines").getAsJsonObject(tel);
                    if (line == null || !list.equals(line.get("list").getAsString())) {
                        continue;
                    }
                    String p = "<!-- dejira_" + list + "_list_";
                    String status = line.get("status").getAsString();
                    html.append(p).append("number=\"").append(++number).append("\" -->\n");
                    html.append(p).append("charge_status=\"").append(status).append("\" -->\n");
                    html.append(p).append("charge_change_flg=\"").append(selectable(status)).append("\" -->\n");
                    html.append(p).append("charge_status_flg=\"").append("申込済".equals(status)).append("\" -->\n");
                    html.append(p).append("au_tel_no=\"").append(tel).append("\" -->\n");
                    html.append(p).append("plan_packet_name=\"").append(e.getAsJsonObject().get("planName").getAsString())
                            .append("\" -->\n");
                    JsonArray messages = line.getAsJsonArray("messages");
                    for (int i = 0; i < messages.size(); i++) {
                        html.append(p).append("message_").append(i + 1).append("=\"")
                                .append(messages.get(i).getAsString()).append("\" -->\n");
                    }
                    html.append("<!-- /dejira_").append(list).append("_list_ -->\n");
                }
            }
            html.append("</BODY>\n</HTML>\n");
        }
        StandInServer.send(exchange, 200, "text/html", html.toString());
    }

    private void join(HttpExchange exchange, Map<String, String> form) throws IOException {
        synchronized (state) {
            if (dcop().get("maintenance").getAsBoolean()) {
                maintenance(exchange);
                return;
            }
            String joinError = string(dcop(), "joinErrorCode");
            if (joinError != null) {
                dataError(exchange, joinError);
                return;
            }
            if (form.get("dss") == null || !tokens.remove(form.get("dss"))) {
                StandInServer.send(exchange, 200, "text/html", "<HTML>\n<HEAD>\n<TITLE>エラー</TITLE>\n</HEAD>\n<BODY>\n"
                        + "<div id=\"error_box\">画面の有効期限が切れました【" + TOKEN_ERROR + "】</div>\n</BODY>\n</HTML>\n");
                return;
            }
            String tel = null;
            for (Map.Entry<String, String> field : form.entrySet()) {
                Matcher m = FLAG.matcher(field.getKey());
                if (m.matches() && "true".equals(field.getValue())) {
                    tel = tel(m.group(1).toLowerCase(), Integer.parseInt(m.group(2)));
                }
            }
            JsonObject line = tel == null ? null : dcop().getAsJsonObject("lines").getAsJsonObject(tel);
            if (line == null) {
                StandInServer.send(exchange, 400, "text/html", "<html><body>no line chosen</body></html>");
                return;
            }
            String status = line.get("status").getAsString();
            if ("申込済".equals(status)) {
                dataError(exchange, APPLIED);
                return;
            }
            if (!selectable(status)) {
                JsonArray messages = line.getAsJsonArray("messages");
                dataError(exchange, messages.size() > 0 ? messages.get(0).getAsString() : APPLIED);
                return;
            }
            line.addProperty("status", "申込済");
            StandInServer.send(exchange, 200, "text/html", "<HTML>\n<HEAD>\n<TITLE>受付完了</TITLE>\n</HEAD>\n<BODY>\n"
                    + "<!-- dejira_uketsuke_kanryo_message=\"" + tel + "のお申し込みを受け付けました\" -->\n"
                    + "<!-- dejira_kanryo_message_flg=\"" + line.get("inRange").getAsBoolean() + "\" -->\n"
                    + "</BODY>\n</HTML>\n");
        }
    }

    private void terms(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>ご利用規約</title></head><body>\n");
        synchronized (state) {
            for (JsonElement clause : dcop().getAsJsonArray("terms")) {
                html.append("<p>").append(clause.getAsString()).append("</p>\n");
            }
        }
        StandInServer.send(exchange, 200, "text/html", html.append("</body></html>\n").toString());
    }

    /** The number of the n-th (0-based) line of the dual or single list, as numbered on the lines page. */
    private String tel(String list, int index) {
        for (JsonElement e : portalLines()) {
            String tel = e.getAsJsonObject().get("tel").getAsString();
            JsonObject line = dcop().getAsJsonObject("lines").getAsJsonObject(tel);
            if (line != null && list.equals(line.get("list").getAsString()) && index-- == 0) {
                return tel;
            }
        }
        return null;
    }

    private JsonArray portalLines() {
        return state.data.getAsJsonObject("portal").getAsJsonArray("lines");
    }

    private static boolean selectable(String status) {
        return "選択可能".equals(status) || "追加".equals(status);
    }

    private static void maintenance(HttpExchange exchange) throws IOException {
        StandInServer.send(exchange, 200, "text/html", "<HTML>\n<HEAD>\n<TITLE>ただいまメンテナンス中です</TITLE>\n</HEAD>\n"
                + "<BODY>\n<p>ただいまメンテナンス中です。しばらくしてからご利用ください。</p>\n</BODY>\n</HTML>\n");
    }

    private static void dataError(HttpExchange exchange, String code) throws IOException {
        StandInServer.send(exchange, 200, "text/html", "<HTML>\n<HEAD>\n<TITLE>エラー</TITLE>\n</HEAD>\n<BODY>\n"
                + "<!-- dejira_data_error_message=\"お申し込みを受け付けできませんでした【" + code + "】\" -->\n</BODY>\n</HTML>\n");
    }

    private JsonObject dcop() {
        return state.data.getAsJsonObject("dcop");
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
