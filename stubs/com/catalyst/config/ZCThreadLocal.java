/*
 * Stand-in for the function SDK, which no registry this project uses serves: only the members the
 * runtime calls and a function needs to read its input and write its output.
 */
package com.catalyst.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept for the thread that handles one request.
 */
public class ZCThreadLocal {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void putValue(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object getValue(String key) {
        return VALUES.get().get(key);
    }

    public static void clearAllKeys() {
        VALUES.get().clear();
    }
}
