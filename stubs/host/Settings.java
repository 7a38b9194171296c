// Stand-in host helper: the settings of crosslink.properties, overridden key by key by the file -Dcrosslink.config names.
package host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {
    /** One live map: Configure.Ip4cTopic is this map. */
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    static {
        reload();
    }

    private Settings() {
    }

    public static Map<String, Object> values() {
        return VALUES;
    }

    /** Reads the defaults and the file named by -Dcrosslink.config again. */
    public static synchronized void reload() {
        Properties props = new Properties();
        try (InputStream in = Settings.class.getResourceAsStream("/crosslink.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String file = System.getProperty("crosslink.config");
            if (file != null && !file.isEmpty()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("settings: " + e.getMessage(), e);
        }
        VALUES.clear();
        for (String key : props.stringPropertyNames()) {
            VALUES.put(key, props.getProperty(key).trim());
        }
    }

    public static String get(String key) {
        return (String) VALUES.get(key);
    }

    public static String get(String key, String fallback) {
        String value = get(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Sets one value; null removes it. */
    public static void set(String key, String value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
