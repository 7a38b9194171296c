// Stand-in for the ERP's goods receiving task service: a new goods receipt note of the session's unit from a task document (SRC) and its lines.
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceivingTask;
import com.jalratro.crosslink.sales.order.waiter.SalesReturnContractWaiter;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import host.DocumentHome;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The note goes to the warehouse of option WAREH_ID and names its task document; with option GEN_DTL "T"
 * it takes the task document's lines (with their product codes) less what earlier notes of that document
 * took, leaving out the lines with nothing left, else none. Every call makes a new note.
 */
public class GoodsReceivingTaskWaiter implements GoodsReceivingTask {
    private static final Map<String, Supplier<DocumentHome>> TASK_DOCUMENTS = Map.of("SRC", SalesReturnContractWaiter::new);

    @Override
    public boolean generate(String taskDocType, BigDecimal taskDocUnitId, String taskDocNum, Map<String, Object> options,
            VariantHolder<Object> grnNumber, VariantHolder<String> errMsg) {
        try {
            if (!TASK_DOCUMENTS.containsKey(taskDocType)) {
                throw new IllegalArgumentException("任务单据类型[" + taskDocType + "]不支持收货");
            }
            VariantHolder<Object> task = new VariantHolder<>();
            VariantHolder<Object> note = new VariantHolder<>();
            GoodsReceiptNoteHome home = (GoodsReceiptNoteHome) WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            if (!TASK_DOCUMENTS.get(taskDocType).get().get(new Object[] {taskDocUnitId, taskDocNum}, task, errMsg)
                    || !home.getStructure(note, errMsg)) {
                return false;
            }
            RecordSet[] sets = (RecordSet[]) note.value;
            Record header = sets[0].append();
            header.getField("WAREH_ID").setNumber((BigDecimal) options.get("WAREH_ID"));
            header.getField("TASK_DOC_TYPE").setString(taskDocType);
            header.getField("TASK_DOC_UNIT_ID").setNumber(taskDocUnitId);
            header.getField("TASK_DOC_NUM").setString(taskDocNum);
            RecordSet lines = ((RecordSet[]) task.value)[1];
            for (int i = 0; "T".equals(options.get("GEN_DTL")) && i < lines.recordCount(); i++) {
                BigDecimal left = left(lines.getRecord(i), taskDocType, taskDocUnitId, taskDocNum);
                if (left.signum() <= 0) {
                    continue;
                }
                Record line = sets[1].append();
                line.copyFrom(lines.getRecord(i), null);
                line.getField("QTY").setNumber(left);
                line.getField("PROD_CODE").setString(prodCode(line.getField("PROD_ID").getNumber()));
            }
            DeltaRecordSet[] deltas = {new DeltaRecordSet(), new DeltaRecordSet()};
            RecordSetHelper.saveToDeltaRecordSet(sets[0], deltas[0]);
            RecordSetHelper.saveToDeltaRecordSet(sets[1], deltas[1]);
            VariantHolder<Object> newKey = new VariantHolder<>();
            if (!home.add(null, deltas, newKey, null, errMsg)) {
                return false;
            }
            grnNumber.value = ((Object[]) newKey.value)[1];
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /** The line's quantity less what the earlier notes of the task document took of its product. */
    private static BigDecimal left(Record line, String taskDocType, BigDecimal taskDocUnitId, String taskDocNum) throws Exception {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT COALESCE(SUM(D.QTY), 0) FROM GRN H INNER JOIN GRN_DTL D"
                + " ON H.UNIT_ID = D.UNIT_ID AND H.GRN_NUM = D.GRN_NUM WHERE H.TASK_DOC_TYPE = ? AND H.TASK_DOC_UNIT_ID = ?"
                + " AND H.TASK_DOC_NUM = ? AND D.PROD_ID = ?")) {
            ps.setString(1, taskDocType);
            ps.setBigDecimal(2, taskDocUnitId);
            ps.setString(3, taskDocNum);
            ps.setBigDecimal(4, line.getField("PROD_ID").getNumber());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return line.getField("QTY").getNumber().subtract(rs.getBigDecimal(1));
            }
        }
    }

    private static String prodCode(BigDecimal prodId) throws Exception {
        try (PreparedStatement ps = TxUnit.getConnection().prepareStatement("SELECT PROD_CODE FROM PRODUCT WHERE PROD_ID = ?")) {
            ps.setBigDecimal(1, prodId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
