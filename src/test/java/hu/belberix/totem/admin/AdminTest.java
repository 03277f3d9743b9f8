/*
 * Runs the admin desktop against a FakeServer that lives for the whole class and answers the
 * overview request that each window repeats every 3 s. The volatile fields are read by the
 * overview route on server threads and changed by tests to steer its answers: wrong-token refusal,
 * scrape progress, and outages. Tests open a desktop through open or AdminApp.main, fill the
 * option dialogs with the form and note helpers, and check the JSON the desktop sends. Lists,
 * fields and buttons are picked by their index in tree order.
 */
package hu.belberix.totem.admin;

import hu.belberix.totem.FakeServer;
import hu.belberix.totem.FakeServer.Reply;
import hu.belberix.totem.Ui;
import hu.belberix.totem.data.AdminApiClient;
import hu.belberix.totem.ui.RichTextEditor;

import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin program against the test's own server, which stays up so that every window's 3 s poll is answered. */
class AdminTest {
    private static final String TOKEN = "admin-titok";
    /**
     * A single pending proposal, id 5, whose payload is an event with an HTML description.
     */
    private static final String PROPOSAL = "{\"id\":5,\"kind\":\"event\",\"created_at\":\"2026-12-01\","
            + "\"payload\":{\"year_text\":\"1956\",\"title\":\"Forradalom\",\"description\":\"<b>Pest</b>\"}}";
    /**
     * Embedded unchanged as the scrape object of each overview answer.
     */
    private static volatile String scrape = "{\"running\":false,\"percent\":0,\"message\":\"Nincs futó scrape\"}";
    /**
     * Once the first test sets this to false, the overview accepts any token for the rest of the
     * run.
     */
    private static volatile boolean refuseWrongToken = true;
    /**
     * While true, the overview answers 503 with an empty body.
     */
    private static volatile boolean down;
    private static FakeServer server;
    private AdminDesktop desktop;

    @BeforeAll
    static void start() throws Exception {
        // Events 1 and 2 have descriptions, then ids 3 to 599 follow with titles only: 599 events
        // in all, while the events test expects the list to show 500.
        StringBuilder events = new StringBuilder("{\"id\":1,\"year_text\":\"1848\",\"title\":\"Forradalom\",\"description\":\"Pest\"},"
                + "{\"id\":2,\"year_text\":\"1867\",\"title\":\"Kiegyezés\",\"description\":\"Deák\"}");
        for (int i = 3; i < 600; i++) events.append(",{\"id\":").append(i).append(",\"year_text\":\"").append(i).append("\",\"title\":\"Esemény\"}");
        String snapshot = "{\"events\":[" + events + "],\"people\":[{\"id\":9,\"name\":\"Petőfi Sándor\",\"years\":[\"1823\",\"1849\"],"
                + "\"summary\":\"Költő\"},{\"id\":10,\"name\":\"Kossuth Lajos\",\"years\":[\"1802\"],\"summary\":\"Politikus\"}]}";
        // Every write endpoint answers 200 with {}. The overview answers 503 while down, 200 with
        // the announcement, client version, one pending proposal and the scrape state when the
        // token matches or refusal is off, and 401 otherwise.
        server = new FakeServer().on("GET /api/snapshot", 200, snapshot).on("POST /api/admin/review/5", 200, "{}")
                .on("POST /api/admin/events", 200, "{}").on("PUT /api/admin/events/2", 200, "{}")
                .on("POST /api/admin/people", 200, "{}").on("PUT /api/admin/people/9", 200, "{}")
                .on("POST /api/admin/client-settings", 200, "{}").on("POST /api/admin/scrape", 200, "{}")
                .on("GET /api/admin/overview", call -> down ? Reply.json(503, "")
                        : call.query().equals("token=" + TOKEN) || !refuseWrongToken
                        ? Reply.json(200, "{\"announcement\":\"Régi közlemény\",\"client_version\":\"1.3.0\",\"pending\":["
                        + PROPOSAL + "],\"scrape\":" + scrape + "}")
                        : Reply.json(401, "{\"detail\":\"Érvénytelen admin token.\"}"));
    }

    @AfterEach
    void close() {
        // Every test must leave desktop set, or this throws.
        Ui.edt(() -> {
            desktop.dispose();
            return null;
        });
    }

    /** As AdminApp joins them: the window over an AdminApiClient, then a full reload. */
    private AdminDesktop open() {
        // The window is built, shown and reloaded on the event thread; the wait for the loaded
        // label happens outside it.
        desktop = Ui.edt(() -> {
            AdminDesktop frame = new AdminDesktop(new AdminApiClient(server.url(), TOKEN));
            frame.setVisible(true);
            frame.reloadAll();
            return frame;
        });
        Ui.waitFor("betöltés", () -> Ui.hasLabel(desktop, "Adatok frissítve"));
        return desktop;
    }

    private static JList<?> list(Container root, int index) {
        // Index in tree order: 0 is proposals, 1 events, 2 people, as the tests use them.
        return Ui.edt(() -> Ui.all(root, JList.class).get(index));
    }

