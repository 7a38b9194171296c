// Stand-in for DataExpress: the answer of a RowFilterListener; a row is shown unless ignored.
package com.borland.dx.dataset;

public class RowFilterResponse {
    boolean accepted = true;

    public void add() {
        accepted = true;
    }

    public void ignore() {
        accepted = false;
    }
}
