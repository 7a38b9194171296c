// Stand-in for DataExpress: shows the errors raised while data sets are edited.
package com.borland.dx.dataset;

public interface ExceptionListener {
    void dispatch(ExceptionEvent event);
}
