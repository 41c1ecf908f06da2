// Stand-in for hcmobile's crash log server, which is outside this project. It takes the multipart
// upload at any path ending in crashLog/upload on 127.0.0.1:8011 (the address res/xml/config.xml gives),
// stores each file the request holds in the folder given (default target/uploads), prints where, and
// answers {"code":100}; a request that holds no file gets {"code":101}.
// Run: java stubs/LogServer.java [folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "target/uploads");
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8011), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith("crashLog/upload")) {
                reply(exchange, 404, "{\"code\":404}");
                return;
            }
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int code = 101;
            int at = type.indexOf("boundary=");
            if (at >= 0) {
                for (String part : body.split(Pattern.quote("--" + type.substring(at + 9)))) {
                    int headEnd = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
                    if (headEnd < 0 || !name.find() || name.start() > headEnd) {
                        continue;
                    }
                    Path file = dir.resolve(System.nanoTime() + "-" + Paths.get(name.group(1)).getFileName());
                    Files.write(file, part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    System.out.println("stored upload " + file.toAbsolutePath());
                    code = 100;
                }
            }
            reply(exchange, 200, "{\"code\":" + code + "}");
        });
        server.start();
        System.out.println("log server stub listening on http://127.0.0.1:8011/, storing in " + dir.toAbsolutePath());
    }

    static void reply(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