    private static int size(JList<?> list) {
        return Ui.edt(() -> list.getModel().getSize());
    }

    /** Types into the tab's search field and presses Enter. */
    private void filter(int field, String text) {
        Ui.edt(() -> {
            // Index in tree order: 0 is the event search, 1 the people search.
            JTextField search = Ui.all(desktop, JTextField.class).get(field);
            search.setText(text);
            // postActionEvent fires the field's action as pressing Enter would.
            search.postActionEvent();
            return null;
        });
    }

    private static void later(Runnable action) {
        // The action runs on the event thread after this returns, so a modal dialog it opens does
        // not block the test thread.
        SwingUtilities.invokeLater(action);
    }

    /** Fills the option dialog's form, presses OK and returns what its fields held before. */
    private static List<String> form(String title, String content, String... fields) {
        JOptionPane pane = Ui.option(title);
        return Ui.edt(() -> {
            Container message = (Container) pane.getMessage();
            // The values are read before filling, so edit dialogs can be checked for their
            // prefilled values.
            List<String> before = Ui.all(message, JTextField.class).stream().map(JTextField::getText).toList();
            Ui.fill(message, fields);
            // Content goes into the first rich text editor only when given; null leaves it
            // untouched.
            if (content != null) Ui.all(message, RichTextEditor.class).get(0).setContent(content);
            pane.setValue(JOptionPane.OK_OPTION);
            return before;
        });
    }

