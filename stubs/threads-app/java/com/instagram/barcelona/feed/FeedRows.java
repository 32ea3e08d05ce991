/*
 * Stand-in Threads app: the rows of a feed list, each added under a key with a content type, a
 * test tag and its content. A direct call of add goes through the framework's call path, as a
 * call of a hooked member would; the call path's own call of it adds the row.
 */
package com.instagram.barcelona.feed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;
import standin.framework.CallPath;

public final class FeedRows {
    private static final ThreadLocal<Boolean> CALLED = ThreadLocal.withInitial(() -> false);
    private final List<Object> keys = new ArrayList<>();

    public void add(Object key, String contentType, String testTag, Function3 content) {
        if (CALLED.get()) {
            keys.add(key);
            return;
        }
        CALLED.set(true);
        try {
            Method self = FeedRows.class.getDeclaredMethod("add", Object.class, String.class, String.class,
                    Function3.class);
            CallPath.call(self, this, key, contentType, testTag, content);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } finally {
            CALLED.set(false);
        }
    }

    public List<Object> keys() {
        return keys;
    }
}
