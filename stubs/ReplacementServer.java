// Replacement for the two hosts that the app calls and that can't be reached here: the test files
// of www.ovh.net (http, port 80) and the address service api.myip.com (https, port 443), both on
// this machine's loopback. Argument: the PKCS12 key store (password changeit) with the server's key.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer {
    private static final Pattern FILE = Pattern.compile("/files/(\\d+)([KMG])io\\.dat");

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/files/", ReplacementServer::file);
            server.createContext("/", ReplacementServer::address);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Replacement server on 127.0.0.1:80 and :443");
    }

    /** GET streams as many bytes as the name gives (100Mio: 100 MiB); POST reads the whole body. */
    private static void file(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            long received = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
            send(exchange, 200, "received " + received + " bytes\n");
            return;
        }
        Matcher name = FILE.matcher(exchange.getRequestURI().getPath());
        if (!name.matches()) {
            send(exchange, 404, "no such file\n");
            return;
        }
        long size = Long.parseLong(name.group(1)) << (10 * ("KMG".indexOf(name.group(2)) + 1));
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = size; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        }
    }

    /** The caller's address, as JSON. */
    private static void address(HttpExchange exchange) throws IOException {
        // Only the ip field is sent, with no content type; the public address service also answers
        // with the country and its code.
        send(exchange, 200, "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
