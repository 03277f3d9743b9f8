/*
 * Runs a modal sign-in step that the caller waits on until a valid licensed session is available.
 * authenticate blocks in setVisible until the dialog is disposed. It then returns the accepted
 * session, or null if the window was closed first. On opening, the dialog tries a token saved in
 * user preferences. The login and registration tabs call the API on background threads. Each
 * result returns to the event thread through accept, which stores the token and closes the dialog
 * only for a valid license.
 */
package hu.belberix.totem.ui;

import hu.belberix.totem.data.ApiClient;
import hu.belberix.totem.data.AuthSession;
import hu.belberix.totem.data.LicenseInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class LicenseDialog extends JDialog {

    /**
     * The token persists per user across runs under this package's preferences node.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(LicenseDialog.class);
    private static final String TOKEN_KEY = "licenseToken";

    private final String apiUrl;
    private final JLabel status = new JLabel("Jelentkezz be, vagy hozz létre Standard licencet.");
    /**
     * Stays null unless accept succeeds, which is how a closed window reports failure.
     */
    private AuthSession result;
    /**
     * Makes sure the saved token is checked at most once per dialog, even if windowOpened fires
     * again.
     */
    private boolean initialCheckStarted;

    private LicenseDialog(String apiUrl) {
        // No owner and modal mode, so setVisible blocks the calling thread until dispose.
        super((JFrame) null, "BelbeRix ToTem licenc", true);
        this.apiUrl = apiUrl;
        if (BrandAssets.logo() != null) {
            setIconImage(BrandAssets.logo());
        }
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(450, 360));
        setLayout(new BorderLayout(0, 10));

        JLabel title = new JLabel("BelbeRix ToTem");
        title.setBorder(BorderFactory.createEmptyBorder(16, 18, 0, 18));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        add(title, BorderLayout.NORTH);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Belépés", loginPanel());
        tabs.addTab("Regisztráció", registrationPanel());
        add(tabs, BorderLayout.CENTER);

        status.setBorder(BorderFactory.createEmptyBorder(0, 18, 14, 18));
        add(status, BorderLayout.SOUTH);

        pack();
        setLocationRelativeTo(null);
        // The stored-token check starts only once the window is shown, so its status message
        // appears on a visible dialog.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {
                checkStoredSession();
            }
        });
    }

    public static AuthSession authenticate(String apiUrl) {
        LicenseDialog dialog = new LicenseDialog(apiUrl);
        dialog.setVisible(true);
        return dialog.result;
    }

    private JPanel loginPanel() {
        JTextField email = new JTextField();
        JPasswordField password = new JPasswordField();
        JButton login = new JButton("Belépés");
        JPanel form = formPanel();
        form.add(new JLabel("E-mail-cím"));
        form.add(email);
        form.add(new JLabel("Jelszó"));
        form.add(password);
        form.add(new JLabel());
        form.add(login);
        // The fields are read when the button is clicked, not when the panel is built.
        login.addActionListener(event -> authenticateAsync(login, () ->
                new ApiClient(apiUrl).login(email.getText(), new String(password.getPassword()))));
        // Enter in the password field triggers the same login as the button.
        password.addActionListener(event -> login.doClick());
        return form;
    }

    private JPanel registrationPanel() {
        JTextField name = new JTextField();
        JTextField email = new JTextField();
        JPasswordField password = new JPasswordField();
        JButton register = new JButton("Standard licenc létrehozása");
        JPanel form = formPanel();
        form.add(new JLabel("Név"));
        form.add(name);
        form.add(new JLabel("E-mail-cím"));
        form.add(email);
        form.add(new JLabel("Jelszó (legalább 8 karakter)"));
        form.add(password);
        form.add(new JLabel());
        form.add(register);
        register.addActionListener(event -> authenticateAsync(register, () ->
                new ApiClient(apiUrl).register(name.getText(), email.getText(), new String(password.getPassword()))));
        return form;
    }

    private JPanel formPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 9, 9));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 18, 18, 18));
        return panel;
    }

    /**
     * An absent or blank token leaves the forms as they are. Any exception from the license load
     * deletes the saved token, so the next start goes straight to the forms.
     */
    private void checkStoredSession() {
        if (initialCheckStarted) {
            return;
        }
        initialCheckStarted = true;
        String token = PREFS.get(TOKEN_KEY, "");
        if (token.isBlank()) {
            return;
        }
        status.setText("Mentett licenc ellenőrzése...");
        new Thread(() -> {
            try {
                LicenseInfo license = new ApiClient(apiUrl, token).loadLicense();
                AuthSession session = new AuthSession();
                session.token = token;
                session.license = license;
                SwingUtilities.invokeLater(() -> accept(session));
            } catch (Exception ex) {
                PREFS.remove(TOKEN_KEY);
                SwingUtilities.invokeLater(() -> status.setText("A mentett munkamenet lejárt. Jelentkezz be újra."));
            }
        }, "totem-license-check").start();
    }

    /**
     * The button is disabled while the call runs, so repeated clicks cannot start parallel
     * requests. On failure it is re-enabled and the exception message is shown.
     */
    private void authenticateAsync(JButton button, AuthAction action) {
        button.setEnabled(false);
        status.setText("Kapcsolódás a licencszerverhez...");
        new Thread(() -> {
            try {
                AuthSession session = action.run();
                SwingUtilities.invokeLater(() -> accept(session));
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    button.setEnabled(true);
                    status.setText(ex.getMessage());
                });
            }
        }, "totem-license-login").start();
    }

    /**
     * Runs on the event thread. It rejects a null session, a blank token or a license whose valid
     * flag is false. Only after these checks is the token saved and the dialog disposed, which
     * lets authenticate return.
     */
    private void accept(AuthSession session) {
        if (session == null || session.token == null || session.token.isBlank() || !session.license.valid) {
            status.setText("A licenc nem érvényes.");
            return;
        }
        PREFS.put(TOKEN_KEY, session.token);
        result = session;
        dispose();
    }

    /**
     * Like a Supplier, but allows checked exceptions, which authenticateAsync turns into status
     * text.
     */
    @FunctionalInterface
    private interface AuthAction {
        AuthSession run() throws Exception;
    }
}
