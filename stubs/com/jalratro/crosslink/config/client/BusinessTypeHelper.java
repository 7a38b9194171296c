// Stand-in for the ERP's business types of a document type: the rows of its type table (TFN_TYPE for TFN).
package com.jalratro.crosslink.config.client;

import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

public class BusinessTypeHelper {

    /** Every type of the document type (the user is not used to narrow them). */
    public static RecordSet getByUserDocType(Object user, String docType) {
        if (!docType.matches("[A-Z]+")) {
            throw new IllegalArgumentException("单据类型[" + docType + "]不合法");
        }
        return ErpQuery.query("SELECT * FROM " + docType + "_TYPE ORDER BY 1");
    }
}
