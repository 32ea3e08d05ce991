/*
 * The core's suggestion and reply rules.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class SuggestionOps {

    private SuggestionOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
