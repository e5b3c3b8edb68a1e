/*
 * Helpers for driving Swing from a test thread. onEdt runs a body on the event thread and hands
 * its result or exception back to the caller, and waitFor polls a condition through it. all, label
 * and texts search a component tree, and windows lists the windows that are showing. click and
 * hover send made-up mouse events straight to a component's listeners. Callers must not be on the
 * event thread, because invokeAndWait cannot be called from there.
 */
package cc.jalrovia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Finds, reads and clicks a window's components from a test, on the event thread. */
public final class Swing {

    private Swing() {}

    public static <T> T onEdt(Callable<T> body) throws Exception {
        Object[] out = new Object[1];
        // Single-element arrays carry the result and the exception out of the lambda, and the
        // exception is rethrown on the calling thread.
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = body.call();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) throw err[0];
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** Waits up to a minute for the condition, checked on the event thread. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The deadline is checked after each false result, with 100 ms between checks. An
        // exception thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 60_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> match) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) out.add(type.cast(c));
            // Depth-first, each parent before its children, so results follow the component tree.
            // The root itself is never tested.
            if (c instanceof Container sub) out.addAll(all(sub, type, match));
        }
        return out;
    }

    /** Every label's text under the root, in layout order. */
    public static List<String> texts(Container root) {
        return all(root, JLabel.class, l -> l.getText() != null).stream().map(JLabel::getText).toList();
    }

    public static JLabel label(Container root, Predicate<String> text) {
        // The first match in that order, or null if there is none.
        return all(root, JLabel.class, l -> l.getText() != null && text.test(l.getText())).stream().findFirst().orElse(null);
    }

    /** Showing windows of the given type. */
    public static <T extends Window> List<T> windows(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) out.add(type.cast(w));
        return out;
    }

    /** A click as its mouse listeners see it; queued, as a click may open a modal dialog. */
    public static void click(Component c) {
        // Queued without waiting: a listener that opens a modal dialog would otherwise block here,
        // and the test must go on to find that dialog.
        SwingUtilities.invokeLater(() -> {
            MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    c.getWidth() / 2, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1);
            // Listeners are called directly, bypassing the event queue: a single left click at the
            // centre.
            for (MouseListener l : c.getMouseListeners()) l.mouseClicked(e);
        });
    }

    public static void hover(Component c, boolean in) throws Exception {
        onEdt(() -> {
            // Runs synchronously; in chooses enter or exit, at point (1,1).
            MouseEvent e = new MouseEvent(c, in ? MouseEvent.MOUSE_ENTERED : MouseEvent.MOUSE_EXITED,
                    System.currentTimeMillis(), 0, 1, 1, 0, false);
            for (MouseListener l : c.getMouseListeners()) {
                if (in) l.mouseEntered(e);
                else l.mouseExited(e);
            }
            return null;
        });
    }
}
