/*
 * Drives real Swing windows from the test thread. Every read and action goes through edt, so
 * component state is touched only on the event thread. Waiting helpers poll every 40 ms for up to
 * 15 s, then fail the test. Component lookups search the tree below a root recursively, and window
 * and dialog lookups take the last matching showing window in Window.getWindows order.
 */
package hu.belberix.totem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the real windows as a user would: finds components by their text and acts on the event thread. */
public final class Ui {
    private Ui() {
    }

    /**
     * Runs the task directly when already on the event thread, because invokeAndWait throws if
     * called from it; checked exceptions come back wrapped as RuntimeException.
     */
    public static <T> T edt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return task.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return result.get();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // 15 s deadline, measured from the first check.
        long end = System.currentTimeMillis() + 15000;
        // The condition is evaluated on the event thread on every poll, so it may read Swing
        // state; fail throws, which ends the loop.
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("Nem teljesült: " + what);
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** Waits until the search finds something and returns what it found last. */
    public static <T> T await(String what, Supplier<Optional<T>> search) {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(what, () -> {
            // Once something is found it stays set, so a later empty search does not undo the
            // match.
            search.get().ifPresent(found::set);
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Depth-first, in child order, without the root itself; it does not switch threads, so callers
     * wrap it in edt.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container container) found.addAll(all(container, type));
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // Takes the first match in tree order and throws AssertionError at once when there is
        // none, without waiting.
        return edt(() -> all(root, type).stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("Nincs: " + type)));
    }

    public static boolean hasLabel(Container root, String text) {
        return all(root, JLabel.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    /** Types the values into the form's text fields, in order. */
    public static void fill(Container form, String... values) {
        edt(() -> {
            // Fields are taken in tree order; more values than fields throws
            // IndexOutOfBoundsException.
            for (int i = 0; i < values.length; i++) all(form, JTextField.class).get(i).setText(values[i]);
            return null;
        });
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks later on the event thread, so a modal dialog that the click opens does not block the test. */
    public static void click(Container root, String text) {
        AbstractButton button = button(root, text);
        SwingUtilities.invokeLater(button::doClick);
    }

    public static JInternalFrame frame(Container root, String title) {
        // Waits for an internal frame whose title matches exactly.
        return await("ablak " + title, () -> all(root, JInternalFrame.class).stream().filter(f -> title.equals(f.getTitle())).findFirst());
    }

    public static <T extends Window> T window(Class<T> type) {
        return await("ablak " + type.getSimpleName(),
                () -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).reduce((a, b) -> b));
    }

    /** Waits for the showing option dialog with this title or message and returns it. */
    public static JOptionPane option(String titleOrMessage) {
        // A dialog matches by its title or by an option pane inside it whose message equals the
        // text.
        Predicate<JDialog> match = d -> d.isShowing() && (titleOrMessage.equals(d.getTitle())
                || all(d, JOptionPane.class).stream().anyMatch(p -> titleOrMessage.equals(p.getMessage())));
        return await("párbeszéd " + titleOrMessage, () -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && match.test(d))
                .map(w -> all((JDialog) w, JOptionPane.class).get(0)).reduce((a, b) -> b));
    }

    /** Answers the option dialog as its buttons would and returns its message. */
    public static String answer(String titleOrMessage, int option) {
        JOptionPane pane = option(titleOrMessage);
        return edt(() -> {
            // setValue closes the dialog as pressing that button would; the message is returned
            // through String.valueOf.
            pane.setValue(option);
            return String.valueOf(pane.getMessage());
        });
    }
}
