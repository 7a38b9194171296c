// Stand-in helper: the MTM service behind WS_DP_PosStub and WSUnsubscribeStub, on tables MTM_*; answers S or the reason.
package host;

public final class MtmSystem {
    private MtmSystem() {
    }

    /** Stores a slip's payments and items; a paper already stored is refused. */
    public static String order(SoapClient client, String paper, String ordPrice, String itemName, String itemPrice) throws Exception {
        return RemoteDb.call(() -> {
            if (RemoteDb.first("SELECT 1 FROM MTM_ORDER WHERE ORD_PAPER = ?", paper) != null) {
                return String.format("单号[%s]已存在", paper);
            }
            RemoteDb.update("INSERT INTO MTM_ORDER (ORD_PAPER, ORD_PRICE, ITEM_NAME, ITEM_PRICE, ENDPOINT, TIMEOUT_MS)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", paper, ordPrice, itemName, itemPrice, client.getEndpoint(),
                    client.getOptions().getTimeOutInMilliSeconds());
            return "S";
        });
    }

    /** Unsubscribes a stored paper once; an unknown paper fails. */
    public static String unsubscribe(SoapClient client, String paper) throws Exception {
        return RemoteDb.call(() -> {
            if (RemoteDb.first("SELECT 1 FROM MTM_ORDER WHERE ORD_PAPER = ?", paper) == null) {
                return String.format("单号[%s]不存在", paper);
            }
            if (RemoteDb.first("SELECT 1 FROM MTM_UNSUBSCRIBE WHERE ORD_PAPER = ?", paper) != null) {
                return String.format("单号[%s]已退订", paper);
            }
            RemoteDb.update("INSERT INTO MTM_UNSUBSCRIBE (ORD_PAPER, ENDPOINT, TIMEOUT_MS) VALUES (?, ?, ?)", paper,
                    client.getEndpoint(), client.getOptions().getTimeOutInMilliSeconds());
            return "S";
        });
    }
}
