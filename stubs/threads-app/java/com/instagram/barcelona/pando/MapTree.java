/*
 * Stand-in Threads app: a Pando tree node backed by the map a response's JSON was parsed into. A
 * value that is itself a map reads as a child tree; strings read as strings.
 */
package com.instagram.barcelona.pando;

import java.util.Map;

public final class MapTree {
    private final Map<String, Object> values;

    public MapTree(Map<String, Object> values) {
        this.values = values;
    }

    /** The child tree under name, or null when there is none. */
    @SuppressWarnings("unchecked")
    public Object getTreeValue(String name, Class<?> type) {
        Object value = values.get(name);
        return value instanceof Map ? new MapTree((Map<String, Object>) value) : null;
    }

    public String getStringValue(String name) {
        Object value = values.get(name);
        return value instanceof String ? (String) value : null;
    }
}
