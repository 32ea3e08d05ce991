/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. One field a method reads or writes, with the kind of access.
 */
package org.luckypray.dexkit.result;

public final class UsingFieldData {
    private final FieldData field;
    private final FieldUsingType usingType;

    UsingFieldData(FieldData field, FieldUsingType usingType) {
        this.field = field;
        this.usingType = usingType;
    }

    public FieldData getField() {
        return field;
    }

    public FieldUsingType getUsingType() {
        return usingType;
    }

    @Override
    public String toString() {
        return usingType + " " + field;
    }
}
