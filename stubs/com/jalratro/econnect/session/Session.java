// Stand-in for the econnect framework's session: the thread's context topics and environment.
package com.jalratro.econnect.session;

import host.Settings;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Session {
    private static final ThreadLocal<Session> CURRENT = ThreadLocal.withInitial(Session::new);

    private final Context context = new Context();
    private final Map<String, Object> env = new HashMap<>();

    Session() {
        context.registerTopic("OWNER_ID", number(Settings.get("session.OWNER_ID")));
        context.registerTopic("USER_ID", number(Settings.get("session.USER_ID")));
    }

    private static BigDecimal number(String text) {
        return text == null || text.isEmpty() ? null : new BigDecimal(text);
    }

    /** The session of the current thread. */
    public static Session current() {
        return CURRENT.get();
    }

    /** Drops the thread's session, so that the next call starts from the settings again. */
    public static void reset() {
        CURRENT.remove();
    }

    public Context getContext() {
        return context;
    }

    public Map<String, Object> getEnv() {
        return env;
    }

    public static class Context {
        private final Map<String, Object> topics = new HashMap<>();

        public Object getTopic(String key) {
            return topics.get(key);
        }

        public void registerTopic(String key, Object value) {
            topics.put(key, value);
        }
    }
}
