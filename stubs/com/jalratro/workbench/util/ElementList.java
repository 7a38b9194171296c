// Stand-in for the workbench's element list: the non-blank, trimmed parts of a text between separators.
package com.jalratro.workbench.util;

import java.util.ArrayList;
import java.util.List;

public class ElementList {
    private final List<String> elements = new ArrayList<>();

    public ElementList(char separator, String text) {
        for (String element : text.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
            if (!element.trim().isEmpty()) {
                elements.add(element.trim());
            }
        }
    }

    public List<String> elements() {
        return elements;
    }

    /** Whether one element is exactly the text. */
    public boolean exist(String element) {
        return elements.contains(element);
    }
}
