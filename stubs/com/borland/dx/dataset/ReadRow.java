// Stand-in for DataExpress: a row whose values are read by column name (getString of a null value is "").
package com.borland.dx.dataset;

import java.math.BigDecimal;

public abstract class ReadRow {

    /** The column, or null when the row has none of that name. */
    public abstract Column hasColumn(String name);

    abstract Object value(String name);

    public Column getColumn(String name) {
        Column column = hasColumn(name);
        if (column == null) {
            throw new DataSetException("列[" + name + "]不存在");
        }
        return column;
    }

    public String getString(String name) {
        return new Variant(value(name)).getString();
    }

    public BigDecimal getBigDecimal(String name) {
        return Storage.number(value(name));
    }

    public boolean isNull(String name) {
        return value(name) == null;
    }

    public void getVariant(String name, Variant value) {
        value.setAsObject(value(name), getColumn(name).getDataType());
    }
}
