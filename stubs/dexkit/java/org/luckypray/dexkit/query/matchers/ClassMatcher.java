/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Conditions on a class: for each added method matcher, the class declares
 * a method or constructor that matches it.
 */
package org.luckypray.dexkit.query.matchers;

import java.util.ArrayList;
import java.util.List;

import org.luckypray.dexkit.internal.ClassPathIndex.ClassInfo;
import org.luckypray.dexkit.internal.ClassPathIndex.MethodInfo;

public final class ClassMatcher {
    private final List<MethodMatcher> methods = new ArrayList<>();

    private ClassMatcher() {
    }

    public static ClassMatcher create() {
        return new ClassMatcher();
    }

    public ClassMatcher addMethod(MethodMatcher method) {
        methods.add(method);
        return this;
    }

    /** True when every method matcher matches a member of the class; used by the bridge. */
    public boolean matches(ClassInfo type) {
        for (MethodMatcher matcher : methods) {
            boolean found = false;
            for (MethodInfo method : type.methods) {
                if (matcher.matches(method)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
