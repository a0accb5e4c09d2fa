/*
 * Stand-in for the app's media web server, which is not part of this project. It serves one real
 * folder over HTTP on localhost: a request for .../directoryContents.php gets the listing page of
 * that folder, any other path gets the file, or 404. The listing page is what the app parses: its
 * text after the first '>' is XML whose element with id "directoryContents" holds the folder's
 * entries joined by ';', led by ".", ".." and directoryContents.php as a PHP directory scan
 * lists them (the app counts those three as not media).
 *
 * Run: java stubs/mediaserver/MediaServer.java FOLDER [PORT]   (PORT defaults to 8377, the port
 * of strings.xml's download_target_images and download_target_sounds)
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaServer {

    public static final int DEFAULT_PORT = 8377;
    static final String LISTING_PAGE = "directoryContents.php";

    private final Path root;
    private final HttpServer server;

    public MediaServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (path.startsWith(root) && path.getFileName() != null && path.getFileName().toString().equals(LISTING_PAGE) && Files.isDirectory(path.getParent())) {
                send(exchange, "text/html", listingPage(path.getParent()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(root) && Files.isRegularFile(path)) {
                send(exchange, "application/octet-stream", Files.readAllBytes(path));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    public static String listingPage(Path folder) throws IOException {
        String names;
        try (Stream<Path> entries = Files.list(folder)) {
            names = entries.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining(";"));
        }
        String listing = ".;..;" + LISTING_PAGE + (names.isEmpty() ? "" : ";" + names);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE div [<!ATTLIST div id ID #IMPLIED>]>\n"
                + "<div id=\"directoryContents\">" + listing.replace("&", "&amp;").replace("<", "&lt;") + "</div>\n";
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MediaServer FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new MediaServer(Paths.get(args[0]), port).start();
        System.out.println("Serving " + Paths.get(args[0]).toAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
