/*
 * Wraps a native decision engine behind typed Java calls, each of which writes a request into the
 * engine's buffer, sends it, and decodes a reply into booleans, ints or small result objects. Two
 * ways of getting an engine exist. Interception calls borrow a pooled engine, so several threads
 * can run them at once, up to a per-thread nesting limit. Every other call takes the single
 * resident engine under a lock. Each call falls back to a fixed neutral answer when no engine is
 * available or the send reports failure, and release always ends the engine's request before it is
 * returned, unlocked or destroyed.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Typed façade over the native decision core. Every call marshals its
 * arguments into a request buffer, sends it, and decodes the reply.
 */
public final class Policy {

    /**
     * Returned by uiCard both when the core picks no card and when no engine or a failed send
     * leaves it without an answer.
     */
    public static final int CARD_NONE = 0xFE;

    /**
     * Values the callers compare against; the core chooses which one applies.
     */
    public static final int HIDE_NONE = 0;
    public static final int HIDE_CARD = 1;
    public static final int HIDE_RETRY = 2;
    public static final int HIDE_LABEL = 3;

    /**
     * Possible results of uiTextEvent, which also returns 0 when nothing applies or the core is
     * unavailable.
     */
    public static final int UI_HIDE = 1;
    public static final int UI_RESTORE = 2;

    /**
     * Returned as the action of the fallback Init, so a caller sees it whenever the primary engine
     * could not be reached.
     */
    public static final int INIT_IGNORE = 0;

    /**
     * Action codes that the core reports in byte 0 of an init reply.
     */
    public static final int INIT_START = 1;
    public static final int INIT_RETRY = 2;
    public static final int INIT_EXHAUSTED = 3;
    public static final int INIT_COMPLETE = 4;

    /**
     * Decision codes for the caller to compare against.
     */
    public static final int DECISION_NONE = 0;
    public static final int DECISION_TOO_BROAD = 1;
    public static final int DECISION_INSTALL = 2;
    public static final int DECISION_AMBIGUOUS = 3;

    /**
     * Step codes for installStep. The last two are read back unsigned so that 254 and 255 survive
     * the trip through a byte.
     */
    public static final int STEP_BEGIN = 0;
    public static final int STEP_PANDO = 1;
    public static final int STEP_LOAD_NATIVE = 2;
    public static final int STEP_OPEN_LOADER = 3;
    public static final int STEP_OPEN_APK = 4;
    public static final int STEP_FEED_CACHE = 5;
    public static final int STEP_PRIMARY = 6;
    public static final int STEP_BROAD = 7;
    public static final int STEP_DONE = 254;
    public static final int STEP_ABORT = 255;

    /**
     * Table selectors for constString and constTable, sent as a single byte.
     */
    public static final int TABLE_FEED_OWNERS = 0;
    public static final int TABLE_DEX_MARKERS = 1;
    public static final int TABLE_NAMES = 2;

    // Names served for TABLE_NAMES.
    public static final int NAME_PRIMARY_MARKER = 0;
    /**
     * Indexes into TABLE_NAMES, passed as the index argument of constString.
     */
    public static final int NAME_PANDO_TREE = 1;
    public static final int NAME_APPLICATION = 2;
    public static final int NAME_ATTACH = 3;

    /**
     * configureHost reads NAME_COPY_FACTORY; the other names are indexes for callers to pass.
     */
    public static final int NAME_DEXKIT_LIBRARY = 4;
    public static final int NAME_COPY_FACTORY = 5;
    public static final int NAME_SPOOL_HANDLER = 6;
    public static final int NAME_PERMALINK_ADS = 7;
    public static final int NAME_FEED_CACHE_HANDLER = 8;

    /**
     * Another TABLE_NAMES index.
     */
    public static final int NAME_FEED_CACHE = 9;

    /**
     * Another TABLE_NAMES index.
     */
    public static final int NAME_MEDIA = 10;

    /**
     * Another TABLE_NAMES index.
     */
    public static final int NAME_INJECTED_KEY = 11;

    /**
     * Three-state switch values for callers.
     */
    public static final int SWITCH_UNSET = 0;
    public static final int SWITCH_OFF = 1;
    public static final int SWITCH_ON = 2;

    /**
     * Results of broadCandidate. BROAD_SKIP is also the fallback when the engine is unavailable or
     * the send fails.
     */
    public static final int BROAD_SKIP = 0;
    public static final int BROAD_LIST = 1;
    public static final int BROAD_BOOLEAN = 2;

    /**
     * Largest number of pooled engines kept for reuse. release destroys a returned engine instead
     * once the idle queue already holds this many.
     */
    private static final int MAX_IDLE = 8;

    /** Maximum depth of pooled-engine use per thread. */
    private static final int MAX_NESTING = 2;

    /** How long a statistics call waits for the core before it gives up and
     *  reports zeros. */
    private static final long STATS_WAIT_MS = 50;

    /** The resident engine; pooled engines are spawned from it. */
    private final NativeCore coreEngine;
    /**
     * Serialises every use of coreEngine. close takes it too, so destruction waits for the holder
     * to finish.
     */
    private final ReentrantLock coreLock = new ReentrantLock();
    /**
     * Engines that have been released and can be handed out again by pooled(). close and counters
     * read it without the lock.
     */
    private final ConcurrentLinkedQueue<NativeCore> idle = new ConcurrentLinkedQueue<>();
    /**
     * A one-element array per thread serves as a mutable depth counter. pooled() increments it and
     * release decrements it, so the count stays balanced only if every successful pooled() is
     * matched by exactly one release.
     */
    private final ThreadLocal<int[]> nesting = new ThreadLocal<int[]>() {
        @Override protected int[] initialValue() { return new int[1]; }
    };
    /**
     * Volatile so that a close on one thread is seen by pooled(), core() and release on other
     * threads without taking the lock.
     */
    private volatile boolean closed;

    /**
     * The resident engine passed here is the one every pooled engine is spawned from, and it is
     * destroyed by close.
     */
    public Policy(NativeCore coreEngine) {
        this.coreEngine = coreEngine;
    }

    /**
     * Retire every engine: the primary one once its lock can be taken, then
     * every idle pooled one.
     */
    public void close() {
        // Set before waiting on the lock so that no new acquisition succeeds while close waits for
        // the current holder.
        closed = true;
        // Blocks until any caller holding the primary engine has released it, so it is never
        // destroyed in the middle of a request.
        coreLock.lock();
        try {
            coreEngine.destroy();
        } finally {
            coreLock.unlock();
        }
        // Only idle engines are drained here. A pooled engine still in use is destroyed by release
        // later, because closed is now true.
        NativeCore core;
        while ((core = idle.poll()) != null) {
            core.destroy();
        }
    }

