/*
 * The core's lifecycle ops: which package and process get hooks, the attach-guard fallback, the
 * initialization attempts and retries, the install step sequence, the constant tables, limits,
 * statistics, the version, feature strings and the FEATURE_RULE dispatch.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Answers one engine's lifecycle requests, each op reading its request body and writing a
 * fixed-layout reply. loadPackage records whether Threads' main process was seen, which
 * attachGuardFailed needs before it grants its one-time fallback. initRequest and initFinish share
 * the attempt counter and completion flag, so once an install succeeds every later request gets
 * action 0. installStep keeps no state: the caller sends the last step's outcome and receives the
 * next step, until STEP_DONE or STEP_ABORT. The fields are changed only inside synchronized
 * instance methods.
 */
final class LifecycleOps {

    /** Terminal install step and its reason codes, as ModelHookInstaller logs them. */
    private static final int STEP_DONE = 254;
    private static final int STEP_ABORT = 255;
    private static final int DONE_PRIMARY = 1;
    private static final int DONE_DUPLICATE_SKIPPED = 3;
    /** Init reasons: the class loader was null, or the previous attempt installed nothing. */
    private static final int REASON_NULL_LOADER = 1;
    private static final int REASON_NOT_INSTALLED = 2;

    /**
     * The engine whose rule table featureRule dispatches into.
     */
    private final NativeCore.Engine engine;
    private boolean modelPackage;
    private boolean fallbackGranted;
    private boolean complete;
    private int attempts;
    /**
     * Indexed by stats category 1 to 3; slot 0 stays unused because stats rejects categories below
     * 1.
     */
    private final long[] totals = new long[4];
    private final long[] events = new long[4];

    private LifecycleOps(NativeCore.Engine engine) {
        this.engine = engine;
    }

    static void install(NativeCore.Engine engine) {
        LifecycleOps ops = new LifecycleOps(engine);
        engine.ops[BfAbi.OP_LOAD_PACKAGE] = ops::loadPackage;
        engine.ops[BfAbi.OP_ATTACH_GUARD_FAILED] = ops::attachGuardFailed;
        engine.ops[BfAbi.OP_INIT_REQUEST] = ops::initRequest;
        engine.ops[BfAbi.OP_INIT_FINISH] = ops::initFinish;
        engine.ops[BfAbi.OP_INSTALL_STEP] = LifecycleOps::installStep;
        engine.ops[BfAbi.OP_CONST_STRING] = LifecycleOps::constString;
        engine.ops[BfAbi.OP_LIMITS] = LifecycleOps::limits;
        engine.ops[BfAbi.OP_STATS] = ops::stats;
        engine.ops[BfAbi.OP_VERSION] = LifecycleOps::version;
        engine.ops[BfAbi.OP_FEATURE_STRING] = LifecycleOps::featureString;
        engine.ops[BfAbi.OP_FEATURE_RULE] = ops::featureRule;
    }

    /** [handled, rendered-label hooks, model hooks]: model hooks only in Threads' main process. */
    private synchronized int loadPackage(Host host, ByteBuffer in, ByteBuffer out) {
        Object pkg = host.handles.get(in.getInt());
        Object process = host.handles.get(in.getInt());
        // Calling equals on the constant means a missing handle (null) just counts as not handled.
        boolean handled = CoreTables.THREADS_PACKAGE.equals(pkg);
        // Main means a process named exactly like the package, so a process with any suffix gets
        // rendered-label hooks but no model hooks.
        boolean main = handled && pkg.equals(process);
        // OR-ed in, so a later load of a non-main process cannot clear a main load already seen.
        modelPackage |= main;
        out.put(flag(handled)).put(flag(handled)).put(flag(main));
        return BfAbi.ST_OK;
    }

    /** The load-package fallback is wanted once, and only for a package that gets model hooks. */
    private synchronized int attachGuardFailed(Host host, ByteBuffer in, ByteBuffer out) {
        boolean grant = modelPackage && !fallbackGranted;
        // Once granted, fallbackGranted stays true, so the grant is answered at most once per
        // LifecycleOps instance.
        fallbackGranted |= grant;
        out.put(flag(grant));
        return BfAbi.ST_OK;
    }

    private synchronized int initRequest(Host host, ByteBuffer in, ByteBuffer out) {
        boolean reached = in.get() != 0;
        int retry = in.get() & 0xff;
        // A finished init answers action 0 with the attempt count and ignores the request's flags.
        if (complete) {
            return init(out, 0, 0, attempts, 0, 0);
        }
        if (!reached) {
            return retryOrExhaust(out, REASON_NULL_LOADER, retry);
        }
        // Attempts are counted only when the class loader was reached; null-loader retries leave
        // the count alone.
        attempts++;
        return init(out, 1, 0, attempts, 0, retry);
    }

    private synchronized int initFinish(Host host, ByteBuffer in, ByteBuffer out) {
        boolean installed = in.get() != 0;
        int retry = in.get() & 0xff;
        if (installed) {
            complete = true;
            return init(out, 4, 0, attempts, 0, 0);
        }
        return retryOrExhaust(out, REASON_NOT_INSTALLED, retry);
    }

    /** A delayed retry that waits longer each time, until the attempts run out. */
    private int retryOrExhaust(ByteBuffer out, int reason, int retry) {
        // With INIT_ATTEMPTS 4: retry 0 gives action 2, delay 2000, next 1; retry 1 gives 4000,
        // next 2; retry 2 gives 6000, next 3; retry 3 reaches 4 and gives action 3, exhausted.
        if (retry + 1 >= CoreTables.INIT_ATTEMPTS) {
            return init(out, 3, reason, attempts, 0, 0);
        }
        return init(out, 2, reason, attempts, (long) CoreTables.INIT_RETRY_DELAY_MS * (retry + 1), retry + 1);
    }

