/*
 * The core's control rules.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class ControlOps {

    private ControlOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
