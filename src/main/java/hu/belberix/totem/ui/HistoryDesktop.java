/*
 * A Swing main window that hosts internal frames on a desktop pane: a system info panel, keyword
 * search windows for events and people, and forms that send new or edited entries as proposals.
 * The caller pushes data in through setSnapshot, and each search window reads the snapshot field
 * again every time it searches, so no network call happens during search. Searches run in memory:
 * accents and case are stripped and every query word must appear. Proposal forms hand a send step
 * to submitProposal, which runs it on a background thread and reports back on the event thread
 * through setDownloadState and dialogs. The license's canEdit flag gates both the toolbar add
 * button and each search window's edit button.
 */
package hu.belberix.totem.ui;

import hu.belberix.totem.data.ApiClient;
import hu.belberix.totem.data.HistoryEvent;
import hu.belberix.totem.data.HistoryPerson;
import hu.belberix.totem.data.HistorySnapshot;
import hu.belberix.totem.data.LicenseInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Owns the state that every internal frame reads: the current snapshot, the license, the server
 * credentials and the shared status bar widgets.
 */
public final class HistoryDesktop extends JFrame {
    /**
     * apiUrl and authToken are only used to build a new ApiClient for each proposal submission.
     */
    private final String apiUrl;
    private final String version;
    private final String authToken;
    private final LicenseInfo license;
    private final JDesktopPane desktopPane = new JDesktopPane();
    private final JLabel statusLabel = new JLabel("Adatok előkészítése...");
    private final JLabel downloadLabel = new JLabel(" ");
    private final JProgressBar downloadProgress = new JProgressBar();
    /**
     * Shown in the welcome text, which copies it once when the panel is built, so an already open
     * panel does not change when setSnapshot updates it.
     */
    private String lastServerStatus = "még nincs kapcsolat";
    /**
     * Replaced as a whole by setSnapshot; open search windows see new data on their next search
     * because they read this field rather than a copy.
     */
    private HistorySnapshot snapshot = new HistorySnapshot();

