/*
 * Plain stand-in for the CAS server and the CAS-protected business service, on this machine only
 * (127.0.0.1). It is not CAS: it does just what AuthenticationHelper calls, written from the
 * helper's own paths, form fields, status codes and response patterns.
 *
 * Start: java stubs/CasStandIn.java PORT USERNAME PASSWORD
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasStandIn {

    private static final String TICKETS = "/cas/rest/tickets";
    private static final String LOGIN = "/cas/login";
    private static final String SERVICE_TICKET_URI = "/shirocas";
    private static final String SESSION_COOKIE = "DASCSESSIONID";

    private final String base;
    private final String username;
    private final String password;
    /**
     * Tickets and sessions here stay valid until the process ends, unlike CAS, where they expire
     * after a configured time.
     */
    private final Set<String> ticketGrantingTickets = ConcurrentHashMap.newKeySet();
    // service ticket -> the service it was issued for
    private final Map<String, String> serviceTickets = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private CasStandIn(int port, String username, String password) {
        this.base = "http://localhost:" + port;
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        CasStandIn standIn = new CasStandIn(port, args[1], args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("CAS stand-in listening on " + standIn.base);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(method) && TICKETS.equals(path)) {
            Map<String, String> form = parseForm(body);
            String user = form.get("username");
            String pass = form.get("password");
            if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
                send(exchange, 400, "<html><body><h3>error.authentication.credentials.missing</h3></body></html>");
            } else if (!username.equals(user) || !password.equals(pass)) {
                send(exchange, 400, "<html><body><h3>error.authentication.credentials.bad</h3></body></html>");
            } else {
                String tgt = "TGT-" + UUID.randomUUID();
                ticketGrantingTickets.add(tgt);
                // Unlike the CAS REST API, which also names the new ticket URL in a Location
                // header of the 201, this stub gives it only in the HTML form.
                send(exchange, 201, "<html><body><h1>TGT Created</h1><form action=\"" + base + TICKETS + "/" + tgt
                        + "\" method=\"POST\">Service:<input type=\"text\" name=\"service\" value=\"\"></form></body></html>");
            }
        } else if ("POST".equals(method) && path.startsWith(TICKETS + "/")) {
            String service = parseForm(body).get("service");
            if (!ticketGrantingTickets.contains(path.substring(TICKETS.length() + 1)) || service == null) {
                send(exchange, 404, "TGT not found");
                return;
            }
            String st = "ST-" + UUID.randomUUID();
            serviceTickets.put(st, service);
            send(exchange, 200, st);
        } else if ("GET".equals(method) && LOGIN.equals(path)) {
            // Only GET is handled at this path. Unlike CAS, which takes credentials in a POST to
            // its login page, a POST here falls through to the session check and, with no session,
            // gets 401.
            send(exchange, 200, "<html><body><h2>CAS stand-in login</h2><form method=\"POST\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\"></form></body></html>");
        } else if ("POST".equals(method) && SERVICE_TICKET_URI.equals(path)) {
            String ticket = parseForm(body).get("ticket");
            String service = ticket == null ? null : serviceTickets.remove(ticket);
            if (!(base + SERVICE_TICKET_URI).equals(service)) {
                redirect(exchange, base + LOGIN);
                return;
            }
            if (liveSession(exchange) == null) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            }
            redirect(exchange, base + "/");
        } else if (liveSession(exchange) != null) {
            send(exchange, 200, method + " " + exchange.getRequestURI() + "\n" + body);
        } else if ("GET".equals(method)) {
            redirect(exchange, base + LOGIN + "?service="
                    + URLEncoder.encode(base + exchange.getRequestURI(), "UTF-8"));
        } else {
            send(exchange, 401, "not authenticated");
        }
    }

    private String liveSession(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split("[;,]")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.contains(pair[1])) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
