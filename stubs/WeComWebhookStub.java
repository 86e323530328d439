// Stand-in for the WeCom group-robot webhook, for local runs only: not the real service.
// Start: java stubs/WeComWebhookStub.java [port]   (listens on localhost, default port 8089)
// Takes POST /cgi-bin/webhook/send?key=K with a markdown message, prints its content to stdout
// and answers {"errcode":0,"errmsg":"ok"}; a bad request gets a non-zero errcode and an errmsg.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeComWebhookStub {

    private static final int MAX_CONTENT_BYTES = 4096;
    private static final Pattern KEY = Pattern.compile("(^|&)key=[^&]+");
    private static final Pattern MSGTYPE = Pattern.compile("\"msgtype\"\\s*:\\s*\"markdown\"");
    private static final Pattern CONTENT = Pattern.compile(
            "\"markdown\"\\s*:\\s*\\{\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cgi-bin/webhook/send", WeComWebhookStub::handle);
        server.start();
        System.out.println("WeCom webhook stand-in on http://localhost:" + port + "/cgi-bin/webhook/send?key=local");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher content = CONTENT.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 1, "only POST is accepted");
        } else if (query == null || !KEY.matcher(query).find()) {
            // Any non-empty key passes here; the real WeCom webhook checks the key against an
            // existing robot and rejects unknown keys with a non-zero errcode.
            answer(exchange, 2, "missing webhook key");
        } else if (!MSGTYPE.matcher(body).find() || !content.find()) {
            // Only markdown is accepted here, while the real webhook also takes other message
            // types such as text, image and news.
            answer(exchange, 3, "body must be msgtype markdown with a markdown.content string");
        } else {
            String text = unescape(content.group(1));
            if (text.getBytes(StandardCharsets.UTF_8).length > MAX_CONTENT_BYTES) {
                answer(exchange, 4, "markdown.content exceeds " + MAX_CONTENT_BYTES + " bytes");
            } else {
                System.out.println(text);
                System.out.println("----------");
                answer(exchange, 0, "ok");
            }
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(e);
            }
        }
        return sb.toString();
    }

    private static void answer(HttpExchange exchange, int errcode, String errmsg) throws IOException {
        byte[] out = ("{\"errcode\":" + errcode + ",\"errmsg\":\"" + errmsg + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
