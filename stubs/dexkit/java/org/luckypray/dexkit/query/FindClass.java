/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. A class search by a class matcher.
 */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.ClassMatcher;

public final class FindClass {
    private ClassMatcher matcher;

    private FindClass() {
    }

    public static FindClass create() {
        return new FindClass();
    }

    public FindClass matcher(ClassMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    /** The matcher, or null to match every class; read by the bridge. */
    public ClassMatcher getMatcher() {
        return matcher;
    }
}
