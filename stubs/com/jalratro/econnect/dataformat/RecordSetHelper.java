// Stand-in for the econnect framework's record set helper: loads result sets and records deltas.
package com.jalratro.econnect.dataformat;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RecordSetHelper {

    /** Replaces the format and records of the set with every row of the result set (fields by column label). */
    public static void loadFromResultSet(ResultSet rs, RecordSet ds) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        RecordFormat format = new RecordFormat(meta.getColumnCount() > 0 ? meta.getTableName(1) : "");
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            format.appendField(new RecordFieldFormat(meta.getColumnLabel(i)));
        }
        ds.setFormat(format);
        while (rs.next()) {
            Record record = new Record(format);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (value instanceof Clob) {
                    value = rs.getString(i);
                } else if (value instanceof Number && !(value instanceof java.math.BigDecimal)) {
                    value = new java.math.BigDecimal(value.toString());
                }
                record.setValue(i - 1, value);
            }
            ds.load(record);
        }
        rs.close();
    }

    public static void loadFromResultSet(ResultSet rs, RecordSet ds, Object from, Object count) throws SQLException {
        loadFromResultSet(rs, ds);
    }

    /** Replaces the delta's records with the inserted, modified and deleted records of the set. */
    public static void saveToDeltaRecordSet(RecordSet source, DeltaRecordSet delta) {
        delta.clear();
        delta.setFormat(source.getFormat());
        for (int i = 0; i < source.recordCount(); i++) {
            Record record = source.getRecord(i);
            if (record.getStatus() == Record.INSERTED) {
                delta.append(i, DeltaRecordSet.INSERTED, record, null);
            } else if (record.getStatus() == Record.MODIFIED) {
                delta.append(i, DeltaRecordSet.MODIFIED, record, record.getOriginal());
            }
        }
        for (Record record : source.getDeleted()) {
            delta.append(-1, DeltaRecordSet.DELETED, null, record.getOriginal());
        }
    }

    /** Replaces the target delta's records with those of the source delta. */
    public static void saveToDeltaRecordSet(DeltaRecordSet source, DeltaRecordSet delta) {
        delta.clear();
        delta.setFormat(source.getFormat());
        for (int i = 0; i < source.recordCount(); i++) {
            delta.append(source.getRowId(i), source.getState(i), source.getNewRecord(i), source.getOldRecord(i));
        }
    }
}
