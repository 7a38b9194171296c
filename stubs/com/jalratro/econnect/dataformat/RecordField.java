// Stand-in for the econnect framework's field accessor: reads and writes one value of a record.
package com.jalratro.econnect.dataformat;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordField {
    private final Record record;
    private final int index;

    RecordField(Record record, int index) {
        this.record = record;
        this.index = index;
    }

    public Object getValue() {
        return record.getValue(index);
    }

    public void setValue(Object value) {
        record.setValue(index, value);
    }

    public boolean isNull() {
        return getValue() == null;
    }

    public void clear() {
        setValue(null);
    }

    public String getString() {
        Object value = getValue();
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof java.sql.Date) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public BigDecimal getNumber() {
        Object value = getValue();
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public int getInt() {
        BigDecimal number = getNumber();
        return number == null ? 0 : number.intValue();
    }

    public Date getDate() {
        Object value = getValue();
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + text, e);
        }
    }

    public void setString(String value) {
        setValue(value);
    }

    public void setNumber(BigDecimal value) {
        setValue(value);
    }

    public void setDate(Date value) {
        setValue(value == null ? null : new java.sql.Date(value.getTime()));
    }

    public void setTimestamp(Date value) {
        setValue(value == null ? null : new Timestamp(value.getTime()));
    }
}