    /**
     * An idle or freshly spawned engine. Null is returned when closed or when
     * this thread is already nested {@link #MAX_NESTING} deep.
     */
    private NativeCore pooled() {
        // Checks the depth before incrementing it. With MAX_NESTING at 2, a thread whose second
        // nested interception triggers a third gets null, and that call returns its neutral
        // fallback.
        int[] depth = nesting.get();
        if (closed || depth[0] >= MAX_NESTING) {
            return null;
        }
        // Incremented only on the success path, so the null returns above need no matching
        // release.
        depth[0]++;
        NativeCore core = idle.poll();
        return core != null ? core : coreEngine.spawn();
    }

    /**
     * The primary engine, locked for this caller, or null when this thread
     * already holds it, when the wait is interrupted or times out, or when
     * closed. {@code wait} false waits at most {@link #STATS_WAIT_MS}.
     */
    private NativeCore core(boolean wait) {
        // A thread that already holds the lock gets null instead of re-entering, even though
        // ReentrantLock would allow it. A call made while this thread is inside another
        // primary-engine request therefore falls back.
        if (this.coreLock.isHeldByCurrentThread()) {
            return null;
        }
        ReentrantLock lock = this.coreLock;
        try {
            // A true wait blocks without a limit; only stats passes false and gives up after 50
            // ms.
            if (wait) {
                lock.lock();
            } else if (!lock.tryLock(STATS_WAIT_MS, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        // Checked after the lock is taken because close may have run while this caller waited. The
        // lock is dropped here, since the caller will get null and never call release.
        if (closed) {
            coreLock.unlock();
            return null;
        }
        return coreEngine;
    }

    /** Release a core from either acquire method. */
    private void release(NativeCore core) {
        // Runs before the engine is unlocked, pooled or destroyed, so the next user never inherits
        // an open request.
        core.end();
        // Identity comparison separates the primary engine, which only needs its lock released,
        // from a pooled one, which also owes a nesting decrement.
        if (core == coreEngine) {
            coreLock.unlock();
            return;
        }
        // Balances the increment done in pooled().
        nesting.get()[0]--;
        // Destroys instead of pooling after close, because close has already drained the queue, or
        // when MAX_IDLE engines are already waiting.
        if (closed || idle.size() >= MAX_IDLE) {
            core.destroy();
            return;
        }
        idle.offer(core);
        // A close that drained the queue after the check above left this engine in it.
        if (closed && idle.remove(core)) {
            core.destroy();
        }
    }

    // --- Interception ----------------------------------------------------------

    private static int handle(Host host, Object obj) {
        // Registers the object in the engine's host table and returns the int id that requests
        // carry in place of the object. Reply ids are turned back into objects through the same
        // table.
        return host.handles.put(obj);
    }

    /**
     * Always writes exactly three bytes, whatever Reflector.declaredFacts fills in, so later
     * offsets in the request stay fixed.
     */
    private static void putDeclared(ByteBuffer buf, Class<?> clazz) {
        byte[] f = new byte[3];
        Reflector.declaredFacts(clazz, f, 0);
        buf.put(f);
    }

    /**
     * Match {@code text} of the given {@code kind}, transformed by
     * {@code mask}, in the core.
     */
    public boolean textMatch(int kind, int mask, String text) {
        // All interception calls borrow a pooled engine rather than the locked primary one, so
        // several threads can evaluate at once.
        NativeCore pooled = pooled();
        if (pooled == null) {
            return false;
        }
        pooled.host();
        boolean result = false;
        try {
            // The buffer returned by begin is written at its current position; each request below
            // is just its fields in the order shown.
            ByteBuffer b = pooled.begin(BfAbi.OP_TEXT_MATCH);
            // Absolute puts at indexes 2 and 3 do not move the buffer position, so the relative
            // writes that follow are unaffected.
            b.put(2, (byte) BfAbi.OP_TEXT_MATCH);
            b.put(3, (byte) BfAbi.FLAG_STREAM);
            b.put((byte) kind);
            // The text is transformed by the mask before it is encoded, so the core sees the
            // transformed form, and the encoded bytes are followed by a single zero byte.
            b.put(TextEncoder.encode(TextEncoder.transform(text, mask)));
            b.put((byte) 0);
            // A non-zero send result leaves result at false, which is the same answer as no
            // engine.
            if (pooled.send() == BfAbi.ST_OK) {
                result = pooled.payload().get(0) != 0;
            }
        } finally {
            release(pooled);
        }
        return result;
    }

    /** {@code true} when the core judges the object to be ad state. */
    public boolean looksLikeAd(Object item) {
        // Request layout: a 4-byte handle followed by four zero bytes, written as a byte, a short
        // and a byte.
        NativeCore pooled = pooled();
        if (pooled == null) {
            return false;
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(BfAbi.OP_DETECT);
            b.putInt(handle(host, item));
            b.put((byte) 0);
            b.putShort((short) 0);
            b.put((byte) 0);
            if (pooled.send() == BfAbi.ST_OK) {
                return pooled.payload().get(0) != 0;
            }
            return false;
        } finally {
            release(pooled);
        }
    }

    /**
     * Outcome of sanitizeList: changed and emptyingBlocked come from reply bytes 0 and 9, and
     * removed from the int at offset 5.
     */
    public static final class Sanitized {
        public final boolean changed;
        public final Object value;
        public final int removed;
        public final boolean emptyingBlocked;

        /**
         * Package-private, so only Policy creates these, including the unchanged fallback.
         */
        Sanitized(boolean changed, Object value, int removed,
                  boolean emptyingBlocked) {
            this.changed = changed;
            this.value = value;
            this.removed = removed;
            this.emptyingBlocked = emptyingBlocked;
        }
    }

    /**
     * Sanitize one parsed list. {@code value} is the core's result when it
     * reports a change, otherwise the original list.
     */
    public Sanitized sanitizeList(Object list, Class<?> container, boolean feedList,
                                  boolean anticipates) {
        // Every failure path returns the original list marked unchanged with zero removed, so a
        // caller can always use value.
        NativeCore pooled = pooled();
        if (pooled == null) {
            return new Sanitized(false, list, 0, false);
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(BfAbi.OP_SANITIZE_LIST);
            // Request layout: list handle (4 bytes), three declared-fact bytes for the container
            // class, then the feedList and anticipates flags as one byte each.
            b.putInt(handle(host, list));
            putDeclared(b, container);
            b.put(bool(feedList));
            b.put(bool(anticipates));
            if (pooled.send() != BfAbi.ST_OK) {
                return new Sanitized(false, list, 0, false);
            }
            ByteBuffer r = pooled.payload();
            // Reply layout: byte 0 changed, int at 1 a handle for the kept list, int at 5 the
            // removed count, byte 9 the emptying flag.
            boolean changed = r.get(0) != 0;
            // The handle is resolved on the same host that issued the request, before release ends
            // it.
            Object kept = host.handles.get(r.getInt(1));
            // When changed is false the original list is returned, even if the reply handle
            // resolves to something.
            Object value = changed ? kept : list;
            return new Sanitized(changed, value, r.getInt(5),
                    r.get(9) != 0);
        } finally {
            release(pooled);
        }
    }

    /** Two counts reported by the core for one item. */
    public int[] nestedSanitize(Object item) {
        // A fresh zero pair is returned on every failure, so the caller can always index r[0] and
        // r[1].
        NativeCore pooled = pooled();
        if (pooled == null) {
            return new int[2];
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(BfAbi.OP_NESTED_SANITIZE);
            b.putInt(handle(host, item));
            if (pooled.send() != BfAbi.ST_OK) {
                return new int[2];
            }
            int[] r = new int[2];
            ByteBuffer resp = pooled.payload();
            // The two counts are plain ints at reply offsets 0 and 4.
            r[0] = resp.getInt(0);
            r[1] = resp.getInt(4);
            return r;
        } finally {
            release(pooled);
        }
    }

    /**
     * One entry the core reported during a boundary call, copied from an int triple of site, index
     * and count.
     */
    public static final class Report {
        public final int site;
        public final int index;
        public final int count;

        Report(int site, int index, int count) {
            this.site = site;
            this.index = index;
            this.count = count;
        }
    }

    /**
     * Both boundary entry points share one routine and differ only in operation number and the
     * trailing accepted byte.
     */
    public List<Report> boundaryBefore(CallFrame frame) {
        return boundary(frame, BfAbi.OP_BOUNDARY_BEFORE, false);
    }

    public List<Report> boundaryAfter(CallFrame frame, boolean accepted) {
        return boundary(frame, BfAbi.OP_BOUNDARY_AFTER, accepted);
    }

    /**
     * Returns an empty, mutable list when no engine is available or the send fails.
     */
    private List<Report> boundary(CallFrame frame, int op, boolean accepted) {
        List<Report> out = new ArrayList<Report>();
        NativeCore pooled = pooled();
        if (pooled == null) {
            return out;
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(op);
            // The frame is placed on the host, not in the buffer; only the argument count is
            // written into the request.
            host.frame = frame;
            // Clamped to 254, so a frame with 300 arguments is sent as 254.
            b.put((byte) Math.min(frame.argumentCount(), 0xFE));
            // Only the after-call request carries the accepted flag, which makes the before and
            // after layouts differ by one byte.
            if (op == BfAbi.OP_BOUNDARY_AFTER) {
                b.put(bool(accepted));
            }
            if (pooled.send() == BfAbi.ST_OK) {
                // host.reports is read only after a successful send, and each int[] is expected to
                // hold at least three values.
                for (int[] r : host.reports) {
                    out.add(new Report(r[0], r[1], r[2]));
                }
            }
        } finally {
            release(pooled);
        }
        return out;
    }

    // --- PandoTree filter ------------------------------------------------------

    public static final class PandoFilter {
        /**
         * Action codes that the core places in reply byte 0. Any code other than REPLACED keeps
         * the original list as result.
         */
        public static final int NONE = 0;

        /** {@link #result} is the list returned by the core. */
        public static final int REPLACED = 1;

        /**
         * result holds the original list for this action as well.
         */
        public static final int BLOCKED = 2;

        /** {@link #result} is the original list. */
        public static final int REPLACE_FAILED = 3;

        /**
         * Read from a signed byte, so a code above 127 would appear negative.
         */
        public final int action;
        public final Object result;
        public final int removed;

        PandoFilter(int action, Object result, int removed) {
            this.action = action;
            this.result = result;
            this.removed = removed;
        }
    }

    /** Filter a {@code List} field of a PandoTree node. */
    public PandoFilter pandoFilter(Object list, Class<?> entryType) {
        // On failure the result is NONE with the original list and zero removed.
        NativeCore pooled = pooled();
        if (pooled == null) {
            return new PandoFilter(PandoFilter.NONE, list, 0);
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(BfAbi.OP_PANDO_FILTER);
            b.putInt(handle(host, list));
            // The entry type is sent twice: as three declared-fact bytes and as a handle the core
            // can resolve.
            putDeclared(b, entryType);
            b.putInt(handle(host, entryType));
            if (pooled.send() != BfAbi.ST_OK) {
                return new PandoFilter(PandoFilter.NONE, list, 0);
            }
            ByteBuffer r = pooled.payload();
            // The reply handle at offset 1 is resolved only for REPLACED. Removed is always the
            // int at offset 5.
            int action = r.get(0);
            Object result = action == PandoFilter.REPLACED
                    ? host.handles.get(r.getInt(1)) : list;
            return new PandoFilter(action, result, r.getInt(5));
        } finally {
            release(pooled);
        }
    }

    /**
     * Request layout: the message handle and three zero bytes. Any failure reads as not sponsored.
     */
    public boolean pandoSponsored(Object message) {
        NativeCore pooled = pooled();
        if (pooled == null) {
            return false;
        }
        Host host = pooled.host();
        try {
            ByteBuffer b = pooled.begin(BfAbi.OP_PANDO_VERDICT);
            b.putInt(handle(host, message));
            b.put((byte) 0);
            b.put((byte) 0);
            b.put((byte) 0);
            if (pooled.send() == BfAbi.ST_OK) {
                return pooled.payload().get(0) != 0;
            }
            return false;
        } finally {
            release(pooled);
        }
    }

    // --- Lifecycle -------------------------------------------------------------

    /** Three flags from the core for one package load. */
    public boolean[] loadPackage(String pkg, String processName) {
        // All three flags stay false when the engine is missing or the send fails.
        boolean[] result = new boolean[3];
        // Lifecycle calls use the locked primary engine and wait for it without a time limit.
        NativeCore engine = core(true);
        if (engine == null) {
            return result;
        }
        Host host = engine.host();
        try {
            // Both strings travel as handles rather than encoded bytes.
            ByteBuffer b = engine.begin(BfAbi.OP_LOAD_PACKAGE);
            b.putInt(handle(host, pkg));
            b.putInt(handle(host, processName));
            if (engine.send() != BfAbi.ST_OK) {
                return result;
            }
            ByteBuffer r = engine.payload();
            // Each reply byte that is non-zero becomes true.
            result[0] = r.get(0) != 0;
            result[1] = r.get(1) != 0;
            result[2] = r.get(2) != 0;
            return result;
        } finally {
            release(engine);
        }
    }

    /**
     * Reads one reply byte as a flag. False covers both a clean answer and an unreachable core.
     */
    public boolean attachGuardFailed() {
        return simpleFlag(BfAbi.OP_ATTACH_GUARD_FAILED);
    }

    /**
     * Decoded init reply. attempt and delayMs are unsigned 32-bit values widened to long, and
     * nextRetry is an unsigned byte.
     */
    public static final class Init {
        public final int action;
        public final int reason;
        public final long attempt;
        public final long delayMs;
        public final int nextRetry;

        /**
         * Package-private; the INIT_IGNORE fallback with all zeros is built only here in Policy.
         */
        Init(int action, int reason, long attempt, long delayMs, int nextRetry) {
            this.action = action;
            this.reason = reason;
            this.attempt = attempt;
            this.delayMs = delayMs;
            this.nextRetry = nextRetry;
        }
    }

    /** Ask whether initialization should start now. */
    public Init initRequest(boolean reached, int retry) {
        // initRequest and initFinish share one layout, a flag byte and a retry byte, under
        // different operation numbers.
        return init(BfAbi.OP_INIT_REQUEST, reached, retry);
    }

    public Init initFinish(boolean armed, int retry) {
        return init(BfAbi.OP_INIT_FINISH, armed, retry);
    }

    private Init init(int op, boolean flag, int retry) {
        NativeCore engine = core(true);
        if (engine == null) {
            return new Init(INIT_IGNORE, 0, 0, 0, 0);
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(op);
            b.put(bool(flag));
            // Only the low eight bits of retry are sent, so 257 goes out as 1.
            b.put((byte) retry);
            if (engine.send() != BfAbi.ST_OK) {
                return new Init(INIT_IGNORE, 0, 0, 0, 0);
            }
            ByteBuffer r = engine.payload();
            // Masking with 0xffffffffL keeps large values positive: a stored int of -1 becomes
            // 4294967295 ms rather than -1.
            return new Init(r.get(0), r.get(1), r.getInt(2) & 0xffffffffL,
                    r.getInt(6) & 0xffffffffL, r.get(10) & 0xff);
        } finally {
            release(engine);
        }
    }

    /**
     * One step of the install sequence.
     *
     * <p>{@code step} is {@code Policy.STEP_*}.
     */
    public int[] installStep(int step, boolean ok, int depth, int nonce, int now) {
        // Unavailability answers STEP_ABORT with zeros, the same as a failed send.
        NativeCore engine = core(true);
        if (engine == null) {
            return new int[]{STEP_ABORT, 0, 0};
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_INSTALL_STEP);
            b.put((byte) step);
            b.put(bool(ok));
            // Clamped only from above, so depth 300 is sent as 255. A negative depth is not raised
            // to zero and keeps its low byte.
            b.put((byte) Math.min(depth, 0xFF));
            // nonce and now are clamped to 65535 and then stored as 16-bit shorts, so 70000 goes
            // out as 0xFFFF.
            b.putShort((short) Math.min(nonce, 0xFFFF));
            b.putShort((short) Math.min(now, 0xFFFF));
            if (engine.send() != BfAbi.ST_OK) {
                return new int[]{STEP_ABORT, 0, 0};
            }
            int[] r = new int[3];
            ByteBuffer resp = engine.payload();
            // Read unsigned so that STEP_DONE (254) and STEP_ABORT (255) come back as those
            // values. The other two bytes are returned signed.
            r[0] = resp.get(0) & 0xff;
            r[1] = resp.get(1);
            r[2] = resp.get(2);
            return r;
        } finally {
            release(engine);
        }
    }

    // --- Primary-hook inspection -----------------------------------------------

    public boolean primaryCandidate(Method method) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            // Request layout: static, abstract and interface-owner flags, the parameter count
            // capped at 255, integer checks on the first two parameters, a List check on the
            // third, and a void-return flag.
            Class<?>[] param = method.getParameterTypes();
            int mod = method.getModifiers();
            ByteBuffer b = engine.begin(BfAbi.OP_PRIMARY_CANDIDATE);
            b.put(bool(Modifier.isStatic(mod)));
            b.put(bool(Modifier.isAbstract(mod)));
            b.put(bool(method.getDeclaringClass().isInterface()));
            b.put((byte) Math.min(param.length, 0xFF));
            // Each positional check first tests the length, so a method with fewer parameters
            // sends false instead of throwing.
            b.put(bool(param.length > 0 && isInteger(param[0])));
            b.put(bool(param.length > 1 && isInteger(param[1])));
            b.put(bool(param.length > 2 && List.class.isAssignableFrom(param[2])));
            b.put(bool(method.getReturnType() == Void.TYPE));
            // Only a successful send with a non-zero byte counts as a candidate.
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /**
     * Accepts both the boxed Integer and the primitive int.
     */
    private static boolean isInteger(Class<?> clazz) {
        return clazz == Integer.class || clazz == Integer.TYPE;
    }

    /**
     * The fallback [0, 0] is also what a failed send returns.
     */
    public int[] primaryDecision() {
        NativeCore engine = core(true);
        if (engine == null) {
            return new int[]{0, 0};
        }
        engine.host();
        try {
            engine.begin(BfAbi.OP_PRIMARY_DECISION);
            if (engine.send() != BfAbi.ST_OK) {
                return new int[]{0, 0};
            }
            int[] r = new int[2];
            ByteBuffer resp = engine.payload();
            // The first value is a signed byte. The second is an unsigned 16-bit value read from
            // offsets 1 and 2.
            r[0] = resp.get(0);
            r[1] = resp.getShort(1) & 0xffff;
            return r;
        } finally {
            release(engine);
        }
    }

    /**
     * How the broad Java paths should treat this method: one of
     * {@code BROAD_*}. Up to 13 {@code switches} are sent.
     */
    public int broadCandidate(Method method, boolean[] switches) {
        // Exactly 13 switch bytes are always sent. A shorter array is padded with false, and
        // entries past index 12 are ignored.
        NativeCore engine = core(true);
        if (engine == null) {
            return BROAD_SKIP;
        }
        Host host = engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_BROAD_CANDIDATE);
            b.put(bool(hasListBoundary(method)));
            Class<?> ret = method.getReturnType();
            b.put(bool(ret == Boolean.TYPE || ret == Boolean.class));
            // The method itself is also registered as a handle, so the core can refer back to it
            // beyond the summary flags.
            b.putInt(handle(host, method));
            for (int i = 0; i < 13; i++) {
                b.put(bool(i < switches.length && switches[i]));
            }
            // The reply byte is returned unchanged for comparison with the BROAD_ values.
            return engine.send() == BfAbi.ST_OK ? engine.payload().get(0) : BROAD_SKIP;
        } finally {
            release(engine);
        }
    }

