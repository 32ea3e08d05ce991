/*
 * The core's control rules: the screenshot detection (FR_SCREENSHOT) and the page switch behind
 * swipe to search (FR_SWIPE_SEARCH) are each hooked only when their search found exactly one
 * candidate.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class ControlOps {

    private ControlOps() {}

    static void install(NativeCore.Engine engine) {
        engine.rules[BfAbi.FR_SCREENSHOT] = ControlOps::single;
        engine.rules[BfAbi.FR_SWIPE_SEARCH] = ControlOps::single;
    }

    /** [count]: exactly one candidate. */
    private static boolean single(int[] values) {
        return values.length > 0 && values[0] == 1;
    }
}
