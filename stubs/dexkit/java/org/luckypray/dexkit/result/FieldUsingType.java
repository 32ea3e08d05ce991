/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. Whether a method reads (GETFIELD/GETSTATIC) or writes (PUTFIELD/PUTSTATIC)
 * a field.
 */
package org.luckypray.dexkit.result;

public enum FieldUsingType {
    Read,
    Write;

    public boolean isRead() {
        return this == Read;
    }
}
