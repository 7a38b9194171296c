// Stand-in for the ERP's specs (sizes, SPEC): the spec list, the spec numbers as spread columns and their header captions.
package com.jalratro.crosslink.product.config.client;

import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import host.ErpQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpecHelper {

    /** SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME and SPEC_GRP_ID of every spec, by group and number. */
    public static RecordSet getRecordSet() {
        return ErpQuery.query("SELECT SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID FROM SPEC ORDER BY SPEC_GRP_ID, SPEC_NUM");
    }

    /** The spec numbers, in order. */
    public static ArrayList<Variant> getSpecValues() {
        ArrayList<Variant> values = new ArrayList<>();
        for (String number : captions().keySet()) {
            Variant value = new Variant(Variant.STRING);
            value.setString(number);
            values.add(value);
        }
        return values;
    }

    /** Each spec number's caption: the names it has in the groups, joined with "/". */
    public static HashMap<Variant, String> getSpecCaptions() {
        HashMap<Variant, String> captions = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : captions().entrySet()) {
            Variant value = new Variant(Variant.STRING);
            value.setString(entry.getKey());
            captions.put(value, String.join("/", entry.getValue()));
        }
        return captions;
    }

    /** The first spec number (a null value when there are no specs). */
    public static Variant getDefaultSpecNumber() {
        ArrayList<Variant> values = getSpecValues();
        return values.isEmpty() ? new Variant(Variant.STRING) : values.get(0);
    }

    /** 1: a header line per spec group when there are several, else 0. */
    public static int getSpecHeaderMode() {
        return getSpecGroupMap().size() > 1 ? 1 : 0;
    }

    public static int getSpecHeaderFixedLineCount() {
        return Math.max(getSpecGroupMap().size(), 1);
    }

    /** Each spec group's spec names, by spec number. */
    public static Map<String, String[]> getSpecGroupMap() {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        RecordSet specs = getRecordSet();
        for (int i = 0; i < specs.recordCount(); i++) {
            Record spec = specs.getRecord(i);
            groups.computeIfAbsent(spec.getField("SPEC_GRP_ID").getString(), k -> new ArrayList<>()).add(spec.getField("SPEC_NAME").getString());
        }
        Map<String, String[]> map = new LinkedHashMap<>();
        groups.forEach((group, names) -> map.put(group, names.toArray(new String[0])));
        return map;
    }

    private static Map<String, List<String>> captions() {
        Map<String, List<String>> captions = new LinkedHashMap<>();
        RecordSet specs = ErpQuery.query("SELECT SPEC_NUM, SPEC_NAME FROM SPEC ORDER BY SPEC_NUM, SPEC_GRP_ID");
        for (int i = 0; i < specs.recordCount(); i++) {
            Record spec = specs.getRecord(i);
            captions.computeIfAbsent(spec.getField("SPEC_NUM").getString(), k -> new ArrayList<>()).add(spec.getField("SPEC_NAME").getString());
        }
        return captions;
    }
}
