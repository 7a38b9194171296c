// Stand-in for the workbench's patterned code table: "PATTERN=CODE;..." where a pattern is keys joined by ',' and '*' matches any key.
package com.jalratro.workbench.util;

import java.math.BigDecimal;

public class PatternedCodeTable {
    private final String formula;

    public PatternedCodeTable(String formula) {
        this.formula = formula == null ? "" : formula;
    }

    /**
     * The code of the first entry whose pattern matches the keys, key by key (a pattern shorter than
     * the keys leaves the rest free); null when none does. The numbers take no part in the patterns here.
     */
    public String get(String[] keys, BigDecimal[] numbers) {
        for (String entry : formula.split(";")) {
            int eq = entry.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] pattern = entry.substring(0, eq).split(",");
            boolean match = pattern.length <= keys.length;
            for (int i = 0; i < pattern.length && match; i++) {
                match = pattern[i].trim().equals("*") || pattern[i].trim().equals(keys[i]);
            }
            if (match) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
