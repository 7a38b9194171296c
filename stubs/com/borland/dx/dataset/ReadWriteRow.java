// Stand-in for DataExpress: a row whose values are also written by column name.
package com.borland.dx.dataset;

import java.math.BigDecimal;

public abstract class ReadWriteRow extends ReadRow {

    abstract void setValue(String name, Object value);

    public void setString(String name, String value) {
        setValue(name, value);
    }

    public void setBigDecimal(String name, BigDecimal value) {
        setValue(name, value);
    }

    public void setAssignedNull(String name) {
        setValue(name, null);
    }

    public void setVariant(String name, Variant value) {
        setValue(name, value.getAsObject());
    }
}
