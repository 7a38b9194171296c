// Stand-in for DataExpress: locate options.
package com.borland.dx.dataset;

public class Locate {
    /** Search from the first row and move to the first match. */
    public static final int FIRST = 32;
}
