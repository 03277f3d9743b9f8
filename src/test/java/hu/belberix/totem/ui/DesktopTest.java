/*
 * Drives a real HistoryDesktop against a FakeServer, making every Swing call on the event thread
 * through the Ui helpers. Each test calls open with its own edit right, events and people, then
 * opens internal windows from the toolbar. It types into their fields and reads back result rows,
 * detail text, button states or the JSON posted to the proposals endpoint. The desktop that open
 * creates is disposed after every test, so each test must call open first.
 */
package hu.belberix.totem.ui;

import hu.belberix.totem.FakeServer;
import hu.belberix.totem.Ui;
import hu.belberix.totem.data.HistoryEvent;
import hu.belberix.totem.data.HistoryPerson;
import hu.belberix.totem.data.HistorySnapshot;
import hu.belberix.totem.data.LicenseInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The main desktop behind the licence: a HistoryDesktop built with the test's own LicenseInfo. */
class DesktopTest {
    /**
     * Shared by all tests; send and the required-fields test clear its call log before acting, so
     * only their own requests are inspected.
     */
    private static FakeServer server;
    private HistoryDesktop desktop;

    @BeforeAll
    static void start() throws Exception {
        server = new FakeServer().on("POST /api/proposals", 200, "{\"id\":1}");
    }

    @AfterEach
    void close() {
        Ui.edt(() -> {
            desktop.dispose();
            return null;
        });
    }

    /**
     * Builds a valid licence whose only varying right is canEdit and loads the given lists as the
     * snapshot. The label passed to setSnapshot is the connection text that the system window
     * prints later.
     */
    private void open(boolean canEdit, List<HistoryEvent> events, List<HistoryPerson> people) {
        LicenseInfo license = new LicenseInfo();
        license.valid = true;
        license.canEdit = canEdit;
        license.licenseLabel = "Standard";
        license.email = "anna@example.hu";
        HistorySnapshot snapshot = new HistorySnapshot();
        snapshot.events = events;
        snapshot.people = people;
        desktop = Ui.edt(() -> {
            // The token given here must come back as the Bearer header that send asserts, and the
            // version string shows up in the system window.
            HistoryDesktop frame = new HistoryDesktop(server.url(), "1.3.0", "teszt-token", license);
            frame.setSnapshot(snapshot, "Teszt kapcsolat");
            frame.setVisible(true);
            return frame;
        });
    }

    private static HistoryEvent event(int id, String year, String title, String description, String url) {
        HistoryEvent event = new HistoryEvent();
        event.id = id;
        event.year_text = year;
        event.title = title;
        event.description = description;
        event.source_url = url;
        return event;
    }

    private static HistoryPerson person(int id, String name, String summary, String... years) {
        HistoryPerson person = new HistoryPerson();
        person.id = id;
        person.name = name;
        person.summary = summary;
        person.years = List.of(years);
        return person;
    }

    private JInternalFrame window(String toolbarButton, String title) {
        Ui.click(desktop, toolbarButton);
        return Ui.frame(desktop, title);
    }

    /** Types the query, presses "Keresés" and returns the result rows' labels. */
    private static List<String> search(JInternalFrame frame, String query) {
        return Ui.edt(() -> {
            Ui.all(frame, JTextField.class).get(0).setText(query);
            Ui.button(frame, "Keresés").doClick();
            // Result rows are the buttons whose HTML label starts in bold, which leaves out the
            // search button and other plain buttons.
            return Ui.all(frame, JButton.class).stream().map(JButton::getText).filter(t -> t.startsWith("<html><b>")).toList();
        });
    }

    private static String details(JInternalFrame frame) {
        return Ui.edt(() -> {
            JEditorPane pane = Ui.all(frame, JEditorPane.class).get(0);
            // Reads the plain text of the details pane's document, so tags are gone and only
            // visible words can be matched.
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        });
    }

    private static boolean enabled(JInternalFrame frame, String button) {
        return Ui.edt(() -> Ui.button(frame, button).isEnabled());
    }

    /** Fills the form's text fields and rich-text editor, sends it and returns the body that reached the server. */
    private static String send(JInternalFrame form, String button, String content, String... fields) {
        Ui.fill(form, fields);
        // A null content leaves the description as the form loaded it; the edit test relies on
        // this to see the original text sent back.
        if (content != null) Ui.edt(() -> {
            Ui.all(form, RichTextEditor.class).get(0).setContent(content);
            return null;
        });
        // Cleared just before the click, so the call looked up below is the one this send
        // produced.
        server.calls.clear();
        Ui.click(form, button);
        Ui.answer("Elküldve", JOptionPane.OK_OPTION);
        FakeServer.Call call = server.call("POST /api/proposals");
        assertEquals("Bearer teszt-token", call.auth());
        return call.body();
    }

