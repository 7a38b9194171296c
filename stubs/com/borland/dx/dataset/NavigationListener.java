// Stand-in for DataExpress: told when a data set's cursor is moved (also to the row it is on).
package com.borland.dx.dataset;

public interface NavigationListener {
    void navigated(NavigationEvent event);
}
