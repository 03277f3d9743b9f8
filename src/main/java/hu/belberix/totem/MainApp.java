/*
 * Starts the desktop client. It shows a splash screen for a fixed delay, asks for authentication,
 * loads a small initial snapshot on a worker thread, then opens the main window and starts a full
 * sync on another worker thread. Network calls run on daemon threads, and all window changes are
 * posted back to the Swing event thread with invokeLater. After the window appears, optional
 * client info can show an announcement and offer an update. Accepting the update downloads a zip
 * and starts a PowerShell script that replaces the install once this process exits, then this
 * process exits.
 */
package hu.belberix.totem;

import hu.belberix.totem.data.ApiClient;
import hu.belberix.totem.data.AuthSession;
import hu.belberix.totem.data.ClientInfo;
import hu.belberix.totem.data.HistorySnapshot;
import hu.belberix.totem.ui.HistoryDesktop;
import hu.belberix.totem.ui.LicenseDialog;
import hu.belberix.totem.ui.LoadingWindow;
import hu.belberix.totem.ui.SplashWindow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public final class MainApp {
    public static final String APP_NAME = "Northwind ToTem";
    public static final String VERSION = "1.3.0";

    private MainApp() {
    }

    public static void main(String[] args) {
        // The API base URL is chosen in this order: the first argument, then the
        // BELBERIX_TOTEM_API variable, then HISTORY_OS_API, then the built-in default.
        String apiUrl = args.length > 0 ? args[0] : System.getenv().getOrDefault("BELBERIX_TOTEM_API", System.getenv().getOrDefault("HISTORY_OS_API", "https://totem.example"));
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel can't be set, the failure is ignored and Swing's
                // default stays in use.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            UIManager.put("Button.arc", 6);
            UIManager.put("Component.arc", 6);
            UIManager.put("TextComponent.arc", 5);

            SplashWindow splash = new SplashWindow(APP_NAME, VERSION);
            splash.setVisible(true);
            // This timer fires once on the event thread after 2200 ms. It closes the splash and
            // runs the license dialog. A null session ends the process with exit code 0, so
            // loading never starts.
            Timer timer = new Timer(2200, event -> {
                splash.dispose();
                AuthSession auth = LicenseDialog.authenticate(apiUrl);
                if (auth == null) {
                    System.exit(0);
                    return;
                }
                startLoading(apiUrl, auth);
            });
            // Without this, the timer would fire every 2200 ms and reopen the license dialog each
            // time.
            timer.setRepeats(false);
            timer.start();
        });
    }

    private static void startLoading(String apiUrl, AuthSession auth) {
        LoadingWindow loading = new LoadingWindow(APP_NAME);
        loading.setVisible(true);
        // Loading runs here so the loading window stays responsive. Status text is posted back to
        // the event thread because Swing components may only be changed there.
        Thread worker = new Thread(() -> {
            ApiClient initialClient = new ApiClient(apiUrl, auth.token);
            SwingUtilities.invokeLater(() -> loading.setStatus("Minimális adatok letöltése..."));
            HistorySnapshot summary = initialClient.loadInitialSnapshotWithCache();
            ClientInfo startupInfo = null;
            try {
                // Client info is optional. Any failure leaves it null, and showStartupInfo then
                // skips the announcement and the update check.
                startupInfo = initialClient.loadClientInfo();
            } catch (Exception ignored) {
            }
            // The lambda needs an effectively final copy, because startupInfo is reassigned above.
            final ClientInfo infoForMainWindow = startupInfo;
            SwingUtilities.invokeLater(() -> {
                loading.setStatus("Felület indítása...");
                loading.dispose();
                // The window opens with the initial snapshot and a downloading state. The full
                // sync starts only after showStartupInfo returns, so it waits until any modal
                // announcement or update dialogs are closed.
                HistoryDesktop desktop = new HistoryDesktop(apiUrl, VERSION, auth.token, auth.license);
                desktop.setSnapshot(summary, initialClient.lastStatus());
                desktop.setDownloadState("Teljes adatcsomag letöltése...", true);
                desktop.setVisible(true);
                showStartupInfo(apiUrl, desktop, infoForMainWindow);
                startFullSync(apiUrl, auth.token, desktop);
            });
        }, "totem-initial-load");
        // As a daemon thread, this worker does not keep the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private static void showStartupInfo(String apiUrl, HistoryDesktop desktop, ClientInfo info) {
        if (info == null) {
            return;
        }
        if (info.announcement != null && !info.announcement.isBlank()) {
            JOptionPane.showMessageDialog(desktop, info.announcement, "Közlemény", JOptionPane.INFORMATION_MESSAGE);
        }
        // The update is offered only when the server flags a download and its version is strictly
        // newer. For example, 1.4.0 against 1.3.0 compares to 1, which is greater than 0.
        if (info.downloadAvailable && compareVersions(info.version, VERSION) > 0) {
            int answer = JOptionPane.showConfirmDialog(desktop, "Frissítést találtam (" + info.version + "). Frissítsem most?",
                    APP_NAME + " frissítés", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                downloadAndStartUpdate(apiUrl, desktop, info.sha256);
            }
        }
    }

    private static void downloadAndStartUpdate(String apiUrl, HistoryDesktop desktop, String sha256) {
        desktop.setDownloadState("Frissítés letöltése...", true);
        Thread worker = new Thread(() -> {
            try {
                // The download runs on this worker thread, and the install steps go back to the
                // event thread. Any download failure is reported there instead.
                Path zip = new ApiClient(apiUrl).downloadUpdate(sha256);
                SwingUtilities.invokeLater(() -> {
                    try {
                        desktop.setDownloadState("Frissítés telepítése...", true);
                        // The process exits right after the script starts, so the script's
                        // Wait-Process can finish and the install files can be overwritten. If
                        // starting the updater throws, the app keeps running and shows the error.
                        startPortableUpdater(zip);
                        System.exit(0);
                    } catch (Exception ex) {
                        desktop.setDownloadState("A frissítés indítása sikertelen", false);
                        JOptionPane.showMessageDialog(desktop, ex.getMessage(), "Frissítési hiba", JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    desktop.setDownloadState("A frissítés letöltése sikertelen", false);
                    JOptionPane.showMessageDialog(desktop, ex.getMessage(), "Frissítési hiba", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "totem-client-update");
        worker.setDaemon(true);
        worker.start();
    }

    private static void startPortableUpdater(Path zip) throws Exception {
        // Packaged launchers set jpackage.app-path. Otherwise the command path of the current
        // process is used.
        String appPath = System.getProperty("jpackage.app-path", "");
        if (appPath.isBlank()) {
            appPath = ProcessHandle.current().info().command().orElse("");
        }
        Path exe = appPath.isBlank() ? null : Path.of(appPath).toAbsolutePath();
        // The path must be an absolute .exe with a parent directory. The parent becomes the target
        // directory the zip is unpacked into, and the file name is relaunched from there.
        if (exe == null || exe.getParent() == null || !exe.getFileName().toString().toLowerCase().endsWith(".exe")) {
            throw new IllegalStateException("A frissítés csak a csomagolt Northwind ToTem EXE-ből indítható.");
        }
        // The script waits for this process to exit, unpacks the update over the install directory and restarts the app.
        Path script = Files.createTempFile("totem-update-", ".ps1");
        // Copy-Item overwrites matching files in place. Files in the install directory that are
        // not in the zip are left untouched.
        Files.writeString(script, """
                            param(
                              [Parameter(Mandatory=$true)][string]$Zip,
                              [Parameter(Mandatory=$true)][string]$Target,
                              [Parameter(Mandatory=$true)][string]$Exe,
                              [Parameter(Mandatory=$true)][long]$ClientPid
                            )
                            $ErrorActionPreference = 'Stop'
                            Wait-Process -Id $ClientPid -ErrorAction SilentlyContinue
                            $stage = Join-Path $env:TEMP ("totem-update-" + [guid]::NewGuid())
                            New-Item -ItemType Directory -Path $stage | Out-Null
                            Expand-Archive -LiteralPath $Zip -DestinationPath $stage -Force
                            Copy-Item -Path (Join-Path $stage '*') -Destination $Target -Recurse -Force
                            Start-Process -FilePath (Join-Path $Target $Exe)
                            Remove-Item -LiteralPath $stage -Recurse -Force
                            Remove-Item -LiteralPath $Zip -Force -ErrorAction SilentlyContinue
                            """, StandardCharsets.UTF_8);
        // -NoProfile skips user profile scripts, and Bypass lets the temporary script run whatever
        // the machine's execution policy is. The PID passed is this process, which the script
        // waits on. Java does not wait for PowerShell.
        new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.toString(),
                "-Zip", zip.toAbsolutePath().toString(),
                "-Target", exe.getParent().toString(),
                "-Exe", exe.getFileName().toString(),
                "-ClientPid", Long.toString(ProcessHandle.current().pid()))
                .start();
    }

    /**
     * Versions are split on dots and compared numerically, part by part, with missing parts
     * counting as 0. So "1.3" equals "1.3.0", "1.10.0" is above "1.9.0", and null counts as all
     * zeros.
     */
    private static int compareVersions(String a, String b) {
        String[] left = (a == null ? "" : a).split("\\.");
        String[] right = (b == null ? "" : b).split("\\.");
        int count = Math.max(left.length, right.length);
        for (int i = 0; i < count; i++) {
            int one = versionPart(left, i);
            int two = versionPart(right, i);
            if (one != two) {
                return Integer.compare(one, two);
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Everything from the first non-digit onward is dropped. "2-beta" becomes 2, and "rc1"
        // becomes empty and so 0. Digits too large for an int also give 0 through the catch.
        String value = parts[index].replaceAll("[^0-9].*$", "");
        try {
            return value.isBlank() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * The full snapshot replaces the initial one on the event thread, and the download indicator
     * is turned off.
     */
    private static void startFullSync(String apiUrl, String token, HistoryDesktop desktop) {
        Thread worker = new Thread(() -> {
            ApiClient fullClient = new ApiClient(apiUrl, token);
            HistorySnapshot full = fullClient.loadFullSnapshotWithCache();
            SwingUtilities.invokeLater(() -> {
                desktop.setSnapshot(full, fullClient.lastStatus());
                desktop.setDownloadState("Letöltés kész", false);
            });
        }, "totem-background-sync");
        worker.setDaemon(true);
        worker.start();
    }
}
