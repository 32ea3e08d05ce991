/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. A field search by a field matcher.
 */
package org.luckypray.dexkit.query;

import org.luckypray.dexkit.query.matchers.FieldMatcher;

public final class FindField {
    private FieldMatcher matcher;

    private FindField() {
    }

    public static FindField create() {
        return new FindField();
    }

    public FindField matcher(FieldMatcher matcher) {
        this.matcher = matcher;
        return this;
    }

    /** The matcher, or null to match every field; read by the bridge. */
    public FieldMatcher getMatcher() {
        return matcher;
    }
}
