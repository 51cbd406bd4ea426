/*
 * Stand-in for the ad service, which can't be had here: a small HTTP server on this machine that
 * answers fun=judgeAdvert with the advert it was started with (code 0), or code 1 when it has none.
 * Run: java stubs/AdServer.java <port> [title content [expire, seconds since 1970]]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdServer {
    public static volatile int requests;

    public static HttpServer start(int port, String title, String content, long expire) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/server.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String answer = "{}";
            if (query != null && query.contains("fun=judgeAdvert")) {
                requests++;
                answer = title == null ? "{\"code\":1,\"expire\":" + expire + "}"
                        : "{\"code\":0,\"title\":" + quote(title) + ",\"content\":" + quote(content) + ",\"expire\":" + expire + "}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null,
                args.length > 3 ? Long.parseLong(args[3]) : 0);
    }
}
