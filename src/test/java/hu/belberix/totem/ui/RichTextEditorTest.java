/*
 * Puts a RichTextEditor in a visible frame and focuses its pane. In one event-thread block it then
 * checks the escaping of plain text into HTML, the markup from the formatting controls, undo and
 * redo, and blank detection.
 */
package hu.belberix.totem.ui;

import hu.belberix.totem.Ui;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rich-text editor that both programs' forms use. */
class RichTextEditorTest {
    @Test
    void formatsUndoesAndExchangesHtml() {
        RichTextEditor editor = Ui.edt(RichTextEditor::new);
        JFrame frame = Ui.edt(() -> {
            JFrame window = new JFrame("Szerkesztő");
            window.add(editor);
            window.pack();
            window.setVisible(true);
            return window;
        });
        JEditorPane pane = Ui.edt(() -> Ui.all(editor, JEditorPane.class).get(0));
        Ui.edt(() -> pane.requestFocusInWindow());
        Ui.waitFor("fókusz", pane::isFocusOwner);
        Ui.edt(() -> {
            assertTrue(editor.isBlank());
            editor.setContent("a<b & c\nd");
            // The angle bracket and ampersand become entities and the newline a br, all inside one
            // paragraph.
            assertTrue(editor.getContent().contains("<p>\n      a&lt;b &amp; c<br>d\n    </p>"), editor.getContent());
            assertFalse(editor.isBlank());
            // Text starts at document offset 1, so 1 to 4 selects its first three characters.
            pane.select(1, 4);
            Ui.button(editor, "B").doClick();
            assertTrue(editor.getContent().contains("<b>a&lt;b</b> &amp; c"), editor.getContent());
            pane.select(1, 2);
            // Size index 2 yields font size 6.
            Ui.all(editor, JComboBox.class).get(0).setSelectedIndex(2);
            Ui.button(editor, "Közép").doClick();
            Ui.button(editor, "I").doClick();
            Ui.button(editor, "U").doClick();
            pane.setCaretPosition(1);
            // With the caret before the text, the bullet and a space are inserted inside the same
            // formatting.
            Ui.button(editor, "•").doClick();
            String formatted = editor.getContent();
            assertTrue(formatted.contains("<p align=\"center\">") && formatted.contains("<font size=\"6\"><i><u>&#8226; a</u></i></font>"), formatted);
            // One undo removes just the bullet; redo must restore exactly the formatted markup.
            pane.getActionMap().get("undo").actionPerformed(new ActionEvent(pane, 0, "undo"));
            assertFalse(editor.getContent().contains("&#8226;"));
            pane.getActionMap().get("redo").actionPerformed(new ActionEvent(pane, 0, "redo"));
            assertEquals(formatted, editor.getContent());
            // A paragraph holding only a space counts as blank.
            editor.setContent("<HTML><body><p> </p></body></html>");
            assertTrue(editor.isBlank());
            frame.dispose();
            return null;
        });
    }
}
