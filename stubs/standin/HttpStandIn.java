// Stand-in for what the app reaches over HTTP and cannot be had here (a TTGO receiver, the position
// endpoint, the APK download server, Pico endpoints, SondeHub): a small HTTP server on this
// machine's loopback that answers each path with the status and body it is handed, 404 elsewhere,
// and records the bodies POSTed or PUT to it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();

    public HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // The receiver's address as the app takes it: loopback and port.
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void answer(String path, int status, byte[] body) {
        answers.put(path, new Object[]{status, body});
    }

    public void answer(String path, int status, String body) {
        answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    // The bodies received by method and path, e.g. received("PUT /recovery"), oldest first.
    public List<String> received(String methodAndPath) {
        return received.computeIfAbsent(methodAndPath, key -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        if (method.equals("POST") || method.equals("PUT")) {
            received(method + " " + path).add(new String(request, StandardCharsets.UTF_8));
        }
        Object[] answer = answers.get(path);
        int status = answer == null ? 404 : (Integer) answer[0];
        byte[] body = answer == null ? new byte[0] : (byte[]) answer[1];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // java -cp target/classes standin.HttpStandIn PORT PATH FILE [PATH FILE ...]
    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i + 1 < args.length; i += 2) {
            standIn.answer(args[i], 200, Files.readAllBytes(Paths.get(args[i + 1])));
        }
        System.out.println("HTTP stand-in on " + standIn.host());
    }
}
