// Stand-in for the track hosts, which can't be reached here: an HTTPS server on 127.0.0.1:443
// (stubs/hosts maps both host names to it) that answers each request with 200 and hands it on as a
// line: Host header, path and query, then User-Agent. Its key is stubs/track.p12.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.function.Consumer;
import javax.net.ssl.SSLContext;

public class TrackServer {

    public static HttpsServer start(Consumer<String> onPing) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            onPing.accept(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "stubs/track.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        start(System.out::println);
    }
}
