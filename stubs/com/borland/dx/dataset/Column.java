// Stand-in for DataExpress: a column of a data set; setModel takes name, type and caption from the DataModel dictionary.
package com.borland.dx.dataset;

import com.jalratro.econnect.DataModel;

public class Column {
    private String columnName;
    private String caption;
    private int dataType = Variant.STRING;
    private int scale;
    private int visible = 1;
    private boolean editable = true;
    private boolean customEditable;
    private int calcType;
    private PickListDescriptor pickList;
    private ColumnChangeListener changeListener;
    private ColumnCustomEditListener customEditListener;

    /** TABLE.COLUMN: the column is named COLUMN and takes its type and caption from the dictionary. */
    public void setModel(String model) {
        String[] spec = DataModel.getDefault().getModel(model);
        columnName = model.substring(model.lastIndexOf('.') + 1);
        caption = spec.length > 1 ? spec[1] : columnName;
        String type = spec[0].trim();
        dataType = type.startsWith("N") ? Variant.BIGDECIMAL : type.startsWith("T") ? Variant.TIMESTAMP : Variant.STRING;
        scale = type.startsWith("N.") ? Integer.parseInt(type.substring(2)) : 0;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getCaption() {
        return caption == null ? columnName : caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getScale() {
        return scale;
    }

    /** 0 hides the column in tables, 1 shows it. */
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** Read-only columns refuse edits in the controls only; code may still write them. */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** A custom-editable column is edited through its ColumnCustomEditListener. */
    public boolean isCustomEditable() {
        return customEditable;
    }

    public void setCustomEditable(boolean customEditable) {
        this.customEditable = customEditable;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public PickListDescriptor getPickList() {
        return pickList;
    }

    public void setPickList(PickListDescriptor pickList) {
        this.pickList = pickList;
    }

    /**
     * Only one change listener is kept here, and a second call silently replaces the first. In
     * DataExpress, a column takes a single ColumnChangeListener and a second add throws
     * TooManyListenersException.
     */
    public void addColumnChangeListener(ColumnChangeListener listener) {
        changeListener = listener;
    }

    public ColumnChangeListener getColumnChangeListener() {
        return changeListener;
    }

    /**
     * As with the change listener, a later call silently replaces the earlier listener.
     * DataExpress instead throws TooManyListenersException when a second custom edit listener is
     * added.
     */
    public void addColumnCustomEditListener(ColumnCustomEditListener listener) {
        customEditListener = listener;
    }

    public ColumnCustomEditListener getColumnCustomEditListener() {
        return customEditListener;
    }
}
