/*
 * The core's settings ops: FEATURE answers a switch from its stored state, or from the table of
 * defaults while it is unset. Rule 13 (FR_FOUND_CACHE) takes a found member from the cache only
 * when the cache was written for the app's current version and the member resolved.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;

final class SettingsOps {

    private SettingsOps() {}

    static void install(NativeCore.Engine engine) {
        engine.ops[BfAbi.OP_FEATURE] = SettingsOps::feature;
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

    /** [current, resolved]: both must hold. */
    private static boolean foundCache(int[] values) {
        return values.length == 2 && values[0] != 0 && values[1] != 0;
    }
}
