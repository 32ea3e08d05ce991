/*
 * Stand-in for DexKit (org.luckypray.dexkit), written for this project from the module's calls;
 * not the real library. How a string a method uses is compared with a wanted string.
 */
package org.luckypray.dexkit.query.enums;

public enum StringMatchType {
    /** The used string equals the wanted one. */
    Equals,
    /** The used string contains the wanted one. */
    Contains
}
