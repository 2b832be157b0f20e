package camserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the webcams server, which can't be had here. It serves what a folder holds:
 * GET /cams answers {"items":[{"name":…,"url":…,"pic":…}, …]} from the folder's cameras.txt, one
 * camera a line as name, page url and image file, separated by tabs, each "pic" pointing at this
 * server's own address; GET /cams?lang=LL answers from cameras-LL.txt instead when the folder has
 * it; GET /FILE answers that file of the folder, 404 when it is missing.
 * Run: java stubs/camserver/CameraServer.java PORT FOLDER
 */
public class CameraServer {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // A proxied request names the absolute URI; only its path and query count here.
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            boolean cams = path.equals("/cams");
            File local = new File(folder, "cameras-" + query.replaceFirst("^lang=", "") + ".txt");
            String listName = query.matches("lang=[a-z]+") && local.isFile() ? local.getName() : "cameras.txt";
            File file = new File(folder, cams ? listName : new File(path).getName());
            boolean found = file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (cams && found) {
                body = list(new String(body, StandardCharsets.UTF_8), server.getAddress().getPort());
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static byte[] list(String cameras, int port) {
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (String line : cameras.split("\n")) {
            String[] fields = line.trim().split("\t");
            if (fields.length < 3) {
                continue;
            }
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"name\":").append(quote(fields[0]))
                    .append(",\"url\":").append(quote(fields[1]))
                    .append(",\"pic\":").append(quote("http://127.0.0.1:" + port + "/" + fields[2]))
                    .append("}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Camera server on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
