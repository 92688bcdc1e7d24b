/*
 * Stand-in for the task portal, for tests and tries only: an HTTP server on port 80 that answers the
 * app's update check, POST /service/app.aspx/ua, from the request. The entity that the request's
 * cookie v names has updates (200) when it is one of the entity ids the server is started with, and
 * none (304) otherwise. Nothing else of the portal is here.
 *
 * Start (port 80 needs root): java stubs/PortalStandIn.java ENTITY_ID...
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PortalStandIn {
    public static void main(String[] args) throws Exception {
        Set<String> withUpdates = new HashSet<>(Arrays.asList(args));
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/service/app.aspx/ua", exchange -> {
            String entity = null;
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            for (String cookie : (cookies == null ? "" : cookies).split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("v")) {
                    entity = pair[1];
                }
            }
            int status = !exchange.getRequestMethod().equals("POST") ? 405
                    : !exchange.getRequestURI().getPath().equals("/service/app.aspx/ua") ? 404
                    : withUpdates.contains(entity) ? 200 : 304;
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }
}
