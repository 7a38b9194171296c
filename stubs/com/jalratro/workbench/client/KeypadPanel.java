// Stand-in for the workbench's keypad panel: the host's keypad layouts are not rebuilt, so build lays out no keys.
package com.jalratro.workbench.client;

import javax.swing.JPanel;

public class KeypadPanel extends JPanel {

    /** The layout formula of the keys (DOC_PAY_KEYPAD_FORMULA); "" for none. */
    public void build(String formula) {
    }
}
