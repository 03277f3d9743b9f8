/*
 * Turns JSON text into plain data objects: a history snapshot of events and people, client version
 * info, an authentication session and a license record. Each entry point runs the nested Json
 * reader over the whole text, which builds a tree of LinkedHashMaps, ArrayLists, Strings, Longs,
 * Doubles, Booleans and nulls. The fields are then copied out by key through the small coercion
 * helpers. Missing or mistyped fields fall back to empty strings, zero, false, null or empty lists
 * instead of failing. Text whose structure the reader cannot follow raises an exception instead.
 */
package hu.belberix.totem.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SnapshotParser {
    /**
     * Holds only static methods and is never instantiated.
     */
    private SnapshotParser() {
    }

    /**
     * A root that is not a JSON object yields an empty snapshot rather than an error. That covers
     * an array, a scalar, and null or empty input, which the reader returns as null.
     */
    static HistorySnapshot parse(String json) {
        Object parsed = new Json(json).parseValue();
        if (!(parsed instanceof Map<?, ?> root)) {
            return new HistorySnapshot();
        }
        HistorySnapshot snapshot = new HistorySnapshot();
        snapshot.generated_at = stringValue(root.get("generated_at"));
        snapshot.events = parseEvents(root.get("events"));
        snapshot.people = parsePeople(root.get("people"));
        return snapshot;
    }

    /**
     * Returns the raw tree for shapes that no typed parser covers; null or empty input gives null.
     */
    static Object parseAny(String json) {
        return new Json(json).parseValue();
    }

    static ClientInfo parseClientInfo(String json) {
        Object parsed = new Json(json).parseValue();
        ClientInfo info = new ClientInfo();
        if (!(parsed instanceof Map<?, ?> root)) {
            return info;
        }
        info.version = stringValue(root.get("version"));
        info.announcement = stringValue(root.get("announcement"));
        info.publishedAt = stringValue(root.get("published_at"));
        info.downloadUrl = stringValue(root.get("download_url"));
        info.sha256 = stringValue(root.get("sha256"));
        // Only a real JSON true counts here, so the string "true" leaves downloadAvailable false.
        info.downloadAvailable = booleanValue(root.get("download_available"));
        return info;
    }

    static AuthSession parseAuthSession(String json) {
        Object parsed = new Json(json).parseValue();
        AuthSession session = new AuthSession();
        if (!(parsed instanceof Map<?, ?> root)) {
            return session;
        }
        session.token = stringValue(root.get("token"));
        session.sessionExpiresAt = stringValue(root.get("session_expires_at"));
        // The nested license goes through the same mapping as parseLicense, so a missing license
        // still yields a LicenseInfo with every field at its default.
        session.license = parseLicenseValue(root.get("license"));
        return session;
    }

    static LicenseInfo parseLicense(String json) {
        return parseLicenseValue(new Json(json).parseValue());
    }

    /**
     * weekly_limit and weekly_remaining stay null when absent or unreadable, so callers can tell
     * an absent value from zero. id and weekly_used fall back to 0 instead.
     */
    private static LicenseInfo parseLicenseValue(Object parsed) {
        LicenseInfo license = new LicenseInfo();
        if (!(parsed instanceof Map<?, ?> root)) {
            return license;
        }
        license.id = intValue(root.get("id"));
        license.email = stringValue(root.get("email"));
        license.displayName = stringValue(root.get("display_name"));
        license.licenseType = stringValue(root.get("license_type"));
        license.licenseLabel = stringValue(root.get("license_label"));
        license.licenseStatus = stringValue(root.get("license_status"));
        license.licenseExpiresAt = stringValue(root.get("license_expires_at"));
        license.schoolName = stringValue(root.get("school_name"));
        license.valid = booleanValue(root.get("valid"));
        license.canSearch = booleanValue(root.get("can_search"));
        license.canEdit = booleanValue(root.get("can_edit"));
        license.weeklyLimit = nullableIntValue(root.get("weekly_limit"));
        license.weeklyUsed = intValue(root.get("weekly_used"));
        license.weeklyRemaining = nullableIntValue(root.get("weekly_remaining"));
        return license;
    }

    /**
     * Array items that are not objects are skipped, so the list can be shorter than the JSON
     * array, but the order is kept.
     */
    private static List<HistoryEvent> parseEvents(Object raw) {
        List<HistoryEvent> events = new ArrayList<>();
        if (!(raw instanceof List<?> list)) {
            return events;
        }
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                continue;
            }
            HistoryEvent event = new HistoryEvent();
            event.id = intValue(map.get("id"));
            event.year_text = stringValue(map.get("year_text"));
            // year_int stays null when absent, while year_text falls back to an empty string.
            event.year_int = nullableIntValue(map.get("year_int"));
            event.title = stringValue(map.get("title"));
            event.description = stringValue(map.get("description"));
            event.source_url = stringValue(map.get("source_url"));
            events.add(event);
        }
        return events;
    }

    private static List<HistoryPerson> parsePeople(Object raw) {
        List<HistoryPerson> people = new ArrayList<>();
        if (!(raw instanceof List<?> list)) {
            return people;
        }
        // Array items that are not objects are skipped here as well.
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                continue;
            }
            HistoryPerson person = new HistoryPerson();
            person.id = intValue(map.get("id"));
            person.name = stringValue(map.get("name"));
            person.summary = stringValue(map.get("summary"));
            person.source_url = stringValue(map.get("source_url"));
            // Each item is turned into text, so 1848 becomes "1848", 1848.0 becomes "1848.0" and
            // null becomes "".
            person.years = parseStrings(map.get("years"));
            people.add(person);
        }
        return people;
    }

    /**
     * A value that is not a list gives an empty list, never null.
     */
    private static List<String> parseStrings(Object raw) {
        List<String> result = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                result.add(stringValue(item));
            }
        }
        return result;
    }

    /**
     * Null becomes "" and anything else goes through String.valueOf, so a parsed 5 gives "5" and
     * true gives "true".
     */
    private static String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static int intValue(Object value) {
        Integer result = nullableIntValue(value);
        return result == null ? 0 : result;
    }

    /**
     * Numbers are narrowed with intValue, so a Double 3.9 gives 3. A string must parse whole: "42"
     * gives 42, while "4x" and " 42" give null. Blank strings, booleans, maps and lists also give
     * null.
     */
    private static Integer nullableIntValue(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String string && !string.isBlank()) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only a Boolean true gives true; null, strings and numbers all give false.
     */
    private static boolean booleanValue(Object value) {
        return value instanceof Boolean bool && bool;
    }

    /** Minimal, lenient JSON reader producing maps, lists, strings, numbers and booleans. */
    private static final class Json {
        private final String text;
        /**
         * This is the shared read cursor. Each parse method starts with index on its first
         * character and leaves it just past what it consumed.
         */
        private int index;

        private Json(String text) {
            this.text = text == null ? "" : text;
        }

        /**
         * Dispatches on the first non-whitespace character. Anything unmatched, including digits
         * and '-', goes to parseNumber. Reaching the end of the text returns null.
         */
        private Object parseValue() {
            skipWhitespace();
            if (index >= text.length()) {
                return null;
            }
            char current = text.charAt(index);
            if (current == '{') {
                return parseObject();
            }
            if (current == '[') {
                return parseArray();
            }
            if (current == '"') {
                return parseString();
            }
            if (current == 't' || current == 'f') {
                return parseBoolean();
            }
            // A value starting with n is read as null, and the cursor skips the four letters of
            // that word.
            if (current == 'n') {
                index += 4;
                return null;
            }
            return parseNumber();
        }

        /**
         * LinkedHashMap keeps keys in document order. A repeated key keeps its first position but
         * takes the last value. Commas between members are optional, since the loop only consumes
         * one when it is present.
         */
        private Map<String, Object> parseObject() {
            Map<String, Object> result = new LinkedHashMap<>();
            // Steps over the opening brace that parseValue has already seen.
            index++;
            skipWhitespace();
            while (index < text.length() && text.charAt(index) != '}') {
                String key = parseString();
                skipWhitespace();
                expect(':');
                Object value = parseValue();
                result.put(key, value);
                skipWhitespace();
                if (index < text.length() && text.charAt(index) == ',') {
                    index++;
                    skipWhitespace();
                }
            }
            // If the text ran out before '}', expect throws here.
            expect('}');
            return result;
        }

        /**
         * Works like parseObject: a missing comma is tolerated, and running out of text before ']'
         * throws in expect.
         */
        private List<Object> parseArray() {
            List<Object> result = new ArrayList<>();
            index++;
            skipWhitespace();
            while (index < text.length() && text.charAt(index) != ']') {
                result.add(parseValue());
                skipWhitespace();
                if (index < text.length() && text.charAt(index) == ',') {
                    index++;
                    skipWhitespace();
                }
            }
            expect(']');
            return result;
        }

        /**
         * Expects index on the opening quote and reads up to the next unescaped quote. Text that
         * ends before a closing quote returns what was read so far.
         */
        private String parseString() {
            expect('"');
            StringBuilder builder = new StringBuilder();
            while (index < text.length()) {
                char current = text.charAt(index++);
                if (current == '"') {
                    break;
                }
                if (current == '\\' && index < text.length()) {
                    char escaped = text.charAt(index++);
                    switch (escaped) {
                        case '"' -> builder.append('"');
                        case '\\' -> builder.append('\\');
                        case '/' -> builder.append('/');
                        case 'b' -> builder.append('\b');
                        case 'f' -> builder.append('\f');
                        case 'n' -> builder.append('\n');
                        case 'r' -> builder.append('\r');
                        case 't' -> builder.append('\t');
                        case 'u' -> builder.append(parseUnicode());
                        // An unknown escape keeps the escaped character itself, so \q gives q.
                        default -> builder.append(escaped);
                    }
                } else {
                    builder.append(current);
                }
            }
            return builder.toString();
        }

        private char parseUnicode() {
            String hex = text.substring(index, Math.min(index + 4, text.length()));
            index += Math.min(4, hex.length());
            return (char) Integer.parseInt(hex, 16);
        }

        /**
         * Anything that does not start with "true" is taken as false, and five characters are
         * skipped.
         */
        private Boolean parseBoolean() {
            if (text.startsWith("true", index)) {
                index += 4;
                return true;
            }
            index += 5;
            return false;
        }

        /**
         * Consumes the longest run of digits, signs, dots and e/E. A dot or an exponent gives a
         * Double, anything else a Long, so "12" gives 12L and "1e3" gives 1000.0.
         */
        private Number parseNumber() {
            int start = index;
            while (index < text.length()) {
                char current = text.charAt(index);
                if ((current < '0' || current > '9') && current != '-' && current != '+' && current != '.' && current != 'e' && current != 'E') {
                    break;
                }
                index++;
            }
            String number = text.substring(start, index);
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            return Long.parseLong(number);
        }

        private void skipWhitespace() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
                index++;
            }
        }

        /**
         * Skips whitespace on both sides, so callers need not trim around punctuation. The error
         * message reports the cursor offset.
         */
        private void expect(char expected) {
            skipWhitespace();
            if (index >= text.length() || text.charAt(index) != expected) {
                throw new IllegalArgumentException("JSON parse error at " + index + ", expected " + expected);
            }
            index++;
            skipWhitespace();
        }
    }
}
