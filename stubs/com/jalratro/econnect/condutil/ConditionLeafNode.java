// Stand-in for the econnect framework's condition leaf: a column, its data type, an operator and a value.
package com.jalratro.econnect.condutil;

import java.math.BigDecimal;

public class ConditionLeafNode extends ConditionNode {
    /** The bare column name. */
    public final String name;
    public final int type;
    public final String operator;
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

    public BigDecimal getNumber() {
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public void setNumber(BigDecimal value) {
        this.value = value;
    }
}
