// Stand-in for the econnect client's consumer: the signed-in session of the client (unit and user from the settings).
package com.jalratro.econnect.client;

import com.jalratro.econnect.session.Session;

public class Consumer {
    private static final Consumer DEFAULT = new Consumer();

    public static Consumer getDefaultConsumer() {
        return DEFAULT;
    }

    /** The session of the calling thread; it starts from session.OWNER_ID and session.USER_ID. */
    public Session getSession() {
        return Session.current();
    }

    /** OWNER_ID and USER_ID of the session. */
    public Object getEnv(String key) {
        return getSession().getContext().getTopic(key);
    }
}
