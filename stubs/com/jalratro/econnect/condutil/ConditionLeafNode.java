// Stand-in for the econnect condition tree: one condition, field OPERATOR value.
package com.jalratro.econnect.condutil;

import java.math.BigDecimal;

public class ConditionLeafNode extends ConditionNode {
    public String name;
    public int type;
    public String operator;
    private Object value;

    public ConditionLeafNode(String name, int type, String operator) {
        this.name = name;
        this.type = type;
        this.operator = operator;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public void setString(String value) {
        this.value = value;
    }

    public void setNumber(BigDecimal value) {
        this.value = value;
    }
}
