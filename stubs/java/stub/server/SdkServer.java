package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the SDK server (a game's server, not rebuilt here). It answers Ipv6SupportApi's
 * getIpMsg with the caller's address as ip and, as oaid_cert, the text of
 * &lt;package&gt;.cert.pem from the folder it is given. It listens on a free loopback port.
 */
public class SdkServer {

    public static HttpServer start(File certDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/ip/msg", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String packageName = query == null ? "" : URLDecoder.decode(
                    query.replaceAll(".*package_name=([^&]*).*", "$1"), "UTF-8");
            File cert = new File(certDir, packageName + ".cert.pem");
            JsonObject content = new JsonObject();
            content.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            content.addProperty("oaid_cert", cert.isFile()
                    ? new String(Files.readAllBytes(cert.toPath()), StandardCharsets.UTF_8) : "");
            JsonObject resp = new JsonObject();
            resp.add("content", content);
            byte[] body = resp.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
