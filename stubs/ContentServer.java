/*
 * A stand-in for the content server that the game's sync (DataFetcher) talks to; the real one
 * can't be had here. Run: java stubs/ContentServer.java [port]  (127.0.0.1, port 8765 by default).
 * Under /plain and /secure: /list answers a listing built from the request's ca and oi, /image a
 * small blank PNG of the requested w, 16 high (8 for an "ai" image). Answers under /secure are XORed with the codec's key.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class ContentServer {
    static final byte[] KEY = "blocks".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ContentServer::serve);
        server.start();
        System.out.println("content stand-in on 127.0.0.1:" + port);
    }

    static void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        boolean secure = path.startsWith("/secure/");
        byte[] body = null;
        if (secure || path.startsWith("/plain/")) {
            if (path.endsWith("/list")) {
                body = listing(query.get("ca"), query.get("oi")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/image")) {
                int height = query.containsKey("ai") ? 8 : 16;
                BufferedImage image = new BufferedImage(Integer.parseInt(query.get("w")), height, BufferedImage.TYPE_INT_RGB);
                image.getGraphics().fillRect(0, 0, image.getWidth(), height);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        for (int i = 0; secure && i < body.length; i++) {
            body[i] ^= KEY[i % KEY.length];
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /*
     * Header: category|option|title|-|-|-|record count|version. A category of 0 asks the server to
     * pick one: it names 5. Records: type|title|ii image|ai image, "-1" for none. Then item ids.
     */
    static String listing(String ca, String oi) {
        String category = "0".equals(ca) ? "5" : ca;
        String id = category + "o" + oi;
        return category + "|" + oi + "|Blocks " + id + "|-|-|-|3|1\n"
                + "1|First " + id + "|-1|" + id + "a0\n"
                + "1|Second " + id + "|" + id + "i1|" + id + "a1\n"
                + "2|Third " + id + "|" + id + "i2|-1\n"
                + id + "x1|" + id + "x2\n";
    }
}
