package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the billing service's payment page (topup.example/payment?id=...), where redirectPayment
 * (CpsHandler) sends the in-app web view. Nobody pays here: the page answers "unpaid" and returns to
 * .../ChargePlanNGResultNormal, unless a test has called payNext(); then the payment is settled, the charge applied
 * to the account state and the page returns to .../ChargePlanOKResultNormal. Applying a charge: timing "2" reserves
 * it on the line (the portal's charge, chargeCount, timing, payment); any other timing adds the plan's capacity x
 * count to the "added" GB of the balances the line draws on (the portal's shared or the line's own), moves
 * "addedExpires" to the plan's period (days) from now if later, and adds a row to the line's charge history.
 */
public final class PaymentHandler implements HttpHandler {
    static final String HOST = "topup.example";
    static final String URL = "https://topup.example/payment";
    private static final String PAY = "stubs.payment.pay";

    private final AccountState state;

    PaymentHandler(AccountState state) {
        this.state = state;
    }

    /**
     * Makes the next payment page load pay. Kept in a system property so that it reaches the listening server from
     * any Robolectric sandbox.
     */
    public static void payNext() {
        System.setProperty(PAY, "true");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/payment")) {
            StandInServer.send(exchange, 404, "text/plain", "not found: " + exchange.getRequestURI().getPath());
            return;
        }
        String id = StandInServer.query(exchange).get("id");
        boolean paid;
        synchronized (state) {
            JsonObject payments = CpsHandler.cps(state).getAsJsonObject("payments");
            JsonObject payment = payments == null || id == null || !payments.has(id) ? null : payments.getAsJsonObject(id);
            if (payment == null || !"open".equals(CpsHandler.str(payment, "status"))) {
                StandInServer.send(exchange, 404, "text/html", "<html><body>no such open payment</body></html>");
                return;
            }
            paid = "true".equals(System.clearProperty(PAY));
            if (paid) {
                apply(payment);
            }
            payment.addProperty("status", paid ? "paid" : "unpaid");
        }
        StandInServer.redirect(exchange, CpsHandler.RESULT_PAGE
                + (paid ? "ChargePlanOKResultNormal" : "ChargePlanNGResultNormal") + "?id=" + id);
    }

    private void apply(JsonObject payment) {
        JsonObject cps = CpsHandler.cps(state);
        JsonObject line = CpsHandler.line(state, CpsHandler.str(payment, "tel"));
        JsonObject plan = CpsHandler.plan(state, CpsHandler.str(payment, "planId"));
        String count = CpsHandler.str(payment, "count");
        String timing = CpsHandler.str(payment, "timing");
        if ("2".equals(timing)) {
            line.addProperty("charge", CpsHandler.str(plan, "capacity") + "GB");
            line.addProperty("chargeCount", Integer.parseInt(count));
            line.addProperty("timing", CpsHandler.str(cps.getAsJsonObject("timings"), timing));
            line.addProperty("payment", CpsHandler.str(cps, "paymentMethod"));
            return;
        }
        // The added data of the balances the line draws on, kept until the plan's period (days) from now or later.
        JsonObject balances = CpsHandler.shared(line) ? state.data.getAsJsonObject("portal").getAsJsonObject(
                "true".equals(CpsHandler.str(line, "uq")) ? "sharedUq" : "shared") : line;
        LocalDateTime now = LocalDateTime.now(CpsHandler.TOKYO).withNano(0);
        DateTimeFormatter expiryFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
        String before = CpsHandler.str(balances, "addedExpires");
        boolean live = before.isEmpty() || now.isBefore(LocalDateTime.parse(before, expiryFormat));
        BigDecimal n = new BigDecimal(count);
        BigDecimal capacity = new BigDecimal(CpsHandler.str(plan, "capacity")).multiply(n);
        BigDecimal added = live && balances.has("added") ? balances.get("added").getAsBigDecimal() : BigDecimal.ZERO;
        balances.addProperty("added", added.add(capacity));
        String expiry = now.plusDays(Long.parseLong(CpsHandler.str(plan, "period"))).format(expiryFormat);
        if (!live || before.compareTo(expiry) < 0) {
            balances.addProperty("addedExpires", expiry);
        }

        JsonObject row = new JsonObject();
        row.addProperty("time", now.toString());
        row.addProperty("kind", "1");
        row.addProperty("capacity", capacity.stripTrailingZeros().toPlainString());
        row.addProperty("price", new BigDecimal(CpsHandler.str(plan, "price")).multiply(n).toPlainString());
        row.addProperty("period", CpsHandler.str(plan, "period"));
        row.addProperty("payment", CpsHandler.str(cps, "paymentMethod"));
        row.addProperty("fromType", "1");
        JsonObject perLine = CpsHandler.perLine(state, line);
        if (!perLine.has("charges")) {
            perLine.add("charges", new JsonArray());
        }
        perLine.getAsJsonArray("charges").add(row);
    }
}
