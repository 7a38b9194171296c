/*
 * Lets screen tests drive Swing windows the way a user does: find showing components, press
 * buttons by their text and answer message boxes. Every lookup goes through all(), which walks the
 * component trees of the showing windows. Each lookup also waits through waitFor(), which polls
 * for about ten seconds, letting the event thread catch up before each try. Calls that block
 * behind a modal dialog go through async(), so the test thread stays free to press and read. After
 * each test every window is disposed.
 */
package host;

import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Base of the screen tests (run under a display, e.g. xvfb-run): finds and presses what a user would. */
public abstract class ScreenTest extends HostTest {

    @BeforeEach
    void needsDisplay() {
        // An assumption skips the tests on a headless machine rather than failing them.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "screens need a display");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing hides every window, so all() in the next test finds none of them.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Runs a call that blocks (a modal dialog) on a thread of its own. */
    protected static <T> CompletableFuture<T> async(Callable<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                // Checked exceptions from the call are wrapped, so the future completes
                // exceptionally and keeps the cause inside.
                throw new IllegalStateException(e);
            }
        });
    }

    protected static void waitFor(BooleanSupplier condition) throws Exception {
        // 200 tries of 50 ms come to about 10 seconds. The empty invokeAndWait first lets pending
        // events, such as a click queued by press(), run before the condition is checked.
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The showing components of the type, in the order of the windows and their trees. */
    protected static <T extends Component> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                collect(window, type, found);
            }
        }
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        // Depth-first, a component before its children; a hidden container is still walked, but
        // only showing matches are kept.
        if (type.isInstance(component) && component.isShowing()) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /** Waits for the n-th showing component of the type. */
    protected static <T extends Component> T find(Class<T> type, int n) throws Exception {
        // n counts from 0, so this waits until more than n matches exist.
        waitFor(() -> all(type).size() > n);
        return all(type).get(n);
    }

    /** Presses the showing button with the text, as a click does. */
    protected static void press(String text) throws Exception {
        waitFor(() -> all(AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText())));
        AbstractButton button = all(AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
        // invokeLater rather than invokeAndWait, so a click that opens a modal dialog does not
        // block the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a message box, closes it and returns its message. */
    protected static String message() throws Exception {
        JOptionPane pane = find(JOptionPane.class, 0);
        // Setting the value closes the dialog that JOptionPane built, as pressing OK would. The
        // wait then ensures it is gone before the next lookup.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane.isShowing());
        return String.valueOf(pane.getMessage());
    }

    protected static void edt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }
}
