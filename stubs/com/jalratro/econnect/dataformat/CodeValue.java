// Stand-in for the econnect framework's code and its text, as a list or combo shows it.
package com.jalratro.econnect.dataformat;

public class CodeValue {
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
