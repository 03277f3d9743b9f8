/*
 * An HTTP server on a free loopback port that records each request and answers it through a route
 * keyed by "METHOD path". Requests with no route get a 404 with a JSON detail. Routes can be
 * replaced at any time and are looked up per request, so a change applies to the next call. The
 * handler runs on pool threads while the tests read calls and replace routes, which is why both
 * collections are concurrent.
 */
package hu.belberix.totem;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** The tests' own HTTP server on 127.0.0.1: records every call and answers it by method and path. */
public final class FakeServer {
    /**
     * query is the raw query text, or the string "null" when there is none; auth is the
     * Authorization header, or null.
     */
    public record Call(String method, String path, String query, String auth, String body) {
    }

    public record Reply(int status, byte[] body) {
        public static Reply json(int status, String body) {
            return new Reply(status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Call, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeServer() throws IOException {
        // Port 0 picks a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler blocked on a test latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    String.valueOf(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(call);
            Reply reply = routes.getOrDefault(call.method + " " + call.path, c -> Reply.json(404, "{\"detail\":\"nincs\"}")).apply(call);
            // An empty body is sent as length -1, meaning no response body; otherwise the length
            // is fixed.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public FakeServer on(String methodAndPath, int status, String json) {
        return on(methodAndPath, call -> Reply.json(status, json));
    }

    public FakeServer on(String methodAndPath, Function<Call, Reply> answer) {
        routes.put(methodAndPath, answer);
        return this;
    }

    /** Waits for the latest call to the method and path. */
    public Call call(String methodAndPath) {
        // Keeps the last matching call and waits up to Ui.waitFor's 15 s before failing; calls
        // recorded earlier in the test also count, which is why tests clear calls first.
        return Ui.await(methodAndPath, () -> calls.stream().filter(c -> (c.method + " " + c.path).equals(methodAndPath)).reduce((a, b) -> b));
    }

    public void stop() {
        server.stop(0);
    }
}
