// Stand-in for the workbench's UI helper: lets the window's hot keys reach it past a control's own key bindings.
package com.jalratro.workbench.clientutil;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class UIHelper {

    /** Unbinds, for this control only, the function keys and Escape that the window binds as hot keys. */
    public static void enableComponentHotKeys(JComponent component) {
        for (int condition : new int[] {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}) {
            InputMap map = component.getInputMap(condition);
            for (KeyStroke key : map.allKeys() == null ? new KeyStroke[0] : map.allKeys()) {
                int code = key.getKeyCode();
                if (code == KeyEvent.VK_ESCAPE || code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
                    map.put(key, "none");
                }
            }
        }
    }
}
