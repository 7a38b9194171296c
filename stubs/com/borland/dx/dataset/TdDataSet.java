// Stand-in for DataExpress: a two-dimensional view of a data set; here it shows the rows of the set it is given as they are (no spec columns spread out).
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TdDataSet extends StorageDataSet {
    private StorageDataSet dataSet;
    // The layout a spread view would draw with; kept as given.
    private final List<DataChangeListener> changeListeners = new ArrayList<>();
    private final List<RowFilterListener> filterListeners = new ArrayList<>();
    private TdKeysValidateListener keysValidateListener;
    private String[] keyColumns = {};
    private String[] valueColumns = {};
    private String[] enabledValueColumns = {};
    private ArrayList<Variant> expandedKeyValues = new ArrayList<>();
    private HashMap<Variant, String> expandedKeyCaptions = new HashMap<>();
    private String expandedKeyName;
    private Variant defaultExpandedKeyValue;

    /** Shows the rows of the set (its listeners move along); null detaches. */
    public void setDataSet(StorageDataSet dataSet) {
        s.dataChangeListeners.removeAll(changeListeners);
        s.rowFilterListeners.removeAll(filterListeners);
        this.dataSet = dataSet;
        attach(dataSet == null ? new Storage() : dataSet.s);
        s.dataChangeListeners.addAll(changeListeners);
        s.rowFilterListeners.addAll(filterListeners);
    }

    public StorageDataSet getDataSet() {
        return dataSet;
    }

    @Override
    public void addDataChangeListener(DataChangeListener listener) {
        changeListeners.add(listener);
        super.addDataChangeListener(listener);
    }

    @Override
    public void addRowFilterListener(RowFilterListener listener) {
        filterListeners.add(listener);
        super.addRowFilterListener(listener);
    }

    public void addKeysValidateListener(TdKeysValidateListener listener) {
        keysValidateListener = listener;
    }

    public TdKeysValidateListener getKeysValidateListener() {
        return keysValidateListener;
    }

    /** KEY[:flags[:group]]=dependent;... */
    public void setKeyColumns(String[] keyColumns) {
        this.keyColumns = keyColumns;
    }

    /** VALUE=#S (summed). */
    public void setValueColumns(String[] valueColumns) {
        this.valueColumns = valueColumns;
    }

    public void setEnabledValueColumns(String[] enabledValueColumns) {
        this.enabledValueColumns = enabledValueColumns;
    }

    public void setExpandedKeyValues(ArrayList<Variant> expandedKeyValues) {
        this.expandedKeyValues = expandedKeyValues;
    }

    public void setExpandedKeyCaptions(HashMap<Variant, String> expandedKeyCaptions) {
        this.expandedKeyCaptions = expandedKeyCaptions;
    }

    public void setExpandedKeyName(String expandedKeyName) {
        this.expandedKeyName = expandedKeyName;
    }

    public void setDefaultExpandedKeyValue(Variant defaultExpandedKeyValue) {
        this.defaultExpandedKeyValue = defaultExpandedKeyValue;
    }
}
