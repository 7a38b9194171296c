// Stand-in for the workbench's function window: an internal frame of the workbench desktop.
package com.jalratro.workbench.framebase;

import javax.swing.JInternalFrame;

public class FunctionFrame extends JInternalFrame {

    public FunctionFrame() {
        super("", true, true, true, true);
    }
}
