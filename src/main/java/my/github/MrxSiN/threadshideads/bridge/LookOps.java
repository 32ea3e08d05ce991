/*
 * The core's look rules.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class LookOps {

    private LookOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
