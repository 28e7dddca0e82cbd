package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Kinetic SDK's API-key server (authorize and mark), on 127.0.0.1. Like any
 * licence server that can't be had here, it refuses every key: each request gets 401. Point the
 * SDK at it with the system property kinetic.server=http://127.0.0.1:&lt;port&gt;.
 */
public final class KineticServerStandIn {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public KineticServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/sdk/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            requests.incrementAndGet();
        });
        server.start();
    }

    /**
     * Runs the stand-in on the given port, 8086 by default.
     */
    public static void main(String[] args) throws IOException {
        new KineticServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
