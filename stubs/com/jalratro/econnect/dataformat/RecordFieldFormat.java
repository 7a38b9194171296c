// Stand-in for the econnect framework's field format: a model such as "SAP_STOCK.MATNR" names the field MATNR.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

public class RecordFieldFormat implements Serializable {
    private final String name;

    public RecordFieldFormat(String model) {
        this.name = model.substring(model.lastIndexOf('.') + 1).toUpperCase();
    }

    public String getName() {
        return name;
    }
}
