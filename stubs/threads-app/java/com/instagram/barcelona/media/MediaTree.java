/*
 * Stand-in Threads app: a Pando tree node, a parsed response object whose values (strings, child
 * nodes, lists of nodes) are read by key.
 */
package com.instagram.barcelona.media;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaTree {
    private final Map<String, Object> values = new HashMap<>();

    /** A node from keys and values in turn. */
    public static MediaTree of(Object... keysAndValues) {
        MediaTree tree = new MediaTree();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            tree.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return tree;
    }

    public MediaTree getTreeValue(String key, Class<?> type) {
        Object value = values.get(key);
        return value instanceof MediaTree ? (MediaTree) value : null;
    }

    public String getStringValue(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public List<?> getOptionalTreeList(String key, Class<?> type) {
        Object value = values.get(key);
        return value instanceof List ? (List<?>) value : null;
    }
}
