/*
 * Exercises the transfer-plan frame by reading its private fields through reflection and driving
 * its buttons, tables and selection dialogs. Setup seeds three units and three warehouses with
 * stock of two products, a sales document, two transfer types, parameters and a sales price. The
 * open helper waits until the frame has finished its first load. Tests then click buttons once
 * they are enabled, pick rows in the "select" dialog and type cells through the cell editor. They
 * wait on data set row counts and check both the frame's data sets and the plan (TFP) and transfer
 * note (TFN) tables.
 */
package com.taldevo.crosslink.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import host.ScreenTest;
import host.Workbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class BalanceTransferFrameTest extends ScreenTest {
    /**
     * Set by open() and read reflectively by field(), so every helper that uses field() needs
     * open() to have run first.
     */
    private BalanceTransferFrame frame;

    @BeforeEach
    void rows() throws Exception {
        // Warehouses 11 to 13 belong to units 1 to 3, and owner 1 sees all three as W01 to W03.
        // Stock of P1 is 10, 2 and 1 and of P2 is 4, 6 and 1. S1 is a unit-2 document dated
        // yesterday with 3 of P2 worth 60. Class 100 has a sales price of 10 at a tax rate of
        // 0.17.
        sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_TYPE, OWNER_ID) VALUES (1, 'U1', '总部', 'PT', 1), (2, 'U2', '一店', 'PT', 1), "
                + "(3, 'U3', '二店', 'PT', 1), (11, 'W1', '总仓', 'WH', 1), (12, 'W2', '一店仓', 'WH', 2), (13, 'W3', '二店仓', 'WH', 3)",
            "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (11, 1, 'W01'), (12, 1, 'W02'), (13, 1, 'W03'), (12, 2, 'W02'), (13, 3, 'W03')",
            "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID) VALUES (11, 1, 1), (12, 2, 1), (13, 3, 1)",
            "INSERT INTO PROD_CAT (PROD_CAT_ID, PROD_CAT_NAME) VALUES (1, '服装')",
            "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, LST_PRICE, PROD_CAT_ID, SPEC_GRP_ID) VALUES "
                + "(100, 'C1', '衬衫', 0, 10, 1, 1), (200, 'C2', '长裤', 0, 20, 1, 1)",
            "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME) VALUES (1, 'RD', '红')",
            "INSERT INTO SPEC (SPEC_ID, SPEC_GRP_ID, SPEC_NAME, SPEC_CODE, SPEC_NUM) VALUES (1, 1, 'M', 'M', '1')",
            "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID) VALUES (1001, 'P1', 100, 1, 1), (1002, 'P2', 200, 1, 1)",
            "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_CMTD) VALUES (11, 1001, 10, 0), (12, 1001, 2, 0), (13, 1001, 1, 0), "
                + "(11, 1002, 4, 0), (12, 1002, 6, 0), (13, 1002, 1, 0)",
            "INSERT INTO STB (UNIT_ID, STB_NUM, EFFECTIVE, DOC_DATE) VALUES (2, 'S1', 'T', CURRENT_DATE - 1)",
            "INSERT INTO GDN (UNIT_ID, GDN_NUM, DELIV_MODE) VALUES (2, 'S1', 'RETL')",
            "INSERT INTO STB_DTL (UNIT_ID, STB_NUM, PROD_ID, QTY, VAL) VALUES (2, 'S1', 1002, 3, 60)",
            "INSERT INTO TFN_TYPE (TFN_TYPE, DESCRIPTION, BXI_ENABLED, DR_DIFF_JGD) VALUES ('T1', '普通调拨', 'F', 'F'), ('T2', '按箱调拨', 'T', 'F')",
            "INSERT INTO SYS_PARAMETER (PARAM_CODE, PARAM_VALUE) VALUES ('UI_BALANCE_TRANSFER', 'HIST_DAYS=30;TODAY_INCL=T'), "
                + "('GLOBAL_TRANSFER_ENABLED', 'F'), ('TRANSFER_PLAN_SHARED_BETWEEN_USERS', 'F'), ('TRANSFER_PRICE_SOURCE', 'SP')",
            "INSERT INTO SALES_PRICE (VENDER_ID, VENDEE_ID, XP_TYPE, PSC_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE) VALUES "
                + "(1, 0, 'SP', 'GN', 100, 10, 1, 10, 0.17)");
    }

    /** A plan of unit 1 by user 1: warehouses W01 and W02, product P1, 3 from W01 to W02. */
    private static void plan() throws Exception {
        // Plan TFP00000007 of kind BL and type T1 by operator 1 holds warehouses 11 and 12,
        // product 1001, and one allocation of 3 from 11 to 12.
        sql("INSERT INTO TFP (UNIT_ID, TFP_NUM, TFP_KIND, BXI_ENABLED, TFN_TYPE, OPR_ID, REMARKS) VALUES (1, 'TFP00000007', 'BL', 'F', 'T1', 1, '月中')",
            "INSERT INTO TFP_WAREH (UNIT_ID, TFP_NUM, WAREH_ID) VALUES (1, 'TFP00000007', 11), (1, 'TFP00000007', 12)",
            "INSERT INTO TFP_DTL (UNIT_ID, TFP_NUM, PROD_ID) VALUES (1, 'TFP00000007', 1001)",
            "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, PROD_ID, QTY) VALUES (1, 'TFP00000007', 11, 12, 1001, 3)");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            // Reads a private field of the frame by name; the unchecked cast means a wrong type
            // only fails where the caller uses the value.
            Field field = BalanceTransferFrame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(frame);
        } catch (ReflectiveOperationException e) {
            // Rethrows unchecked so field() can be used inside waitFor conditions and edt lambdas.
            throw new IllegalStateException(e);
        }
    }

    private int count(String dataSet) {
        return this.<StorageDataSet>field(dataSet).getRowCount();
    }

    private void open() throws Exception {
        // Unlike the dialog test this call returns the frame directly, but the frame's loading
        // continues, hence the wait below.
        frame = (BalanceTransferFrame) new Workbench().open("BalanceTransferFrame");
        // The first load is over when firstOpened is false and the plan combo has at least its
        // blank entry.
        waitFor(() -> !this.<Boolean>field("firstOpened") && this.<JComboBox<?>>field("tfpNumLookupCombo").getItemCount() > 0);
    }

    /** Presses the frame's button (the toolbar buttons show only icons). */
    private void click(String button) throws Exception {
        AbstractButton pressed = field(button);
        // Buttons become enabled only when the frame is ready for them, and clicking a disabled
        // one would do nothing.
        waitFor(pressed::isEnabled);
        // Posted later so a modal dialog the click opens does not block the test thread.
        SwingUtilities.invokeLater(pressed::doClick);
    }

    /** Chooses the rows of the open selection dialog and confirms. */
    private static void choose(int... rows) throws Exception {
        // The selection dialog is found by its table's name, "select", which may take a moment to
        // appear.
        waitFor(() -> all(JTable.class).stream().anyMatch(t -> "select".equals(t.getName())));
        JTable table = all(JTable.class).stream().filter(t -> "select".equals(t.getName())).findFirst().get();
        edt(() -> {
            for (int row : rows) {
                // Adds each index to the selection, so several rows can be chosen at once.
                table.addRowSelectionInterval(row, row);
            }
        });
        press("确定");
    }

    /** Types a value into a cell of a table, as the user does (F2, the value, Enter): in the row whose key column holds the key, or the current row. */
    private void type(String table, String key, String keyValue, String column, String value) throws Exception {
        JdbTable t = field(table);
        SwingUtilities.invokeLater(() -> {
            DataSet set = t.getDataSet();
            int row = set.getRow();
            // With a null key the loop is skipped and the current row is used; otherwise the last
            // row whose key column equals keyValue wins.
            for (int r = 0; key != null && r < set.getRowCount(); r++) {
                Variant v = new Variant();
                set.getVariant(key, r, v);
                row = keyValue.equals(v.getString()) ? r : row;
            }
            int col = 0;
            // Table columns are matched to the data set column by its caption, as that is what the
            // header shows.
            while (!t.getColumnName(col).equals(set.getColumn(column).getCaption())) {
                col++;
            }
            t.editCellAt(row, col);
            ((JTextField) t.getEditorComponent()).setText(value);
            // Stopping the editor commits the value as Enter would, which triggers the frame's
            // lookups and checks.
            t.getCellEditor().stopCellEditing();
        });
    }

    /** value() where no exception may be thrown (in a condition to wait for). */
    private static Object now(String query) {
        try {
            return value(query);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(String dataSet, String column) {
        return this.<StorageDataSet>field(dataSet).getString(column);
    }

    @Test
    void aNewPlanIsAddedModifiedCancelledAndRemoved() throws Exception {
        open();
        JdbComboBox type = field("tfnTypeCombo");
        // Index 0 of the type combo is T1, as the saved plan shows.
        edt(() -> type.setSelectedIndex(0));
        click("warehouseBatchButton");
        // Rows 0 and 1 of the warehouse dialog give two warehouse lines.
        choose(0, 1);
        waitFor(() -> count("tfpWarehDataSet") == 2);
        click("sourceBatchButton");
        choose(0, 1);
        // The two products give two detail lines and one balancing row for each of the two
        // warehouses.
        waitFor(() -> count("tfpDtlDataSet") == 2 && count("balancingDataSet") == 2);
        click("warehouseNewButton");
        waitFor(() -> count("tfpWarehDataSet") == 3);
        // A warehouse number typed into the new line resolves to that warehouse's name.
        type("warehouseTable", null, null, "WAREH_NUM", "W03");
        waitFor(() -> "二店仓".equals(text("tfpWarehDataSet", "WAREH_NAME")));
        click("saveButton");
        // Saving numbers the new plan TFP00000001; the worker going idle means the save has
        // finished before the database is queried.
        waitFor(() -> "TFP00000001".equals(text("tfpDataSet", "TFP_NUM")) && count("tfpWarehDataSet") == 3
            && this.<VisibleWireWorker>field("worker").isIdle());
        assertEquals(List.of(Map.of("TFN_TYPE", "T1", "TFP_KIND", "BL", "OPR_ID", BigDecimal.ONE)),
            rows("SELECT TFN_TYPE, TFP_KIND, OPR_ID FROM TFP WHERE UNIT_ID = 1 AND TFP_NUM = 'TFP00000001'"));
        assertEquals(3L, value("SELECT COUNT(*) FROM TFP_WAREH WHERE TFP_NUM = 'TFP00000001'"));
        assertEquals(2L, value("SELECT COUNT(*) FROM TFP_DTL WHERE TFP_NUM = 'TFP00000001'"));

        JdbTextField remarks = field("remarksField");
        edt(() -> {
            remarks.setText("补货");
            // postActionEvent commits the typed text to the data set, marking the plan modified.
            remarks.postActionEvent();
        });
        click("saveButton");
        waitFor(() -> "补货".equals(now("SELECT REMARKS FROM TFP WHERE TFP_NUM = 'TFP00000001'")));

        // Focuses the field first so that moving focus away afterwards would post any edit still
        // left in it.
        edt(remarks::requestFocus);
        waitFor(remarks::hasFocus);
        edt(() -> {
            remarks.setText("作废");
            remarks.postActionEvent();
        });
        click("cancelButton");
        // Cancel restores the last saved remarks and clears the modified flag.
        waitFor(() -> "补货".equals(text("tfpDataSet", "REMARKS")) && !this.<Boolean>field("modified"));
        assertEquals("补货", remarks.getText());
        edt(this.<JdbTable>field("warehouseTable")::requestFocus);
        waitFor(() -> !remarks.hasFocus());
        // Moving focus away leaves the saved value in place, so the cancelled text is not posted
        // back.
        assertEquals("补货", text("tfpDataSet", "REMARKS"));

        click("removeButton");
        // After removal only the blank entry is left in the plan combo, and both plan tables are
        // empty.
        waitFor(() -> this.<JComboBox<?>>field("tfpNumLookupCombo").getItemCount() == 1);
        assertEquals(0L, value("SELECT COUNT(*) FROM TFP"));
        assertEquals(0L, value("SELECT COUNT(*) FROM TFP_WAREH"));
    }

    @Test
    void theBlankPlanLeavesACleanFrameInWhichANewPlanIsSaved() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpWarehDataSet") == 2);
        // Index 0 is the blank entry, which empties all three plan data sets without marking the
        // frame modified.
        edt(() -> this.<JComboBox<?>>field("tfpNumLookupCombo").setSelectedIndex(0));
        waitFor(() -> count("tfpDataSet") + count("tfpWarehDataSet") + count("tfpDtlDataSet") == 0 && !this.<Boolean>field("modified"));
        edt(() -> this.<JdbComboBox>field("tfnTypeCombo").setSelectedIndex(0));
        click("warehouseBatchButton");
        // Row 2 of the dialog is warehouse 13, as the saved row shows.
        choose(2);
        waitFor(() -> count("tfpWarehDataSet") == 1);
        click("saveButton");
        // The new plan is numbered TFP00000001 although TFP00000007 already exists.
        waitFor(() -> "TFP00000001".equals(text("tfpDataSet", "TFP_NUM")));
        assertEquals(List.of(Map.of("TFN_TYPE", "T1", "WAREH_ID", new BigDecimal(13))),
            rows("SELECT TFN_TYPE, WAREH_ID FROM TFP JOIN TFP_WAREH USING (UNIT_ID, TFP_NUM) WHERE TFP.TFP_NUM = 'TFP00000001'"));
    }

    @Test
    void productsArePickedWhileANewFirstWarehouseLineIsEdited() throws Exception {
        open();
        click("warehouseBatchButton");
        // Rows 1 and 2 are W02 and W03.
        choose(1, 2);
        waitFor(() -> count("tfpWarehDataSet") == 2);
        click("warehouseNewButton");
        waitFor(() -> count("tfpWarehDataSet") == 3);
        // The W01 line is typed but still being edited when products are picked.
        type("warehouseTable", null, null, "WAREH_NUM", "W01");
        waitFor(() -> "总仓".equals(text("tfpWarehDataSet", "WAREH_NAME")));
        click("sourceBatchButton");
        choose(0);
        waitFor(() -> count("balancingDataSet") == 3);
        // The line being edited is balanced too, giving three rows sorted by warehouse number with
        // P1's stock of 10, 2 and 1.
        assertEquals("W01/10 W02/2 W03/1", listed("balancingDataSet", "WAREH_NUM", "STK_ON_HAND"));
    }

    @Test
    void allocatingAProductOfTheRankedListAddsItToThePlan() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpWarehDataSet") == 2);
        // Switches stepping on before refreshing the assist list.
        click("steppingCheck");
        click("sourceAssisRefreshButton");
        waitFor(() -> count("tfpDtlAssisDataSet") == 2);
        // Row 1 of the assist list is P2, which becomes the product being allocated.
        edt(() -> this.<JdbTable>field("sourceAssisTable").setRowSelectionInterval(1, 1));
        waitFor(() -> "P2".equals(text("allocatingDataSet", "PROD_CODE")));
        // Typing 2 for W02 adds a second allocation from W01 and adds P2 to the plan's products.
        type("allocatingTable", "WAREH_NUM", "W02", "QTY", "2");
        waitFor(() -> count("tfpDtlAllocDataSet") == 2);
        // No option pane is showing, so the allocation raised no message.
        assertEquals(List.of(), all(JOptionPane.class).stream().map(JOptionPane::getMessage).toList());
        assertEquals("P1 P2", listed("tfpDtlDataSet", "PROD_CODE"));
        assertEquals("P1/W01/W02/3 P2/W01/W02/2", listed("tfpDtlAllocDataSet", "PROD_CODE", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "QTY"));
    }

    @Test
    void opensWithThePlansOfTheUserAndLoadsTheOneChosen() throws Exception {
        plan();
        // TFP00000009 belongs to operator 2, so it is left out of the combo of user 1's plans.
        sql("INSERT INTO TFP (UNIT_ID, TFP_NUM, TFP_KIND, TFN_TYPE, OPR_ID) VALUES (1, 'TFP00000008', 'BL', 'T1', 1), (1, 'TFP00000009', 'BL', 'T1', 2)",
            "INSERT INTO TFP_WAREH (UNIT_ID, TFP_NUM, WAREH_ID) VALUES (1, 'TFP00000008', 13)");
        open();
        JComboBox<?> plans = field("tfpNumLookupCombo");
        // The blank entry comes first, then user 1's plans in number order.
        assertEquals(List.of("", "TFP00000007", "TFP00000008"), List.of(plans.getItemAt(0), plans.getItemAt(1), plans.getItemAt(2)));
        assertEquals(3, plans.getItemCount());
        // Only one of the two seeded transfer types is loaded.
        assertEquals(1, count("tfnTypeDataSet"));
        // The first real plan loads on open with its warehouses, product and allocation.
        waitFor(() -> count("tfpWarehDataSet") == 2 && count("tfpDtlDataSet") == 1 && count("tfpDtlAllocDataSet") == 1);
        assertEquals("月中", text("tfpDataSet", "REMARKS"));

        edt(() -> plans.setSelectedIndex(2));
        waitFor(() -> "TFP00000008".equals(text("tfpDataSet", "TFP_NUM")));
        assertEquals("W03", listed("tfpWarehDataSet", "WAREH_NUM"));
        // TFP00000008 has a single warehouse, W03, and no allocations.
        assertEquals(0, count("tfpDtlAllocDataSet"));
    }

    @Test
    void aPlanRemovedMeanwhileSaysSoWhenSavedOrChosen() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpDtlAllocDataSet") == 1);
        // Deletes the plan behind the frame's back while it is open.
        sql("DELETE FROM TFP");
        JdbTextField remarks = field("remarksField");
        edt(() -> {
            remarks.setText("补货");
            remarks.postActionEvent();
        });
        click("saveButton");
        // Saving the changed remarks then fails because the row is gone.
        assertEquals("表[TFP]中记录[1, TFP00000007]不存在", message());
        JComboBox<?> plans = field("tfpNumLookupCombo");
        edt(() -> plans.setSelectedIndex(0));
        // Posted later because choosing the plan raises a modal message, which message() then
        // reads.
        SwingUtilities.invokeLater(() -> plans.setSelectedIndex(1));
        assertEquals("调拨计划[TFP00000007]不存在", message());
    }

    @Test
    void theAssistListRanksTheProductsByTypeAndBaseAndSelectsThemIntoThePlan() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpWarehDataSet") == 2);
        click("steppingCheck");
        JComboBox<?> type = field("sourceAssisTypeCombo");
        JComboBox<?> base = field("sourceAssisBaseCombo");
        Map<String, String> ranked = new LinkedHashMap<>();
        // Three types by two bases give six rankings, keyed by letters from "SPU" and "QV"; for
        // example t = 1, b = 0 gives "PQ".
        for (int t = 0; t < 3; t++) {
            for (int b = 0; b < 2; b++) {
                int typeIndex = t;
                int baseIndex = b;
                edt(() -> {
                    type.setSelectedIndex(typeIndex);
                    base.setSelectedIndex(baseIndex);
                    // Emptying before each refresh lets the wait for a non-empty list see only the
                    // new result.
                    this.<StorageDataSet>field("tfpDtlAssisDataSet").empty();
                });
                click("sourceAssisRefreshButton");
                waitFor(() -> count("tfpDtlAssisDataSet") > 0);
                ranked.put("SPU".charAt(t) + "QV".substring(b, b + 1), listed("tfpDtlAssisDataSet", "PROD_CODE", "QTY_RNK", "VAL_RNK"));
            }
        }
        // Each entry lists product, quantity rank and value rank; the P type lists only P2, the
        // one product in the S1 document.
        assertEquals(Map.of("SQ", "P1/1/2 P2/2/1", "SV", "P2/2/1 P1/1/2", "PQ", "P2/1/1", "PV", "P2/1/1", "UQ", "P1/1/1 P2/2/2",
            "UV", "P1/1/1 P2/2/2"), ranked);

        JTextField stock = (JTextField) Arrays.stream(this.<JPanel>field("sourceAssisFilterPanel").getComponents())
            .filter(f -> "STK_QTY".equals(f.getName())).findFirst().get();
        edt(() -> {
            // The stock filter is a text field in the filter panel, found by its component name.
            stock.setText(">=11");
            stock.postActionEvent();
            type.setSelectedIndex(0);
            this.<StorageDataSet>field("tfpDtlAssisDataSet").empty();
        });
        click("sourceAssisRefreshButton");
        waitFor(() -> count("tfpDtlAssisDataSet") > 0);
        // With the filter applied only P1 is listed, ranked 1 on both counts.
        assertEquals("P1/1/1", listed("tfpDtlAssisDataSet", "PROD_CODE", "QTY_RNK", "VAL_RNK"));

        // Switches stepping off again before refreshing with the filter cleared.
        click("steppingCheck");
        edt(() -> stock.setText(""));
        click("sourceAssisRefreshButton");
        waitFor(() -> count("tfpDtlAssisDataSet") == 2);
        // Select-all moves both listed products into the plan's products.
        click("sourceAssisSelectAllButton");
        waitFor(() -> count("tfpDtlDataSet") == 2);
        assertEquals("P1 P2", listed("tfpDtlDataSet", "PROD_CODE"));
    }

    @Test
    void allocatingBetweenWarehousesMakesResultLinesWithinTheStock() throws Exception {
        plan();
        // Adds W03 to the plan, so the allocation has two receiving warehouses.
        sql("INSERT INTO TFP_WAREH (UNIT_ID, TFP_NUM, WAREH_ID) VALUES (1, 'TFP00000007', 13)");
        open();
        waitFor(() -> count("allocatingDataSet") == 2);
        // Expected quantities follow the allocation: W01 has 10 - 3 = 7, W02 has 2 + 3 = 5 and W03
        // keeps its 1.
        assertEquals("W01/10/7 W02/2/5 W03/1/1", listed("balancingDataSet", "WAREH_NUM", "STK_ON_HAND", "QTY_EXPD"));
        assertEquals("W02/3 W03/0", listed("allocatingDataSet", "WAREH_NUM", "QTY"));

        // Typing 4 for W03 adds a W01-to-W03 allocation, leaving W01 at 7 - 4 = 3 and raising W03
        // to 1 + 4 = 5.
        type("allocatingTable", "WAREH_NUM", "W03", "QTY", "4");
        waitFor(() -> count("tfpDtlAllocDataSet") == 2);
        assertEquals("W01/W02/3 W01/W03/4", listed("tfpDtlAllocDataSet", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "QTY"));
        assertEquals("W01/10/3 W02/2/5 W03/1/5", listed("balancingDataSet", "WAREH_NUM", "STK_ON_HAND", "QTY_EXPD"));

        // A new quantity of 9 is refused, as 9 exceeds W01's 10 - 3 = 7, and the allocations stay
        // unchanged.
        type("allocatingTable", "WAREH_NUM", "W03", "QTY", "9");
        assertEquals("调拨数量超出可调数量", message());
        assertEquals("W01/W02/3 W01/W03/4", listed("tfpDtlAllocDataSet", "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "QTY"));
    }

    @Test
    void generateMakesOneCheckedTransferNotePerWarehousePairAndRemovesThePlan() throws Exception {
        plan();
        // A second allocation, 1 of P1 from 11 to 13, gives two warehouse pairs.
        sql("INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, PROD_ID, QTY) VALUES (1, 'TFP00000007', 11, 13, 1001, 1)");
        open();
        waitFor(() -> count("tfpDtlAllocDataSet") == 2);
        click("generateButton");
        assertEquals("完成", message());
        // Each pair becomes its own note in progress CK with the plan's type T1.
        assertEquals(List.of(Map.of("DELIV_WAREH_ID", new BigDecimal(11), "RCV_WAREH_ID", new BigDecimal(12), "TFN_TYPE", "T1", "PROGRESS", "CK"),
            Map.of("DELIV_WAREH_ID", new BigDecimal(11), "RCV_WAREH_ID", new BigDecimal(13), "TFN_TYPE", "T1", "PROGRESS", "CK")),
            rows("SELECT DELIV_WAREH_ID, RCV_WAREH_ID, TFN_TYPE, PROGRESS FROM TFN ORDER BY TFN_NUM"));
        // Prices come from the seeded sales price of 10, and the tax is taken out of the value: 30
        // - 30 / 1.17 = 4.36 and 10 - 10 / 1.17 = 1.45.
        assertEquals(List.of(Map.of("QTY", new BigDecimal("3.0000"), "FNL_PRICE", new BigDecimal("10.0000"), "VAL", new BigDecimal("30.00"),
            "TAX", new BigDecimal("4.36")), Map.of("QTY", new BigDecimal("1.0000"), "FNL_PRICE", new BigDecimal("10.0000"), "VAL", new BigDecimal("10.00"),
            "TAX", new BigDecimal("1.45"))), rows("SELECT QTY, FNL_PRICE, VAL, TAX FROM TFN_DTL ORDER BY TFN_NUM"));
        // Generating removes the plan from the database, and the combo drops back to its blank
        // entry.
        assertEquals(0L, value("SELECT COUNT(*) FROM TFP"));
        waitFor(() -> this.<JComboBox<?>>field("tfpNumLookupCombo").getItemCount() == 1);
    }

    @Test
    void generateCarriesTheBoxesOfAWarehousePairIntoItsNote() throws Exception {
        plan();
        // One box item of class 100 with 12 per unit, and 2 boxes allocated from 11 to 12.
        sql("INSERT INTO TFP_BXI (UNIT_ID, TFP_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY) VALUES (1, 'TFP00000007', 100, 1, 'E1', 'M', 1, 12)",
            "INSERT INTO TFP_BXI_ALLOC (UNIT_ID, TFP_NUM, DELIV_WAREH_ID, RCV_WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, BOX) VALUES "
                + "(1, 'TFP00000007', 11, 12, 100, 1, 'E1', 'M', 2)");
        open();
        waitFor(() -> count("tfpDtlAllocDataSet") == 1);
        click("generateButton");
        assertEquals("完成", message());
        // The note's box line takes the allocated box count of 2 as its quantity, not the 12 per
        // unit.
        assertEquals(List.of(Map.of("PROD_CLS_ID", new BigDecimal(100), "COLOR_ID", BigDecimal.ONE, "EDITION", "E1", "QTY", new BigDecimal("2.0000"))),
            rows("SELECT PROD_CLS_ID, COLOR_ID, EDITION, QTY FROM TFN_BXI"));
        assertEquals(1L, value("SELECT COUNT(*) FROM TFN_DTL"));
    }

    @Test
    void aChangedPlanClosesWhenItIsSavedAndStaysOpenWhenTheSaveFailsOrThePromptIsDismissed() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpDtlAllocDataSet") == 1);
        JdbTextField remarks = field("remarksField");
        edt(() -> {
            remarks.setText("补货");
            remarks.postActionEvent();
        });
        click("closeButton");
        JOptionPane prompt = find(JOptionPane.class, 0);
        // Dismissing the save prompt with CLOSED_OPTION leaves the frame open.
        edt(() -> prompt.setValue(JOptionPane.CLOSED_OPTION));
        waitFor(() -> !prompt.isShowing());
        assertFalse(frame.isClosed());
        // Renaming the plan makes the save triggered by closing fail.
        sql("UPDATE TFP SET TFP_NUM = 'TFP00000008'");
        click("closeButton");
        // The save prompt is answered, then the save error follows, and the frame stays open.
        assertEquals("数据已修改，是否保存？", message());
        assertEquals("表[TFP]中记录[1, TFP00000007]不存在", message());
        assertFalse(frame.isClosed());
        sql("UPDATE TFP SET TFP_NUM = 'TFP00000007'");
        click("closeButton");
        // With the plan restored, answering the prompt saves and closes.
        message();
        waitFor(frame::isClosed);
        assertEquals("补货", value("SELECT REMARKS FROM TFP"));
    }

    @Test
    void aResultLineOfTheSameWarehousesAndProductAsAnotherIsRefused() throws Exception {
        plan();
        open();
        waitFor(() -> count("tfpDtlAllocDataSet") == 1);
        click("resultNewButton");
        waitFor(() -> count("tfpDtlAllocDataSet") == 2);
        // The new line repeats W01, W02 and P1 of the existing allocation.
        type("resultTable", null, null, "DELIV_WAREH_NUM", "W01");
        type("resultTable", null, null, "RCV_WAREH_NUM", "W02");
        type("resultTable", null, null, "PROD_CODE", "P1");
        type("resultTable", null, null, "QTY", "1");
        JdbTable result = field("resultTable");
        // Swaps the selection between rows 0 and 1 to leave the new line, which runs the duplicate
        // check.
        SwingUtilities.invokeLater(() -> result.setRowSelectionInterval(1 - result.getSelectedRow(), 1 - result.getSelectedRow()));
        assertEquals("已有发货仓库、收货仓库和商品都相同的调拨结果", message());
    }

    @Test
    void spreadingWithALineThatCannotBePostedSaysWhyAndStaysOff() throws Exception {
        open();
        click("sourceNewButton");
        waitFor(() -> count("tfpDtlDataSet") == 1);
        // Spreading needs the new source line posted, and an empty product code blocks that.
        click("spreadedCheck");
        assertEquals("商品编码不能为空！", message());
        assertFalse(this.<JCheckBox>field("spreadedCheck").isSelected());
    }

    @Test
    void aWarehouseWithoutStockOfTheProductIsBalancedFromNone() throws Exception {
        plan();
        // W02 has no stock rows at all.
        sql("DELETE FROM WAREH_STK WHERE WAREH_ID = 12");
        open();
        waitFor(() -> count("allocatingDataSet") == 1);
        // W02 is balanced from 0 on hand and expects the 3 it receives.
        assertEquals("W01/10/7 W02/0/3", listed("balancingDataSet", "WAREH_NUM", "STK_ON_HAND", "QTY_EXPD"));
    }

    @Test
    void aWarehouseOrProductIsTypedOrPickedByADoubleClickAndAnUnknownOneSaysSo() throws Exception {
        open();
        click("warehouseNewButton");
        waitFor(() -> count("tfpWarehDataSet") == 1);
        // Unknown codes are refused with a message naming them.
        type("warehouseTable", null, null, "WAREH_NUM", "W09");
        assertEquals("仓库[W09]不存在", message());
        click("sourceNewButton");
        waitFor(() -> count("tfpDtlDataSet") == 1);
        type("sourceTable", null, null, "PROD_CODE", "P9");
        assertEquals("商品[P9]不存在", message());
        JdbTable source = field("sourceTable");
        SwingUtilities.invokeLater(() -> {
            // Finds the view column by the data set column's caption.
            int col = source.getColumnModel().getColumnIndex(source.getDataSet().getColumn("PROD_CODE").getCaption());
            Rectangle cell = source.getCellRect(0, col, true);
            // A mouse press with a click count of 2 on the product cell opens the selection
            // dialog.
            source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
        });
        choose(1);
        // Row 1 of the dialog is P2, which fills the line's product code.
        waitFor(() -> "P2".equals(text("tfpDtlDataSet", "PROD_CODE")));
    }

    /** The columns of every row, "/" between columns and " " between rows. */
    private String listed(String dataSet, String... columns) {
        StorageDataSet set = field(dataSet);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < set.getRowCount(); r++) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                Variant v = new Variant();
                set.getVariant(column, r, v);
                // Nulls become empty, and quantity, rank, on-hand and expected columns drop
                // trailing zeros, so 3.0000 reads "3"; other columns are read as strings.
                values.add(v.isNull() ? "" : column.matches(".*(QTY|RNK|HAND|EXPD)") ? v.getBigDecimal().stripTrailingZeros().toPlainString() : v.getString());
            }
            rows.add(String.join("/", values));
        }
        return String.join(" ", rows);
    }
}
