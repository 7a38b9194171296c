// Stand-in for DataExpress: sees each row as it is loaded, and may set its values.
package com.borland.dx.dataset;

public interface LoadRowListener {
    void loadRow(int status, ReadWriteRow row);
}
