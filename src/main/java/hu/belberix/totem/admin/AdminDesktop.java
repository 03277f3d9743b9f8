/*
 * A Swing admin window that lists pending proposals, history events and people, and edits server
 * settings, talking to the server only through AdminApiClient. Every server call goes through
 * runAsync, which runs it on a background thread and posts screen updates back to the event thread
 * with invokeLater. reloadAll fetches the overview and the full HistorySnapshot, while a
 * three-second timer refreshes only the overview. The snapshot field is the shared state: the
 * event and people lists are rebuilt from it by the filter methods after each search or full
 * reload. Edits go through modal dialogs that change the chosen item, send it, and then call
 * reloadAll; the constructor never calls reloadAll, so the snapshot stays empty until something
 * outside does.
 */
package hu.belberix.totem.admin;

import hu.belberix.totem.data.AdminApiClient;
import hu.belberix.totem.data.AdminOverview;
import hu.belberix.totem.data.AdminProposal;
import hu.belberix.totem.data.HistoryEvent;
import hu.belberix.totem.data.HistoryPerson;
import hu.belberix.totem.data.HistorySnapshot;
import hu.belberix.totem.ui.RichTextEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class AdminDesktop extends JFrame {
    private final AdminApiClient api;
    /**
     * Shared by every task: runAsync writes progress text here, follow-ups write completion text,
     * and failures write "Hiba".
     */
    private final JLabel status = new JLabel("Kapcsolódás...");
    /**
     * These models are changed only on the event thread, from listeners or from invokeLater
     * blocks, never from the worker threads directly.
     */
    private final DefaultListModel<AdminProposal> proposalModel = new DefaultListModel<>();
    private final DefaultListModel<HistoryEvent> eventModel = new DefaultListModel<>();
    private final DefaultListModel<HistoryPerson> personModel = new DefaultListModel<>();
    private final JList<AdminProposal> proposalList = new JList<>(proposalModel);
    private final JList<HistoryEvent> eventList = new JList<>(eventModel);
    private final JList<HistoryPerson> personList = new JList<>(personModel);
    private final JTextField eventSearch = new JTextField();
    private final JTextField personSearch = new JTextField();
    private final JTextField version = new JTextField();
    private final JTextArea announcement = new JTextArea(8, 40);
    private final JProgressBar scrapeProgress = new JProgressBar(0, 100);
    private final JLabel scrapeStatus = new JLabel("Nincs állapot.");
    /**
     * Replaced as a whole by reloadAll on the event thread; the filters check its events and
     * people for null before reading them.
     */
    private HistorySnapshot snapshot = new HistorySnapshot();

    public AdminDesktop(AdminApiClient api) {
        super("Acme ToTem Admin " + AdminApp.VERSION);
        this.api = api;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1080, 700));
        setSize(1280, 820);
        // A null argument centers the window on the screen.
        setLocationRelativeTo(null);
        // Each panel builder also attaches listeners to the shared fields, so each must run
        // exactly once or actions would fire twice.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Javaslatok", proposalsPanel());
        tabs.addTab("Évszámok", eventsPanel());
        tabs.addTab("Személyek", peoplePanel());
        tabs.addTab("Szerver", serverPanel());
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        bar.add(status, BorderLayout.CENTER);
        JButton refresh = new JButton("Frissítés");
        refresh.addActionListener(e -> reloadAll());
        bar.add(refresh, BorderLayout.EAST);
        add(header(), BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(bar, BorderLayout.SOUTH);
        // A Swing Timer fires on the event thread every 3000 ms. Each tick starts one background
        // thread through runAsync and passes no status text, so polling does not overwrite the
        // status bar. A failing poll shows only "Hiba" there, without an error dialog.
        new Timer(3000, e -> reloadOverview(false)).start();
    }

    private JPanel header() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(25, 48, 56));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
        JLabel title = new JLabel("Acme ToTem Admin");
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        panel.add(title, BorderLayout.WEST);
        return panel;
    }

    private JPanel proposalsPanel() {
        proposalList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JEditorPane detail = htmlPane("<p>Válassz egy javaslatot.</p>");
        // When applyOverview clears the model, this listener sees a null selection and shows the
        // placeholder until a still-pending selection is restored.
        proposalList.addListSelectionListener(e -> {
            // Skips the intermediate events of a mouse drag, so the HTML is rebuilt once per
            // settled selection.
            if (!e.getValueIsAdjusting()) {
                detail.setText(proposalHtml(proposalList.getSelectedValue()));
            }
        });
        JButton approve = new JButton("Jóváhagyás");
        JButton reject = new JButton("Elutasítás");
        approve.addActionListener(e -> reviewSelected(true));
        reject.addActionListener(e -> reviewSelected(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(reject);
        buttons.add(approve);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(proposalList), new JScrollPane(detail));
        // Gives the list about a third of any extra width on resize; 380 is only the starting
        // divider position in pixels.
        split.setResizeWeight(0.34);
        split.setDividerLocation(380);
        JPanel panel = page();
        panel.add(split, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel eventsPanel() {
        JButton search = new JButton("Keresés");
        search.addActionListener(e -> filterEvents());
        // Pressing Enter in the field runs the same filter as the button.
        eventSearch.addActionListener(e -> filterEvents());
        JPanel top = searchBar(eventSearch, search);
        JButton add = new JButton("Új évszám");
        JButton edit = new JButton("Szerkesztés");
        add.addActionListener(e -> editEvent(null));
        // With nothing selected this passes null, and editEvent then opens the dialog for a new
        // event instead of warning.
        edit.addActionListener(e -> editEvent(eventList.getSelectedValue()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(edit);
        JPanel panel = page();
        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(eventList), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel peoplePanel() {
        JButton search = new JButton("Keresés");
        search.addActionListener(e -> filterPeople());
        personSearch.addActionListener(e -> filterPeople());
        JPanel top = searchBar(personSearch, search);
        JButton add = new JButton("Új személy");
        JButton edit = new JButton("Szerkesztés");
        add.addActionListener(e -> editPerson(null));
        edit.addActionListener(e -> editPerson(personList.getSelectedValue()));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(edit);
        JPanel panel = page();
        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(personList), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    private JPanel serverPanel() {
        announcement.setLineWrap(true);
        announcement.setWrapStyleWord(true);
        JPanel caption = new JPanel(new BorderLayout(8, 8));
        JPanel versionRow = new JPanel(new BorderLayout(8, 0));
        versionRow.add(new JLabel("Kliensverzió"), BorderLayout.WEST);
        versionRow.add(version, BorderLayout.CENTER);
        caption.add(versionRow, BorderLayout.NORTH);
        caption.add(new JScrollPane(announcement), BorderLayout.CENTER);
        JButton save = new JButton("Közlemény és verzió mentése");
        // After saving, the visible overview reload writes the server's stored version and
        // announcement back into the fields.
        save.addActionListener(e -> runAsync("Beállítások mentése...", () ->
                api.saveSettings(version.getText(), announcement.getText()), () -> reloadOverview(true)));
        JButton scrape = new JButton("Wikipedia scrape indítása");
        // Once the scrape is running, the progress bar and message are updated by the three-second
        // poll.
        scrape.addActionListener(e -> runAsync("Scrape indítása...", api::startScrape, () -> reloadOverview(true)));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.add(scrape);
        actions.add(save);
        JPanel scrapePanel = new JPanel(new BorderLayout(8, 6));
        scrapePanel.add(scrapeStatus, BorderLayout.NORTH);
        scrapePanel.add(scrapeProgress, BorderLayout.CENTER);
        scrapePanel.add(actions, BorderLayout.SOUTH);
        JPanel panel = page();
        panel.setBorder(BorderFactory.createEmptyBorder(24, 28, 24, 28));
        panel.add(caption, BorderLayout.CENTER);
        panel.add(scrapePanel, BorderLayout.SOUTH);
        return panel;
    }

    public void reloadAll() {
        // Both requests run one after the other on the same worker thread; if either throws,
        // nothing on screen changes and an error dialog appears.
        runAsync("Adatok betöltése...", () -> {
            AdminOverview ov = api.overview();
            HistorySnapshot snap = api.snapshot();
            // The data is applied inside the task because the follow-up receives no values; since
            // invokeLater keeps order, "Adatok frissítve" is set after this block runs.
            SwingUtilities.invokeLater(() -> {
                applyOverview(ov, true);
                snapshot = snap;
                filterEvents();
                filterPeople();
            });
        }, () -> status.setText("Adatok frissítve"));
    }

    private void reloadOverview(boolean visibleStatus) {
        // A null status marks the silent poll: no progress text and no error dialog.
        runAsync(visibleStatus ? "Állapot frissítése..." : null, () -> {
            AdminOverview ov = api.overview();
            SwingUtilities.invokeLater(() -> applyOverview(ov, visibleStatus));
        }, null);
    }

    private void applyOverview(AdminOverview ov, boolean settings) {
        // Read before clear(), which drops the selection.
        AdminProposal selected = proposalList.getSelectedValue();
        proposalModel.clear();
        // Proposals appear in the order the server returned them.
        ov.pending.forEach(proposalModel::addElement);
        // A selected proposal that is still pending stays selected, so the review buttons act on it.
        ov.pending.stream().filter(p -> selected != null && p.id == selected.id).findFirst()
                .ifPresent(p -> proposalList.setSelectedValue(p, false));
        // The poll leaves the version and announcement alone, so text the user is editing is not
        // replaced every few seconds; the other reloads fill them from the server.
        if (settings) {
            version.setText(ov.clientVersion);
            announcement.setText(ov.announcement);
        }
        // Indeterminate only while running at 0%, so right after a start the bar animates; at 5%
        // it shows a real 5% fill.
        scrapeProgress.setValue(ov.scrapePercent);
        scrapeProgress.setIndeterminate(ov.scrapeRunning && ov.scrapePercent == 0);
        // The message and percent are joined with two spaces, so a percent of 40 ends the label
        // with "  40%".
        scrapeStatus.setText(ov.scrapeMessage + "  " + ov.scrapePercent + "%");
    }

    private void reviewSelected(boolean approve) {
        AdminProposal proposal = proposalList.getSelectedValue();
        if (proposal == null) {
            warn("Válassz egy javaslatot.");
            return;
        }
        // Cancel returns null and aborts the review; an empty note is still sent.
        String note = JOptionPane.showInputDialog(this, "Megjegyzés", "");
        if (note == null) {
            return;
        }
        // The full reload afterwards refreshes both the proposal list and the snapshot.
        runAsync("Javaslat feldolgozása...", () -> api.review(proposal.id, approve, note), this::reloadAll);
    }

    private void editEvent(HistoryEvent base) {
        // A null base means a new event, so every field starts empty.
        JTextField year = new JTextField(base == null ? "" : base.year_text);
        JTextField title = new JTextField(base == null ? "" : base.title);
        JTextField source = new JTextField(base == null ? "" : base.source_url);
        RichTextEditor description = new RichTextEditor();
        description.setContent(base == null ? "" : base.description);
        // Any result other than OK, including closing the dialog, discards the input.
        if (JOptionPane.showConfirmDialog(this,
                editorForm(new String[]{"Évszám", "Cím", "Forrás URL"}, new JTextField[]{year, title, source}, description),
                base == null ? "Új évszám" : "Évszám szerkesztése",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Year, title and description are required; the source URL may stay empty.
        if (year.getText().isBlank() || title.getText().isBlank() || description.isBlank()) {
            warn("Az évszám, cím és leírás kötelező.");
            return;
        }
        // An existing event is changed in place, so the object held in the snapshot carries the
        // new values even if the save fails, until the next reloadAll.
        HistoryEvent item = base == null ? new HistoryEvent() : base;
        item.year_text = year.getText().trim();
        item.title = title.getText().trim();
        item.source_url = source.getText().trim();
        item.description = description.getContent();
        // The second argument tells the client whether this is a new record.
        runAsync("Évszám mentése...", () -> api.saveEvent(item, base == null), this::reloadAll);
    }

    private void editPerson(HistoryPerson base) {
        JTextField name = new JTextField(base == null ? "" : base.name);
        // The years list is shown as one comma-separated line and parsed back below.
        JTextField years = new JTextField(base == null ? "" : String.join(", ", base.years));
        JTextField source = new JTextField(base == null ? "" : base.source_url);
        RichTextEditor summary = new RichTextEditor();
        summary.setContent(base == null ? "" : base.summary);
        if (JOptionPane.showConfirmDialog(this,
                editorForm(new String[]{"Név", "Évszámok", "Forrás URL"}, new JTextField[]{name, years, source}, summary),
                base == null ? "Új személy" : "Személy szerkesztése",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        if (name.getText().isBlank() || summary.isBlank()) {
            warn("A név és leírás kötelező.");
            return;
        }
        HistoryPerson item = base == null ? new HistoryPerson() : base;
        item.name = name.getText().trim();
        item.source_url = source.getText().trim();
        item.summary = summary.getContent();
        // Always a fresh list: for example "1848, ,1849 " becomes ["1848", "1849"], because blank
        // pieces are dropped and the rest trimmed.
        item.years = new ArrayList<>();
        for (String year : years.getText().split(",")) {
            if (!year.isBlank()) {
                item.years.add(year.trim());
            }
        }
        runAsync("Személy mentése...", () -> api.savePerson(item, base == null), this::reloadAll);
    }

    /**
     * Labels and fields are paired by index, so fields needs at least as many entries as labels;
     * the single-column grid puts each label above its field.
     */
    private JPanel editorForm(String[] labels, JTextField[] fields, RichTextEditor editor) {
        JPanel form = new JPanel(new GridLayout(0, 1, 4, 4));
        for (int i = 0; i < labels.length; i++) {
            form.add(new JLabel(labels[i]));
            form.add(fields[i]);
        }
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        // This preferred size sets how large the modal dialog opens.
        panel.setPreferredSize(new Dimension(720, 560));
        panel.add(form, BorderLayout.NORTH);
        panel.add(editor, BorderLayout.CENTER);
        return panel;
    }

    private void filterEvents() {
        // Cleared before the null check, so a snapshot without events leaves the list empty.
        eventModel.clear();
        // Lowercased with Locale.ROOT so matching does not depend on the default locale; a blank
        // needle shows everything.
        String needle = eventSearch.getText().toLowerCase(Locale.ROOT).trim();
        if (snapshot.events == null) {
            return;
        }
        // Fields are joined with spaces, so "1848 forr" matches year 1848 followed by a title
        // starting with "forr"; at most the first 500 matches are shown, in snapshot order.
        snapshot.events.stream()
                .filter(e -> needle.isBlank() || (e.year_text + " " + e.title + " " + e.description)
                        .toLowerCase(Locale.ROOT).contains(needle))
                .limit(500)
                .forEach(eventModel::addElement);
    }

    private void filterPeople() {
        personModel.clear();
        String needle = personSearch.getText().toLowerCase(Locale.ROOT).trim();
        if (snapshot.people == null) {
            return;
        }
        // Same matching as filterEvents, with yearsDisplay() as the searchable year text.
        snapshot.people.stream()
                .filter(p -> needle.isBlank() || (p.name + " " + p.summary + " " + p.yearsDisplay())
                        .toLowerCase(Locale.ROOT).contains(needle))
                .limit(500)
                .forEach(personModel::addElement);
    }

    private String proposalHtml(AdminProposal proposal) {
        // Reached when the selection is cleared, including during each overview refresh.
        if (proposal == null) {
            return "<html><body><p>Válassz egy javaslatot.</p></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif;padding:12px'><h2>")
                .append(escape(proposal.toString())).append("</h2>");
        // Each payload entry becomes a bold key over its value; String.valueOf turns a null value
        // into "null", and escaping makes angle brackets appear as text rather than tags.
        for (Map.Entry<String, ?> entry : proposal.payload.entrySet()) {
            html.append("<p><b>").append(escape(entry.getKey())).append(":</b><br>")
                    .append(escape(String.valueOf(entry.getValue()))).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private JPanel searchBar(JTextField field, JButton button) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(field, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        return panel;
    }

    private JPanel page() {
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    private JEditorPane htmlPane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        // Read-only, so the pane only displays the proposal.
        pane.setEditable(false);
        return pane;
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again. For
     * example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are.
     */
    private String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void warn(String message) {
        JOptionPane.showMessageDialog(this, message, "Figyelem", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Runs the task on a fresh daemon thread so network calls never block the Swing event thread.
     * A null status text leaves the status bar untouched until a failure and shows no error
     * dialog, and a null follow-up skips it. The follow-up is posted to the event thread only
     * when the task finishes without throwing.
     */
    private void runAsync(String statusText, Task task, Runnable after) {
        // Every caller here is on the event thread, so setting the label directly is allowed.
        if (statusText != null) {
            status.setText(statusText);
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
                if (after != null) {
                    // Posted after any invokeLater the task made itself, so the follow-up runs
                    // after those updates.
                    SwingUtilities.invokeLater(after);
                }
            } catch (Exception e) {
                // Any exception, checked or not, lands here and is reported on the event thread,
                // with a dialog unless it is the silent poll. The follow-up never runs, so the data
                // on screen stays as it was before the failed call.
                SwingUtilities.invokeLater(() -> {
                    status.setText("Hiba");
                    if (statusText != null) {
                        JOptionPane.showMessageDialog(this, e.getMessage(), "Hiba", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        }, "totem-admin-task");
        // The daemon flag lets the JVM exit while a request is still running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Unlike Runnable, this allows checked exceptions, so client methods that throw can be passed
     * directly, as api::startScrape is.
     */
    private interface Task {
        void run() throws Exception;
    }
}