    @Test
    void yearSearchMatchesEveryWordAndMergesSameYearAndTitle() {
        // Events 1 and 2 share a year and their titles differ only in case; event 3 has another
        // year and title.
        open(true, List.of(event(1, "1848", "Forradalom", "Pesten kezdődött.", "https://hu.wikipedia.org/wiki/1848"),
                event(2, "1848", "forradalom", "Március 15.", ""),
                event(3, "1867", "Kiegyezés", "Deák Ferenc műve.", "")), List.of());
        JInternalFrame frame = window("Évszám kereső", "Évszám kereső");
        // Every query word must match, case-insensitively, and the two events with the same year
        // and title collapse into one row.
        assertEquals(1, search(frame, "FORRADALOM 1848").size());
        // The merged row shows both descriptions, and the link button is enabled because one of
        // the merged events has a source URL.
        assertTrue(details(frame).contains("Pesten kezdődött.") && details(frame).contains("Március 15."));
        assertTrue(enabled(frame, "Wikipedia link megnyitása"));
        // Words without accents find accented text, and description words count too; this event
        // has no URL, so the link button turns off.
        assertEquals(1, search(frame, "deak kiegyezes").size());
        assertFalse(enabled(frame, "Wikipedia link megnyitása"));
        // Words taken from two different events find nothing, because each word must hit the same
        // entry; the details then show the no-result text and editing is disabled.
        assertEquals(List.of(), search(frame, "1848 kiegyezés"));
        assertTrue(details(frame).contains("Nincs találat"));
        assertFalse(enabled(frame, "Szerkesztés"));
    }

    @Test
    void personSearchMatchesNameSummaryAndYearsWithoutMerging() {
        open(true, List.of(), List.of(person(1, "Petőfi Sándor", "Költő", "1823", "1849"),
                person(2, "Petőfi Sándor", "Költő", "1823", "1849"), person(3, "Kossuth Lajos", "Politikus", "1802")));
        JInternalFrame frame = window("Személy kereső", "Személy kereső");
        List<String> found = search(frame, "petofi 1849 KOLTO");
        // The two identical people are listed separately, each label giving the name, a bar, then
        // the years joined by comma and space.
        assertEquals(2, found.size());
        assertTrue(found.get(0).contains("Petőfi Sándor | 1823, 1849"));
        assertTrue(details(frame).contains("Költő"));
        // The person matches the first word but lacks that year, so nothing is found.
        assertEquals(List.of(), search(frame, "kossuth 1849"));
    }

    @Test
    void newProposalsAreSentForReview() {
        open(true, List.of(), List.of());
        Ui.click(window("Hozzáadás", "Hozzáadás"), "Évszám");
        // Text fields are filled in form order (year, title, source URL); the description goes
        // through the rich-text editor and is sent as HTML.
        String body = send(Ui.frame(desktop, "Évszám hozzáadása"), "Beküldés elbírálásra", "Pesti utcai harcok", "1956", "Forradalom", "https://hu.wikipedia.org/wiki/1956");
        assertTrue(body.startsWith("{\"kind\":\"event\",\"payload\":{\"year_text\":\"1956\",\"title\":\"Forradalom\",\"description\":\"<html>"), body);
        assertTrue(body.contains("Pesti utcai harcok") && body.contains("\"source_url\":\"https://hu.wikipedia.org/wiki/1956\""));
        Ui.click(Ui.frame(desktop, "Hozzáadás"), "Személy");
        body = send(Ui.frame(desktop, "Személy hozzáadása"), "Beküldés elbírálásra", "Költő", "Petőfi Sándor", " 1823, ,1849 ", "");
        // The years field is split on commas, each part trimmed and the empty one dropped, giving
        // a two-item list.
        assertTrue(body.startsWith("{\"kind\":\"person\",\"payload\":{\"name\":\"Petőfi Sándor\",\"years\":[\"1823\",\"1849\"],\"summary\":\"<html>"), body);
    }

    @Test
    void editProposalsReferToTheOriginal() {
        open(true, List.of(event(7, "1848", "Forradalom", "Pesten.", "")), List.of(person(9, "Petőfi Sándor", "Költő", "1823", "1849")));
        search(window("Személy kereső", "Személy kereső"), "petofi");
        Ui.click(Ui.frame(desktop, "Személy kereső"), "Szerkesztés");
        JInternalFrame form = Ui.frame(desktop, "Személy szerkesztése");
        // The edit form loads the person's years back into the second text field, joined by comma
        // and space.
        assertEquals("1823, 1849", Ui.edt(() -> Ui.all(form, JTextField.class).get(1).getText()));
        String body = send(form, "Módosítás beküldése", null, "Petőfi Sándor költő");
        // Only the name is changed; original_id carries the edited person's id, 9.
        assertTrue(body.startsWith("{\"kind\":\"person_edit\",\"payload\":{\"original_id\":9,\"name\":\"Petőfi Sándor költő\",\"years\":[\"1823\",\"1849\"]"), body);
        search(window("Évszám kereső", "Évszám kereső"), "1848");
        Ui.click(Ui.frame(desktop, "Évszám kereső"), "Szerkesztés");
        body = send(Ui.frame(desktop, "Évszám szerkesztése"), "Módosítás beküldése", null, "1848", "Forradalom és szabadságharc");
        assertTrue(body.startsWith("{\"kind\":\"event_edit\",\"payload\":{\"original_id\":7,\"year_text\":\"1848\",\"title\":\"Forradalom és szabadságharc\""), body);
        // The event edit carries id 7 as original_id and still sends the description it loaded.
        assertTrue(body.contains("Pesten."));
    }

