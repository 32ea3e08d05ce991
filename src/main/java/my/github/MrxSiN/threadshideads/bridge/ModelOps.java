/*
 * The core's feed model ops: method candidates and decisions, ad detection over an item's object graph, list boundaries and the Pando filter.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class ModelOps {

    private ModelOps() {}

    static void install(NativeCore.Engine engine) {
    }
}
