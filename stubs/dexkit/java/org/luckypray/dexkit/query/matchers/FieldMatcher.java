/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Conditions on a field: its type and modifier bits that must all be set.
 */
package org.luckypray.dexkit.query.matchers;

import org.luckypray.dexkit.internal.ClassPathIndex;
import org.luckypray.dexkit.internal.ClassPathIndex.FieldInfo;

public final class FieldMatcher {
    private String type;
    private int modifiers;

    private FieldMatcher() {
    }

    public static FieldMatcher create() {
        return new FieldMatcher();
    }

    /** Exact field type, as a Java name ("a.b.C", "long") or a descriptor. */
    public FieldMatcher type(String type) {
        this.type = ClassPathIndex.normalize(type);
        return this;
    }

    /** java.lang.reflect.Modifier bits that must all be set. */
    public FieldMatcher modifiers(int modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    /** True when the indexed field meets every condition; used by the bridge. */
    public boolean matches(FieldInfo field) {
        return (type == null || type.equals(field.typeName)) && (field.modifiers & modifiers) == modifiers;
    }
}