    private static int init(ByteBuffer out, int action, int reason, long attempt, long delay, int next) {
        // Reply layout: action byte, reason byte, attempt int, delay int, next-retry byte; attempt
        // and delay are narrowed to int.
        out.put((byte) action).put((byte) reason).putInt((int) attempt).putInt((int) delay).put((byte) next);
        return BfAbi.ST_OK;
    }

    /**
     * The install sequence: Pando hooks, native library, DexKit by class loader, by base APK path
     * when that fails and a path exists, feed cache, primary boundaries, and the broad fallback
     * only when no primary boundary was installed.
     */
    private static int installStep(Host host, ByteBuffer in, ByteBuffer out) {
        int step = in.get() & 0xff;
        boolean ok = in.get() != 0;
        int count = in.get() & 0xff;
        int feedHooks = in.getShort() & 0xffff;
        // The second short is read only to consume it; nothing here uses it.
        in.getShort();
        int next;
        int success = 0;
        int reason = 0;
        switch (step) {
            case 0:
                // Feed hooks already in place at step 0 end the sequence as a success, marked
                // DONE_DUPLICATE_SKIPPED.
                next = feedHooks > 0 ? STEP_DONE : 1;
                success = feedHooks > 0 ? 1 : 0;
                reason = feedHooks > 0 ? DONE_DUPLICATE_SKIPPED : 0;
                break;
            case 1: next = 2; break;
            case 2: next = ok ? 3 : STEP_ABORT; break;
            // After DexKit by class loader fails, a positive count means a base APK path exists,
            // so step 4 tries it; otherwise abort.
            case 3: next = ok ? 5 : count > 0 ? 4 : STEP_ABORT; break;
            case 4: next = ok ? 5 : STEP_ABORT; break;
            case 5: next = 6; break;
            case 6:
                // A positive primary boundary count ends with DONE_PRIMARY; zero falls through to
                // the broad fallback at step 7.
                next = count > 0 ? STEP_DONE : 7;
                success = count > 0 ? 1 : 0;
                reason = count > 0 ? DONE_PRIMARY : 0;
                break;
            case 7:
                next = STEP_DONE;
                // The broad fallback reports success only if feed hooks exist; its reason stays 0.
                success = feedHooks > 0 ? 1 : 0;
                break;
            default: next = STEP_ABORT; break;
        }
        out.put((byte) next).put((byte) success).put((byte) reason);
        return BfAbi.ST_OK;
    }

    private static int constString(Host host, ByteBuffer in, ByteBuffer out) {
        int table = in.get() & 0xff;
        int index = in.get() & 0xff;
        // Only tables 0 to 2 exist; any other number gets null and therefore ST_NOT_FOUND.
        String[] entries = table == 0 ? CoreTables.FEED_OWNERS
                : table == 1 ? CoreTables.DEX_MARKERS
                : table == 2 ? CoreTables.NAMES : null;
        return text(entries, index, out);
    }

    private static int featureString(Host host, ByteBuffer in, ByteBuffer out) {
        return text(CoreTables.FEATURE_STRINGS, in.get() & 0xff, out);
    }

    private static int text(String[] entries, int index, ByteBuffer out) {
        // Both indexes are unsigned bytes, so they are never negative; a miss leaves the reply
        // empty.
        if (entries == null || index >= entries.length || entries[index] == null) {
            return BfAbi.ST_NOT_FOUND;
        }
        out.put(entries[index].getBytes(StandardCharsets.UTF_8));
        return BfAbi.ST_OK;
    }

    private static int limits(Host host, ByteBuffer in, ByteBuffer out) {
        for (int limit : CoreTables.LIMITS) out.put((byte) limit);
        return BfAbi.ST_OK;
    }

    /** Running totals per category; the log flag is set for every counted occurrence. */
    private synchronized int stats(Host host, ByteBuffer in, ByteBuffer out) {
        int category = in.get() & 0xff;
        int occurrence = in.getInt();
        // Category 0 and anything from 4 up are rejected before the arrays are touched.
        if (category < 1 || category >= totals.length) return BfAbi.ST_NOT_FOUND;
        // A zero or negative occurrence changes nothing but still replies, with flag 0 and the
        // current totals.
        boolean counted = occurrence > 0;
        if (counted) {
            totals[category] += occurrence;
            events[category]++;
        }
        // Totals are long internally but sent as int, so they wrap past Integer.MAX_VALUE.
        out.put(flag(counted)).putInt((int) totals[category]).putInt((int) events[category]);
        return BfAbi.ST_OK;
    }

    private static int version(Host host, ByteBuffer in, ByteBuffer out) {
        out.put((byte) BfAbi.ABI_MAJOR);
        return BfAbi.ST_OK;
    }

    private int featureRule(Host host, ByteBuffer in, ByteBuffer out) {
        int flag = in.get() & 0xff;
        // An unsigned flag past the table or an unset slot both give ST_NOT_FOUND.
        NativeCore.Rule rule = flag < engine.rules.length ? engine.rules[flag] : null;
        if (rule == null) return BfAbi.ST_NOT_FOUND;
        // Every remaining byte becomes one unsigned value, so a single byte 1 reaches ControlOps'
        // rule as [1] and passes.
        int[] values = new int[in.remaining()];
        for (int i = 0; i < values.length; i++) values[i] = in.get() & 0xff;
        out.put(flag(rule.test(values)));
        return BfAbi.ST_OK;
    }

    /**
     * Shared by the other ops classes to write one-byte booleans.
     */
    static byte flag(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
