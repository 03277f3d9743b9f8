/*
 * Client-side access to the history API: login and register, license status, client info, proposal
 * submission, snapshots with an on-disk cache, and update download with a SHA-256 check. String
 * requests go through sendWithFallback and file downloads through sendFileWithFallback. Both try
 * the configured base and, for an http base, its https counterpart, and record whichever base
 * answered in effectiveBase. downloadSnapshot keeps the raw body in lastRawSnapshot, which
 * writeCache later saves, so a cache write only makes sense right after a successful download.
 * Each snapshot load sets lastStatus, which callers read through lastStatus().
 */
package hu.belberix.totem.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class ApiClient
{
    /**
     * Limits for the quick first load. A cached snapshot is trimmed to these same limits when used
     * as its fallback.
     */
    private static final int INITIAL_EVENT_LIMIT = 80;
    private static final int INITIAL_PERSON_LIMIT = 40;
    private final String apiBase;
    private final HttpClient httpClient;
    private final String authToken;
    /**
     * Starts as apiBase. After that it holds the base that last returned any response, including
     * error statuses, and is used only in status text.
     */
    private String effectiveBase;
    /**
     * Holds the raw body of the last 2xx snapshot download and is empty until one happens.
     * writeCache writes exactly this text.
     */
    private String lastRawSnapshot = "";
    private String lastStatus = "Kapcsolódás...";

    public ApiClient(String baseUrl)
    {
        // An empty token means no Authorization header is sent.
        this(baseUrl, "");
    }

    public ApiClient(String baseUrl, String token)
    {
        apiBase = stripTrailingSlash(withScheme(baseUrl));
        effectiveBase = apiBase;
        authToken = token == null ? "" : token.trim();
        httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    }

    /**
     * Credentials are escaped into the JSON body. A non-2xx reply throws with the server's
     * "detail" text when requireSuccess can find it.
     */
    public AuthSession login(String email, String password) throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/auth/login", "POST",
                "{\"email\":\"" + escapeJson(email) + "\",\"password\":\"" + escapeJson(password) + "\"}");
        requireSuccess(response);
        return SnapshotParser.parseAuthSession(response.body());
    }

    public AuthSession register(String displayName, String email, String password) throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/auth/register", "POST",
                "{\"display_name\":\"" + escapeJson(displayName) + "\",\"email\":\"" + escapeJson(email)
                        + "\",\"password\":\"" + escapeJson(password) + "\"}");
        requireSuccess(response);
        return SnapshotParser.parseAuthSession(response.body());
    }

    /**
     * Sends the bearer token when one was given. The server decides whose license is reported.
     */
    public LicenseInfo loadLicense() throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/license/status", "GET", null);
        requireSuccess(response);
        return SnapshotParser.parseLicense(response.body());
    }

    /**
     * Tries three sources in order: a live download with the initial limits, then the cache, then
     * an empty snapshot. It never throws, and it does not write the cache.
     */
    public HistorySnapshot loadInitialSnapshotWithCache()
    {
        try
        {
            HistorySnapshot snapshot = downloadSnapshot(INITIAL_EVENT_LIMIT, INITIAL_PERSON_LIMIT);
            lastStatus = "Minimális adatok betöltve: " + effectiveBase;
            return snapshot;
        }
        catch (Exception error)
        {
            try
            {
                // The cache may hold the full data set, so it is cut to the same size the live
                // path would return.
                HistorySnapshot cached = trim(readCache(), INITIAL_EVENT_LIMIT, INITIAL_PERSON_LIMIT);
                lastStatus = "Offline cache használatban. Szerverhiba: " + error.getMessage();
                return cached;
            }
            catch (Exception ignored)
            {
                lastStatus = "Nincs elérhető adat: " + error.getMessage();
                return new HistorySnapshot();
            }
        }
    }

    public HistorySnapshot loadFullSnapshotWithCache()
    {
        try
        {
            // Both limits are 2000. The raw body then becomes the cache content.
            HistorySnapshot snapshot = downloadSnapshot(2000, 2000);
            // Only the full download writes the cache. A failed write keeps the snapshot just
            // downloaded.
            try
            {
                writeCache();
            }
            catch (IOException ignored)
            {
            }
            lastStatus = "Teljes adatcsomag betöltve: " + effectiveBase;
            return snapshot;
        }
        catch (Exception error)
        {
            try
            {
                // Unlike the initial load, the cached data is returned untrimmed.
                HistorySnapshot cached = readCache();
                lastStatus = "Teljes adat offline cache-ből. Szerverhiba: " + error.getMessage();
                return cached;
            }
            catch (Exception ignored)
            {
                lastStatus = "A teljes adatcsomag nem érhető el: " + error.getMessage();
                return new HistorySnapshot();
            }
        }
    }

    public String lastStatus()
    {
        return lastStatus;
    }

    public void submitEventProposal(String yearText, String title, String description, String sourceUrl)
            throws IOException, InterruptedException
    {
        // Each text field is escaped, and a null field becomes "". The text block ends with a
        // newline, which JSON allows.
        postProposal("""
                {"kind":"event","payload":{"year_text":"%s","title":"%s","description":"%s","source_url":"%s"}}
                """.formatted(escapeJson(yearText), escapeJson(title), escapeJson(description), escapeJson(sourceUrl)));
    }

    public void submitPersonProposal(String name, String years, String summary, String sourceUrl)
            throws IOException, InterruptedException
    {
        // The years text is sent as a JSON array of strings built by yearsJson, not as one string.
        postProposal("""
                {"kind":"person","payload":{"name":"%s","years":%s,"summary":"%s","source_url":"%s"}}
                """.formatted(escapeJson(name), yearsJson(years), escapeJson(summary), escapeJson(sourceUrl)));
    }

    public void submitEventEdit(int originalId, String yearText, String title, String description, String sourceUrl)
            throws IOException, InterruptedException
    {
        // original_id is written as a bare number through %d.
        postProposal("""
                {"kind":"event_edit","payload":{"original_id":%d,"year_text":"%s","title":"%s","description":"%s","source_url":"%s"}}
                """.formatted(originalId, escapeJson(yearText), escapeJson(title), escapeJson(description), escapeJson(sourceUrl)));
    }

    public void submitPersonEdit(int originalId, String name, String years, String summary, String sourceUrl)
            throws IOException, InterruptedException
    {
        postProposal("""
                {"kind":"person_edit","payload":{"original_id":%d,"name":"%s","years":%s,"summary":"%s","source_url":"%s"}}
                """.formatted(originalId, escapeJson(name), yearsJson(years), escapeJson(summary), escapeJson(sourceUrl)));
    }

    public ClientInfo loadClientInfo() throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/client-info", "GET", null);
        // Unlike requireSuccess, the exception carries only the status code, not the body.
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IOException("HTTP " + response.statusCode());
        return SnapshotParser.parseClientInfo(response.body());
    }

    /**
     * Whenever it throws after receiving a response, the downloaded file is deleted. On success
     * the caller owns the returned temp file.
     */
    public Path downloadUpdate(String expectedSha256) throws IOException, InterruptedException
    {
        // This file may be replaced by sendFileWithFallback after a failed attempt, so the path
        // actually written comes from response.body().
        Path target = Files.createTempFile("Vendor-Client-Update-", ".zip");
        HttpResponse<Path> response = sendFileWithFallback("/api/client/download", target);
        if (response.statusCode() < 200 || response.statusCode() >= 300)
        {
            Files.deleteIfExists(response.body());
            throw new IOException("HTTP " + response.statusCode());
        }
        Path downloaded = response.body();
        String actual = sha256(downloaded);
        // A missing expected checksum is treated as a failed verification.
        if (expectedSha256 == null || expectedSha256.isBlank() || !actual.equalsIgnoreCase(expectedSha256))
        {
            Files.deleteIfExists(downloaded);
            throw new IOException("A letöltött frissítés ellenőrzése sikertelen.");
        }
        return downloaded;
    }

    private HistorySnapshot downloadSnapshot(int eventLimit, int personLimit) throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/snapshot?limit_events=" + eventLimit
                + "&limit_people=" + personLimit, "GET", null);
        // lastRawSnapshot is set only after the status check, so an error body never reaches the
        // cache.
        if (response.statusCode() < 200 || response.statusCode() >= 300) throw new IOException("HTTP " + response.statusCode());
        lastRawSnapshot = response.body();
        return SnapshotParser.parse(lastRawSnapshot);
    }

    private void postProposal(String body) throws IOException, InterruptedException
    {
        HttpResponse<String> response = sendWithFallback("/api/proposals", "POST", body);
        if (response.statusCode() < 200 || response.statusCode() >= 300)
            throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
    }

    /**
     * Only an IOException moves on to the next base. Any HTTP status, including 4xx or 5xx, is
     * returned as-is, and InterruptedException propagates at once. Every method other than POST is
     * sent as GET.
     */
    private HttpResponse<String> sendWithFallback(String path, String method, String body)
            throws IOException, InterruptedException
    {
        IOException lastError = null;
        for (String base : baseCandidates())
        {
            try
            {
                HttpRequest.Builder builder = HttpRequest.newBuilder()
                        .uri(URI.create(base + path))
                        .timeout(Duration.ofSeconds(15));
                if (!authToken.isBlank()) builder.header("Authorization", "Bearer " + authToken);
                if ("POST".equals(method))
                {
                    builder.header("Content-Type", "application/json; charset=utf-8")
                            .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
                }
                else builder.GET();
                HttpResponse<String> response = httpClient.send(builder.build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                effectiveBase = base;
                return response;
            }
            catch (IOException error)
            {
                lastError = error;
            }
        }
        // baseCandidates always contains apiBase, so reaching this line means at least one attempt
        // failed and lastError is set.
        throw lastError == null ? new IOException("Nem sikerült kapcsolódni az API-hoz.") : lastError;
    }

    /**
     * Example: the body {"detail":"Bad password"} throws "Bad password". The extraction stops at
     * the next quote, so an escaped quote inside the detail cuts it short. A body without the
     * marker is used whole, and a blank body gives "HTTP 401" or whichever code came back.
     */
    private void requireSuccess(HttpResponse<String> response) throws IOException
    {
        if (response.statusCode() >= 200 && response.statusCode() < 300) return;
        String detail = response.body();
        int markerIndex = detail.indexOf("\"detail\":\"");
        if (markerIndex >= 0)
        {
            int start = markerIndex + "\"detail\":\"".length();
            int end = detail.indexOf('"', start);
            if (end > start) detail = detail.substring(start, end);
        }
        throw new IOException(detail.isBlank() ? "HTTP " + response.statusCode() : detail);
    }

    /**
     * This sends no Authorization header. The 5-minute timeout covers the whole file transfer.
     */
    private HttpResponse<Path> sendFileWithFallback(String endpoint, Path targetFile)
            throws IOException, InterruptedException
    {
        IOException lastError = null;
        Path attemptTarget = targetFile;
        for (String base : baseCandidates())
        {
            try
            {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(base + endpoint))
                        .timeout(Duration.ofMinutes(5))
                        .GET()
                        .build();
                HttpResponse<Path> response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(attemptTarget));
                effectiveBase = base;
                return response;
            }
            catch (IOException error)
            {
                lastError = error;
                // The partial file is removed and a fresh temp file is made for the next base. On
                // success, the returned path can therefore differ from targetFile.
                Files.deleteIfExists(attemptTarget);
                attemptTarget = Files.createTempFile("Vendor-Client-Update-", ".zip");
            }
        }
        // The temp file made after the last failed attempt is never used.
        Files.deleteIfExists(attemptTarget);
        throw lastError == null ? new IOException("Nem sikerült letölteni a frissítést.") : lastError;
    }

    // The configured base first, then for a plain http base the same host over https.
    private List<String> baseCandidates()
    {
        List<String> candidates = new ArrayList<>();
        candidates.add(apiBase);
        if (apiBase.startsWith("http://"))
            candidates.add("https://" + apiBase.substring("http://".length()));
        return candidates;
    }

    private void writeCache() throws IOException
    {
        Path path = cachePath();
        // The parent directory is created first, so the first write on a new machine succeeds.
        Files.createDirectories(path.getParent());
        Files.writeString(path, lastRawSnapshot, StandardCharsets.UTF_8);
    }

    private HistorySnapshot readCache() throws IOException
    {
        // Throws if the file is missing, and the callers treat that as having no cache.
        return SnapshotParser.parse(Files.readString(cachePath(), StandardCharsets.UTF_8));
    }

    /**
     * Copies the leading items into new lists and keeps generated_at. For example, 120 cached
     * events give the first 80, and null lists become empty.
     */
    private HistorySnapshot trim(HistorySnapshot snapshot, int eventLimit, int personLimit)
    {
        HistorySnapshot result = new HistorySnapshot();
        result.generated_at = snapshot.generated_at;
        result.events = snapshot.events == null ? new ArrayList<>()
                : new ArrayList<>(snapshot.events.subList(0, Math.min(eventLimit, snapshot.events.size())));
        result.people = snapshot.people == null ? new ArrayList<>()
                : new ArrayList<>(snapshot.people.subList(0, Math.min(personLimit, snapshot.people.size())));
        return result;
    }

    private Path cachePath()
    {
        // The cache lives in a fixed file under the user's home directory.
        return Path.of(System.getProperty("user.home"), ".vendor-client", "history-snapshot.json");
    }

    private String withScheme(String url)
    {
        // A scheme-less URL gets https here, so the login and the token never go out as plain http.
        if (url == null || url.isBlank()) return "https://api.example";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return "https://" + url;
    }

    private String stripTrailingSlash(String url)
    {
        String value = url;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private String yearsJson(String yearsText)
    {
        // Example: " 1848, ,1849" gives ["1848","1849"]. Blank parts are skipped, and null or
        // blank input gives [].
        String[] parts = yearsText == null ? new String[0] : yearsText.split(",");
        StringBuilder years = new StringBuilder("[");
        boolean first = true;
        for (String part : parts)
        {
            String year = part.trim();
            if (year.isEmpty()) continue;
            if (!first) years.append(',');
            years.append('"').append(escapeJson(year)).append('"');
            first = false;
        }
        return years.append(']').toString();
    }

    private String escapeJson(String value)
    {
        if (value == null) return "";
        StringBuilder result = new StringBuilder(value.length() + 16);
        for (int index = 0; index < value.length(); index++)
        {
            char character = value.charAt(index);
            switch (character)
            {
                case '\\' -> result.append("\\\\");
                case '"' -> result.append("\\\"");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    if (character < 0x20) result.append(String.format("\\u%04x", (int) character));
                    else result.append(character);
                }
            }
        }
        return result.toString();
    }

    private String sha256(Path path) throws IOException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = Files.newInputStream(path))
            {
                // Hashes the file in 1 MiB chunks, so the whole file is never loaded into memory.
                // read returns -1 at the end of the stream, which ends the loop.
                byte[] buffer = new byte[1024 * 1024];
                int read;
                while ((read = stream.read(buffer)) >= 0) digest.update(buffer, 0, read);
            }
            // Returns lowercase hex, 64 characters for a SHA-256 digest.
            return HexFormat.of().formatHex(digest.digest());
        }
        catch (NoSuchAlgorithmException error)
        {
            throw new IOException("SHA-256 nem érhető el.", error);
        }
    }
}
