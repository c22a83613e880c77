// Plain stand-in for the app's sign-in server and update server (outside servers that can't be had here):
// one JDK HTTP server on loopback that answers their endpoints from its own state. The code's host names reach it
// through the hosts file stubs/hosts, given to the JVM with -Djdk.net.hosts.file; it listens on the port the URLs
// name (81).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class HttpStandIn {

    public static final int PORT = 81;

    private final HttpServer server;

    private HttpStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on host:port; update files are served from (and kept in) dataDir. */
    public static HttpStandIn start(String host, int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        LoginEndpoints.register(server);
        UpdateEndpoints.register(server, dataDir);
        server.start();
        System.out.println("http stand-in on " + host + ":" + port);
        return new HttpStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }
}