    /**
     * A null license becomes a default LicenseInfo, so later code reads license.canEdit,
     * licenseLabel and email without null checks.
     */
    public HistoryDesktop(String apiUrl, String version, String authToken, LicenseInfo license) {
        super("BelbeRix ToTem");
        this.apiUrl = apiUrl;
        this.version = version;
        this.authToken = authToken;
        this.license = license == null ? new LicenseInfo() : license;
        if (BrandAssets.logo() != null) setIconImage(BrandAssets.logo());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(980, 640));
        setLocationRelativeTo(null);
        desktopPane.setBackground(new Color(34, 52, 59));
        setLayout(new BorderLayout());
        // The toolbar, desktop and status bar must exist before openWelcome, which adds its frame
        // to desktopPane.
        add(toolbar(), BorderLayout.NORTH);
        add(desktopPane, BorderLayout.CENTER);
        add(statusBar(), BorderLayout.SOUTH);
        // At this point lastServerStatus still holds its initial text and snapshot is the default
        // instance created with the field.
        openWelcome();
        pack();
        // Maximizing after pack means the minimum size and centering only matter when the user
        // restores the window.
        setExtendedState(JFrame.MAXIMIZED_BOTH);
    }

    /**
     * A null snapshot or null lists are replaced with empty ones, so findEvents, findPeople and
     * the counts can iterate without null checks; note that the lists are assigned on the caller's
     * object. The status text becomes, for example, "<status> | események: 3 | személyek: 2".
     * Frames that are already open are not refreshed.
     */
    public void setSnapshot(HistorySnapshot snapshot, String serverStatus) {
        this.snapshot = snapshot == null ? new HistorySnapshot() : snapshot;
        if (this.snapshot.events == null) this.snapshot.events = new ArrayList<>();
        if (this.snapshot.people == null) this.snapshot.people = new ArrayList<>();
        this.lastServerStatus = serverStatus;
        statusLabel.setText(serverStatus + " | események: " + this.snapshot.events.size()
                + " | személyek: " + this.snapshot.people.size());
    }

    /**
     * The message is always set; visible=true shows the bar in indeterminate mode and false hides
     * it. submitProposal calls this on the event thread first and later only through invokeLater.
     */
    public void setDownloadState(String message, boolean visible) {
        downloadLabel.setText(message);
        downloadProgress.setVisible(visible);
        downloadProgress.setIndeterminate(visible);
    }

    private JToolBar toolbar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBackground(new Color(245, 247, 246));
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(190, 199, 197)),
                BorderFactory.createEmptyBorder(9, 12, 9, 12)));
        JButton yearButton = new JButton("Évszám kereső");
        yearButton.addActionListener(e -> openYearSearch());
        JButton personButton = new JButton("Személy kereső");
        personButton.addActionListener(e -> openPersonSearch());
        JButton addButton = new JButton("Hozzáadás");
        addButton.addActionListener(e -> openAddMenu());
        // Without edit rights the add menu cannot be opened at all, and the tooltip says why.
        addButton.setEnabled(license.canEdit);
        addButton.setToolTipText(license.canEdit ? "Új javaslat beküldése" : "A licenced csak keresést engedélyez");
        JButton systemButton = new JButton("Rendszer");
        // Each click builds a new welcome frame with the current values instead of reusing an
        // earlier one.
        systemButton.addActionListener(e -> openWelcome());
        JLabel product = new JLabel("BelbeRix ToTem   ");
        product.setFont(product.getFont().deriveFont(Font.BOLD, 16f));
        product.setForeground(new Color(26, 68, 76));
        bar.add(product);
        bar.add(yearButton);
        bar.add(personButton);
        bar.add(addButton);
        bar.add(systemButton);
        return bar;
    }

    private JPanel statusBar() {
        JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setBackground(new Color(244, 246, 245));
        bar.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        JPanel rightStatus = new JPanel(new BorderLayout(8, 0));
        downloadProgress.setPreferredSize(new Dimension(90, 14));
        // Hidden until setDownloadState is called with visible=true.
        downloadProgress.setVisible(false);
        rightStatus.add(downloadLabel, BorderLayout.CENTER);
        rightStatus.add(downloadProgress, BorderLayout.EAST);
        bar.add(statusLabel, BorderLayout.CENTER);
        bar.add(rightStatus, BorderLayout.EAST);
        return bar;
    }

    /**
     * The text is built once from version, lastServerStatus, snapshot counts and license fields,
     * so it is a snapshot of state at the time of opening.
     */
    private void openWelcome() {
        JTextArea text = readOnlyText("Üdvözli a ToTem!\n\n"
                + "Verzió:" + version + "\n"
                + "Utolsó szerver kapcsolat:\n" + lastServerStatus + "\n"
                + "Betöltött adatok:\nesemények:" + snapshot.events.size() + "\nszemélyek:" + snapshot.people.size()
                + "\nLicenc:" + license.licenseLabel + "\nFelhasználó:" + license.email
                + "\nJogosultság:" + (license.canEdit ? "keresés és szerkesztés" : "csak keresés"));
        addFrame("Rendszer", new JScrollPane(text), 80, 70, 520, 260);
    }

    private void openYearSearch() {
        JTextField keywords = new JTextField();
        JButton searchButton = new JButton("Keresés");
        JPanel results = resultListPanel();
        JEditorPane details = readOnlyHtml("<p>Keress rá valamire, majd kattints egy találatra.</p>");
        JButton wikiButton = new JButton("Wikipedia link megnyitása");
        JButton editButton = new JButton("Szerkesztés");
        // Single-element arrays hold the current selection because lambdas can only capture
        // effectively final locals; the search and row handlers write them and the wiki and edit
        // buttons read them.
        String[] currentUrl = {null};
        HistoryEvent[] currentEvent = {null};
        wikiButton.setEnabled(false);
        editButton.setEnabled(false);
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        top.add(keywords, BorderLayout.CENTER);
        top.add(searchButton, BorderLayout.EAST);
        // Rebuilds the result list and always selects the first hit, so the details pane and the
        // two buttons always match a shown item. A blank query lists all events, merged and capped
        // by findEvents.
        Runnable search = () -> {
            // Without clearing, each search would append its rows below the previous results.
            results.removeAll();
            List<HistoryEvent> found = findEvents(keywords.getText());
            if (found.isEmpty()) {
                results.add(emptyResultLabel());
                details.setText(pageHtml("Nincs találat", "Próbálj más kulcsszót vagy évszámot."));
                currentUrl[0] = null;
                currentEvent[0] = null;
                wikiButton.setEnabled(false);
                editButton.setEnabled(false);
            } else {
                for (HistoryEvent event : found) {
                    JButton row = resultButton(event.displayTitle(), snippet(event.description));
                    // Each row's listener captures its own event, so a click shows that row's
                    // entry rather than the last one in the loop.
                    row.addActionListener(e -> {
                        details.setText(eventDetailHtml(event));
                        details.setCaretPosition(0);
                        // A blank source URL becomes null, which keeps the link button disabled.
                        currentUrl[0] = blankToNull(event.source_url);
                        currentEvent[0] = event;
                        wikiButton.setEnabled(currentUrl[0] != null);
                        editButton.setEnabled(license.canEdit);
                    });
                    results.add(row);
                }
                HistoryEvent first = found.get(0);
                details.setText(eventDetailHtml(first));
                details.setCaretPosition(0);
                currentUrl[0] = blankToNull(first.source_url);
                currentEvent[0] = first;
                wikiButton.setEnabled(currentUrl[0] != null);
                editButton.setEnabled(license.canEdit);
            }
            // Children changed on a panel that is already shown; revalidate relays it out and
            // repaint clears rows that were removed.
            results.revalidate();
            results.repaint();
        };
        searchButton.addActionListener(e -> search.run());
        // Pressing Enter in the field runs the same search as the button.
        keywords.addActionListener(e -> search.run());
        wikiButton.addActionListener(e -> {
            if (currentUrl[0] != null) openUri(currentUrl[0]);
        });
        editButton.addActionListener(e -> {
            if (currentEvent[0] != null) openEventProposalForm(currentEvent[0]);
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(results), new JScrollPane(details));
        // The result list gets 38% of any extra width when the split is resized.
        split.setResizeWeight(0.38);
        JPanel buttonBar = new JPanel(new BorderLayout());
        buttonBar.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonBar.add(editButton, BorderLayout.WEST);
        buttonBar.add(wikiButton, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout());
        content.add(top, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.add(buttonBar, BorderLayout.SOUTH);
        // Each toolbar click opens a separate window with its own query and selection.
        addFrame("Évszám kereső", content, 100, 80, 920, 560);
    }

    /**
     * Same layout and selection handling as the event search, but over people via findPeople, and
     * the edit button opens the person form.
     */
    private void openPersonSearch() {
        JTextField keywords = new JTextField();
        JButton searchButton = new JButton("Keresés");
        JPanel results = resultListPanel();
        JEditorPane details = readOnlyHtml("<p>Keress rá egy személyre, majd kattints egy találatra.</p>");
        JButton wikiButton = new JButton("Wikipedia link megnyitása");
        JButton editButton = new JButton("Szerkesztés");
        String[] currentUrl = {null};
        HistoryPerson[] currentPerson = {null};
        wikiButton.setEnabled(false);
        editButton.setEnabled(false);
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        top.add(keywords, BorderLayout.CENTER);
        top.add(searchButton, BorderLayout.EAST);
        Runnable search = () -> {
            results.removeAll();
            List<HistoryPerson> found = findPeople(keywords.getText());
            if (found.isEmpty()) {
                results.add(emptyResultLabel());
                details.setText(pageHtml("Nincs találat", "Próbálj más nevet vagy kulcsszót."));
                currentUrl[0] = null;
                currentPerson[0] = null;
                wikiButton.setEnabled(false);
                editButton.setEnabled(false);
            } else {
                for (HistoryPerson person : found) {
                    // Row title is the name (empty if null) followed by " | " and the years
                    // display text.
                    JButton row = resultButton(nullToEmpty(person.name) + " | " + person.yearsDisplay(), snippet(person.summary));
                    row.addActionListener(e -> {
                        details.setText(personDetailHtml(person));
                        details.setCaretPosition(0);
                        currentUrl[0] = blankToNull(person.source_url);
                        currentPerson[0] = person;
                        wikiButton.setEnabled(currentUrl[0] != null);
                        editButton.setEnabled(license.canEdit);
                    });
                    results.add(row);
                }
                HistoryPerson first = found.get(0);
                details.setText(personDetailHtml(first));
                details.setCaretPosition(0);
                currentUrl[0] = blankToNull(first.source_url);
                currentPerson[0] = first;
                wikiButton.setEnabled(currentUrl[0] != null);
                editButton.setEnabled(license.canEdit);
            }
            results.revalidate();
            results.repaint();
        };
        searchButton.addActionListener(e -> search.run());
        keywords.addActionListener(e -> search.run());
        wikiButton.addActionListener(e -> {
            if (currentUrl[0] != null) openUri(currentUrl[0]);
        });
        editButton.addActionListener(e -> {
            if (currentPerson[0] != null) openPersonProposalForm(currentPerson[0]);
        });
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(results), new JScrollPane(details));
        split.setResizeWeight(0.38);
        JPanel buttonBar = new JPanel(new BorderLayout());
        buttonBar.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonBar.add(editButton, BorderLayout.WEST);
        buttonBar.add(wikiButton, BorderLayout.EAST);
        JPanel content = new JPanel(new BorderLayout());
        content.add(top, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.add(buttonBar, BorderLayout.SOUTH);
        // Opened slightly lower and to the right of the event search window, so the two do not
        // cover each other exactly.
        addFrame("Személy kereső", content, 130, 100, 920, 560);
    }
    /**
     * A vertical BoxLayout stacks the result rows; resultButton's size limits keep each row from
     * stretching to fill the height.
     */
    private JPanel resultListPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        return panel;
    }

    /**
     * Title and preview pass through html() before going into the HTML label, so a "<" or "&" in
     * the data shows as text instead of being read as markup. The maximum width is unbounded and
     * the maximum height is 78, so BoxLayout widens rows to the panel but keeps their height
     * fixed; left alignment keeps all rows lined up.
     */
    private JButton resultButton(String title, String preview) {
        JButton button = new JButton("<html><b>" + html(title) + "</b><br><span style='font-weight:normal'>"
                + html(preview) + "</span></html>");
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 78));
        button.setPreferredSize(new Dimension(320, 72));
        button.setBackground(Color.WHITE);
        button.setFocusPainted(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(204, 196, 183)),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        return button;
    }

    private JLabel emptyResultLabel() {
        JLabel empty = new JLabel("Nincs találat.");
        empty.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        return empty;
    }

    /**
     * Reachable only from the add button, which is disabled without edit rights; the menu frame
     * stays open after a choice.
     */
    private void openAddMenu() {
        JButton eventButton = new JButton("Évszám");
        eventButton.addActionListener(e -> openEventProposalForm());
        JButton personButton = new JButton("Személy");
        personButton.addActionListener(e -> openPersonProposalForm());
        JPanel panel = new JPanel(new GridLayout(2, 1, 12, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
        panel.add(eventButton);
        panel.add(personButton);
        addFrame("Hozzáadás", panel, 240, 160, 320, 180);
    }

    /**
     * No-argument form means a new entry rather than an edit.
     */
    private void openEventProposalForm() {
        openEventProposalForm(null);
    }

    /**
     * With existing null this sends a new proposal; otherwise the fields are prefilled from it,
     * and the button and frame titles switch to edit wording. The form is neither cleared nor
     * closed after sending.
     */
    private void openEventProposalForm(HistoryEvent existing) {
        JTextField year = new JTextField();
        JTextField title = new JTextField();
        JTextField source = new JTextField();
        RichTextEditor description = new RichTextEditor();
        JButton send = new JButton(existing == null ? "Beküldés elbírálásra" : "Módosítás beküldése");
        if (existing != null) {
            year.setText(nullToEmpty(existing.year_text));
            title.setText(nullToEmpty(existing.title));
            description.setContent(nullToEmpty(existing.description));
            source.setText(nullToEmpty(existing.source_url));
        }
        JPanel fields = new JPanel(new GridLayout(0, 1, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Évszám"));
        fields.add(year);
        fields.add(new JLabel("Cím"));
        fields.add(title);
        fields.add(new JLabel("Forrás URL"));
        fields.add(source);
        send.addActionListener(e -> {
            // Year, title and description are required; the source URL may be empty.
            if (year.getText().isBlank() || title.getText().isBlank() || description.isBlank()) {
                JOptionPane.showMessageDialog(this, "Évszám, cím és leírás kötelező.", "Hiányzó adat", JOptionPane.WARNING_MESSAGE);
                return;
            }
            submitProposal("Évszám javaslat küldése...", () -> {
                // A new client is built per submission from the credentials given to the
                // constructor.
                ApiClient client = new ApiClient(apiUrl, authToken);
                if (existing == null) {
                    client.submitEventProposal(year.getText(), title.getText(), description.getContent(), source.getText());
                } else {
                    // For an event picked from search results, the id is that of the first event
                    // in its merged group, because findEvents copies only the first occurrence's
                    // id.
                    client.submitEventEdit(existing.id, year.getText(), title.getText(), description.getContent(), source.getText());
                }
            });
        });
        JPanel content = new JPanel(new BorderLayout());
        content.add(fields, BorderLayout.NORTH);
        content.add(description, BorderLayout.CENTER);
        content.add(send, BorderLayout.SOUTH);
        addFrame(existing == null ? "Évszám hozzáadása" : "Évszám szerkesztése", content, 270, 120, 560, 540);
    }

    private void openPersonProposalForm() {
        openPersonProposalForm(null);
    }

    /**
     * Like the event form; the years list is joined for display, for example ["1848", "1849"]
     * becomes "1848, 1849", and it is sent back as the raw field text.
     */
    private void openPersonProposalForm(HistoryPerson existing) {
        JTextField name = new JTextField();
        JTextField years = new JTextField();
        JTextField source = new JTextField();
        RichTextEditor summary = new RichTextEditor();
        JButton send = new JButton(existing == null ? "Beküldés elbírálásra" : "Módosítás beküldése");
        if (existing != null) {
            name.setText(nullToEmpty(existing.name));
            years.setText(existing.years == null ? "" : String.join(", ", existing.years));
            summary.setContent(nullToEmpty(existing.summary));
            source.setText(nullToEmpty(existing.source_url));
        }
        JPanel fields = new JPanel(new GridLayout(0, 1, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Név"));
        fields.add(name);
        fields.add(new JLabel("Évszámok vesszővel elválasztva"));
        fields.add(years);
        fields.add(new JLabel("Forrás URL"));
        fields.add(source);
        send.addActionListener(e -> {
            // Only the name and summary are required; the years and source fields may be empty.
            if (name.getText().isBlank() || summary.isBlank()) {
                JOptionPane.showMessageDialog(this, "Név és leírás kötelező.", "Hiányzó adat", JOptionPane.WARNING_MESSAGE);
                return;
            }
            submitProposal("Személy javaslat küldése...", () -> {
                ApiClient client = new ApiClient(apiUrl, authToken);
                if (existing == null) {
                    client.submitPersonProposal(name.getText(), years.getText(), summary.getContent(), source.getText());
                } else {
                    client.submitPersonEdit(existing.id, name.getText(), years.getText(), summary.getContent(), source.getText());
                }
            });
        });
        JPanel content = new JPanel(new BorderLayout());
        content.add(fields, BorderLayout.NORTH);
        content.add(summary, BorderLayout.CENTER);
        content.add(send, BorderLayout.SOUTH);
        addFrame(existing == null ? "Személy hozzáadása" : "Személy szerkesztése", content, 300, 140, 560, 540);
    }

    /**
     * Shows the busy message, then runs the action on a new daemon thread so the UI stays
     * responsive and the thread does not keep the JVM alive. Success and failure are both posted
     * back with invokeLater because Swing components may only be touched on the event thread; on
     * failure the exception's message is shown in an error dialog. Each call starts its own
     * thread.
     */
    private void submitProposal(String busyMessage, SubmitAction action) {
        setDownloadState(busyMessage, true);
        Thread thread = new Thread(() -> {
            try {
                action.run();
                SwingUtilities.invokeLater(() -> {
                    setDownloadState("Javaslat elküldve", false);
                    JOptionPane.showMessageDialog(this, "A javaslat bekerült az admin elbírálási listába.", "Elküldve", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    setDownloadState("Küldés sikertelen", false);
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Hiba", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "totem-proposal-submit");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A blank query matches every event. Matches are grouped by normalized year plus title, so
     * "1848|Forradalom" and "1848|forradalom" share the key "1848|forradalom". The first match is
     * copied so that merging descriptions never changes the snapshot's own objects. A later
     * duplicate whose normalized description is not already contained in the kept one is appended
     * through mergeHtml. The LinkedHashMap keeps snapshot order.
     */
    private List<HistoryEvent> findEvents(String query) {
        Map<String, HistoryEvent> unique = new LinkedHashMap<>();
        for (HistoryEvent event : snapshot.events) {
            if (query.isBlank() || matchesKeywords(query, event.year_text, event.title, event.description)) {
                String key = normalize(event.year_text) + "|" + normalize(event.title);
                HistoryEvent existing = unique.get(key);
                if (existing == null) {
                    HistoryEvent copy = new HistoryEvent();
                    copy.id = event.id;
                    copy.year_text = event.year_text;
                    copy.year_int = event.year_int;
                    copy.title = event.title;
                    copy.description = event.description;
                    copy.source_url = event.source_url;
                    unique.put(key, copy);
                } else if (!normalize(existing.description).contains(normalize(event.description))) {
                    existing.description = mergeHtml(existing.description, event.description);
                }
                // The loop stops as soon as 120 distinct groups exist, so later duplicates of
                // those groups are not merged in.
                if (unique.size() >= 120) break;
            }
        }
        return new ArrayList<>(unique.values());
    }
    /**
     * A blank query returns the first 80 people, and a filtered search returns at most 120. There
     * is no de-duplication, and the snapshot's own objects are returned; Stream.toList gives an
     * unmodifiable list.
     */
    private List<HistoryPerson> findPeople(String query) {
        if (query.isBlank()) return snapshot.people.stream().limit(80).toList();
        return snapshot.people.stream()
                .filter(p -> matchesKeywords(query, p.name, p.summary, p.yearsDisplay()))
                .limit(120)
                .toList();
    }

    /**
     * Year and title are escaped, while the description goes through htmlContent, so stored markup
     * renders and plain text gets line breaks.
     */
    private String eventDetailHtml(HistoryEvent event) {
        return "<html><body style='font-family:sans-serif;padding:18px;color:#20282c'>"
                + "<div style='color:#42636b;font-size:13px'>" + html(event.year_text) + "</div>"
                + "<h1 style='font-size:24px'>" + html(event.title) + "</h1>"
                + htmlContent(event.description)
                + "</body></html>";
    }

    private String personDetailHtml(HistoryPerson person) {
        return "<html><body style='font-family:sans-serif;padding:18px;color:#20282c'>"
                + "<div style='color:#42636b;font-size:13px'>" + html(person.yearsDisplay()) + "</div>"
                + "<h1 style='font-size:24px'>" + html(person.name) + "</h1>"
                + htmlContent(person.summary)
                + "</body></html>";
    }

    private void addFrame(String title, Component content, int x, int y, int w, int h) {
        // The four flags make the frame resizable, closable, maximizable and iconifiable.
        JInternalFrame frame = new JInternalFrame(title, true, true, true, true);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(content, BorderLayout.CENTER);
        frame.setBounds(x, y, w, h);
        frame.setVisible(true);
        desktopPane.add(frame);
        // setSelected can be vetoed with an exception; in that case the frame is only brought to
        // the front on a later event-thread turn.
        try {
            frame.setSelected(true);
        } catch (Exception ex) {
            SwingUtilities.invokeLater(frame::toFront);
        }
    }

    private JTextArea readOnlyText(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // A monospaced font keeps the "label:value" lines of the welcome text readable as plain
        // text.
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        return area;
    }

    /**
     * The argument is inserted without escaping; the callers here pass only fixed markup.
     */
    private JEditorPane readOnlyHtml(String html) {
        JEditorPane pane = new JEditorPane("text/html", "<html><body style='font-family:sans-serif;padding:18px'>" + html + "</body></html>");
        pane.setEditable(false);
        pane.setBackground(Color.WHITE);
        return pane;
    }

    /**
     * Both title and text are escaped, so this is only used for fixed messages such as the
     * no-results page.
     */
    private String pageHtml(String title, String text) {
        return "<html><body style='font-family:sans-serif;padding:18px'><h2>" + html(title) + "</h2><p>" + html(text) + "</p></body></html>";
    }

    /**
     * Text that starts with "<html" (case-insensitive, after trimming) is treated as markup and
     * reduced to its body contents, so it can be embedded in another page. Anything else is
     * escaped, and newlines become <br>. For example, "a<b\nc" becomes "<p ...>a&lt;b<br>c</p>".
     */
    private String htmlContent(String text) {
        String value = nullToEmpty(text).trim();
        if (value.toLowerCase(Locale.ROOT).startsWith("<html")) {
            // (?is) makes the match case-insensitive and lets "." span newlines. The first
            // replacement drops everything up to and including the first <body ...> tag, and the
            // second drops </body> and everything after it; if there is no body tag, the first
            // replacement changes nothing and the html wrapper stays.
            value = value.replaceFirst("(?is)^.*?<body[^>]*>", "").replaceFirst("(?is)</body>.*$", "");
        } else {
            value = "<p style='line-height:1.5'>" + html(value).replace("\n", "<br>") + "</p>";
        }
        return value;
    }
    /**
     * The result starts with "<html", so a later merge passes it through htmlContent and unwraps
     * its body. Merging a third description therefore gives one body with three parts separated by
     * two <hr> rules, not nested pages.
     */
    private String mergeHtml(String first, String second) {
        return "<html><body>" + htmlContent(first) + "<hr>" + htmlContent(second) + "</body></html>";
    }

    /**
     * Every query word must occur as a substring somewhere in the normalized fields, which are
     * joined with spaces so a word cannot span two fields. For example, "Petőfi 1848" becomes the
     * tokens "petofi" and "1848", and both must appear. Fields are matched as stored, so HTML
     * markup in descriptions is part of the searched text.
     */
    private boolean matchesKeywords(String query, String... fields) {
        List<String> words = tokens(query);
        if (words.isEmpty()) return true;
        StringBuilder haystack = new StringBuilder();
        for (String field : fields) haystack.append(' ').append(normalize(field));
        String all = haystack.toString();
        for (String word : words) {
            if (!all.contains(word)) return false;
        }
        return true;
    }

    private List<String> tokens(String query) {
        String normalized = normalize(query);
        List<String> words = new ArrayList<>();
        // Leading whitespace makes split return an empty first element, which the blank check
        // drops.
        for (String word : normalized.split("\\s+")) {
            if (!word.isBlank()) words.add(word);
        }
        return words;
    }

    /**
     * Null becomes "". Lowercasing and NFD split accented letters into a base letter plus
     * combining marks, which \p{M} removes; for example, "Árpád" becomes "arpad".
     */
    private String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    /**
     * Tags become spaces, four common entities are decoded and whitespace runs collapse to single
     * spaces. Text longer than 130 characters is cut to 127 characters plus "...", so a preview is
     * never longer than 130 characters.
     */
    private String snippet(String html) {
        String text = (html == null ? "" : html).replaceAll("(?s)<[^>]+>", " ").replace("&nbsp;", " ")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
        text = String.join(" ", text.split("\\s+"));
        return text.length() <= 130 ? text : text.substring(0, 127) + "...";
    }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped
     * again; null becomes "".
     */
    private String html(String value) { return nullToEmpty(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private String blankToNull(String value) { return value == null || value.isBlank() ? null : value; }
    private String nullToEmpty(String value) { return value == null ? "" : value; }

    private void openUri(String uri) {
        try {
            // Does nothing when desktop browsing is not supported; a malformed URI or a failed
            // browse only updates the status label.
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(uri));
        } catch (Exception ex) {
            statusLabel.setText("Nem sikerült megnyitni: " + uri);
        }
    }

    /**
     * Like Runnable, but the body may throw checked exceptions, which submitProposal catches and
     * shows to the user.
     */
    private interface SubmitAction {
        void run() throws Exception;
    }
}
