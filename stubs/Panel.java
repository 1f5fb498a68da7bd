// Stand-in for the app's panel server (api/app_config.php, api/quick_test.php), on the JDK HttpServer, loopback only.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Panel {
    public final HttpServer server;
    public volatile String version;
    public volatile String apkUrl;
    private final SshRoute accounts;
    private final SecureRandom random = new SecureRandom();

    public Panel(int port, String version, String apkUrl, SshRoute accounts) throws IOException {
        this.version = version;
        this.apkUrl = apkUrl;
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/app_config.php", ex ->
                reply(ex, "{\"version\":\"" + this.version + "\",\"apk_url\":\"" + this.apkUrl + "\"}"));
        server.createContext("/api/quick_test.php", ex -> {
            String user = "Teste" + (1000 + random.nextInt(9000));
            String pass = Integer.toString(100000 + random.nextInt(900000));
            accounts.addAccount(user, pass);
            reply(ex, "{\"username\":\"" + user + "\",\"password\":\"" + pass + "\"}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
