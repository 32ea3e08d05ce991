/*
 * Accumulates call counts and elapsed nanoseconds for a busy hook and, once ten seconds have
 * passed since the window began, logs a summary and starts a new window. Atomic counters let many
 * threads record at once without locking.
 */
package my.github.MrxSiN.threadshideads.hook;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import my.github.MrxSiN.threadshideads.core.ModuleLog;

/**
 * Low-overhead timing for high-frequency hooks, logged once per window.
 * Disabled unless ENABLED is switched on for a local measurement.
 */
final class HotPathStats {
    /**
     * A compile-time constant, so callers guarding on it have their timing code removed while it
     * stays false.
     */
    static final boolean ENABLED = false;

    static final HotPathStats PANDO = new HotPathStats("Pando accessor");
    static final HotPathStats BOUNDARY = new HotPathStats("feed boundary (before)");

    private static final long WINDOW_NS = 10_000_000_000L;
    private final String name;
    private final AtomicLong calls = new AtomicLong();
    private final AtomicLong nanos = new AtomicLong();
    private final AtomicLong windowStart = new AtomicLong(System.nanoTime());

    private HotPathStats(String name) {
        this.name = name;
    }

    void record(long elapsedNs) {
        calls.incrementAndGet();
        nanos.addAndGet(elapsedNs);
        long now = System.nanoTime();
        long start = windowStart.get();
        long elapsedWindow = now - start;
        // compareAndSet lets exactly one thread close a given window; threads losing the race
        // return and leave the reset to the winner.
        if (elapsedWindow < WINDOW_NS || !windowStart.compareAndSet(start, now)) return;
        long count = calls.getAndSet(0);
        long total = nanos.getAndSet(0);
        // The per-call figure is in microseconds, e.g. 5,000,000 ns over 1,000 calls gives 5.0 us;
        // a zero count prints 0 rather than dividing by zero.
        ModuleLog.log(String.format(Locale.ROOT, "hot path %s: %d calls in %.1f s, %.2f ms in core, %.1f us/call",
                name, count, elapsedWindow / 1_000_000_000d, total / 1_000_000d,
                count == 0 ? 0d : (total / 1_000d) / count));
    }
}
