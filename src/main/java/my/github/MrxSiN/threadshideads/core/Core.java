/*
 * Lazily builds one Policy over the native core on first request and shares it with every caller
 * until shutdown. A lock-free volatile read serves the common case. The first caller takes the
 * class lock, then loads and configures the core, and publishes it only after configureHost
 * succeeds. Any load failure is latched in failed, so later calls return null without retrying or
 * locking.
 */
package my.github.MrxSiN.threadshideads.core;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.ui.AndroidViews;

/** Owns one native-core handle for the whole host process. */
public final class Core {

    private static volatile Policy policy;
    private static volatile boolean failed;

    private Core() {}

    public static Policy policy() {
        Policy value = policy;
        // Do not serialize every hook call after a one-time load failure.
        if (value != null || failed) return value;
        synchronized (Core.class) {
            // Rechecked under the lock so that two callers racing on first use load the core only
            // once.
            if (policy == null && !failed) {
                try {
                    Policy loaded = new Policy(NativeCore.load(new AndroidViews()));
                    loaded.configureHost();
                    policy = loaded;
                    ModuleLog.log("Brainfuck core loaded; ABI " + loaded.version());
                } catch (Throwable t) {
                    failed = true;
                    ModuleLog.log("Brainfuck core unavailable; filtering disabled: " + t);
                }
            }
            return policy;
        }
    }

    public static void shutdown() {
        Policy closing;
        synchronized (Core.class) {
            closing = policy;
            policy = null;
            // Setting failed makes any policy() call after shutdown return null instead of loading
            // a fresh core.
            failed = true;
        }
        // close runs after the lock is released, so policy() callers are not held up while the
        // core closes.
        if (closing != null) closing.close();
    }
}
