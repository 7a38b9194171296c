// Stand-in for the ip4c platform's receive helper: checks pushed record sets, stages them under a new ID, registers one task per master row.
package com.crosslink.ip4c.common.utils;

import com.crosslink.ip4c.task.entity.TaskEntity;
import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import host.DocumentHome;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * data[i] is the record set of tableNames[i], taken in that table's format; [0] is the master. Each master row is stored with a new
 * ID drawn from refNumIdName; a detail row gets the ID of the master row with the same document number (the
 * first field of the detail's table, ID aside, that the master carries too; a null on either side agrees),
 * the only master's when there is one.
 */
public abstract class Ip4cReceiveHelper {
    protected RecordSet[] recordSets;
    protected NamedStatement st;
    protected TaskEntity[] taskEntities;

    protected abstract void validate() throws Exception;

    protected abstract void processTask() throws Exception;

    public void execute(Object[] data, String[] tableNames, String refNumIdName, String typeCode, VariantHolder<Object> taskData)
            throws Exception {
        if (data.length < tableNames.length) {
            throw new IllegalArgumentException("接收数据应有" + tableNames.length + "个表,收到" + data.length + "个");
        }
        recordSets = new RecordSet[tableNames.length];
        for (int i = 0; i < tableNames.length; i++) {
            recordSets[i] = asTable(tableNames[i], (RecordSet) data[i]);
        }
        st = new NamedStatement(TxUnit.getConnection());
        validate();

        RecordSet master = recordSets[0];
        BigDecimal[] ids = new BigDecimal[master.recordCount()];
        taskEntities = new TaskEntity[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DocumentHome.nextValue(refNumIdName, BigDecimal.ZERO, tableNames[0], "ID");
            store(tableNames[0], master.getRecord(i), ids[i]);
            taskEntities[i] = new TaskEntity();
            taskEntities[i].setTypeCode(typeCode);
            taskEntities[i].setExtDocNum(ids[i]);
        }
        for (int t = 1; t < tableNames.length; t++) {
            for (int i = 0; i < recordSets[t].recordCount(); i++) {
                Record detail = recordSets[t].getRecord(i);
                int owner = 0;
                while (ids.length > 1 && owner < ids.length && !agree(master.getRecord(owner), detail)) {
                    owner++;
                }
                if (owner >= ids.length) {
                    throw new IllegalArgumentException("表[" + tableNames[t] + "]第" + (i + 1) + "行没有对应的主表记录");
                }
                store(tableNames[t], detail, ids[owner]);
            }
        }
        processTask();
        ((InterfaceTaskHome) WaiterFactory.getWaiter(InterfaceTaskHome.class)).batchRegister(taskEntities);
        taskData.value = taskEntities;
    }

    private static boolean agree(Record master, Record detail) {
        for (int f = 0; f < detail.getFormat().getFieldCount(); f++) {
            String name = detail.getFormat().getFieldFormat(f).getName();
            if (!name.equals("ID") && master.hasField(name)) {
                String a = master.getField(name).getString();
                String b = detail.getField(name).getString();
                return a == null || b == null || a.equals(b);
            }
        }
        return true;
    }

    /** The records in the table's format: the fields it has (the ones not given null). */
    private static RecordSet asTable(String table, RecordSet data) throws Exception {
        RecordSet set = new RecordSet();
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0")) {
            RecordSetHelper.loadFromResultSet(ps.executeQuery(), set);
        }
        for (int i = 0; i < data.recordCount(); i++) {
            set.append().copyFrom(data.getRecord(i), null);
        }
        return set;
    }

    /** Inserts the record with the ID. */
    private static void store(String table, Record record, BigDecimal id) throws Exception {
        RecordFormat format = record.getFormat();
        List<String> columns = new ArrayList<>();
        for (int f = 0; f < format.getFieldCount(); f++) {
            columns.add(format.getFieldFormat(f).getName());
        }
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("INSERT INTO " + table + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
            for (int f = 0; f < columns.size(); f++) {
                ps.setObject(f + 1, columns.get(f).equals("ID") ? id : record.getValue(f));
            }
            ps.executeUpdate();
        }
    }
}
