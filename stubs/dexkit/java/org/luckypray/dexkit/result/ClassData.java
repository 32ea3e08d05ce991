/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. One class of the searched class path.
 */
package org.luckypray.dexkit.result;

import org.luckypray.dexkit.internal.ClassPathIndex.ClassInfo;
import org.luckypray.dexkit.internal.Reflection;

public final class ClassData {
    private final ClassInfo info;

    /** Made by the bridge from its index. */
    public ClassData(ClassInfo info) {
        this.info = info;
    }

    /** Java name, "a.b.Outer$Inner"; searchInClass scopes by it. */
    public String getName() {
        return info.className;
    }

    /** Loads the class through the loader without initializing it. */
    public Class<?> getInstance(ClassLoader loader) {
        return Reflection.load(info.className, loader);
    }

    @Override
    public String toString() {
        return info.className;
    }
}
