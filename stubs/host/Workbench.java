// Stand-in host: the ERP client's workbench: a window with a desktop for the function frames, and the parent of the dialogs.
package host;

import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.workbench.framebase.FunctionFrame;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Workbench {
    /** Where a screen named without its package is looked for. */
    private static final String[] PACKAGES = {"com.taldevo.crosslink.ip4ctask.client.", "com.taldevo.crosslink.device.client.",
            "com.taldevo.crosslink.common.client.", "com.jalratro.crosslink.assistant.client."};

    private final JFrame frame = new JFrame("Workbench");
    private final JDesktopPane desktop = new JDesktopPane();
    private final CountDownLatch closed = new CountDownLatch(1);

    public Workbench() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(desktop);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    closed.countDown();
                }
            });
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * Opens the screen as the ERP client does: a FunctionFrame is shown on the desktop and returned;
     * a dialog is shown through its static read(Component) with the workbench as parent, and what it
     * returns is returned once it closes. The payment dialog is opened by the POS counter, which
     * settles the arguments' amount and is returned.
     */
    public Object open(String name, String... args) throws Exception {
        Class<?> screen = find(name);
        if (screen == DocPayDialog.class) {
            return PosCounter.settle(frame, args);
        }
        if (!FunctionFrame.class.isAssignableFrom(screen)) {
            return screen.getMethod("read", Component.class).invoke(null, frame);
        }
        FunctionFrame[] opened = new FunctionFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                opened[0] = (FunctionFrame) screen.getDeclaredConstructor().newInstance();
                desktop.add(opened[0]);
                opened[0].setVisible(true);
                opened[0].setSelected(true);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        return opened[0];
    }

    private static Class<?> find(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(name.contains(".") ? name : pkg + name);
            } catch (ClassNotFoundException e) {
                // the next package
            }
        }
        throw new ClassNotFoundException("没有界面[" + name + "]");
    }

    /** Waits until the workbench window is closed. */
    public void waitClosed() throws InterruptedException {
        closed.await();
    }

    public void close() {
        SwingUtilities.invokeLater(frame::dispose);
    }
}
