// Stand-in for the workbench's MIS-POS devices: a device by name, as mispos.properties (beside this class) configures it.
package com.jalratro.workbench.device;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MisPosFactory {

    /** A new device of the class NAME.class, loaded with the properties NAME.KEY (as KEY). */
    public static MisPos getDevice(String deviceName) throws Exception {
        Properties all = new Properties();
        try (InputStream in = MisPosFactory.class.getResourceAsStream("mispos.properties")) {
            all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String prefix = deviceName.trim() + ".";
        if (all.getProperty(prefix + "class") == null) {
            throw new IllegalArgumentException("MIS-POS设备[" + deviceName + "]不存在");
        }
        Properties properties = new Properties();
        for (String key : all.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                properties.setProperty(key.substring(prefix.length()), all.getProperty(key));
            }
        }
        MisPos device = (MisPos) Class.forName(properties.getProperty("class")).getDeclaredConstructor().newInstance();
        device.loadProperties(properties);
        return device;
    }
}
