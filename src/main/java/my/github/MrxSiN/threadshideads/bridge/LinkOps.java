/*
 * The core's privacy and link ops and rules.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class LinkOps {

    private LinkOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
