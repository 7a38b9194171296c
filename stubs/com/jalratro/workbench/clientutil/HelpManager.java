// Stand-in for the workbench's help: the host has no help system, so F1 shows the window's help id.
package com.jalratro.workbench.clientutil;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class HelpManager {
    private static final HelpManager DEFAULT = new HelpManager();

    public static HelpManager getDefault() {
        return DEFAULT;
    }

    public void registerHelpKey(JRootPane rootPane, String helpId) {
        rootPane.registerKeyboardAction(e -> JOptionPane.showMessageDialog(rootPane, helpId, "帮助", JOptionPane.INFORMATION_MESSAGE),
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
