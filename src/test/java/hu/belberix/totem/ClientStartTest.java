/*
 * Starts the real client against a local FakeServer, with user.home pointed at a temporary
 * directory, and checks each stage of the start: the licence dialog, refused logins and
 * registrations, a refused stored token, the loading steps after an accepted licence, the startup
 * announcement and update prompt, and version comparison. MainApp.main runs once, and every test
 * shares the licence dialog it opens through a synchronized lazy static. Tests that need the
 * post-licence path call the private startLoading by reflection. The routes set in start are the
 * defaults, and a test that replaces one restores it in finally so that later tests get the same
 * answers.
 */
package hu.belberix.totem;

import hu.belberix.totem.FakeServer.Reply;
import hu.belberix.totem.data.AuthSession;
import hu.belberix.totem.ui.HistoryDesktop;
import hu.belberix.totem.ui.LicenseDialog;
import hu.belberix.totem.ui.LoadingWindow;
import hu.belberix.totem.ui.SplashWindow;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client's start: the licence dialog, then the steps that follow it, begun behind the check. */
class ClientStartTest {
    /**
     * One event and no people, so the initial-load status is expected to read 1 and 0.
     */
    private static final String INITIAL = "{\"events\":[{\"id\":1,\"year_text\":\"1848\",\"title\":\"Forradalom\"}],\"people\":[]}";
    /**
     * Two events and one person, matching the full-sync counts 2 and 1; it is also the exact text
     * expected in the cache file.
     */
    private static final String FULL = "{\"events\":[{\"id\":1,\"year_text\":\"1848\",\"title\":\"Forradalom\"},"
            + "{\"id\":2,\"year_text\":\"1867\",\"title\":\"Kiegyezés\"}],\"people\":[{\"id\":3,\"name\":\"Deák Ferenc\"}]}";
    /**
     * Static, so every test in the class shares one directory, created before start runs.
     */
    @TempDir
    static Path home;
    private static FakeServer server;
    private static LicenseDialog dialog;
    /**
     * Time from calling main until the licence dialog shows; it is measured only by the first
     * licenceDialog call.
     */
    private static long dialogAfterMillis;
    private HistoryDesktop desktop;

    @BeforeAll
    static void start() throws Exception {
        // Set before MainApp starts, so the cache file that the full-sync test reads is resolved
        // under this directory.
        System.setProperty("user.home", home.toString());
        // Login, registration and licence status all refuse with 403 and a detail, client-info is
        // empty, and snapshot answers FULL only when the query asks for limit_events=2000.
        server = new FakeServer()
                .on("POST /api/auth/login", 403, "{\"detail\":\"Hibás jelszó\"}")
                .on("POST /api/auth/register", 403, "{\"detail\":\"Ez az e-mail-cím foglalt\"}")
                .on("GET /api/license/status", 403, "{\"detail\":\"Lejárt\"}")
                .on("GET /api/client-info", 200, "{}")
                .on("GET /api/snapshot", call -> Reply.json(200, call.query().contains("limit_events=2000") ? FULL : INITIAL));
    }

    @AfterEach
    void close() {
        // Only the loading tests set desktop; disposing it keeps Ui.window, which takes the last
        // showing window of a type, from finding a stale desktop in a later test.
        if (desktop != null) Ui.edt(() -> {
            desktop.dispose();
            return null;
        });
    }

    /** The dialog that the program's own start opens; it stays open, as closing it ends the program. */
    private static synchronized LicenseDialog licenceDialog() {
        // The first caller starts the program and later callers get the same dialog; synchronized
        // so two callers cannot start it twice.
        if (dialog == null) {
            long start = System.currentTimeMillis();
            MainApp.main(new String[]{server.url()});
            // Waiting for the splash first means the elapsed time covers the splash as well as the
            // dialog.
            Ui.window(SplashWindow.class);
            dialog = Ui.window(LicenseDialog.class);
            dialogAfterMillis = System.currentTimeMillis() - start;
        }
        return dialog;
    }

