/*
 * Local stand-in for the app's web services (*.service.example, named in DatePresenter), which are
 * not reachable here. The app reaches it through the JVM proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests carry absolute URIs and are
 * routed on host and path. Answers come from a data file (default stubs/server/data.json):
 *   history  "on this day": {"<MM-dd today>": [...], "<MM-dd next day>": [...]}, entries from
 *            data "history" by "MM-dd", or its "*" list for a day not listed
 *   app_ad   data "app_ad" (an array), honored data "honored", version data "version"
 *   img      cdn.service.example/app/idays_android/img/*.png: a plain coloured PNG (the ad and
 *            banner pictures)
 *   feedback a small HTML page; device_token takes a form POST, keeps it, answers {"ok":1}
 * Anything else is 404.
 * Run: java stubs/server/standin/ServiceStandIn.java [port] [data file]   (port 0 = any free port)
 * In-process: ServiceStandIn.start(port) / start(port, dataFile), ServiceStandIn.stop().
 */

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServiceStandIn {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The key format of the history answer, the same as DateHelper.getFormatedDate(ctx, cal, false). */
    public static final DateTimeFormatter HISTORY_KEY = DateTimeFormatter.ofPattern("MM-dd");

    private static HttpServer server;
    private static Map<String, String> data;
    private static Map<String, String> history;
    private static volatile Map<String, String> lastDeviceToken;

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("ServiceStandIn listening on 127.0.0.1:" + s.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** Port 0 takes any free port; the bound one is start(...).getAddress().getPort(). */
    public static synchronized HttpServer start(int port, String dataFile) throws IOException {
        data = members(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        history = members(data.get("history"));
        lastDeviceToken = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServiceStandIn::handle);
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The form fields of the last device_token POST, or null when none came since start. */
    public static Map<String, String> lastDeviceToken() {
        return lastDeviceToken;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String route = host + uri.getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("GET") && route.equals("history.service.example/app/idays/on_this_day")) {
            LocalDate today = LocalDate.now();
            String day1 = today.format(HISTORY_KEY);
            String day2 = today.plusDays(1).format(HISTORY_KEY);
            reply(exchange, "application/json", "{\"" + day1 + "\":" + historyOf(day1)
                    + ",\"" + day2 + "\":" + historyOf(day2) + "}");
        } else if (method.equals("GET") && route.equals("cdn.service.example/app/idays_android/app_ad/v2")) {
            reply(exchange, "application/json", data.get("app_ad"));
        } else if (method.equals("GET") && route.equals("cdn.service.example/app/idays_android/honored")) {
            reply(exchange, "application/json", data.get("honored"));
        } else if (method.equals("GET") && route.equals("cdn.service.example/app/idays_android/version")) {
            reply(exchange, "application/json", data.get("version"));
        } else if (method.equals("GET") && route.startsWith("cdn.service.example/app/idays_android/img/")
                && route.endsWith(".png")) {
            reply(exchange, "image/png", picture());
        } else if (method.equals("GET") && route.equals("feedback.service.example/app/idays_android/feedback")) {
            reply(exchange, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>Feedback</title></head><body><h1>Feedback</h1>"
                    + "<p>Tell us what you think of the app.</p></body></html>");
        } else if (method.equals("POST") && route.equals("push.service.example/app/idays_android/device_token")) {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            lastDeviceToken = Collections.unmodifiableMap(form);
            reply(exchange, "application/json", "{\"ok\":1}");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static String historyOf(String day) {
        return history.containsKey(day) ? history.get(day) : history.get("*");
    }

    /** A 400x100 PNG in one colour. */
    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E88E5));
        g.fillRect(0, 0, 400, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        reply(exchange, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The members of a JSON object, each value kept as its raw JSON text. Keys have no escapes. */
    private static Map<String, String> members(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        int i = json.indexOf('{') + 1;
        while (true) {
            while (Character.isWhitespace(json.charAt(i)) || json.charAt(i) == ',') {
                i++;
            }
            if (json.charAt(i) == '}') {
                return map;
            }
            int keyEnd = json.indexOf('"', i + 1);
            String key = json.substring(i + 1, keyEnd);
            i = json.indexOf(':', keyEnd) + 1;
            int valueEnd = valueEnd(json, i);
            map.put(key, json.substring(i, valueEnd).trim());
            i = valueEnd;
        }
    }

    /** Index just past the JSON value starting at or after i. */
    private static int valueEnd(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (int j = i; j < s.length(); j++) {
            char c = s.charAt(j);
            if (inString) {
                if (c == '\\') {
                    j++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) {
                        return j + 1;
                    }
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']' || c == ',') {
                if (depth == 0) {
                    return j;
                }
                if (c != ',' && --depth == 0) {
                    return j + 1;
                }
            }
        }
        return s.length();
    }
}