    /**
     * True when the return type or any parameter type is a collection type.
     */
    private static boolean hasListBoundary(Method method) {
        if (isListLike(method.getReturnType())) {
            return true;
        }
        for (Class<?> p : method.getParameterTypes()) {
            if (isListLike(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any Collection subtype counts here, so a Set also qualifies, unlike the List-only checks in
     * feedOwnerMethod and primaryCandidate.
     */
    private static boolean isListLike(Class<?> clazz) {
        return List.class.isAssignableFrom(clazz)
                || Collection.class.isAssignableFrom(clazz);
    }

    /**
     * Request layout: an abstract flag, a List-return flag, and whether any parameter is a List.
     */
    public boolean feedOwnerMethod(Method method) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_FEED_OWNER_METHOD);
            b.put(bool(Modifier.isAbstract(method.getModifiers())));
            b.put(bool(List.class.isAssignableFrom(method.getReturnType())));
            boolean listParam = false;
            // Scans every parameter; one List-typed parameter in any position is enough.
            for (Class<?> p : method.getParameterTypes()) {
                listParam |= List.class.isAssignableFrom(p);
            }
            b.put(bool(listParam));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /**
     * Request layout: an abstract flag, a primitive-boolean return flag, the capped parameter
     * count, whether the first parameter is primitive, and whether the second is int.
     */
    public boolean injectorMethod(Method method) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            Class<?>[] param = method.getParameterTypes();
            ByteBuffer b = engine.begin(BfAbi.OP_INJECTOR_METHOD);
            b.put(bool(Modifier.isAbstract(method.getModifiers())));
            // Only the primitive boolean counts here; a boxed Boolean return sends false.
            b.put(bool(method.getReturnType() == Boolean.TYPE));
            b.put((byte) Math.min(param.length, 0xFF));
            b.put(bool(param.length > 0 && param[0].isPrimitive()));
            b.put(bool(param.length > 1 && param[1] == Integer.TYPE));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /**
     * Reads one reply byte, with 0 meaning unavailable or failed.
     */
    public int injectorDecision() {
        return simpleByte(BfAbi.OP_INJECTOR_DECISION, 0);
    }

    /**
     * Whether a method has the PermalinkAds shape: static-ness, an
     * {@code Object} return, and a parameter of its own declaring class.
     */
    public boolean permalinkAdsMethod(Method method) {
        // Same locked-engine pattern as the other shape checks, sending three flags.
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        try {
            Class<?>[] param = method.getParameterTypes();
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            boolean objParam = false;
            // A parameter counts only if its type is exactly the declaring class, so a subclass
            // parameter does not.
            for (Class<?> p : param) {
                objParam |= p == method.getDeclaringClass();
            }
            ByteBuffer b = engine.begin(BfAbi.OP_PERMALINK_ADS_METHOD);
            b.put(bool(isStatic));
            b.put(bool(method.getReturnType() == Object.class));
            b.put(bool(objParam));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /**
     * One reply byte, with 0 as the fallback.
     */
    public int permalinkAdsDecision() { return simpleByte(BfAbi.OP_PERMALINK_ADS_DECISION, 0); }

    /** Whether a method has the {@code (Object, int) -> Integer} item-insert shape. */
    public boolean itemInsertMethod(Method method) {
        // Sent through flags, so every value is truncated to one byte, and the count is capped at
        // 255 first.
        Class<?>[] p = method.getParameterTypes();
        return flags(BfAbi.OP_ITEM_INSERT_METHOD,
                Modifier.isAbstract(method.getModifiers()) ? 1 : 0,
                method.getReturnType() == Integer.class ? 1 : 0,
                Math.min(p.length, 255),
                (p.length > 0 && !p[0].isPrimitive()) ? 1 : 0,
                (p.length > 1 && p[1] == Integer.TYPE) ? 1 : 0);
    }

    /**
     * One reply byte, with 0 as the fallback.
     */
    public int itemInsertDecision() { return simpleByte(BfAbi.OP_ITEM_INSERT_DECISION, 0); }

    /** Whether a method has the item-writer shape, taking {@code user} first. */
    public boolean itemWriteMethod(Method method, Class<?> itemType) {
        // itemType is compared by identity, so only that exact class as the first parameter sets
        // the fourth byte.
        Class<?>[] p = method.getParameterTypes();
        int mod = method.getModifiers();
        return flags(BfAbi.OP_ITEM_WRITE_METHOD,
                Modifier.isStatic(mod) ? 1 : 0,
                Modifier.isPrivate(mod) ? 1 : 0,
                method.getReturnType() == Object.class ? 1 : 0,
                (p.length > 0 && p[0] == itemType) ? 1 : 0);
    }

    /** Whether a method is a media accessor returning {@code wanted}. */
    public boolean mediaGetterMethod(Method method, Class<?> wanted) {
        // The return type must be exactly wanted; a subtype does not match.
        return flags(BfAbi.OP_MEDIA_GETTER_METHOD,
                Modifier.isStatic(method.getModifiers()) ? 1 : 0,
                Math.min(method.getParameterTypes().length, 255),
                method.getReturnType() == wanted ? 1 : 0);
    }

    public int mediaGetterDecision() { return simpleByte(BfAbi.OP_MEDIA_GETTER_DECISION, 0); }

    /** Whether a method has the {@code () -> boolean} native-ad flag shape. */
    public boolean nativeAdMethod(Method method) {
        // Three bytes: static flag, capped parameter count, and whether the return is primitive
        // boolean.
        return flags(BfAbi.OP_NATIVE_AD_METHOD,
                Modifier.isStatic(method.getModifiers()) ? 1 : 0,
                Math.min(method.getParameterTypes().length, 255),
                method.getReturnType() == Boolean.TYPE ? 1 : 0);
    }

    public int nativeAdDecision() { return simpleByte(BfAbi.OP_NATIVE_AD_DECISION, 0); }

    /**
     * Two flag bytes in the order ownItem, feedStyle.
     */
    public boolean itemAction(boolean ownItem, boolean feedStyle) {
        return flags(BfAbi.OP_ITEM_ACTION, ownItem ? 1 : 0, feedStyle ? 1 : 0);
    }

    /**
     * Neither value is clamped before flags keeps its low byte, so 256 is sent as 0.
     */
    public boolean feature(int flag, int site) {
        return flags(BfAbi.OP_FEATURE, flag, site);
    }

    /** Whether a method has the shape of the settings text-row builder. */
    public boolean settingsTextRow(Method method) {
        // The Kotlin Function0 parameter is matched by class name, so no Class object for that
        // type is needed here. Each positional test checks the length first, for example at least
        // eight parameters before reading p[4] to p[7].
        Class<?>[] p = method.getParameterTypes();
        return flags(BfAbi.OP_SETTINGS_TEXT_ROW,
                Modifier.isStatic(method.getModifiers()) ? 1 : 0,
                method.getReturnType() == Void.TYPE ? 1 : 0,
                Math.min(p.length, 255),
                (p.length > 2 && p[2] == Integer.class) ? 1 : 0,
                (p.length > 3 && "kotlin.jvm.functions.Function0".equals(
                        p[3].getName())) ? 1 : 0,
                (p.length > 7
                        && p[4] == Integer.TYPE && p[5] == Integer.TYPE
                        && p[6] == Integer.TYPE && p[7] == Integer.TYPE) ? 1 : 0,
                (p.length > 8 && p[8] == Boolean.TYPE) ? 1 : 0);
    }

    /**
     * Whether a settings overload has the title-bearing shape and shares its
     * first two parameter types with {@code reference}.
     */
    public boolean settingsTitleRow(Method title, Method reference) {
        // Sends nine bytes; the last is always the constant 1.
        Class<?>[] p = title.getParameterTypes();
        Class<?>[] r = reference.getParameterTypes();
        // The final comparison needs both methods to have at least two parameters, and it compares
        // the first two types by identity with the reference.
        return flags(BfAbi.OP_SETTINGS_TITLE_ROW,
                Modifier.isStatic(title.getModifiers()) ? 1 : 0,
                title.getReturnType() == Void.TYPE ? 1 : 0,
                Math.min(p.length, 255),
                (p.length > 3 && p[2] == String.class && p[3] == String.class) ? 1 : 0,
                (p.length > 4 && "kotlin.jvm.functions.Function0".equals(
                        p[4].getName())) ? 1 : 0,
                (p.length > 7
                        && p[5] == Integer.TYPE && p[6] == Integer.TYPE
                        && p[7] == Integer.TYPE) ? 1 : 0,
                (p.length > 8 && p[8] == Boolean.TYPE) ? 1 : 0,
                (p.length > 1 && r.length > 1 && p[0] == r[0] && p[1] == r[1]) ? 1 : 0,
                1);
    }

    /** The UTF-8 length, then up to eight UTF-8 bytes, zero-padded. */
    public boolean settingsAnchor(String anchor) {
        // Always sends nine bytes: the UTF-8 length capped at 255, then the first eight UTF-8
        // bytes. A 3-byte anchor gives its length 3, its three bytes and five zeros.
        byte[] b = anchor.getBytes(StandardCharsets.UTF_8);
        int[] a = new int[9];
        a[0] = Math.min(b.length, 255);
        for (int i = 0; i < 8 && i < b.length; i++) {
            // Masking to 0–255 stops negative Java bytes from sign-extending; flags later narrows
            // each value back to one byte.
            a[i + 1] = b[i] & 0xff;
        }
        return flags(BfAbi.OP_SETTINGS_ANCHOR, a);
    }

    /**
     * Each count is capped at 255 before being sent as one byte.
     */
    public boolean settingsDecision(int candidates, int knownGood, int selected) {
        return flags(BfAbi.OP_SETTINGS_DECISION, Math.min(candidates, 255), Math.min(knownGood, 255),
                Math.min(selected, 255));
    }

    /** A string served by the core, cached per low byte of {@code id}. */
    public String featureString(int id) {
        // The cache array is read and written without the lock, so two threads may both miss and
        // both fetch the same string.
        final String[] cache = this.featureStrings;
        // The request also sends only the low byte, so ids 1 and 257 are the same request and
        // share slot 1.
        int slot = id & 0xff;
        String hit = cache[slot];
        if (hit != null) {
            return hit;
        }
        // A null result is never cached, so a failed fetch is retried on the next call.
        NativeCore engine = core(true);
        if (engine == null) {
            return null;
        }
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_FEATURE_STRING);
            b.put((byte) id);
            if (engine.send() != BfAbi.ST_OK) {
                return null;
            }
            // Read before the finally ends the host.
            byte[] text = new byte[engine.payloadLength()];
            engine.payload().get(text);
            hit = new String(text, StandardCharsets.UTF_8);
            cache[slot] = hit;
            return hit;
        } finally {
            release(engine);
        }
    }

    /**
     * 256 slots, one for every possible low byte of an id. It is initialised at construction even
     * though it is declared after the method.
     */
    private final String[] featureStrings = new String[256];

    /**
     * Shape of an advertising-identifier result class: counts of its
     * non-static {@code String} and {@code boolean} fields.
     */
    public boolean adIdResult(Class<?> result) {
        // getDeclaredFields covers only fields declared on this class itself, so inherited fields
        // are not counted.
        int strings = 0;
        int booleans = 0;
        for (Field f : result.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            // Only the exact String type and primitive boolean are counted; a boxed Boolean field
            // adds nothing.
            strings += f.getType() == String.class ? 1 : 0;
            booleans += f.getType() == Boolean.TYPE ? 1 : 0;
        }
        // Both counts are capped at 255 so that each fits one byte.
        return flags(BfAbi.OP_AD_ID_RESULT, Math.min(strings, 255), Math.min(booleans, 255));
    }

    /**
     * Five bytes: static flag, String-return flag, capped parameter count, a String first
     * parameter, and a primitive boolean second parameter.
     */
    public boolean analyticsBuilder(Method method) {
        Class<?>[] p = method.getParameterTypes();
        return flags(BfAbi.OP_ANALYTICS_BUILDER,
                Modifier.isStatic(method.getModifiers()) ? 1 : 0,
                method.getReturnType() == String.class ? 1 : 0,
                Math.min(p.length, 255),
                (p.length > 0 && p[0] == String.class) ? 1 : 0,
                (p.length > 1 && p[1] == Boolean.TYPE) ? 1 : 0);
    }

    /**
     * Clamped only from above, so a negative key is sent as its low byte.
     */
    public boolean analyticsDecision(int key) {
        return flags(BfAbi.OP_ANALYTICS_DECISION, Math.min(key, 255));
    }

    public boolean analyticsDefault(Method method) {
        // The return flag is inverted compared with the other checks: 0 is sent for a primitive
        // return and 1 for a reference type.
        return flags(BfAbi.OP_ANALYTICS_DEFAULT, method.getReturnType().isPrimitive() ? 0 : 1,
                Math.min(method.getParameterTypes().length, 255));
    }

    /** Values are clamped to {@code 0..255}. */
    public boolean featureRule(int flag, int a) { return rule(flag, 1, a, 0, 0, null); }

    /**
     * Overloads with fixed arity are chosen over the varargs form, so featureRule(flag, a, b) uses
     * this path with values left null.
     */
    public boolean featureRule(int flag, int a, int b) { return rule(flag, 2, a, b, 0, null); }

    public boolean featureRule(int flag, int a, int b, int c) { return rule(flag, 3, a, b, c, null); }

    /**
     * Reached with 0 or 4+ values. featureRule(flag) with nothing after it sends only the flag
     * byte.
     */
    public boolean featureRule(int flag, int... values) {
        return rule(flag, values.length, 0, 0, 0, values);
    }

    /**
     * count gives the number of value bytes. They come from values when it is not null, otherwise
     * from a, b and c in order.
     */
    private boolean rule(int flag, int count, int a, int b, int c, int[] values) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        try {
            // The flag is not clamped; only its low byte is sent.
            ByteBuffer w = engine.begin(BfAbi.OP_FEATURE_RULE);
            w.put((byte) flag);
            for (int i = 0; i < count; i++) {
                // Each value is clamped into 0..255 before narrowing, so -5 is sent as 0 and 300
                // as 255.
                w.put((byte) Math.max(0, Math.min(
                        values != null ? values[i] : i == 0 ? a : i == 1 ? b : c, 255)));
            }
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    // --- Flags -----------------------------------------------------------------

    private boolean flags(int op, int... f) {
        // Shared sender for plain shape checks: one byte per argument, and true only for a
        // successful send with a non-zero reply byte.
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        try {
            ByteBuffer w = engine.begin(op);
            // Only the low byte of each argument is kept. The callers cap counts at 255 beforehand
            // so that large values are not wrapped.
            for (int a : f) {
                w.put((byte) a);
            }
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /**
     * Three bytes: abstract, native, and whether the return type is a List.
     */
    public boolean pandoAccessor(Method method) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            int mod = method.getModifiers();
            ByteBuffer b = engine.begin(BfAbi.OP_PANDO_ACCESSOR);
            b.put(bool(Modifier.isAbstract(mod)));
            b.put(bool(Modifier.isNative(mod)));
            b.put(bool(List.class.isAssignableFrom(method.getReturnType())));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    // --- Tables ----------------------------------------------------------------

    /** {@code null} once {@code index} is past the end of the table. */
    public String constString(int table, int index) {
        // Null means unavailable, a failed send, or past the end, and constTable treats all three
        // alike.
        NativeCore engine = core(true);
        if (engine == null) {
            return null;
        }
        engine.host();
        try {
            ByteBuffer w = engine.begin(BfAbi.OP_CONST_STRING);
            w.put((byte) table);
            // The index is sent as one byte; constTable never asks past 254.
            w.put((byte) index);
            if (engine.send() != BfAbi.ST_OK) {
                return null;
            }
            ByteBuffer r = engine.payload();
            // The whole payload length is copied and decoded as UTF-8.
            byte[] b = new byte[engine.payloadLength()];
            r.get(b);
            return new String(b, StandardCharsets.UTF_8);
        } finally {
            release(engine);
        }
    }

    /**
     * Asks for indexes 0 to 254 in turn and stops at the first null. A transient failure therefore
     * shortens the list instead of leaving a gap.
     */
    public List<String> constTable(int table) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < 255; i++) {
            String s = constString(table, i);
            if (s == null) {
                break;
            }
            out.add(s);
        }
        return out;
    }

    /**
     * Three limits from the core; the first becomes the reflector's field
     * class depth. {@code [6, 14, 9]} when the core is unavailable.
     */
    public int[] limits() {
        // Each call takes and releases the primary lock separately, once per index, which is what
        // constTable relies on.
        NativeCore engine = core(true);
        if (engine == null) {
            // The fallback values are used both when the engine is unavailable and when the send
            // fails.
            return new int[]{6, 14, 9};
        }
        engine.host();
        try {
            engine.begin(BfAbi.OP_LIMITS);
            if (engine.send() != BfAbi.ST_OK) {
                return new int[]{6, 14, 9};
            }
            int[] r = new int[3];
            ByteBuffer resp = engine.payload();
            // The three limits are read as signed bytes.
            r[0] = resp.get(0);
            r[1] = resp.get(1);
            r[2] = resp.get(2);
            // Written on the resident engine's host only after a successful send; the fallback
            // values never reach the reflector.
            coreEngine.host().reflector.fieldClassDepth = r[0];
            return r;
        } finally {
            release(engine);
        }
    }

    /** Apply the core's limits and copy-factory name to the resident host. */
    public void configureHost() {
        // Two separate primary-engine requests; each takes and releases the lock on its own.
        limits();
        // The copy-factory name is applied only when the core returned one, so a missing entry
        // keeps the previous value.
        String factory = constString(TABLE_NAMES, NAME_COPY_FACTORY);
        if (factory != null) {
            coreEngine.host().reflector.copyFactory = factory;
        }
    }

    // --- Diagnostics -----------------------------------------------------------

    public static final int STAT_MODEL_REMOVAL = 1;
    /**
     * Category codes for the stats request.
     */
    public static final int STAT_UI_COLLAPSE = 2;
    public static final int STAT_REPLACEMENT_FAILURE = 3;

    /**
     * Returns three zeros when the lock cannot be had within 50 ms, when the send fails, or after
     * close.
     */
    public long[] stats(int category, int occurrence) {
        // Waits at most STATS_WAIT_MS for the core.
        NativeCore engine = core(false);
        // core(false) also returns null when this thread already holds the primary lock.
        if (engine == null) {
            return new long[3];
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_STATS);
            b.put((byte) category);
            b.putInt(occurrence);
            if (engine.send() != BfAbi.ST_OK) {
                return new long[3];
            }
            ByteBuffer resp = engine.payload();
            // Reply layout: a signed byte at 0, then two unsigned ints at offsets 1 and 5, widened
            // to long.
            return new long[]{resp.get(0), resp.getInt(1) & 0xffffffffL,
                    resp.getInt(5) & 0xffffffffL};
        } finally {
            release(engine);
        }
    }

    // --- Broad Java text hooks -------------------------------------------------

    /** {@code UI_HIDE}, {@code UI_RESTORE}, or 0. */
    public int uiTextEvent(boolean dynamic, Object model) {
        // Request layout: the dynamic flag, then the model handle.
        NativeCore engine = core(true);
        if (engine == null) {
            return 0;
        }
        Host host = engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_TEXT_EVENT);
            b.put(bool(dynamic));
            b.putInt(handle(host, model));
            // Returned as a signed byte for comparison with UI_HIDE and UI_RESTORE.
            return engine.send() == BfAbi.ST_OK ? engine.payload().get(0) : 0;
        } finally {
            release(engine);
        }
    }

    /**
     * A handle for the view plus one flag; any failure reads as false.
     */
    public boolean uiMarker(Object view, boolean threadsItem) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        Host host = engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_MARKER);
            b.putInt(handle(host, view));
            b.put(bool(threadsItem));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    // --- UI operations ---------------------------------------------------------

