package hu.belberix.totem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Drives the real windows as a user would: finds components by their text and acts on the event thread. */
public final class Ui {
    private Ui() {
    }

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
        long end = System.currentTimeMillis() + 15000;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) fail("Nem teljesült: " + what);
            try {
                Thread.sleep(40);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container container) found.addAll(all(container, type));
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        return edt(() -> all(root, type).stream().filter(test).findFirst().orElseThrow(() -> new AssertionError("Nincs: " + type)));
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
        waitFor("ablak " + title, () -> all(root, JInternalFrame.class).stream().anyMatch(f -> title.equals(f.getTitle())));
        return find(root, JInternalFrame.class, f -> title.equals(f.getTitle()));
    }

    public static <T extends Window> T window(Class<T> type) {
        waitFor("ablak " + type.getSimpleName(), () -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return edt(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast).reduce((a, b) -> b).orElseThrow());
    }

    /** Waits for the showing option dialog with this title or message and returns it. */
    public static JOptionPane option(String titleOrMessage) {
        Predicate<JDialog> match = d -> d.isShowing() && (titleOrMessage.equals(d.getTitle())
                || all(d, JOptionPane.class).stream().anyMatch(p -> titleOrMessage.equals(p.getMessage())));
        waitFor("párbeszéd " + titleOrMessage, () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog d && match.test(d)));
        return edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && match.test(d))
                .map(w -> all((JDialog) w, JOptionPane.class).get(0)).reduce((a, b) -> b).orElseThrow());
    }

    /** Answers the option dialog as its buttons would and returns its message. */
    public static String answer(String titleOrMessage, int option) {
        JOptionPane pane = option(titleOrMessage);
        return edt(() -> {
            pane.setValue(option);
            return String.valueOf(pane.getMessage());
        });
    }
}
