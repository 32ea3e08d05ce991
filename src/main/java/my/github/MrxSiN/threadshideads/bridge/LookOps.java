/*
 * The core's look rules: the searches for the post time formatter and the photo chooser accept
 * one static method, the colour scheme search one class, the ghost post row one adder behind at
 * least one holder, and the video start one method with its name field. A palette or window is
 * made black only with the switch on, a palette given and a mostly dark palette or night mode; a
 * video start is held when it would autoplay outside the media viewer.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class LookOps {

    private LookOps() {}

    static void install(NativeCore.Engine engine) {
        // [candidates, the one candidate is static]
        engine.rules[BfAbi.FR_EXACT_TIME] = LookOps::uniqueStatic;
        engine.rules[BfAbi.FR_IMAGE_CHOOSER] = LookOps::uniqueStatic;
        // [colour scheme classes]
        engine.rules[BfAbi.FR_PURE_BLACK_SCHEME] = values -> values[0] == 1;
        // [switch, palette, mostly dark palette or night mode]
        engine.rules[BfAbi.FR_PURE_BLACK_COLOR] = values -> values[0] != 0 && values[1] != 0 && values[2] != 0;
        // [holders using the row key, distinct adders they invoke]
        engine.rules[BfAbi.FR_GHOST_TRAY] = values -> values[0] >= 1 && values[1] == 1;
        // [candidates, the one candidate's class has one String field]
        engine.rules[BfAbi.FR_VIDEO_START] = values -> values[0] == 1 && values[1] == 1;
        // [switch, play when ready, the player is the media viewer's]
        engine.rules[BfAbi.FR_HOLD_VIDEO] = values -> values[0] != 0 && values[1] != 0 && values[2] == 0;
    }

    private static boolean uniqueStatic(int[] values) {
        return values[0] == 1 && values[1] == 1;
    }
}
