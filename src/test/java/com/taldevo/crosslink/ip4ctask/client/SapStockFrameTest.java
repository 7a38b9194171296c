/*
 * Opens SapStockFrame and checks that the query lists the SAP_STOCK rows matching the warehouse
 * and material typed into the condition fields. Without the SAP_STOCK_VIEW privilege it refuses to
 * list. Setup seeds two warehouse codes, one product hierarchy code and three stock rows. The
 * helpers read the frame's private lookup data sets by reflection, find condition fields by
 * component name, and flatten table rows into strings that can be compared.
 */
package com.taldevo.crosslink.ip4ctask.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.StorageDataSet;
import host.ScreenTest;
import host.Workbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

class SapStockFrameTest extends ScreenTest {

    @BeforeEach
    void rows() throws Exception {
        sql("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION) VALUES ('TALDEVO_LGORT', '0001', '总仓'), ('TALDEVO_LGORT', '0002', '门店仓'), ('TALDEVO_PRDHA', 'A01', '服装')",
            "INSERT INTO SAP_STOCK (MATNR, MAKTX, MATKL, J_3ASIZE, MATNR_AFS, PRDHA, LGORT, CLABS) VALUES "
                + "('M1', '衬衫', 'K1', 'M', 'M1M', 'A01', '0001', 5), ('M1', '衬衫', 'K1', 'L', 'M1L', 'A01', '0002', 3), ('M2', '长裤', 'K2', 'L', 'M2L', 'A02', '0001', 7)");
    }

    /**
     * Reads the row count of the private StorageDataSet field named by codes. A missing or
     * inaccessible field becomes an IllegalStateException, so waitFor lambdas need no checked
     * exceptions.
     */
    private static int size(SapStockFrame frame, String codes) {
        try {
            Field field = SapStockFrame.class.getDeclaredField(codes);
            field.setAccessible(true);
            return ((StorageDataSet) field.get(frame)).getRowCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JTextField condition(String column) throws Exception {
        // Waits until a text field named after the column exists, then fetches it.
        waitFor(() -> all(JTextField.class).stream().anyMatch(f -> column.equals(f.getName())));
        return all(JTextField.class).stream().filter(f -> column.equals(f.getName())).findFirst().get();
    }

    private static List<String> listed(JdbTable table) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            // Judging by the expected strings, columns 0, 7 and 4 hold the material, the warehouse
            // and the quantity shown to three decimals.
            rows.add(table.getValueAt(r, 0) + "/" + table.getValueAt(r, 7) + "/" + table.getValueAt(r, 4));
        }
        return rows;
    }

    @Test
    void listsTheStockSapHoldsForTheConditions() throws Exception {
        sql("INSERT INTO SYS_USER_PA (USER_ID, UNIT_ID, PA_CODE) VALUES (1, NULL, 'SAP_STOCK_VIEW')");
        SapStockFrame frame = (SapStockFrame) new Workbench().open("SapStockFrame");
        // Waits until the lookups hold the two TALDEVO_LGORT codes and the one TALDEVO_PRDHA code.
        waitFor(() -> size(frame, "lgortDataSet") == 2 && size(frame, "prdhaDataSet") == 1);
        JdbTable table = find(JdbTable.class, 0);

        JTextField lgort = condition("LGORT");
        JTextField matnr = condition("MATNR");
        edt(() -> lgort.setText("0001"));
        press("查询");
        waitFor(() -> table.getRowCount() == 2);
        // Warehouse 0001 matches M1 size M and M2, while M1 size L sits in 0002.
        assertEquals(List.of("M1/0001/5.000", "M2/0001/7.000"), listed(table));

        edt(() -> matnr.setText("M1"));
        press("查询");
        // Adding material M1 narrows the list to one row; the warehouse condition stays set.
        waitFor(() -> table.getRowCount() == 1);
        assertEquals(List.of("M1/0001/5.000"), listed(table));
    }

    @Test
    void withoutTheViewPrivilegeItRefusesToList() throws Exception {
        // The grants go to user 2, and to user 1 only under unit 9. Neither lets the frame as
        // opened here list, whereas the first test's grant to user 1 with no unit does.
        sql("INSERT INTO SYS_USER_PA (USER_ID, UNIT_ID, PA_CODE) VALUES (2, NULL, 'SAP_STOCK_VIEW'), (1, 9, 'SAP_STOCK_VIEW')");
        new Workbench().open("SapStockFrame");
        JdbTable table = find(JdbTable.class, 0);

        press("查询");
        assertEquals("您没有浏览权限！", message());
        assertEquals(0, table.getRowCount());
    }
}
