import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's server, which is not here: an HTTP server on this machine that answers
 * a request for "...?/name.pak" with the file name.pak from its folder, and 404 when there is
 * none. Usage: java stubs/PackServer.java PORT FOLDER
 */
public class PackServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            File pack = new File(folder, new File(query == null ? "" : query).getName());
            byte[] body = pack.isFile() ? Files.readAllBytes(pack.toPath()) : new byte[0];
            exchange.sendResponseHeaders(pack.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(exchange.getRequestURI() + " -> " + (pack.isFile() ? pack : "404"));
        });
        server.start();
        System.out.println("PackServer on port " + args[0] + ", serving " + folder);
    }
}
