/*
 * The core's settings ops: FEATURE answers a switch from its stored state, or from the table of
 * defaults while it is unset. Rule 13 (FR_FOUND_CACHE) takes a found member from the cache only
 * when the cache was written for the app's current version and the member resolved. The settings
 * row ops check the shapes of Threads' settings row builders and the anchor row's label, and
 * decide whether the search found exactly one builder pair.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class SettingsOps {

    private SettingsOps() {}

    static void install(NativeCore.Engine engine) {
        engine.ops[BfAbi.OP_FEATURE] = SettingsOps::feature;
        engine.ops[BfAbi.OP_SETTINGS_TEXT_ROW] = (host, in, out) -> rowShape(in, out, 7);
        engine.ops[BfAbi.OP_SETTINGS_TITLE_ROW] = (host, in, out) -> rowShape(in, out, 9);
        engine.ops[BfAbi.OP_SETTINGS_ANCHOR] = SettingsOps::anchor;
        engine.ops[BfAbi.OP_SETTINGS_DECISION] = SettingsOps::decision;
        engine.rules[BfAbi.FR_FOUND_CACHE] = SettingsOps::foundCache;
    }

    private static int feature(Host host, ByteBuffer in, ByteBuffer out) {
        int flag = in.get() & 0xff;
        int state = in.get() & 0xff;
        if (flag >= BfAbi.FEATURE_COUNT) return BfAbi.ST_NOT_FOUND;
        boolean on = state == Policy.SWITCH_ON
                || (state == Policy.SWITCH_UNSET && CoreTables.SWITCH_DEFAULTS[flag]);
        out.put(LifecycleOps.flag(on));
        return BfAbi.ST_OK;
    }

    /** A builder's shape: every flag set, and byte 2 the builders' parameter count. */
    private static int rowShape(ByteBuffer in, ByteBuffer out, int length) {
        if (in.remaining() != length) return BfAbi.ST_BAD_FRAME;
        boolean shape = true;
        for (int i = 0; i < length; i++) {
            int value = in.get() & 0xff;
            shape &= i == 2 ? value == CoreTables.SETTINGS_ROW_PARAMS : value != 0;
        }
        out.put(LifecycleOps.flag(shape));
        return BfAbi.ST_OK;
    }

    /** [length, eight bytes]: the anchor label's length and its first eight bytes, zero-padded. */
    private static int anchor(Host host, ByteBuffer in, ByteBuffer out) {
        byte[] anchor = CoreTables.SETTINGS_ANCHOR.getBytes(StandardCharsets.UTF_8);
        boolean same = (in.get() & 0xff) == anchor.length;
        for (int i = 0; i < 8; i++) same &= in.get() == (i < anchor.length ? anchor[i] : 0);
        out.put(LifecycleOps.flag(same));
        return BfAbi.ST_OK;
    }

    /** [candidates, text rows, title rows]: one text row with one title overload is installed. */
    private static int decision(Host host, ByteBuffer in, ByteBuffer out) {
        int candidates = in.get() & 0xff;
        int rows = in.get() & 0xff;
        int titles = in.get() & 0xff;
        out.put(LifecycleOps.flag(candidates >= rows && rows == 1 && titles == 1));
        return BfAbi.ST_OK;
    }

    /** [current, resolved]: both must hold. */
    private static boolean foundCache(int[] values) {
        return values.length == 2 && values[0] != 0 && values[1] != 0;
    }
}
