// Stand-in for the workbench's boolean text: "T" is true, anything else (null too) false.
package com.jalratro.workbench.types;

public class BoolStr {

    public static boolean getBoolean(String value) {
        return "T".equals(value);
    }

    public static String getDescription(boolean value) {
        return value ? "是" : "否";
    }
}
