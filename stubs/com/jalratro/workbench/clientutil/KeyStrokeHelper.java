// Stand-in for the workbench's hot key text: "F9", "ESC", "^T" (Ctrl+T) or Swing's own form ("alt F4").
package com.jalratro.workbench.clientutil;

import javax.swing.KeyStroke;

public class KeyStrokeHelper {

    /** The key stroke the text names; null for null or a text that names none. */
    public static KeyStroke buildKeyStroke(String formula) {
        if (formula == null) {
            return null;
        }
        String text = formula.trim();
        String modifiers = "";
        if (text.startsWith("^")) {
            modifiers = "ctrl ";
            text = text.substring(1).toUpperCase();
        }
        return KeyStroke.getKeyStroke(modifiers + ("ESC".equalsIgnoreCase(text) ? "ESCAPE" : text));
    }
}
