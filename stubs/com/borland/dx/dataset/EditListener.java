// Stand-in for DataExpress: told of row edits; an exception from adding or updating vetoes the post.
package com.borland.dx.dataset;

public interface EditListener {
    void modifying(DataSet dataSet);

    void inserting(DataSet dataSet);

    void inserted(DataSet dataSet);

    /** Before the delete, with the cursor on the row. */
    void deleting(DataSet dataSet);

    void deleted(DataSet dataSet);

    void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception;

    void added(DataSet dataSet);

    void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception;
}
