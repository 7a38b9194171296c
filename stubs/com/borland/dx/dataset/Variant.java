// Stand-in for DataExpress: a typed value of a column.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.Objects;

public class Variant {
    public static final int BIGDECIMAL = 10;
    public static final int TIMESTAMP = 15;
    public static final int STRING = 16;
    public static final int OBJECT = 17;

    private Object value;

    public Variant() {
    }

    /** The type is not kept: a value keeps its own class. */
    public Variant(int type) {
    }

    Variant(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    /** Makes the value null; the kind of null is not kept. */
    public void setNull(int kind) {
        value = null;
    }

    public Object getAsObject() {
        return value;
    }

    public void setAsObject(Object value, int type) {
        this.value = value;
    }

    /** The text of the value, "" for null. */
    public String getString() {
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public void setString(String value) {
        setAsObject(value, STRING);
    }

    public BigDecimal getBigDecimal() {
        return Storage.number(value);
    }

    public void setBigDecimal(BigDecimal value) {
        setAsObject(value, BIGDECIMAL);
    }

    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && Storage.same(value, ((Variant) o).value);
    }

    @Override
    public int hashCode() {
        return value instanceof BigDecimal ? Double.hashCode(((BigDecimal) value).doubleValue()) : Objects.hashCode(value);
    }
}
