package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote substance registry that
 * <code>gov.nih.ncats.renderer.RendererWrapper</code> asks for a substance's JSON record
 * (<code>GET &lt;base&gt;&lt;id&gt;/</code>). It serves, on loopback, the records it holds as
 * files <code>&lt;id&gt;.json</code> in one folder: the last segment of any GET path is the id;
 * an unknown id answers 404.
 */
public class SubstanceRegistry {

    /**
     * Starts serving the records of the folder on the loopback port (0 = any free port).
     */
    public static HttpServer start(int port, final Path folder) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        Path file = folder.resolve(id + ".json");
        int status = 404;
        byte[] body = ("no record " + id + "\n").getBytes("UTF-8");
        if (id.length() > 0 && Files.isRegularFile(file)) {
            status = 200;
            body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Serves a folder of records: <code>SubstanceRegistry &lt;port&gt; &lt;folder&gt;</code>.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("usage: SubstanceRegistry <port> <folder of <id>.json records>");
            return;
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]).toAbsolutePath().normalize());
        System.out.println("registry at http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/");
    }
}
