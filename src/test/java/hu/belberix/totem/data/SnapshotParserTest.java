/*
 * Feeds SnapshotParser JSON with wrong types, missing keys and the wrong shape, and checks which
 * values fall back to defaults and which input still throws. The second test does the same for the
 * licence block of a login answer and for the client info.
 */
package hu.belberix.totem.data;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The lenient reading that every server answer goes through. */
class SnapshotParserTest {
    @Test
    void missingOrMistypedFieldsGiveDefaults() {
        HistorySnapshot snapshot = SnapshotParser.parse("{\"generated_at\":\"ma\",\"events\":[7,{\"id\":3.9,\"year_int\":\"1848\","
                + "\"title\":\"A \\\"nagy\\\" \\u0151sz\"},{\"year_int\":\"4.2\"}],\"people\":[{\"years\":[1848,null,\"1849.0\"]}]}");
        assertEquals(2, snapshot.events.size());
        HistoryEvent first = snapshot.events.get(0);
        // A fractional id is cut to 3, a numeric string year becomes a number, and a missing
        // description reads as an empty string.
        assertEquals(List.of(3, 1848, "A \"nagy\" ősz", ""), List.of(first.id, first.year_int, first.title, first.description));
        assertNull(snapshot.events.get(1).year_int);
        // Years stay strings: a number becomes its text, null becomes empty, and a decimal string
        // is kept as it is.
        assertEquals(List.of("1848", "", "1849.0"), snapshot.people.get(0).years);
        assertEquals(0, SnapshotParser.parse("[1,2]").events.size());
        assertEquals(0, SnapshotParser.parse("{\"events\":{},\"people\":\"x\"}").people.size());
        assertEquals(0, SnapshotParser.parse(null).events.size());
        // Only broken syntax throws; the wrong shapes above just give empty lists.
        assertThrows(IllegalArgumentException.class, () -> SnapshotParser.parse("{\"events\":[{\"id\":1}"));
    }

    @Test
    void licenceFlagsNeedJsonTrueAndLimitsMayBeAbsent() {
        AuthSession session = SnapshotParser.parseAuthSession("{\"token\":\"t\",\"license\":{\"valid\":\"true\",\"can_edit\":true,"
                + "\"weekly_used\":null,\"weekly_remaining\":5}}");
        // valid is false because it is the string "true" rather than the JSON literal; a null
        // count reads as 0 and an absent limit stays null.
        assertFalse(session.license.valid);
        assertTrue(session.license.canEdit);
        assertNull(session.license.weeklyLimit);
        assertEquals(List.of(0, 5), List.of(session.license.weeklyUsed, session.license.weeklyRemaining));
        assertFalse(SnapshotParser.parseAuthSession("{\"token\":\"t\",\"license\":[]}").license.valid);
        assertFalse(SnapshotParser.parseClientInfo("{\"download_available\":1}").downloadAvailable);
    }
}
