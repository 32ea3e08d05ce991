/*
 * Sends counter increments to the native core over separate stats channels (1, 2, 3) and logs a
 * line only when the returned array's first element is non-zero. The running totals from that
 * array are appended to the line. Each method does nothing when the core failed to load.
 */
package my.github.MrxSiN.threadshideads.core;

import my.github.MrxSiN.threadshideads.bridge.Policy;

/** Module-specific reporting over native counters. */
public final class ModuleStats {

    private ModuleStats() {}

    public static void recordModelRemoval(int removed, String source) {
        Policy policy = Core.policy();
        // Zero or negative removals never reach the core, so they are neither counted nor logged.
        if (policy == null || removed <= 0) return;
        long[] stats = policy.stats(Policy.STAT_MODEL_REMOVAL, removed);
        if (stats[0] != 0) {
            ModuleLog.log("Removed " + removed + " ad item(s) from " + source
                    + " [modelTotal=" + stats[1] + ", event=" + stats[2] + "]");
        }
    }

    public static void recordUiCollapse(String kind) {
        Policy policy = Core.policy();
        if (policy == null) return;
        long[] stats = policy.stats(Policy.STAT_UI_COLLAPSE, 1);
        if (stats[0] != 0) {
            ModuleLog.log("Collapsed sponsored " + kind + " [uiTotal=" + stats[1] + "]");
        }
    }

    public static void recordReplacementFailure() {
        Policy policy = Core.policy();
        if (policy == null) return;
        long[] stats = policy.stats(Policy.STAT_REPLACEMENT_FAILURE, 1);
        if (stats[0] != 0) {
            ModuleLog.log("Could not replace an immutable nested list [replacementFailures="
                    + stats[1] + "]");
        }
    }
}
