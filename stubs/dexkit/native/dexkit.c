/*
 * Stand-in for DexKit's native library: an empty shared library, so that the module's
 * System.loadLibrary step finds one. The DexKit stand-in (stubs/dexkit/java) does its search in
 * Java and needs no native code.
 */
void dexkit_stand_in(void) {
}
