// Stand-in for the ip4c platform's configuration: Ip4cTopic is the map of the settings file.
package com.crosslink.ip4c.common;

import host.Settings;

import java.util.Map;

public class Configure {
    public static final Map<String, Object> Ip4cTopic = Settings.values();
}
