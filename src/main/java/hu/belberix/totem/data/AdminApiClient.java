/*
 * Reads and edits server data for an admin: the overview (announcement, client version, pending
 * proposals, scrape progress) and the full snapshot, plus reviews, event and person saves, client
 * settings and scrape start. Every call goes through send, which appends the token as a query
 * parameter and sends any non-GET body as JSON. request adds the status check and generic parsing
 * via SnapshotParser.parseAny. overview() then walks the parsed maps with the lenient helpers
 * object, number and string, which turn missing or mistyped values into an empty map, 0 or "".
 * Request bodies are assembled as strings, with each text field passed through json().
 */
package hu.belberix.totem.data;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public final class AdminApiClient
{
    /**
     * Always carries a scheme and no trailing slash, because paths starting with "/" are appended
     * directly to it.
     */
    private final String base;
    private final String token;
    private final HttpClient http;

    public AdminApiClient(String rawBase, String rawToken)
    {
        String value = rawBase == null || rawBase.isBlank() ? "https://api.example" : rawBase.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) value = "https://" + value;
        base = value.replaceAll("/+$", "");
        // A null token becomes empty, and send still appends an empty "token=" parameter.
        token = rawToken == null ? "" : rawToken.trim();
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    }

    public AdminOverview overview() throws Exception
    {
        Map<?, ?> root = object(request("GET", "/api/admin/overview", null));
        AdminOverview result = new AdminOverview();
        result.announcement = string(root.get("announcement"));
        result.clientVersion = string(root.get("client_version"));
        // If "pending" is missing or not a list, the pending list stays empty.
        if (root.get("pending") instanceof List<?> pending)
        {
            for (Object item : pending)
            {
                Map<?, ?> raw = object(item);
                AdminProposal proposal = new AdminProposal();
                proposal.id = number(raw.get("id"));
                proposal.kind = string(raw.get("kind"));
                proposal.createdAt = string(raw.get("created_at"));
                if (raw.get("payload") instanceof Map<?, ?> payload)
                    payload.forEach((key, value) -> proposal.payload.put(String.valueOf(key), value));
                result.pending.add(proposal);
            }
        }
        // If "scrape" is missing, it becomes Map.of(), so running is false, percent is 0 and the
        // message is "".
        Map<?, ?> scrape = object(root.get("scrape"));
        result.scrapeRunning = Boolean.TRUE.equals(scrape.get("running"));
        // number() truncates decimals, so a percent of 42.9 is stored as 42.
        result.scrapePercent = number(scrape.get("percent"));
        result.scrapeMessage = string(scrape.get("message"));
        return result;
    }

    public HistorySnapshot snapshot() throws Exception
    {
        // Uses send directly so the body can go to SnapshotParser.parse, not parseAny, with both
        // limits raised to 10000.
        HttpResponse<String> response = send("GET", "/api/snapshot?limit_events=10000&limit_people=10000", null);
        ensureSuccess(response);
        return SnapshotParser.parse(response.body());
    }

    /**
     * A null reason is sent as "", because json() maps null to an empty string.
     */
    public void review(int id, boolean approve, String reason) throws Exception
    {
        request("POST", "/api/admin/review/" + id, "{\"action\":\"" + (approve ? "approve" : "reject")
                + "\",\"reason\":\"" + json(reason) + "\"}");
    }

    public void saveEvent(HistoryEvent event, boolean isNew) throws Exception
    {
        String body = "{\"year_text\":\"%s\",\"title\":\"%s\",\"description\":\"%s\",\"source_url\":\"%s\"}"
                .formatted(json(event.year_text), json(event.title), json(event.description), json(event.source_url));
        // isNew picks POST to the collection or PUT to the item path; event.id is only used for
        // updates.
        request(isNew ? "POST" : "PUT", isNew ? "/api/admin/events" : "/api/admin/events/" + event.id, body);
    }

    public void savePerson(HistoryPerson person, boolean isNew) throws Exception
    {
        // Builds a JSON string array by hand, so ["1848", "1849"] becomes ["1848","1849"].
        // person.years must not be null.
        StringBuilder years = new StringBuilder("[");
        for (int index = 0; index < person.years.size(); index++)
        {
            if (index > 0) years.append(',');
            years.append('"').append(json(person.years.get(index))).append('"');
        }
        years.append(']');
        String body = "{\"name\":\"%s\",\"years\":%s,\"summary\":\"%s\",\"source_url\":\"%s\"}"
                .formatted(json(person.name), years, json(person.summary), json(person.source_url));
        request(isNew ? "POST" : "PUT", isNew ? "/api/admin/people" : "/api/admin/people/" + person.id, body);
    }

    public void saveSettings(String version, String announcement) throws Exception
    {
        request("POST", "/api/admin/client-settings", "{\"version\":\"" + json(version)
                + "\",\"announcement\":\"" + json(announcement) + "\"}");
    }

    public void startScrape() throws Exception
    {
        request("POST", "/api/admin/scrape", "{}");
    }

    /**
     * Shared write path: a non-2xx status throws before any parsing. overview() uses the parsed
     * value, and the save methods discard it.
     */
    private Object request(String method, String path, String body) throws Exception
    {
        HttpResponse<String> response = send(method, path, body);
        ensureSuccess(response);
        return SnapshotParser.parseAny(response.body());
    }

    private HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException
    {
        // Uses "&" when the path already has a query, so the snapshot URL ends
        // "limit_people=10000&token=…".
        String separator = path.contains("?") ? "&" : "?";
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path
                + separator + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(30));
        // GET sends no body. Any other method sends JSON, and a null body goes out as "{}".
        if ("GET".equals(method)) builder.GET();
        else builder.header("Content-Type", "application/json; charset=utf-8")
                .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body, StandardCharsets.UTF_8));
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * The exception message holds the status code and the whole response body.
     */
    private void ensureSuccess(HttpResponse<String> response) throws IOException
    {
        if (response.statusCode() < 200 || response.statusCode() >= 300)
            throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
    }

    /**
     * A null or non-map value yields an empty immutable map, so later get calls return null
     * instead of throwing.
     */
    private Map<?, ?> object(Object value)
    {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    private int number(Object value)
    {
        return value instanceof Number number ? number.intValue() : 0;
    }

    private String string(Object value)
    {
        // Non-null values go through String.valueOf, so the number 3 becomes "3".
        return value == null ? "" : String.valueOf(value);
    }

    private String json(String text)
    {
        // Null becomes an empty string, so the JSON gets "" instead of null.
        if (text == null) return "";
        StringBuilder result = new StringBuilder();
        for (char character : text.toCharArray())
        {
            switch (character)
            {
                case '\\' -> result.append("\\\\");
                case '"' -> result.append("\\\"");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> result.append(character < 0x20 ? String.format("\\u%04x", (int) character) : character);
            }
        }
        return result.toString();
    }
}
