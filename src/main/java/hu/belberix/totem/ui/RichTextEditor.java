/*
 * Wraps an HTML editor pane with a formatting toolbar and undo/redo, and moves its content in and
 * out as HTML strings. setContent accepts full HTML or plain text. getContent writes the current
 * document back through the same HTMLEditorKit, and isBlank checks for visible text. The toolbar
 * uses stock StyledEditorKit actions, which act on the focused or last-focused text component, so
 * the buttons never take focus.
 */
package hu.belberix.totem.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.UndoManager;

public final class RichTextEditor extends JPanel {

    private final JEditorPane editor = new JEditorPane();
    /**
     * Kept as a field so getContent writes with the same kit the pane reads with.
     */
    private final HTMLEditorKit kit = new HTMLEditorKit();

    public RichTextEditor() {
        super(new BorderLayout());
        editor.setEditorKit(kit);
        editor.setContentType("text/html");
        editor.setText("<html><body><p></p></body></html>");
        editor.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        editor.setPreferredSize(new Dimension(520, 250));

        // Each edit to the document is recorded. The actions check canUndo and canRedo, so
        // pressing Ctrl+Z or Ctrl+Y with nothing to undo or redo does nothing.
        UndoManager undo = new UndoManager();
        editor.getDocument().addUndoableEditListener(undo);
        editor.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo");
        editor.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo");
        editor.getActionMap().put("undo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (undo.canUndo()) {
                    undo.undo();
                }
            }
        });
        editor.getActionMap().put("redo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (undo.canRedo()) {
                    undo.redo();
                }
            }
        });

        add(toolbar(), BorderLayout.NORTH);
        add(new JScrollPane(editor), BorderLayout.CENTER);
    }

    private JToolBar toolbar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        bar.add(actionButton("B", new StyledEditorKit.BoldAction(), "Félkövér"));
        bar.add(actionButton("I", new StyledEditorKit.ItalicAction(), "Dőlt"));
        bar.add(actionButton("U", new StyledEditorKit.UnderlineAction(), "Aláhúzott"));

        // Inserts a bullet character and a space as plain text at the caret, replacing any
        // selection, rather than an HTML list item.
        JButton bullets = new JButton("•");
        bullets.setToolTipText("Felsoroláspont");
        bullets.setFocusable(false);
        bullets.addActionListener(event -> {
            editor.replaceSelection("• ");
            editor.requestFocusInWindow();
        });
        bar.add(bullets);
        bar.addSeparator();

        JComboBox<String> size = new JComboBox<>(new String[]{"Normál", "Kiemelt", "Címsor"});
        size.setMaximumSize(new Dimension(110, 28));
        size.addActionListener(event -> {
            // The first entry, or no selection, gives 14 points; choosing the third entry applies
            // 24.
            final int points = switch (size.getSelectedIndex()) {
                case 1 -> 18;
                case 2 -> 24;
                default -> 14;
            };
            // The editor is passed as the event source, so the action has a text component to
            // style even though the combo box fired it.
            new StyledEditorKit.FontSizeAction("size", points)
                    .actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "size"));
            editor.requestFocusInWindow();
        });
        bar.add(size);
        bar.addSeparator();
        bar.add(actionButton("Bal", new StyledEditorKit.AlignmentAction("left", StyleConstants.ALIGN_LEFT), "Balra igazítás"));
        bar.add(actionButton("Közép", new StyledEditorKit.AlignmentAction("center", StyleConstants.ALIGN_CENTER), "Középre igazítás"));
        bar.add(actionButton("Jobb", new StyledEditorKit.AlignmentAction("right", StyleConstants.ALIGN_RIGHT), "Jobbra igazítás"));
        return bar;
    }

    /**
     * Building the button from the action takes its text from the action name, so the label is set
     * afterwards to override it.
     */
    private JButton actionButton(String label, Action action, String tooltip) {
        JButton button = new JButton(action);
        button.setText(label);
        button.setToolTipText(tooltip);
        button.setFocusable(false);
        return button;
    }

    /**
     * Input that does not start with <html after trimming (any case) is treated as plain text. It
     * is escaped and newlines become <br>, so "a<b\nc" becomes "<p>a&lt;b<br>c</p>". The caret
     * then returns to the start.
     */
    public void setContent(String html) {
        // Null becomes empty and outer whitespace is dropped before the check, so null or blank
        // input ends up as one empty paragraph.
        String value = html == null ? "" : html.trim();
        if (!value.toLowerCase().startsWith("<html")) {
            value = "<html><body><p>" + escape(value).replace("\n", "<br>") + "</p></body></html>";
        }
        editor.setText(value);
        editor.setCaretPosition(0);
    }

    /**
     * Writes the document model back to HTML, so the output uses the kit's own markup rather than
     * the exact text given to setContent. If writing fails, the pane's getText result is returned
     * instead.
     */
    public String getContent() {
        try {
            StringWriter writer = new StringWriter();
            kit.write(writer, editor.getDocument(), 0, editor.getDocument().getLength());
            return writer.toString();
        } catch (Exception ex) {
            return editor.getText();
        }
    }

    /**
     * A zero-length document counts as blank straight away. Otherwise tags are stripped with a
     * regex and whitespace is trimmed, so "<p> </p>" counts as blank.
     */
    public boolean isBlank() {
        return editor.getDocument().getLength() == 0 || editor.getText().replaceAll("(?s)<[^>]*>", "").trim().isEmpty();
    }

    /**
     * & is replaced first so the ampersands added by &lt; and &gt; are not escaped a second time.
     */
    private String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
