/*
 * A stand-in for the campus portal gateway that the app signs in to: a small HTTP server on
 * 127.0.0.1 that serves a portal page and answers the app's JSONP login and logout requests.
 * It is no real gateway; it keeps its accounts from the command line and who is online in memory.
 *
 *   java stubs/PortalGateway.java <port> <user MAC> <AC IP> <AC name> <account>=<password> ...
 *
 * e.g. java stubs/PortalGateway.java 8801 a0b1c2d3e4f5 10.0.0.1 campus-ac ,1,2021001@cmcc=secret
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request goes through handle, which answers only GET and routes by path and the c and a
 * query parameters: login and logout reply with JSONP wrapping a result and msg object, and the
 * three page paths without c return a form of hidden fields built from the caller's address and
 * the command-line MAC, AC IP and AC name. A successful login adds wlan_user_ip to a shared set
 * and logout removes it, so a second login from an IP that is still online fails.
 */
public final class PortalGateway {
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> onlineIps = ConcurrentHashMap.newKeySet();
    private final String userMac;
    private final String acIp;
    private final String acName;

    private PortalGateway(String[] args) {
        userMac = args[1];
        acIp = args[2];
        acName = args[3];
        for (int i = 4; i < args.length; i++) {
            String[] accountAndPassword = args[i].split("=", 2);
            passwords.put(accountAndPassword[0], accountAndPassword[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/PortalGateway.java <port> <user MAC> <AC IP> <AC name> <account>=<password> ...");
            System.exit(2);
        }
        PortalGateway gateway = new PortalGateway(args);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", gateway::handle);
        server.start();
        System.out.println("portal gateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String callback = query.getOrDefault("callback", "callback");
        String action = "Portal".equals(query.get("c")) ? query.get("a") : null;
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "method not allowed");
        } else if ("/eportal/".equals(path) && "login".equals(action)) {
            reply(exchange, 200, "application/javascript", callback + "(" + login(query) + ")");
        } else if ("/eportal/".equals(path) && "logout".equals(action)) {
            reply(exchange, 200, "application/javascript", callback + "(" + logout(query) + ")");
        } else if (query.get("c") == null && Set.of("/", "/eportal/", "/eportal/index.jsp").contains(path)) {
            reply(exchange, 200, "text/html", portalPage(exchange.getRemoteAddress().getAddress().getHostAddress()));
        } else {
            reply(exchange, 404, "text/plain", "no such page or request");
        }
    }

    private String login(Map<String, String> query) {
        String ip = query.getOrDefault("wlan_user_ip", "");
        String password = passwords.get(query.getOrDefault("user_account", ""));
        if (ip.isEmpty()) {
            return json("0", "缺少 wlan_user_ip");
        }
        if (onlineIps.contains(ip)) {
            return json("0", "IP " + ip + " 已在线");
        }
        if (password == null || !password.equals(query.get("user_password"))) {
            return json("0", Base64.getEncoder().encodeToString("Authentication fail".getBytes(StandardCharsets.UTF_8)));
        }
        onlineIps.add(ip);
        return json("1", "认证成功，" + ip + " 已接入网络");
    }

    private String logout(Map<String, String> query) {
        String ip = query.getOrDefault("wlan_user_ip", "");
        if (onlineIps.remove(ip)) {
            return json("1", ip + " 注销成功");
        }
        return json("0", "IP " + ip + " 不在线");
    }

    private String portalPage(String callerIp) {
        return "<html><head><meta charset=\"utf-8\"><title>校园网认证</title></head><body><form action=\"/eportal/\">\n"
            + hidden("wlan_user_ip", callerIp) + hidden("wlan_user_mac", userMac)
            + hidden("wlan_ac_ip", acIp) + hidden("wlan_ac_name", acName)
            + "</form></body></html>\n";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">\n";
    }

    private static String json(String result, String message) {
        return "{\"result\":\"" + result + "\",\"msg\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8),
                keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
