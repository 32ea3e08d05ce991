/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. One field found by a search, or read or written by a method.
 */
package org.luckypray.dexkit.result;

import java.lang.reflect.Field;

import org.luckypray.dexkit.internal.ClassPathIndex.FieldInfo;
import org.luckypray.dexkit.internal.Reflection;

public final class FieldData {
    private final FieldInfo info;

    /** Made by the bridge from its index. */
    public FieldData(FieldInfo info) {
        this.info = info;
    }

    /** Java name of the declaring class (for an accessed field, the class named by the access). */
    public String getDeclaredClassName() {
        return info.className;
    }

    /** Loads the declaring class (not initialized) and returns the field with this name and type. */
    public Field getFieldInstance(ClassLoader loader) {
        return Reflection.field(info, loader);
    }

    @Override
    public String toString() {
        return info.className + "." + info.name + ":" + info.typeName;
    }
}