    @Test
    void systemWindowShowsEachValueOnItsOwnLineAndTheRights() {
        open(false, List.of(event(1, "1848", "Forradalom", "", ""), event(2, "1867", "Kiegyezés", "", "")),
                List.of(person(3, "Deák Ferenc", "")));
        // Without the edit right the add button is disabled, and the system window below reports
        // search-only rights.
        assertFalse(Ui.edt(() -> Ui.button(desktop, "Hozzáadás").isEnabled()));
        Ui.click(desktop, "Rendszer");
        // Polls until some text area holds exactly this text: the version, the connection label
        // from open, two events and one person, the licence label, the user and the rights.
        Ui.waitFor("rendszer ablak", () -> Ui.all(desktop, JTextArea.class).stream().anyMatch(area -> area.getText().equals(
                "Üdvözli a ToTem!\n\nVerzió:1.3.0\nUtolsó szerver kapcsolat:\nTeszt kapcsolat\nBetöltött adatok:\n"
                        + "események:2\nszemélyek:1\nLicenc:Standard\nFelhasználó:anna@example.hu\nJogosultság:csak keresés")));
    }

    @Test
    void requiredFieldsWarnBeforeAnythingIsSent() {
        open(true, List.of(), List.of());
        server.calls.clear();
        Ui.click(window("Hozzáadás", "Hozzáadás"), "Évszám");
        JInternalFrame form = Ui.frame(desktop, "Évszám hozzáadása");
        Ui.fill(form, "1956", "Forradalom");
        Ui.edt(() -> {
            // A description of only spaces and a newline counts as missing, so the form refuses
            // even though year and title are filled.
            Ui.all(form, RichTextEditor.class).get(0).setContent("  \n ");
            return null;
        });
        Ui.click(form, "Beküldés elbírálásra");
        // Ui.answer closes the warning dialog and returns its message.
        assertEquals("Évszám, cím és leírás kötelező.", Ui.answer("Hiányzó adat", JOptionPane.OK_OPTION));
        Ui.click(Ui.frame(desktop, "Hozzáadás"), "Személy");
        JInternalFrame personForm = Ui.frame(desktop, "Személy hozzáadása");
        Ui.edt(() -> {
            // The person form has a description but no name, which triggers its own warning.
            Ui.all(personForm, RichTextEditor.class).get(0).setContent("Költő");
            return null;
        });
        Ui.click(personForm, "Beküldés elbírálásra");
        assertEquals("Név és leírás kötelező.", Ui.answer("Hiányzó adat", JOptionPane.OK_OPTION));
        // Neither refused form reached the server.
        assertEquals(List.of(), server.calls);
    }

    @Test
    void searchesKeepTheirLimitsAndShortSnippets() {
        List<HistoryEvent> events = new ArrayList<>();
        List<HistoryPerson> people = new ArrayList<>();
        for (int i = 0; i < 130; i++) {
            // Years are all distinct, so nothing merges. Event 0 has a short description; every
            // other one gets 200 extra characters, so its snippet must be cut.
            events.add(event(i, String.valueOf(1000 + i), "Esemény", "<p>Első&nbsp;sor</p><b>kettő</b> " + "x".repeat(i == 0 ? 0 : 200), ""));
            people.add(person(i, "Név " + i, ""));
        }
        open(true, events, people);
        JInternalFrame years = window("Évszám kereső", "Évszám kereső");
        List<String> found = search(years, " ");
        // A blank query lists events and stops at 120 rows.
        assertEquals(120, found.size());
        // Tags are stripped and the entity becomes a plain space, with the snippet set under the
        // bold title after a line break.
        assertTrue(found.get(0).endsWith("<br><span style='font-weight:normal'> Első sor kettő</span></html>"), found.get(0));
        String longSnippet = found.get(1).replaceAll(".*<span style='font-weight:normal'>(.*)</span></html>", "$1");
        // The cut snippet is 130 characters long, including the three trailing dots.
        assertEquals(130, longSnippet.length());
        assertTrue(longSnippet.endsWith("xxx..."));
        JInternalFrame persons = window("Személy kereső", "Személy kereső");
        assertEquals(80, search(persons, "").size());
        // An empty person query stops at 80 rows, while a query matching every name stops at 120.
        assertEquals(120, search(persons, "nev").size());
    }
}