    /** {@code CARD_NONE} or the index chosen by the core. */
    public int uiCard(boolean[] listContainer, boolean[] windowRoot,
                      int[] widths, int[] heights, int screenWidth,
                      int screenHeight, float density) {
        // The boolean and int arrays must each hold at least n entries, where n is the length of
        // listContainer capped at 255, or the loop throws.
        NativeCore engine = core(true);
        if (engine == null) {
            return CARD_NONE;
        }
        engine.host();
        try {
            // Entries past index 254 of listContainer are never sent.
            int n = Math.min(listContainer.length, 0xFF);
            ByteBuffer b = engine.begin(BfAbi.OP_UI_CARD);
            b.put((byte) n);
            // Header: the count byte, two shorts capped at 65535, then the 4-byte density.
            b.putShort((short) Math.min(screenWidth, 0xFFFF));
            b.putShort((short) Math.min(screenHeight, 0xFFFF));
            // Density as 16.16 fixed point.
            b.putInt(Math.round(density * 65536f));
            // Each entry adds six bytes: two flags and two shorts, so three entries add 18 bytes
            // after the header.
            for (int i = 0; i < n; i++) {
                b.put(bool(listContainer[i]));
                b.put(bool(windowRoot[i]));
                // Clamped into 0..65535 before narrowing, so -3 is sent as 0 and 70000 as 65535.
                b.putShort((short) Math.max(0, Math.min(widths[i], 0xFFFF)));
                b.putShort((short) Math.max(0, Math.min(heights[i], 0xFFFF)));
            }
            // Read unsigned so that 0xFE arrives as 254 and matches CARD_NONE.
            return engine.send() == BfAbi.ST_OK ? engine.payload().get(0) & 0xff : CARD_NONE;
        } finally {
            release(engine);
        }
    }

