package scores;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the space shooter's score server, a game's server that is not rebuilt: a small
 * HTTP server on this machine. It answers the game's request
 * GET http://scores.example/submithighscore.php?game=...&name=...&score=... with "OK" and says on
 * standard output what it got. The game's JVM reaches it through the settings
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so the game's URL stays as it is.
 */
public class ScoreServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/submithighscore.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String game = "", name = "", score = "";
                String query = exchange.getRequestURI().getQuery();
                String[] pairs = query == null ? new String[0] : query.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    String[] pair = pairs[i].split("=", 2);
                    String value = pair.length > 1 ? pair[1] : "";
                    if (pair[0].equals("game")) {
                        game = value;
                    } else if (pair[0].equals("name")) {
                        name = value;
                    } else if (pair[0].equals("score")) {
                        score = value;
                    }
                }
                System.out.println("score received: game=" + game + " name=" + name + " score=" + score);
                byte[] answer = "OK".getBytes("US-ASCII");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("score server stand-in on 127.0.0.1:" + port);
    }
}
