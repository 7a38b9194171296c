// Stand-in for SAP: one small handler per function name, answering from its input and the SAP_* tables of host.sql.
package host;

import com.jalratro.econnect.plant.TxUnit;
import com.sap.mw.jco.JCO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class SapSystem {
    private interface Handler {
        void handle(JCO.Function function, Connection c) throws Exception;
    }

    private static final Map<String, Handler> FUNCTIONS = Map.of(
            "ZFX_CZCARD_READ", SapSystem::readCard,
            "ZFX_SD_CZCARD_LOCK", SapSystem::lockCard,
            "ZFX_SD_CZCARD_UNLOCK", SapSystem::unlockCard,
            "ZFX_SD_CLABS_KY", SapSystem::listStock,
            "ZDRP_TO_SAP_JMYH", SapSystem::uploadSlc,
            "ZAFS_F_MM_PD", SapSystem::uploadAdjs,
            "ZAFS_F_DRP2ECC_BSC", SapSystem::uploadStb,
            "ZFX_SD_TASK", SapSystem::uploadSsp,
            "ZFX_SD_SALEFLOW_DEAL", SapSystem::uploadRlb);

    private SapSystem() {
    }

    public static boolean knows(String name) {
        return FUNCTIONS.containsKey(name);
    }

    /** Runs the function in SAP's own transaction: what SAP stores stays whatever the caller does next. */
    public static void execute(JCO.Function function) throws Exception {
        TxUnit.run(2, () -> {
            FUNCTIONS.get(function.getName()).handle(function, TxUnit.getConnection());
            return null;
        });
    }

    // ---- stored-value cards: SAP_CARD (balance, password, frozen amount)

    /** {BALANCE, FROZEN} of the card when the password is right (or not asked); else an error message in MSG and null. */
    private static BigDecimal[] card(JCO.ParameterList in, JCO.ParameterList out, Connection c, boolean password) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT BALANCE, FROZEN, PASSWORD FROM SAP_CARD WHERE CARD_NO = ?")) {
            ps.setString(1, in.getString("CZCARDNO"));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    out.setValue("E:储值卡不存在", "MSG");
                } else if (password && !rs.getString("PASSWORD").equals(in.getString("PASSWORD"))) {
                    out.setValue("E:储值卡密码错误", "MSG");
                } else {
                    return new BigDecimal[] {rs.getBigDecimal("BALANCE"), rs.getBigDecimal("FROZEN")};
                }
                return null;
            }
        }
    }

    private static void freeze(Connection c, String cardNo, BigDecimal frozen) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE SAP_CARD SET FROZEN = ? WHERE CARD_NO = ?")) {
            ps.setBigDecimal(1, frozen);
            ps.setString(2, cardNo);
            ps.executeUpdate();
        }
    }

    private static void readCard(JCO.Function f, Connection c) throws SQLException {
        JCO.ParameterList out = f.getExportParameterList();
        BigDecimal[] card = card(f.getImportParameterList(), out, c, true);
        if (card != null) {
            out.setValue(card[0].subtract(card[1]), "KBETR");
            out.setValue("S:查询成功", "MSG");
        }
    }

    /** Freezes DMBTR on the card when its free balance covers it; KBETR is the free balance after (0 when the card is refused). */
    private static void lockCard(JCO.Function f, Connection c) throws SQLException {
        JCO.ParameterList in = f.getImportParameterList();
        JCO.ParameterList out = f.getExportParameterList();
        BigDecimal[] card = card(in, out, c, true);
        if (card == null) {
            out.setValue(BigDecimal.ZERO, "KBETR");
            return;
        }
        BigDecimal free = card[0].subtract(card[1]);
        BigDecimal amount = in.getBigDecimal("DMBTR");
        if (free.compareTo(amount) < 0) {
            out.setValue("E:储值卡余额不足", "MSG");
        } else {
            freeze(c, in.getString("CZCARDNO"), card[1].add(amount));
            free = free.subtract(amount);
            out.setValue("S:冻结成功", "MSG");
        }
        out.setValue(free, "KBETR");
    }

    private static void unlockCard(JCO.Function f, Connection c) throws SQLException {
        JCO.ParameterList out = f.getExportParameterList();
        if (card(f.getImportParameterList(), out, c, false) != null) {
            freeze(c, f.getImportParameterList().getString("CZCARDNO"), BigDecimal.ZERO);
            out.setValue("S:解冻成功", "MSG");
        }
    }

    // ---- stock: SAP_STOCK rows filtered by the values of the tables MATNR, LGORT, MATKL and PRDHA

    private static final String[] STOCK_COLUMNS = {"MATNR", "MAKTX", "MATKL", "J_3ASIZE", "MATNR_AFS", "PRDHA", "LGORT", "CLABS"};

    private static void listStock(JCO.Function f, Connection c) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM SAP_STOCK WHERE 1 = 1");
        List<String> params = new ArrayList<>();
        for (String name : new String[] {"MATNR", "LGORT", "MATKL", "PRDHA"}) {
            JCO.Table values = f.getTableParameterList().getTable(name);
            if (values.getNumRows() > 0) {
                StringJoiner in = new StringJoiner(", ", " AND " + name + " IN (", ")");
                for (int i = 0; i < values.getNumRows(); i++) {
                    values.setRow(i);
                    params.add(values.getString(name));
                    in.add("?");
                }
                sql.append(in);
            }
        }
        JCO.Table out = f.getTableParameterList().getTable("IT_OUT");
        try (PreparedStatement ps = c.prepareStatement(sql.append(" ORDER BY MATNR, LGORT").toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.appendRow();
                    for (String column : STOCK_COLUMNS) {
                        out.setValue(rs.getObject(column), column);
                    }
                }
            }
        }
    }

    // ---- uploads: the document goes to SAP_DOC (import values) and SAP_DOC_LINE (a line per structure and table row)

    /** Stores the document and gives its new number; a document whose lines are empty is refused (null). */
    private static String store(JCO.Function f, Connection c, JCO.Table lines) throws SQLException {
        if (lines.getNumRows() == 0) {
            return null;
        }
        String docNo;
        try (ResultSet rs = c.createStatement().executeQuery("SELECT NEXT VALUE FOR SAP_DOC_SEQ")) {
            rs.next();
            docNo = rs.getBigDecimal(1).toPlainString();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO SAP_DOC (DOC_NO, FUNC_NAME, FIELDS) VALUES (?, ?, ?)")) {
            ps.setString(1, docNo);
            ps.setString(2, f.getName());
            ps.setString(3, text(f.getImportParameterList()));
            ps.executeUpdate();
        }
        storeLines(c, docNo, f.getImportParameterList());
        storeLines(c, docNo, f.getTableParameterList());
        return docNo;
    }

    private static void storeLines(Connection c, String docNo, JCO.Record record) throws SQLException {
        for (Map.Entry<String, JCO.Record> part : record.getParts().entrySet()) {
            int count = part.getValue() instanceof JCO.Table ? ((JCO.Table) part.getValue()).getNumRows() : 1;
            for (int i = 0; i < count; i++) {
                if (part.getValue() instanceof JCO.Table) {
                    ((JCO.Table) part.getValue()).setRow(i);
                }
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO SAP_DOC_LINE (DOC_NO, PART, LINE_NO, FIELDS) VALUES (?, ?, ?, ?)")) {
                    ps.setString(1, docNo);
                    ps.setString(2, part.getKey());
                    ps.setInt(3, i + 1);
                    ps.setString(4, text(part.getValue()));
                    ps.executeUpdate();
                }
            }
            storeLines(c, docNo, part.getValue());
        }
    }

    /** The values as "NAME=value, NAME=value" in the order they were set. */
    private static String text(JCO.Record record) {
        StringJoiner text = new StringJoiner(", ");
        for (String name : record.getNames()) {
            text.add(name + "=" + record.getString(name));
        }
        return text.toString();
    }

    private static void uploadSlc(JCO.Function f, Connection c) throws SQLException {
        String docNo = store(f, c, f.getTableParameterList().getTable("IT_JMYH_ITEM"));
        f.getExportParameterList().setValue(docNo == null ? "E:单据没有明细" : "S:已接收,凭证" + docNo, "EV_MSG");
    }

    private static void uploadRlb(JCO.Function f, Connection c) throws SQLException {
        String docNo = store(f, c, f.getTableParameterList().getTable("IT_ZSALESFLOW"));
        f.getExportParameterList().setValue(docNo == null ? "E:交易没有明细" : "S:已接收,凭证" + docNo, "MSG");
    }

    private static void uploadAdjs(JCO.Function f, Connection c) throws SQLException {
        answerFlag(f, store(f, c, f.getImportParameterList().getStructure("IV_INPUT").getTable("PDSL")));
    }

    private static void uploadStb(JCO.Function f, Connection c) throws SQLException {
        answerFlag(f, store(f, c, f.getImportParameterList().getStructure("IV_INPUT").getTable("SFHITEM")));
    }

    /** ES_OUTPUT: flag T and the material document, or flag F and the reason. */
    private static void answerFlag(JCO.Function f, String docNo) {
        JCO.Structure out = f.getExportParameterList().getStructure("ES_OUTPUT");
        out.setValue(docNo == null ? "F" : "T", "ERR_FLG");
        out.setValue(docNo, "MBLNR");
        out.setValue(docNo == null ? "单据没有明细" : "物料凭证" + docNo + "已过账", "MESSAGE");
    }

    private static void uploadSsp(JCO.Function f, Connection c) throws SQLException {
        String docNo = store(f, c, f.getTableParameterList().getTable("IT_ITEM"));
        JCO.Table out = f.getTableParameterList().getTable("RETURN");
        out.appendRow();
        out.setValue(docNo == null ? 1 : 0, "ZNO");
        out.setValue(docNo == null ? "E" : "S", "ZTYPE");
        out.setValue(docNo == null ? "任务没有明细" : "任务已保存,凭证" + docNo, "TEXT");
    }
}
