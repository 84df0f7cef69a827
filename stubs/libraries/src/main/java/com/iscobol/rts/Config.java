// Stand-in for the outside COBOL runtime configuration (com.iscobol.rts): process-wide property map.
package com.iscobol.rts;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide configuration properties shared by the compiler and the runtime. A key that was
 * never set falls back to the Java system property of the same name.
 */
public final class Config {
    private static final ConcurrentHashMap<String, String> properties = new ConcurrentHashMap<>();

    private Config() {
    }

    public static void setProperty(String key, String value) {
        if (key == null)
            return;
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    public static void unsetProperty(String key) {
        if (key != null)
            properties.remove(key);
    }

    public static String getProperty(String key) {
        String v = properties.get(key);
        return v != null ? v : System.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String v = getProperty(key);
        return v != null ? v : defaultValue;
    }
}
