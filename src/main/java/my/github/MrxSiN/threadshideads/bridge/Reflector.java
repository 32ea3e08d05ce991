/*
 * Reflection the core needs: three declared facts of a class, and the settings that bound and
 * shape its object-graph work. fieldClassDepth bounds how deep the walk follows fields of app
 * classes, and copyFactory names the static factory (class.method) that copies a list into the
 * app's own immutable list type. walk visits every value of an object graph (list and array
 * elements, map values under their text keys, instance fields of app classes under their names)
 * until the visitor answers true; copyFor gives a copy of a list that fits a declared type.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Class facts and object-graph access for the core. */
public final class Reflector {

    public volatile int fieldClassDepth = 6;
    public volatile String copyFactory;

    /** One value met by a walk, with the field name or text map key it was read under, or null. */
    interface Visitor {
        boolean visit(String name, Object value);
    }

    /** The instance fields of an app class and of its app superclasses, made accessible. */
    private static final ClassValue<Field[]> FIELDS = new ClassValue<Field[]>() {
        @Override protected Field[] computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && appClass(c); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    try {
                        field.setAccessible(true);
                        fields.add(field);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            return fields.toArray(new Field[0]);
        }
    };

    /**
     * Fills three facts at offset: whether a plain ArrayList fits the declared type, whether the
     * type is an interface, and whether it is final.
     */
    public static void declaredFacts(Class<?> clazz, byte[] facts, int offset) {
        facts[offset] = (byte) (clazz != null && clazz.isAssignableFrom(ArrayList.class) ? 1 : 0);
        facts[offset + 1] = (byte) (clazz != null && clazz.isInterface() ? 1 : 0);
        facts[offset + 2] = (byte) (clazz != null && Modifier.isFinal(clazz.getModifiers()) ? 1 : 0);
    }

    /** Whether a class is the app's own rather than a JVM or Android one. */
    static boolean appClass(Class<?> type) {
        if (type.isPrimitive() || type.isArray()) return false;
        for (String prefix : CoreTables.PLATFORM_PACKAGES) {
            if (type.getName().startsWith(prefix)) return false;
        }
        return true;
    }

    /**
     * Visits root and what it holds, each value once, going at most fieldClassDepth steps down;
     * true as soon as the visitor answers true.
     */
    boolean walk(Object root, Visitor visitor) {
        return walk(null, root, visitor, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private boolean walk(String name, Object value, Visitor visitor, int depth, Set<Object> seen) {
        if (visitor.visit(name, value)) return true;
        if (value == null || value instanceof Enum || depth >= fieldClassDepth) return false;
        if (!seen.add(value)) return false;
        int next = depth + 1;
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (walk(null, element, visitor, next, seen)) return true;
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object key = entry.getKey();
                String keyName = key instanceof CharSequence ? key.toString() : null;
                if (walk(keyName, entry.getValue(), visitor, next, seen)) return true;
            }
        } else if (value instanceof Object[]) {
            for (Object element : (Object[]) value) {
                if (walk(null, element, visitor, next, seen)) return true;
            }
        } else if (appClass(value.getClass())) {
            for (Field field : FIELDS.get(value.getClass())) {
                Object child;
                try {
                    child = field.get(value);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (walk(field.getName(), child, visitor, next, seen)) return true;
            }
        }
        return false;
    }

    /**
     * A copy of kept that fits declared: a plain ArrayList when that fits, otherwise what the copy
     * factory makes when its return type fits, otherwise null.
     */
    Object copyFor(List<?> kept, Class<?> declared) {
        if (declared.isAssignableFrom(ArrayList.class)) return new ArrayList<>(kept);
        String factory = copyFactory;
        int dot = factory == null ? -1 : factory.lastIndexOf('.');
        if (dot <= 0) return null;
        try {
            Class<?> owner = Class.forName(factory.substring(0, dot), false,
                    declared.getClassLoader());
            for (Method method : owner.getMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        && method.getName().equals(factory.substring(dot + 1))
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(ArrayList.class)
                        && declared.isAssignableFrom(method.getReturnType())) {
                    return method.invoke(null, new ArrayList<>(kept));
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return null;
    }
}