    private static void note(String text) {
        // The note is an input option dialog: the input value is set first, then OK closes it.
        JOptionPane pane = Ui.option("Megjegyzés");
        Ui.edt(() -> {
            pane.setInputValue(text);
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
    }

    @Test
    void startAsksForServerAndTokenAndShowsTheServersError() {
        // The first pass uses a wrong token and expects the 401 in an error dialog; the refusal is
        // then switched off and that desktop closed, so the second pass loads normally.
        for (String token : new String[]{"rossz", TOKEN}) {
            AdminApp.main(new String[0]);
            // The start dialog takes the server URL, then the token.
            form("Northwind ToTem Admin", null, server.url(), token);
            desktop = Ui.window(AdminDesktop.class);
            if (token.equals("rossz")) {
                assertEquals("HTTP 401: {\"detail\":\"Érvénytelen admin token.\"}", Ui.answer("Hiba", JOptionPane.OK_OPTION));
                refuseWrongToken = false;
                close();
            }
        }
        // Loaded when the people list holds both people.
        Ui.waitFor("betöltés", () -> Ui.hasLabel(desktop, "Adatok frissítve") && list(desktop, 2).getModel().getSize() == 2);
    }

    @Test
    void proposalsAreShownAndReviewedWithANote() throws InterruptedException {
        open();
        JList<?> proposals = list(desktop, 0);
        Ui.waitFor("javaslat", () -> proposals.getModel().getSize() == 1);
        String detail = Ui.edt(() -> {
            proposals.setSelectedIndex(0);
            JEditorPane pane = Ui.all(desktop, JEditorPane.class).get(0);
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        });
        // The test expects the detail to show an id, title and kind header, then the payload
        // fields with the description's HTML as raw text.
        assertTrue(detail.contains("#5 Forradalom [event]") && detail.contains("description:") && detail.contains("<b>Pest</b>"), detail);
        // Waits past one 3 s poll before reviewing, so the buttons are pressed after a refresh.
        Thread.sleep(3500);
        for (String action : new String[]{"approve", "reject"}) {
            // Cleared so that call waits for this action's request and does not take the previous
            // one.
            server.calls.clear();
            later(() -> Ui.button(desktop, action.equals("approve") ? "Jóváhagyás" : "Elutasítás").doClick());
            note("Indok " + action);
            assertEquals("{\"action\":\"" + action + "\",\"reason\":\"Indok " + action + "\"}", server.call("POST /api/admin/review/5").body());
        }
    }

    @Test
    void eventsAreFilteredCreatedAndEdited() {
        open();
        JList<?> events = list(desktop, 1);
        // Of the 599 events loaded, the list is expected to show 500.
        assertEquals(500, size(events));
        // Upper-case search text matches a lower-case title, so the filter ignores case.
        filter(0, "KIEGY");
        assertEquals(1, size(events));
        later(() -> Ui.button(desktop, "Új évszám").doClick());
        // Empty content is expected to be refused with a warning dialog.
        form("Új évszám", "", "1956", "Forradalom");
        assertEquals("Az évszám, cím és leírás kötelező.", Ui.answer("Figyelem", JOptionPane.OK_OPTION));
        later(() -> Ui.button(desktop, "Új évszám").doClick());
        // The third field is the source URL; the content goes into the rich text editor.
        form("Új évszám", "Pesti harcok", "1956", "Forradalom", "https://hu.wikipedia.org/wiki/1956");
        String body = server.call("POST /api/admin/events").body();
        // The description is expected as HTML containing the typed text, with the fields in this
        // order and the source URL last.
        assertTrue(body.startsWith("{\"year_text\":\"1956\",\"title\":\"Forradalom\",\"description\":\"<html>") && body.contains("Pesti harcok")
                && body.endsWith("\"source_url\":\"https://hu.wikipedia.org/wiki/1956\"}"), body);
        later(() -> {
            // Index 0 of the filtered list is event 2, hence the PUT to events/2.
            events.setSelectedIndex(0);
            Ui.button(desktop, "Szerkesztés").doClick();
        });
        // The edit dialog opens prefilled with year and title, and the source field empty.
        assertEquals(List.of("1867", "Kiegyezés", ""), form("Évszám szerkesztése", null, "1867", "Kiegyezés 1867"));
        assertTrue(server.call("PUT /api/admin/events/2").body().startsWith("{\"year_text\":\"1867\",\"title\":\"Kiegyezés 1867\",\"description\":\"<html>"));
    }

    @Test
    void peopleAreFilteredCreatedAndEdited() {
        open();
        JList<?> people = list(desktop, 2);
        // Searching by summary text in upper case leaves one person.
        filter(1, "KÖLTŐ");
        assertEquals(1, size(people));
        later(() -> Ui.button(desktop, "Új személy").doClick());
        // The years text "1803, , 1876 " is expected to become two years: blank entries dropped,
        // spaces trimmed.
        form("Új személy", "Államférfi", "Deák Ferenc", "1803, , 1876 ");
        assertTrue(server.call("POST /api/admin/people").body().startsWith("{\"name\":\"Deák Ferenc\",\"years\":[\"1803\",\"1876\"],\"summary\":\"<html>"));
        later(() -> {
            people.setSelectedIndex(0);
            // The second Szerkesztés button in tree order belongs to the people tab.
            Ui.all(desktop, JButton.class).stream().filter(b -> "Szerkesztés".equals(b.getText())).toList().get(1).doClick();
        });
        // Years are shown joined with ", "; "1823,1849" without spaces still yields two years.
        assertEquals(List.of("Petőfi Sándor", "1823, 1849", ""), form("Személy szerkesztése", null, "Petőfi Sándor", "1823,1849"));
        assertTrue(server.call("PUT /api/admin/people/9").body().startsWith("{\"name\":\"Petőfi Sándor\",\"years\":[\"1823\",\"1849\"]"));
    }

    @Test
    void clientVersionAndAnnouncementAreSaved() throws InterruptedException {
        open();
        // Index 2 in tree order follows the two search fields.
        JTextField version = Ui.edt(() -> Ui.all(desktop, JTextField.class).get(2));
        JTextArea announcement = Ui.edt(() -> Ui.all(desktop, JTextArea.class).get(0));
        assertEquals(List.of("1.3.0", "Régi közlemény"), Ui.edt(() -> List.of(version.getText(), announcement.getText())));
        later(() -> version.setText("1.4.0"));
        // Sleeps past one poll; the expected body shows that the typed version must survive the
        // refresh.
        Thread.sleep(3500);
        Ui.edt(() -> {
            announcement.setText("Új közlemény");
            Ui.button(desktop, "Közlemény és verzió mentése").doClick();
            return null;
        });
        assertEquals("{\"version\":\"1.4.0\",\"announcement\":\"Új közlemény\"}", server.call("POST /api/admin/client-settings").body());
    }

    @Test
    void scrapeProgressIsPolledUntilItEnds() throws InterruptedException {
        open();
        JProgressBar progress = Ui.edt(() -> Ui.all(desktop, JProgressBar.class).get(0));
        // Set before clicking, so the next overview reports the scrape as running.
        scrape = "{\"running\":true,\"percent\":0,\"message\":\"Indul\"}";
        Ui.click(desktop, "Wikipedia scrape indítása");
        server.call("POST /api/admin/scrape");
        // The label joins message and percent with two spaces; at 0 % while running, the bar is
        // indeterminate.
        Ui.waitFor("indul", () -> Ui.hasLabel(desktop, "Indul  0%") && progress.isIndeterminate());
        scrape = "{\"running\":true,\"percent\":40,\"message\":\"Letöltés\"}";
        // With a percentage above zero, the bar turns determinate and shows the value.
        Ui.waitFor("40%", () -> Ui.hasLabel(desktop, "Letöltés  40%") && progress.getValue() == 40 && !progress.isIndeterminate());
        scrape = "{\"running\":false,\"percent\":100,\"message\":\"Kész\"}";
        Ui.waitFor("vége", () -> Ui.hasLabel(desktop, "Kész  100%") && progress.getValue() == 100);
        // Reset so that later windows see no scrape running.
        scrape = "{\"running\":false,\"percent\":0,\"message\":\"Nincs futó scrape\"}";
        // A failing poll marks the status bar, and no error dialog piles up tick after tick.
        down = true;
        Ui.waitFor("hiba", () -> Ui.hasLabel(desktop, "Hiba"));
        // Lets several failing polls pass, so repeated error dialogs would have time to appear.
        Thread.sleep(3500);
        down = false;
        assertTrue(Ui.edt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog d && d.isShowing() && "Hiba".equals(d.getTitle()))));
    }
}
