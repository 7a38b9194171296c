// Stand-in for the econnect framework's remote call exception.
package com.jalratro.econnect.session;

public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
