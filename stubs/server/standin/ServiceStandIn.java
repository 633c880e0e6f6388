/*
 * Local stand-in for the app's web services (*.service.example, named in DatePresenter), which are
 * not reachable here. The app reaches it through the JVM proxy settings (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=PORT, and the same for http): a front on PORT answers an https request's
 * "CONNECT host:443" and tunnels it to a local HttpsServer, and passes a plain proxy request on to a
 * local HttpServer; both route on host (the absolute URI's or the Host header's) and path. The
 * HttpsServer's certificate, self-signed for the four service hosts, is made by the JDK's keytool in
 * target/standin/ when missing, with a trust store for the clients
 * (-Djavax.net.ssl.trustStore=target/standin/trust.p12 -Djavax.net.ssl.trustStorePassword=standin).
 * Answers come from a data file (default stubs/server/data.json):
 *   history  "on this day": {"<MM-dd today>": [...], "<MM-dd next day>": [...]}, entries from
 *            data "history" by "MM-dd", or its "*" list for a day not listed
 *   app_ad   data "app_ad" (an array), honored data "honored", version data "version"
 *   img      cdn.service.example/app/idays_android/img/*.png: a plain coloured PNG (the ad and
 *            banner pictures)
 *   feedback a small HTML page; device_token takes a form POST, keeps it, answers {"ok":1}
 * Anything else is 404.
 * Run: java stubs/server/standin/ServiceStandIn.java [port] [data file]   (port 0 = any free port)
 * In-process: ServiceStandIn.start(port) / start(port, dataFile), ServiceStandIn.stop();
 * ServiceStandIn.overTls(route) tells whether the last request of a route came over TLS.
 */

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStandIn {
    public static final String DEFAULT_DATA = "stubs/server/data.json";
    /** The key format of the history answer, the same as DateHelper.getFormatedDate(ctx, cal, false). */
    public static final DateTimeFormatter HISTORY_KEY = DateTimeFormatter.ofPattern("MM-dd");
    public static final String TRUST_STORE = "target/standin/trust.p12";
    public static final String STORE_PASSWORD = "standin";

    private static final String KEY_STORE = "target/standin/key.p12";

    private static ServerSocket front;
    private static HttpServer server;
    private static HttpsServer tls;
    private static Map<String, String> data;
    private static Map<String, String> history;
    private static volatile Map<String, String> lastDeviceToken;
    private static final Map<String, Boolean> overTls = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("ServiceStandIn listening on 127.0.0.1:" + s.getLocalPort());
    }

    public static ServerSocket start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** Port 0 takes any free port; the bound one is start(...).getLocalPort(). */
    public static synchronized ServerSocket start(int port, String dataFile) throws IOException {
        data = members(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        history = members(data.get("history"));
        lastDeviceToken = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer s : Arrays.asList(server, tls)) {
            s.createContext("/", ServiceStandIn::handle);
            s.start();
        }
        front = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
        final ServerSocket listening = front;
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    new Thread(() -> forward(client)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return front;
    }

    public static synchronized void stop() throws IOException {
        if (front != null) {
            front.close();
            server.stop(0);
            tls.stop(0);
            front = null;
        }
    }

    /** Whether the last request of the route (host and path) came over TLS, or null when none came. */
    public static Boolean overTls(String route) {
        return overTls.get(route);
    }

    /** A proxy connection: CONNECT opens a tunnel to the HttpsServer, any other request goes to the HttpServer. */
    private static void forward(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            try (Socket back = new Socket("127.0.0.1", (connect ? tls : server).getAddress().getPort())) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    back.getOutputStream().write(head.toByteArray());
                }
                new Thread(() -> pipe(in, back)).start();
                pipe(back.getInputStream(), c);
            }
        } catch (IOException closed) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    /** The HttpsServer's keys; the first start makes the key store and the trust store with keytool. */
    private static SSLContext tlsContext() throws IOException {
        try {
            if (!new File(TRUST_STORE).exists()) {
                new File(TRUST_STORE).getParentFile().mkdirs();
                keytool("-genkeypair", "-keystore", KEY_STORE, "-keyalg", "RSA", "-validity", "3650",
                        "-dname", "CN=service.example", "-ext", "SAN=dns:cdn.service.example,"
                        + "dns:history.service.example,dns:feedback.service.example,dns:push.service.example");
                keytool("-exportcert", "-keystore", KEY_STORE, "-file", "target/standin/standin.cer");
                keytool("-importcert", "-noprompt", "-keystore", TRUST_STORE, "-file", "target/standin/standin.cer");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            // Starts the JDK's TLS classes now: they fail to start once Robolectric has put Conscrypt
            // first among the providers, as it does after the tests start this.
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-alias", "standin", "-storepass", STORE_PASSWORD));
        command.addAll(Arrays.asList(args));
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start().waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed");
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
        overTls.put(route, exchange instanceof HttpsExchange);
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
