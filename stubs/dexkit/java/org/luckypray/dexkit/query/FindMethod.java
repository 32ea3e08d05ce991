/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. A method search: a matcher and, optionally, the classes to search in.
 */
package org.luckypray.dexkit.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;

public final class FindMethod {
    private MethodMatcher matcher;
    private List<ClassData> searchClasses;

    private FindMethod() {
    }

    public static FindMethod create() {
        return new FindMethod();
    }

    public FindMethod matcher(MethodMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    /** Only methods declared in these classes are searched. */
    public FindMethod searchInClass(Collection<? extends ClassData> classes) {
        this.searchClasses = new ArrayList<>(classes);
        return this;
    }

    /** The matcher, or null to match every method; read by the bridge. */
    public MethodMatcher getMatcher() {
        return matcher;
    }

    /** The classes to search in, or null for all; read by the bridge. */
    public List<ClassData> getSearchClasses() {
        return searchClasses;
    }
}