    /** {@code [action, flags]} from the core, or {@code [0, 0]}. */
    public int[] uiHide(boolean dynamic, boolean hadText, int matchClass,
                        boolean isTextView) {
        // Four single-byte fields; matchClass keeps only its low byte.
        NativeCore engine = core(true);
        if (engine == null) {
            return new int[]{0, 0};
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_HIDE);
            b.put(bool(dynamic));
            b.put(bool(hadText));
            b.put((byte) matchClass);
            b.put(bool(isTextView));
            if (engine.send() != BfAbi.ST_OK) {
                return new int[]{0, 0};
            }
            int[] r = new int[2];
            ByteBuffer resp = engine.payload();
            // Both values are signed bytes.
            r[0] = resp.get(0);
            r[1] = resp.get(1);
            return r;
        } finally {
            release(engine);
        }
    }

    /**
     * Two flag bytes; false covers unavailability and failure as well.
     */
    public boolean uiRestore(boolean hidden, boolean hasItem) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_RESTORE);
            b.put(bool(hidden));
            b.put(bool(hasItem));
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    /** The object the core returns for {@code view}, or {@code null}. */
    public Object uiScan(Object view, boolean targetBranch) {
        // The returned id is resolved on the same host before release runs. An id not found there
        // yields whatever the handle table gives.
        NativeCore engine = core(true);
        if (engine == null) {
            return null;
        }
        Host host = engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_SCAN);
            b.putInt(handle(host, view));
            b.put(bool(targetBranch));
            // A failed send returns null, the same as no engine.
            return engine.send() == BfAbi.ST_OK ? host.handles.get(engine.payload().getInt(0)) : null;
        } finally {
            release(engine);
        }
    }

    /** Two flags from the core about {@code group}. */
    public boolean[] uiViewClass(Object group) {
        // Both flags default to false when no engine is available or the send fails.
        NativeCore engine = core(true);
        if (engine == null) {
            return new boolean[2];
        }
        Host host = engine.host();
        try {
            ByteBuffer b = engine.begin(BfAbi.OP_UI_VIEW_CLASS);
            b.putInt(handle(host, group));
            if (engine.send() != BfAbi.ST_OK) {
                return new boolean[2];
            }
            ByteBuffer r = engine.payload();
            // Reply bytes 0 and 1, each non-zero meaning true.
            return new boolean[]{r.get(0) != 0, r.get(1) != 0};
        } finally {
            release(engine);
        }
    }

    /**
     * A count byte capped at 255, then one flag per child, so children past index 254 are not
     * sent.
     */
    public boolean uiAddView(boolean[] textChildren) {
        NativeCore engine = core(true);
        if (engine == null) {
            return false;
        }
        engine.host();
        try {
            int n = Math.min(textChildren.length, 0xFF);
            ByteBuffer b = engine.begin(BfAbi.OP_UI_ADD_VIEW);
            b.put((byte) n);
            for (int i = 0; i < n; i++) {
                b.put(bool(textChildren[i]));
            }
            return engine.send() == BfAbi.ST_OK && engine.payload().get(0) != 0;
        } finally {
            release(engine);
        }
    }

    // --- Lifecycle & identity --------------------------------------------------

    public void reset() {
        // The send result is ignored; reset gives no report of success.
        NativeCore engine = core(true);
        if (engine == null) {
            return;
        }
        engine.host();
        try {
            engine.begin(BfAbi.OP_RESET);
            // The engine is released in the finally even if send throws.
            engine.send();
        } finally {
            release(engine);
        }
    }

    /** The core's version byte, or {@code 0} when unavailable. */
    public int version() {
        // The version byte is read signed, so a reply of 0x80 would read as -128.
        return simpleByte(BfAbi.OP_VERSION, 0);
    }

    /**
     * Non-zero means true. The fallback 0 makes an unavailable core read as false.
     */
    private boolean simpleFlag(int op) {
        return simpleByte(op, 0) != 0;
    }

    /**
     * For operations with no request body: begin and send, then return reply byte 0, signed, or
     * the fallback.
     */
    private int simpleByte(int op, int fallback) {
        NativeCore engine = core(true);
        if (engine == null) {
            return fallback;
        }
        engine.host();
        try {
            engine.begin(op);
            return engine.send() == BfAbi.ST_OK ? engine.payload().get(0) : fallback;
        } finally {
            release(engine);
        }
    }

    /** The primary engine's counters plus those of the idle pooled engines. */
    public long[] counters() {
        // Adds into the array returned by the primary engine, using only its first two entries.
        // Pooled engines currently borrowed are not in the idle queue and are not counted.
        long[] total = coreEngine.counters();
        // Iterating the concurrent queue is weakly consistent, so engines pooled or taken during
        // the loop may or may not be included.
        for (NativeCore core : idle) {
            long[] part = core.counters();
            total[0] += part[0];
            total[1] += part[1];
        }
        return total;
    }

    /**
     * Every boolean field on the wire is one byte, 1 for true and 0 for false.
     */
    private static byte bool(boolean value) {
        return (byte) (value ? 1 : 0);
    }
}
