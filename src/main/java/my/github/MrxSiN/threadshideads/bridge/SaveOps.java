/*
 * The core's save-media rules.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class SaveOps {

    private SaveOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
