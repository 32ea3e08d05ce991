/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Turns indexed classes, methods and fields into reflective objects through
 * a class loader, without initializing classes. A member not declared by its named class is looked
 * for in its superclasses and interfaces. Failures are thrown as IllegalStateException.
 */
package org.luckypray.dexkit.internal;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.luckypray.dexkit.internal.ClassPathIndex.FieldInfo;
import org.luckypray.dexkit.internal.ClassPathIndex.MethodInfo;

public final class Reflection {
    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class,
            "void", void.class);

    private Reflection() {
    }

    /** Loads a class by Java name ("int", "a.b.C$D", "java.lang.String[][]") without initializing it. */
    public static Class<?> load(String javaName, ClassLoader loader) {
        try {
            return type(javaName, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IllegalStateException("Class not loadable: " + javaName + " (" + e + ")", e);
        }
    }

    /** The declared method with the same name, parameter types and return type. */
    public static Method method(MethodInfo info, ClassLoader loader) {
        if (info.name.startsWith("<")) {
            throw new IllegalStateException("Not a method: " + info.descriptor);
        }
        try {
            Class<?> owner = type(info.className, loader);
            List<String> names = info.paramTypeNames;
            Class<?>[] params = new Class<?>[names.size()];
            for (int i = 0; i < params.length; i++) params[i] = type(names.get(i), loader);
            Class<?> returned = type(info.returnTypeName, loader);
            for (Class<?> type : hierarchy(owner)) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(info.name) && method.getReturnType() == returned
                            && Arrays.equals(method.getParameterTypes(), params)) {
                        return method;
                    }
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IllegalStateException("Method not loadable: " + info.descriptor + " (" + e + ")", e);
        }
        throw new IllegalStateException("Method not found: " + info.descriptor);
    }

    /** The declared field with the same name and type. */
    public static Field field(FieldInfo info, ClassLoader loader) {
        String description = info.className + "." + info.name + ":" + info.typeName;
        try {
            Class<?> owner = type(info.className, loader);
            Class<?> fieldType = type(info.typeName, loader);
            for (Class<?> type : hierarchy(owner)) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(info.name) && field.getType() == fieldType) return field;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IllegalStateException("Field not loadable: " + description + " (" + e + ")", e);
        }
        throw new IllegalStateException("Field not found: " + description);
    }

    private static Class<?> type(String javaName, ClassLoader loader) throws ClassNotFoundException {
        int dimensions = 0;
        String base = javaName;
        while (base.endsWith("[]")) {
            base = base.substring(0, base.length() - 2);
            dimensions++;
        }
        Class<?> type = PRIMITIVES.get(base);
        if (type == null) type = Class.forName(base, false, loader);
        for (int i = 0; i < dimensions; i++) type = Array.newInstance(type, 0).getClass();
        return type;
    }

    /** The class, then its superclasses and interfaces, breadth first. */
    private static Set<Class<?>> hierarchy(Class<?> start) {
        Set<Class<?>> seen = new LinkedHashSet<>();
        Deque<Class<?>> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty()) {
            Class<?> type = queue.poll();
            if (!seen.add(type)) continue;
            if (type.getSuperclass() != null) queue.add(type.getSuperclass());
            queue.addAll(Arrays.asList(type.getInterfaces()));
        }
        return seen;
    }
}
