/*
 * Tests ApiClient against loopback servers: raw sockets that never answer, and FakeServer for real
 * replies. They cover falling back to the offline cache with trimming to the initial limits,
 * retrying plain http over https only after a connection error, turning refusals into messages,
 * and keeping a downloaded update only when its SHA-256 matches.
 */
package hu.belberix.totem.data;

import hu.belberix.totem.FakeServer;
import hu.belberix.totem.FakeServer.Reply;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under the client's jobs: cache fallback, https retry, error details and the update check. */
class ApiClientTest {
    private static String deadServer() throws IOException {
        // The port is free when bound and closed again on return, so connecting to the returned
        // URL is expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    void offlineLoadsFallBackToTheCacheTrimmedToTheInitialLimits(@TempDir Path home) throws Exception {
        // The client resolves its cache under user.home.
        System.setProperty("user.home", home.toString());
        StringBuilder json = new StringBuilder("{\"events\":[");
        // 100 events and 50 people, with ids counting from 0.
        for (int i = 0; i < 100; i++) json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append('}');
        json.append("],\"people\":[");
        for (int i = 0; i < 50; i++) json.append(i == 0 ? "" : ",").append("{\"id\":").append(i).append('}');
        Path cache = home.resolve(".vendor-client/history-snapshot.json");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, json.append("]}"));
        ApiClient client = new ApiClient(deadServer(), "tok");

        HistorySnapshot initial = client.loadInitialSnapshotWithCache();
        // Trimmed to 80 events and 40 people, keeping the first ones: index 79 still holds id 79.
        assertEquals(List.of(80, 40, 79), List.of(initial.events.size(), initial.people.size(), initial.events.get(79).id));
        assertTrue(client.lastStatus().startsWith("Offline cache használatban. Szerverhiba:"), client.lastStatus());
        // The full load returns the whole cache.
        HistorySnapshot full = client.loadFullSnapshotWithCache();
        assertEquals(List.of(100, 50), List.of(full.events.size(), full.people.size()));
        assertTrue(client.lastStatus().startsWith("Teljes adat offline cache-ből."));

        Files.delete(cache);
        // With no cache and no server, the result is an empty snapshot.
        assertEquals(0, client.loadInitialSnapshotWithCache().events.size());
        assertTrue(client.lastStatus().startsWith("Nincs elérhető adat:"));
    }

    @Test
    void plainHttpIsRetriedOverHttpsOnlyAfterAConnectionError() throws Exception {
        List<Integer> firstBytes = new CopyOnWriteArrayList<>();
        // Records the first byte of each connection and closes without answering, so every request
        // fails at the connection.
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) try (Socket connection = socket.accept()) {
                        firstBytes.add(connection.getInputStream().read());
                    }
                } catch (IOException closed) {
                }
            });
            acceptor.start();
            assertThrows(IOException.class, () -> new ApiClient("http://127.0.0.1:" + socket.getLocalPort()).loadClientInfo());
            // The first attempt is plain HTTP, whose first byte is the G of GET; the last starts
            // with 0x16, the TLS handshake record type.
            assertEquals((int) 'G', firstBytes.get(0));
            assertEquals(0x16, firstBytes.get(firstBytes.size() - 1), "TLS handshake on the https retry");
            firstBytes.clear();
            // Without a scheme, only https attempts are expected.
            assertThrows(IOException.class, () -> new ApiClient("127.0.0.1:" + socket.getLocalPort()).login("anna@example.hu", "titok"));
        }
        assertTrue(!firstBytes.isEmpty() && firstBytes.stream().allMatch(b -> b == 0x16), "a scheme-less base is https only: " + firstBytes);

        FakeServer server = new FakeServer().on("GET /api/client-info", 500, "{}");
        // An HTTP error status is not retried: one call, and the message is just the status.
        assertEquals("HTTP 500", assertThrows(IOException.class, () -> new ApiClient(server.url()).loadClientInfo()).getMessage());
        assertEquals(1, server.calls.size());
        server.stop();
    }

    @Test
    void refusalsShowTheServersDetail() throws Exception {
        // The detail field becomes the message; extra fields are ignored.
        FakeServer server = new FakeServer().on("POST /api/auth/login", 403, "{\"detail\":\"Hibás jelszó\",\"code\":7}");
        ApiClient client = new ApiClient(server.url());
        assertEquals("Hibás jelszó", assertThrows(IOException.class, () -> client.login("a", "b")).getMessage());
        server.on("POST /api/auth/login", 403, "");
        // An empty body leaves only the status as the message.
        assertEquals("HTTP 403", assertThrows(IOException.class, () -> client.login("a", "b")).getMessage());
        server.on("POST /api/auth/login", 502, "Rossz átjáró");
        // A body that is not JSON becomes the message as it stands.
        assertEquals("Rossz átjáró", assertThrows(IOException.class, () -> client.login("a", "b")).getMessage());
        server.stop();
    }

    @Test
    void updateIsKeptOnlyWhenItsSha256Matches() throws Exception {
        byte[] update = "PK frissítés".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(update));
        FakeServer server = new FakeServer().on("GET /api/client/download", call -> new Reply(200, update));
        ApiClient client = new ApiClient(server.url());
        // The hash is compared regardless of hex case.
        Path downloaded = client.downloadUpdate(sha.toUpperCase());
        assertArrayEquals(update, Files.readAllBytes(downloaded));
        Files.delete(downloaded);
        // A wrong first byte, an empty hash and null all fail with the same message.
        for (String wrong : new String[]{"00" + sha.substring(2), "", null}) {
            assertEquals("A letöltött frissítés ellenőrzése sikertelen.",
                    assertThrows(IOException.class, () -> client.downloadUpdate(wrong)).getMessage());
        }
        server.on("GET /api/client/download", 404, "{}");
        // A 404 fails with the status message before any hash check.
        assertEquals("HTTP 404", assertThrows(IOException.class, () -> client.downloadUpdate(sha)).getMessage());
        server.stop();
    }
}
