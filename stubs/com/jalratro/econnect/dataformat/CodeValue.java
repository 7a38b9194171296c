// Stand-in for the econnect framework's code with its caption (an item of a combo box shows the caption).
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

public class CodeValue implements Serializable {
    public Object code;
    public String value;

    public CodeValue(Object code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
