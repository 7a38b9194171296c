// Stand-in for the workbench's floating on-screen keypad: the host has none, only its switch is kept.
package com.jalratro.workbench.client;

public class FloatingKeypad {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        FloatingKeypad.enabled = enabled;
    }
}
