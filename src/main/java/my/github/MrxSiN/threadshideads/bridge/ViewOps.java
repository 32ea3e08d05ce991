/*
 * The core's rendered-view ops: sponsored labels, cards, hiding, restoring and scanning views.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class ViewOps {

    private ViewOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
