/*
 * The core's save-media rules: the post menu's members must each be found once (a base modifier
 * at least once), a close call and the held lists and posts are taken when there is at least one,
 * the Download row is drawn below a matched Copy link row of a running menu, and a page yields its
 * video when it has one.
 */
package my.github.MrxSiN.threadshideads.bridge;

final class SaveOps {

    private SaveOps() {}

    static void install(NativeCore.Engine engine) {
        // menus, rows, icon builders, click modifiers, role factories, base modifiers.
        engine.rules[BfAbi.FR_SAVE_SITE] = v -> v.length == 6 && v[0] == 1 && v[1] == 1
                && v[2] == 1 && v[3] == 1 && v[4] == 1 && v[5] >= 1;
        engine.rules[BfAbi.FR_SAVE_DISMISS] = SaveOps::any;
        // A menu is running and its Copy link row was matched.
        engine.rules[BfAbi.FR_SAVE_ROW] = v -> v.length == 2 && v[0] != 0 && v[1] != 0;
        engine.rules[BfAbi.FR_SAVE_VIDEO] = v -> v.length == 1 && v[0] != 0;
        engine.rules[BfAbi.FR_SAVE_PAGES] = SaveOps::any;
        engine.rules[BfAbi.FR_SAVE_SHARED] = SaveOps::any;
    }

    /** One count, accepted when something was found; the caller takes the first. */
    private static boolean any(int[] values) {
        return values.length == 1 && values[0] >= 1;
    }
}
