// Stand-in for the econnect framework's document wedge: the ERP runs it with the document's key inside the action's transaction.
package com.jalratro.econnect.util;

public interface Wedge {
    /** Runs on the document of the key; an exception aborts the action, whose transaction rolls back. */
    Object run(Object key) throws Exception;
}
