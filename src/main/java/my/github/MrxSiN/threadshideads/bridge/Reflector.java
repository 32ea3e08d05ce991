/*
 * Reflection the core needs: three declared facts of a class, and the settings that bound and
 * shape its object-graph work. fieldClassDepth bounds how deep the walk follows fields of app
 * classes, and copyFactory names the static factory (class.method) that copies a list into the
 * app's own immutable list type.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

/** Class facts and object-graph access for the core. */
public final class Reflector {

    public volatile int fieldClassDepth = 6;
    public volatile String copyFactory;

    /**
     * Fills three facts at offset: whether a plain ArrayList fits the declared type, whether the
     * type is an interface, and whether it is final.
     */
    public static void declaredFacts(Class<?> clazz, byte[] facts, int offset) {
        facts[offset] = (byte) (clazz != null && clazz.isAssignableFrom(ArrayList.class) ? 1 : 0);
        facts[offset + 1] = (byte) (clazz != null && clazz.isInterface() ? 1 : 0);
        facts[offset + 2] = (byte) (clazz != null && Modifier.isFinal(clazz.getModifiers()) ? 1 : 0);
    }
}
