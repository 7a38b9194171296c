// Stand-in for the workbench client's data set helper: between data sets and econnect record sets and deltas.
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataSetHelper {

    /**
     * Appends the records as loaded rows, field by column name. A set without columns first gets
     * one per field; a set with columns gets a hidden one for each field it lacks. A new column is
     * typed after the field's values.
     */
    public static void loadFromRecordSet(StorageDataSet dataSet, RecordSet recordSet) {
        RecordFormat format = recordSet.getFormat();
        boolean fresh = dataSet.getColumnCount() == 0;
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < format.getFieldCount(); i++) {
            if (dataSet.hasColumn(format.getFieldFormat(i).getName()) == null) {
                Column column = new Column();
                column.setColumnName(format.getFieldFormat(i).getName());
                column.setVisible(fresh ? 1 : 0);
                for (int r = 0; r < recordSet.recordCount(); r++) {
                    Object value = recordSet.getRecord(r).getValue(i);
                    if (value != null) {
                        column.setDataType(value instanceof BigDecimal ? Variant.BIGDECIMAL : value instanceof Date ? Variant.TIMESTAMP : Variant.STRING);
                        break;
                    }
                }
                columns.add(column);
            }
        }
        if (fresh) {
            dataSet.setColumns(columns.toArray(new Column[0]));
            dataSet.open();
        } else {
            columns.forEach(dataSet::addColumn);
        }
        List<DataRow> rows = new ArrayList<>();
        for (int r = 0; r < recordSet.recordCount(); r++) {
            DataRow row = new DataRow(dataSet);
            loadRow(recordSet.getRecord(r), row);
            rows.add(row);
        }
        dataSet.loadRows(rows);
    }

    /** Writes the record's values into the current row (the column listeners run). */
    public static void loadRowFromRecord(StorageDataSet dataSet, Record record) {
        loadRow(record, dataSet);
    }

    private static void loadRow(Record record, ReadWriteRow row) {
        RecordFormat format = record.getFormat();
        for (int i = 0; i < format.getFieldCount(); i++) {
            Column column = row.hasColumn(format.getFieldFormat(i).getName());
            if (column != null) {
                Variant value = new Variant();
                value.setAsObject(record.getValue(i), column.getDataType());
                row.setVariant(column.getColumnName(), value);
            }
        }
    }

    /** Writes the row's values into the record's fields of the same names. */
    public static void saveRowToRecord(ReadRow row, Record record) {
        RecordFormat format = record.getFormat();
        for (int i = 0; i < format.getFieldCount(); i++) {
            String name = format.getFieldFormat(i).getName();
            if (row.hasColumn(name) != null) {
                Variant value = new Variant();
                row.getVariant(name, value);
                record.setValue(i, value.getAsObject());
            }
        }
    }

    /** One field per column, named as the column. */
    public static void saveMetaToRecordFormat(StorageDataSet dataSet, RecordFormat format) {
        for (Column column : dataSet.getColumns()) {
            format.appendField(new RecordFieldFormat(column.getColumnName()));
        }
    }

    /**
     * Replaces the delta's records with the rows inserted (1), modified (2) and deleted (3) since
     * the last load or mergeChanges, each with its internal row id and its new and old values. A row
     * still being edited is not in the data set until it is posted, so it is left out.
     */
    public static void saveToDeltaRecordSet(StorageDataSet dataSet, DeltaRecordSet delta) {
        long editing = dataSet.isEditing() ? dataSet.getInternalRow() : -1;
        RecordFormat format = new RecordFormat("");
        saveMetaToRecordFormat(dataSet, format);
        delta.clear();
        delta.setFormat(format);
        DataSetView view = dataSet.cloneDataSetView();
        for (view.first(); view.inBounds(); view.next()) {
            int state = view.getStatus();
            if (state != 0 && view.getInternalRow() != editing) {
                DataRow old = new DataRow(view);
                view.getOriginalRow(old);
                delta.append((int) view.getInternalRow(), state, record(format, view), state == DeltaRecordSet.MODIFIED ? record(format, old) : null);
            }
        }
        dataSet.getDeletedRows(view);
        for (view.first(); view.inBounds(); view.next()) {
            delta.append((int) view.getInternalRow(), DeltaRecordSet.DELETED, null, record(format, view));
        }
    }

    private static Record record(RecordFormat format, ReadRow row) {
        Record record = new Record(format);
        saveRowToRecord(row, record);
        return record;
    }

    /** Writes the values the server changed in the new records back into their rows. */
    public static void backfillFromDeltaRecordSet(StorageDataSet dataSet, DeltaRecordSet delta) {
        for (int i = 0; i < delta.recordCount(); i++) {
            Record record = delta.getNewRecord(i);
            if (record != null) {
                dataSet.goToInternalRow(delta.getRowId(i));
                RecordFormat format = record.getFormat();
                for (int f = 0; f < format.getFieldCount(); f++) {
                    String name = format.getFieldFormat(f).getName();
                    Variant now = new Variant();
                    if (dataSet.hasColumn(name) != null) {
                        dataSet.getVariant(name, now);
                        if (!now.equals(variant(record.getValue(f)))) {
                            dataSet.setVariant(name, variant(record.getValue(f)));
                        }
                    }
                }
                dataSet.post();
            }
        }
    }

    private static Variant variant(Object value) {
        Variant variant = new Variant();
        variant.setAsObject(value, Variant.OBJECT);
        return variant;
    }
}
