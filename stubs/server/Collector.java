// Stand-in for the tracking collector server that GSNTracker reports to (log_directclient.php, log_direct_debug.php).
// Run: java stubs/server/Collector.java PORT   (0 picks a free port), then start the game or tests with
// -Dgsntracker.server=http://127.0.0.1:PORT. JDK only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Collector {

    private static final List<String> FULL = Arrays.asList("INSTALL", "ACTIVE", "LOGIN", "SOURCE");
    private static final List<String> DEBUG = Arrays.asList("LOAD_START", "LOAD_SUCCESS",
            "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL", "LOGIN_FAIL");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8801;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TrackClickInstall/log_directclient.php", Collector::handle);
        server.createContext("/TrackClickInstall/log_direct_debug.php", Collector::handle);
        server.start();
        System.out.println("Collector on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange x) throws IOException {
        if (!"GET".equals(x.getRequestMethod())) {
            x.sendResponseHeaders(405, -1);
            x.close();
            return;
        }
        Map<String, String> p = new LinkedHashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        String action = p.getOrDefault("actiontype", "");
        String time = p.getOrDefault("actiontime", "");
        if (time.length() > 6) time = time.substring(time.length() - 6);
        String partner = p.getOrDefault("partnerid", ""), app = p.getOrDefault("appname", "");
        String unique = p.getOrDefault("uniqueid", "");
        String text = FULL.contains(action) ? partner + app + unique + time + action
                : "ALIVE".equals(action) ? partner + app + time + action
                : DEBUG.contains(action) ? app + unique + time + action : null;
        int result = text != null && md5(text).equals(p.get("sig")) ? 1 : 0;

        StringBuilder line = new StringBuilder(action.isEmpty() ? "?" : action);
        p.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
        System.out.println(line.append(" -> Result ").append(result));

        byte[] body = ("{\"Result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    // Some values arrive URL-encoded, others raw: a value that does not decode is kept as sent.
    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return v;
        }
    }

    // As the client digests: the text's UTF-8 bytes; lower-case hex.
    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