    @Test
    void startShowsTheSplashThenTheModalLicenceDialog() {
        LicenseDialog shown = licenceDialog();
        // The test expects at least 2000 ms between the call to main and the dialog showing.
        assertTrue(dialogAfterMillis >= 2000, "splash for about 2 s");
        assertTrue(Ui.edt(shown::isModal));
        // By the time the dialog shows, no splash window may still be showing.
        assertFalse(Ui.edt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SplashWindow && w.isShowing())));
    }

    @Test
    void loginShowsTheLicenceServersRefusal() {
        LicenseDialog shown = licenceDialog();
        // The form is the login button's parent, so fill reaches only that form's fields: email,
        // then password.
        Container form = Ui.edt(() -> Ui.button(shown, "Belépés").getParent());
        Ui.fill(form, "anna@example.hu", "titok1234");
        // Ui.click queues the click, so the test thread goes on to read the request while the
        // dialog handles it.
        Ui.click(form, "Belépés");
        // Waits for the latest login call and expects exactly these two JSON fields, in this
        // order.
        assertEquals("{\"email\":\"anna@example.hu\",\"password\":\"titok1234\"}", server.call("POST /api/auth/login").body());
        // Passes once the server's 403 detail is shown as a label and the button is enabled again
        // after the request.
        Ui.waitFor("elutasítás", () -> Ui.hasLabel(dialog, "Hibás jelszó") && Ui.button(form, "Belépés").isEnabled());
    }

    @Test
    void registrationShowsTheLicenceServersRefusal() {
        LicenseDialog shown = licenceDialog();
        // The registration form has three fields: display name, email, password.
        Container form = Ui.edt(() -> Ui.button(shown, "Standard licenc létrehozása").getParent());
        Ui.fill(form, "Kiss Anna", "anna@example.hu", "titok1234");
        Ui.click(form, "Standard licenc létrehozása");
        assertEquals("{\"display_name\":\"Kiss Anna\",\"email\":\"anna@example.hu\",\"password\":\"titok1234\"}",
                server.call("POST /api/auth/register").body());
        Ui.waitFor("elutasítás", () -> Ui.hasLabel(dialog, "Ez az e-mail-cím foglalt") && Ui.button(form, "Standard licenc létrehozása").isEnabled());
    }

    @Test
    void refusedStoredTokenIsRemoved() throws Exception {
        licenceDialog();
        // The stored token lives under this key in the preferences node for LicenseDialog's
        // package.
        Preferences prefs = Preferences.userNodeForPackage(LicenseDialog.class);
        prefs.put("licenseToken", "mentett-token");
        // A one-element array lets the lambda write the result; it starts non-null, so assertNull
        // proves that authenticate really returned null.
        AuthSession[] result = {new AuthSession()};
        // authenticate runs on its own thread because it does not return while its dialog is open.
        Thread thread = new Thread(() -> result[0] = LicenseDialog.authenticate(server.url()));
        thread.start();
        // Waits for a second licence dialog that carries the expired-session label.
        Ui.waitFor("új bejelentkezés kérése", () -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w instanceof LicenseDialog d && d.isShowing() && Ui.hasLabel(d, "A mentett munkamenet lejárt. Jelentkezz be újra.")));
        // The stored token is sent as a Bearer header to licence status, which refuses it with the
        // default 403.
        assertEquals("Bearer mentett-token", server.call("GET /api/license/status").auth());
        assertNull(prefs.get("licenseToken", null));
        Ui.edt(() -> {
            // Disposes only the newer dialogs; the shared one stays open, since closing it ends
            // the program.
            Arrays.stream(Window.getWindows()).filter(w -> w instanceof LicenseDialog && w != dialog).forEach(Window::dispose);
            return null;
        });
        // Gives authenticate up to 5 s to return once its dialog is gone.
        thread.join(5000);
        assertNull(result[0]);
    }

    /** Begins where an accepted licence hands over: MainApp's own loading step. */
    private static void startBehindLicence() throws Exception {
        // A session shaped like an accepted one: a token and a valid licence flag.
        AuthSession auth = new AuthSession();
        auth.token = "teszt-token";
        auth.license.valid = true;
        // The lookup succeeds only while the name and parameter types match MainApp's private
        // method.
        Method startLoading = MainApp.class.getDeclaredMethod("startLoading", String.class, AuthSession.class);
        startLoading.setAccessible(true);
        // Static method, so the receiver is null; it runs on the event thread.
        Ui.edt(() -> startLoading.invoke(null, server.url(), auth));
    }

    /**
     * True when any label in the desktop has non-null text that matches the whole regex, because
     * String.matches anchors at both ends.
     */
    private static boolean statusMatches(HistoryDesktop desktop, String regex) {
        return Ui.all(desktop, JLabel.class).stream().anyMatch(label -> label.getText() != null && label.getText().matches(regex));
    }

    @Test
    void initialLoadOpensTheDesktopWithTheLoadedCounts() throws Exception {
        // The initial answer is held until the loading window is seen, and the full answer until
        // the test ends, so the status checked reflects only the initial load.
        CountDownLatch loadingSeen = new CountDownLatch(1);
        CountDownLatch fullSync = new CountDownLatch(1);
        server.on("GET /api/snapshot", call -> {
            boolean full = call.query().contains("limit_events=2000");
            await(full ? fullSync : loadingSeen);
            return Reply.json(200, full ? FULL : INITIAL);
        });
        // Cleared so that the first snapshot call found below belongs to this start.
        server.calls.clear();
        try {
            startBehindLicence();
            Ui.window(LoadingWindow.class);
            // Releases the initial reply only once the loading window has been observed.
            loadingSeen.countDown();
            desktop = Ui.window(HistoryDesktop.class);
            Ui.waitFor("kezdő állapot", () -> statusMatches(desktop, "Minimális adatok betöltve: http://127\\.0\\.0\\.1:\\d+ \\| események: 1 \\| személyek: 0"));
            FakeServer.Call initial = server.calls.stream().filter(c -> c.path().equals("/api/snapshot")).findFirst().orElseThrow();
            // The initial request asks for 80 events and 40 people.
            assertEquals("limit_events=80&limit_people=40", initial.query());
            assertEquals("Bearer teszt-token", initial.auth());
        } finally {
            // Releases the held full sync and restores the default route for the tests that
            // follow.
            fullSync.countDown();
            server.on("GET /api/snapshot", call -> Reply.json(200, call.query().contains("limit_events=2000") ? FULL : INITIAL));
        }
    }

    /**
     * Waits at most 10 s and ignores the result, so a latch that is never released only delays the
     * reply; the interrupt is rethrown unchecked because this runs inside a server lambda.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    void fullSyncShowsAllDataAndWritesTheCache() throws Exception {
        startBehindLicence();
        desktop = Ui.window(HistoryDesktop.class);
        // The default route answers the full request with FULL.
        Ui.waitFor("letöltés kész", () -> Ui.hasLabel(desktop, "Letöltés kész"));
        assertTrue(statusMatches(desktop, "Teljes adatcsomag betöltve: .* \\| események: 2 \\| személyek: 1"));
        // The latest snapshot call asks for 2000 events and 2000 people.
        assertEquals("limit_events=2000&limit_people=2000", server.call("GET /api/snapshot").query());
        // The cache file holds the FULL text unchanged.
        assertEquals(FULL, Files.readString(home.resolve(".vendor-client/history-snapshot.json")));
    }

    @Test
    void startupInfoShowsTheAnnouncementAndOffersTheUpdate() throws Exception {
        // The digest is computed over the same bytes the download route serves, so the advertised
        // hash matches.
        byte[] update = "PK frissítés".getBytes(StandardCharsets.UTF_8);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(update));
        server.on("GET /api/client/download", call -> new Reply(200, update))
                .on("GET /api/client-info", 200, "{\"version\":\"1.10.0\",\"announcement\":\"Karbantartás ma este\","
                        + "\"download_available\":true,\"sha256\":\"" + sha + "\"}");
        try {
            startBehindLicence();
            desktop = Ui.window(HistoryDesktop.class);
            // The announcement dialog comes first and is confirmed with OK before the update
            // prompt appears.
            assertEquals("Karbantartás ma este", Ui.answer("Közlemény", JOptionPane.OK_OPTION));
            assertEquals("Frissítést találtam (1.10.0). Frissítsem most?",
                    Ui.answer("Northwind ToTem frissítés", JOptionPane.YES_OPTION));
            // Confirming the update is expected to fetch the download; this waits for that
            // request.
            server.call("GET /api/client/download");
            // The test expects an error dialog saying the update can start only from the packaged
            // executable.
            assertEquals("A frissítés csak a csomagolt Northwind ToTem EXE-ből indítható.", Ui.answer("Frissítési hiba", JOptionPane.OK_OPTION));
        } finally {
            server.on("GET /api/client-info", 200, "{}");
        }
    }

    @Test
    void versionsCompareNumericallyPartByPart() throws Exception {
        Method compare = MainApp.class.getDeclaredMethod("compareVersions", String.class, String.class);
        compare.setAccessible(true);
        // Compared part by part as numbers: 10 beats 9 in the second part, where a text comparison
        // would not.
        assertTrue((int) compare.invoke(null, "1.10.0", "1.9.9") > 0);
        // A missing part counts as 0.
        assertEquals(0, compare.invoke(null, "1.3", "1.3.0"));
        // The test expects the suffix after the hyphen to be ignored.
        assertEquals(0, compare.invoke(null, "1.3.0-beta", "1.3.0"));
        // null sorts below any version.
        assertTrue((int) compare.invoke(null, null, "1.3.0") < 0);
    }
}
