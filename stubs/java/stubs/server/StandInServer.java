package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.net.AndroidHttpsConnections;

/**
 * Stand-in for the service's servers: one program serving every host the app names, HTTPS on 127.0.0.1:443 and
 * HTTP on 127.0.0.1:80. Each request goes to the handler registered for its Host header; all handlers share one
 * AccountState seeded from stubs/account.json. The hosts reach it through stubs/hosts (-Djdk.net.hosts.file) and
 * its certificate (stubs/standin.p12) is trusted through stubs/truststore.p12 (-Djavax.net.ssl.trustStore).
 * Tests call start() in their own JVM (it also installs stubs.net.AndroidHttpsConnections); main() runs it alone.
 */
public final class StandInServer {
    private static final String PASSWORD = "standin";
    private static StandInServer instance;

    public final AccountState state;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();

    private StandInServer(AccountState state) {
        this.state = state;
        SignInHandler signIn = new SignInHandler(state);
        for (String host : SignInHandler.HOSTS) {
            hosts.put(host, signIn);
        }
        PortalHandler.HOSTS.forEach(host -> hosts.put(host, new PortalHandler(state)));
        UpdateXmlHandler.HOSTS.forEach(host -> hosts.put(host, new UpdateXmlHandler(state)));
        hosts.put(VersionXmlHandler.HOST, new VersionXmlHandler(state));
        WebPageHandler.HOSTS.forEach(host -> hosts.put(host, new WebPageHandler(state)));
        CpsHandler.HOSTS.forEach(host -> hosts.put(host, new CpsHandler(state)));
        hosts.put(PaymentHandler.HOST, new PaymentHandler(state));
        TicketHandler.HOSTS.forEach(host -> hosts.put(host, new TicketHandler(state)));
        DcopHandler.HOSTS.forEach(host -> hosts.put(host, new DcopHandler(state)));
    }

    /** Adds or replaces the handler for a host. */
    public void register(String host, HttpHandler handler) {
        hosts.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /**
     * Starts the server once per JVM and returns it. Under Robolectric each sandbox has its own copy of this class:
     * only the first one listens, a later sandbox gets an instance that does not (its requests reach the first).
     */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) {
            File dir = new File(System.getProperty("stubs.dir", "stubs"));
            StandInServer server = new StandInServer(AccountState.load(new File(dir, "account.json")));
            if (System.getProperty("stubs.server.listening") == null) {
                server.listen(new File(dir, "standin.p12"));
                System.setProperty("stubs.server.listening", "true");
            }
            AndroidHttpsConnections.install();
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:443 (https) and :80 (http)");
    }

    private void listen(File keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Listens where the hosts file sends the hosts (127.0.0.1 in stubs/hosts).
        InetAddress loopback = InetAddress.getByName("portal.example");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this::route);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler = hosts.get(host);
            if (handler == null) {
                send(exchange, 404, "text/plain", "no stand-in for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- helpers for the handlers ----

    /** Query parameters of the request, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /** Form parameters of a POST body (application/x-www-form-urlencoded), decoded. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
