// Stand-in for DataExpress: an error of a data set (unchecked); the registered ExceptionListener shows them.
package com.borland.dx.dataset;

public class DataSetException extends RuntimeException {
    private static ExceptionListener listener;

    public DataSetException(String message) {
        super(message);
    }

    public DataSetException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The listener that shows data set errors, or null when none is registered. */
    public static ExceptionListener getExceptionListeners() {
        return listener;
    }

    public static void addExceptionListener(ExceptionListener exceptionListener) {
        listener = exceptionListener;
    }
}
