/*
 * Stand-in for the game's web server (news and update server): a plain HTTP server on the loopback
 * address that serves the news JSON, the version number and, if given, the update zip from files
 * named on the command line.
 *
 *   java -cp ... stub.HttpStub PORT NEWS_JSON VERSION_TXT [CLIENT_ZIP]
 *
 * Paths: /news.json, /version.txt, /client.zip. Point the client at it with the launch settings
 * newsUrl=http://127.0.0.1:PORT/news.json versionUrl=http://127.0.0.1:PORT/version.txt
 * downloadUrl=http://127.0.0.1:PORT/client.zip.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class HttpStub {

    private final HttpServer server;

    /** Serves the given files (zip may be null) on 127.0.0.1:port; port 0 picks a free one. */
    public HttpStub(int port, Path news, Path version, Path zip) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/news.json", exchange -> serve(exchange, news, "application/json; charset=utf-8"));
        server.createContext("/version.txt", exchange -> serve(exchange, version, "text/plain; charset=utf-8"));
        if (zip != null) server.createContext("/client.zip", exchange -> serve(exchange, zip, "application/zip"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the file on each request, so it can be edited while the stand-in runs. */
    private static void serve(HttpExchange exchange, Path file, String type) throws IOException {
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("HttpStub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body.length + " bytes");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: stub.HttpStub PORT NEWS_JSON VERSION_TXT [CLIENT_ZIP]");
            System.exit(2);
        }
        Path zip = args.length > 3 ? Paths.get(args[3]) : null;
        HttpStub stub = new HttpStub(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), zip);
        System.out.println("HttpStub: news and update stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
