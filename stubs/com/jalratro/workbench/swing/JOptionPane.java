// Stand-in for the workbench's message boxes: Swing's own.
package com.jalratro.workbench.swing;

public class JOptionPane extends javax.swing.JOptionPane {
}
