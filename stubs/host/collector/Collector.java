package collector;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the analytics collector that the touch and text-change record is posted to: an
 * HTTP server on 127.0.0.1, at the URL in the app's manifest meta-data
 * (com.norritec.analytics.COLLECTOR_URL), that prints and keeps every request it receives.
 */
public final class Collector {

    private final HttpServer server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private Collector(HttpServer server) {
        this.server = server;
    }

    /** Starts listening at the collector URL of the app's manifest. */
    public static Collector start(Context context) throws Exception {
        URI url = URI.create(context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.norritec.analytics.COLLECTOR_URL"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        Collector collector = new Collector(server);
        server.createContext(url.getPath(), collector::receive);
        server.start();
        return collector;
    }

    /** The next request received, "METHOD path?query body", waiting up to 10 s; null if none came. */
    public String next() throws InterruptedException {
        return received.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        System.out.println("collector <- " + line);
        received.add(line);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }
}
