/*
 * The decision engine behind Policy. load makes the resident engine, which owns the op table, the
 * core's state and the reflector; spawn makes a pooled engine that shares all three but has its
 * own buffers and host. A request is framed as BfAbi describes: begin writes the header (ABI
 * version at bytes 0 and 1, the op at byte 2, flags at byte 3) and positions the buffer at
 * HEADER_SIZE, send runs the op over the body and returns its status, and payload is the reply.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** One engine of the core. */
public final class NativeCore {

    /** The op and rule tables and the state every engine spawned from one resident engine shares. */
    static final class Engine {
        final CoreOp[] ops = new CoreOp[0x40];
        final Rule[] rules = new Rule[32];
        final ViewAccess views;
        final Reflector reflector = new Reflector();

        Engine(ViewAccess views) {
            this.views = views;
            LifecycleOps.install(this);
            SettingsOps.install(this);
            ModelOps.install(this);
            ViewOps.install(this);
            LinkOps.install(this);
            LookOps.install(this);
            ControlOps.install(this);
            SuggestionOps.install(this);
            SaveOps.install(this);
        }
    }

    /** One FEATURE_RULE: its value bytes, read unsigned, decide the answer. */
    interface Rule {
        boolean test(int[] values);
    }

    private final Engine engine;
    private final Host host;
    private final ByteBuffer request = ByteBuffer.allocate(BfAbi.RUNTIME_LEVEL_IN_CAP);
    private final ByteBuffer reply = ByteBuffer.allocate(BfAbi.RUNTIME_LEVEL_OUT_CAP);
    private int replyLength;
    private long sent;
    private long failed;
    private volatile boolean destroyed;

    private NativeCore(Engine engine) {
        this.engine = engine;
        this.host = new Host(engine.reflector);
    }

    public static NativeCore load(ViewAccess views) {
        return new NativeCore(new Engine(views));
    }

    public NativeCore spawn() {
        return new NativeCore(engine);
    }

    public void destroy() {
        destroyed = true;
        host.end();
    }

    /** Clears the request's host state: handles, frame and reports. */
    public void end() {
        host.end();
    }

    public Host host() {
        return host;
    }

    public ByteBuffer begin(int op) {
        request.clear();
        request.put(0, (byte) BfAbi.ABI_MAJOR);
        request.put(1, (byte) BfAbi.ABI_MINOR);
        request.put(2, (byte) op);
        request.put(3, (byte) 0);
        request.putInt(4, 0);
        request.position(BfAbi.HEADER_SIZE);
        replyLength = 0;
        return request;
    }

    public int send() {
        sent++;
        int status = run();
        if (status != BfAbi.ST_OK) {
            failed++;
            replyLength = 0;
        }
        return status;
    }

    private int run() {
        if (destroyed) return BfAbi.ST_HOST_ERROR;
        if (request.get(0) != BfAbi.ABI_MAJOR) return BfAbi.ST_BAD_VERSION;
        int op = request.get(2) & 0xff;
        CoreOp handler = op < engine.ops.length ? engine.ops[op] : null;
        if (handler == null) return BfAbi.ST_BAD_OPCODE;
        ByteBuffer body = request.duplicate();
        body.limit(request.position()).position(BfAbi.HEADER_SIZE);
        reply.clear();
        try {
            int status = handler.run(host, body.slice(), reply);
            replyLength = reply.position();
            return status;
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            return BfAbi.ST_BAD_FRAME;
        } catch (RuntimeException e) {
            return BfAbi.ST_HOST_ERROR;
        }
    }

    /** The reply body, from position 0. */
    public ByteBuffer payload() {
        ByteBuffer view = reply.duplicate();
        view.position(0).limit(replyLength);
        return view;
    }

    public int payloadLength() {
        return replyLength;
    }

    /** Requests sent and requests that failed. */
    public long[] counters() {
        return new long[]{sent, failed};
    }
}
