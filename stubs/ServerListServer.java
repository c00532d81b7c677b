/*
 * Stand-in for the server-list API (a host that can't be had). `java stubs/ServerListServer.java`
 * from the project's root serves stubs/servers.json on 127.0.0.1:8787, also a listed remote.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServerListServer {
    public static void main(String[] args) throws Exception {
        byte[] body = Files.readAllBytes(Paths.get("stubs/servers.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        server.createContext("/api.php", exchange -> {
            boolean found = "action=get_all_servers".equals(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving the server list on http://127.0.0.1:8787/api.php?action=get_all_servers");
    }
}
