package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Stand-in for the hosts of the app's web content, whose files are stubs/web/ (the "webpagedata" tree:
 * common/error.xml, the error texts, and web/..., pages):
 * - content.example: app/webpagedata/web.zip, that tree packed as the app downloads it, encrypted with the
 *   zipPhrase of "portal.versions.downloadZipFile" in stubs/account.json (none when it is empty);
 * - webpage.example: app/webpagedata/PATH, each file as it is (the logged-out screen's
 *   web/appTop/sampleAppTop.html).
 */
final class WebPageHandler implements HttpHandler {
    static final List<String> HOSTS = Arrays.asList("content.example", "webpage.example");
    private static final String ROOT = "/app/webpagedata/";

    private final AccountState state;
    private final Path dir = new File(System.getProperty("stubs.dir", "stubs"), "web").toPath().toAbsolutePath();

    WebPageHandler(AccountState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("content.example") && path.equals(ROOT + "web.zip")) {
            send(exchange, "application/zip", zip());
            return;
        }
        Path file = path.startsWith(ROOT) ? dir.resolve(path.substring(ROOT.length())).normalize() : null;
        if (host.equals("webpage.example") && file != null && file.startsWith(dir) && Files.isRegularFile(file)) {
            String name = file.getFileName().toString();
            send(exchange, name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".xml") ? "application/xml; charset=utf-8"
                    : name.endsWith(".js") ? "text/javascript; charset=utf-8"
                    : name.endsWith(".css") ? "text/css; charset=utf-8" : "application/octet-stream",
                    Files.readAllBytes(file));
            return;
        }
        StandInServer.send(exchange, 404, "text/plain", "not found: " + path);
    }

    /** Every file under stubs/web/, by its path there, encrypted when the state names a zipPhrase. */
    private byte[] zip() throws IOException {
        String phrase;
        synchronized (state) {
            JsonObject zipFile = state.data.getAsJsonObject("portal").getAsJsonObject("versions")
                    .getAsJsonObject("downloadZipFile");
            phrase = zipFile.has("zipPhrase") ? zipFile.get("zipPhrase").getAsString() : "";
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, phrase.isEmpty() ? null : phrase.toCharArray())) {
            for (Path file : files) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(dir.relativize(file).toString().replace(File.separatorChar, '/'));
                if (!phrase.isEmpty()) {
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                zip.putNextEntry(parameters);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
