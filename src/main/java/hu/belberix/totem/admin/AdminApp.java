/*
 * Starts the admin tool. On the event thread it asks for a server URL and an admin token, then
 * opens the admin window with a client built from those values and triggers a full reload. If the
 * user cancels or closes the dialog, nothing else is opened.
 */
package hu.belberix.totem.admin;

import hu.belberix.totem.data.AdminApiClient;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class AdminApp {
    public static final String VERSION = "1.3.0";

    private AdminApp() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            // The server field is pre-filled from BELBERIX_TOTEM_API, or from the built-in default
            // when that variable is not set.
            JTextField server = new JTextField(System.getenv().getOrDefault("BELBERIX_TOTEM_API", "https://totem.example"));
            JPasswordField token = new JPasswordField();
            JPanel panel = new JPanel(new GridLayout(0, 1, 6, 6));
            panel.add(new JLabel("Szerver"));
            panel.add(server);
            panel.add(new JLabel("Admin token"));
            panel.add(token);
            int answer = JOptionPane.showConfirmDialog(null, panel, "Northwind ToTem Admin", JOptionPane.OK_CANCEL_OPTION);
            // Any answer other than OK, including closing the dialog, returns here without
            // creating a client or window.
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            // getPassword returns a char array, which is turned into a String for the client.
            AdminApiClient api = new AdminApiClient(server.getText(), new String(token.getPassword()));
            AdminDesktop desktop = new AdminDesktop(api);
            desktop.setVisible(true);
            // The reload is requested only after the window is shown.
            desktop.reloadAll();
        });
    }
}
