package com.taldevo.crosslink.ip4ctask.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.taldevo.crosslink.ip4ctask.homeintf.SapCardReadHome;
import com.taldevo.crosslink.ip4ctask.homeintf.SapStockHome;
import host.HostTest;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The SAP services as their screens call them: the card balance and the stock query. */
class SapServicesTest extends HostTest {

    @Test
    void cardBalanceIsTheUnfrozenAmountAndAWrongPasswordIsRefused() throws Exception {
        sql("INSERT INTO SAP_CARD (CARD_NO, PASSWORD, BALANCE, FROZEN) VALUES ('C1', '123456', 500, 120)");
        SapCardReadHome home = (SapCardReadHome) WaiterFactory.getWaiter(SapCardReadHome.class);
        VariantHolder<BigDecimal> balance = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();

        assertTrue(home.getBalance("C1", "123456", balance, errMsg));
        assertEquals(new BigDecimal("380.00"), balance.value);

        assertFalse(home.getBalance("C1", "654321", balance, errMsg));
        assertEquals("E:储值卡密码错误", errMsg.value);
    }

    @Test
    void stockListsTheRowsSapHoldsForTheFilterValues() throws Exception {
        sql("INSERT INTO SAP_STOCK (MATNR, MAKTX, MATKL, J_3ASIZE, MATNR_AFS, PRDHA, LGORT, CLABS) VALUES"
                + " ('M1', '衬衫', 'G1', 'L', 'M1-L', 'H1', 'L01', 12), ('M1', '衬衫', 'G1', 'L', 'M1-L', 'H1', 'L02', 3),"
                + " ('M2', '长裤', 'G1', 'M', 'M2-M', 'H1', 'L01', 7), ('M3', '外套', 'G2', 'M', 'M3-M', 'H2', 'L01', 1)");
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        String[][] leaves = {{"MATKL", "G1"}, {"PRDHA", "H1"}, {"LGORT", "L01"}, {"MATNR", "M1"}, {"MATNR", "M2"}};
        for (String[] leaf : leaves) {
            ConditionLeafNode node = new ConditionLeafNode(leaf[0], 22, "=");
            node.setString(leaf[1]);
            tree.addChildLast(tree.getRoot(), node);
        }
        HashMap<String, Object> filter = new HashMap<>();
        filter.put("filter", tree);
        VariantHolder<Object> list = new VariantHolder<>();
        VariantHolder<String> errMsg = new VariantHolder<>();

        assertTrue(((SapStockHome) WaiterFactory.getWaiter(SapStockHome.class)).list(filter, list, errMsg));

        RecordSet stock = (RecordSet) list.value;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < stock.recordCount(); i++) {
            found.add(stock.getRecord(i).getField("MATNR").getString() + " " + stock.getRecord(i).getField("MAKTX").getString()
                    + " " + stock.getRecord(i).getField("LGORT").getString() + " " + stock.getRecord(i).getField("CLABS").getNumber());
        }
        assertEquals(List.of("M1 衬衫 L01 12.000", "M2 长裤 L01 7.000"), found);
    }
}
