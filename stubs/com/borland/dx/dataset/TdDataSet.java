// Stand-in for DataExpress: a two-dimensional view of a data set; here it shows the rows of the set it is given as they are (no spec columns spread out).
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TdDataSet extends StorageDataSet {
    private StorageDataSet dataSet;
    private final List<DataChangeListener> changeListeners = new ArrayList<>();
    private final List<RowFilterListener> filterListeners = new ArrayList<>();
    private TdKeysValidateListener keysValidateListener;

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

    /** The spread layout (keys KEY[:flags[:group]]=dependent;..., values VALUE=#S, the expanded key): not kept, the rows show as they are. */
    public void setKeyColumns(String[] keyColumns) {
    }

    public void setValueColumns(String[] valueColumns) {
    }

    public void setEnabledValueColumns(String[] enabledValueColumns) {
    }

    public void setExpandedKeyValues(ArrayList<Variant> expandedKeyValues) {
    }

    public void setExpandedKeyCaptions(HashMap<Variant, String> expandedKeyCaptions) {
    }

    public void setExpandedKeyName(String expandedKeyName) {
    }

    public void setDefaultExpandedKeyValue(Variant defaultExpandedKeyValue) {
    }
}
