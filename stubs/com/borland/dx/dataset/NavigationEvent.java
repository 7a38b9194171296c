// Stand-in for DataExpress: a cursor move.
package com.borland.dx.dataset;

import java.util.EventObject;

public class NavigationEvent extends EventObject {
    public NavigationEvent(DataSet source) {
        super(source);
    }
}
