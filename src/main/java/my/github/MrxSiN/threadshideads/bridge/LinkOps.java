/*
 * The core's privacy and link ops and rules: the advertising-id result shape, the analytics
 * address builder (candidates counted, the decision answered from that count) and its
 * default-address methods, and the FEATURE_RULEs of the browser launcher, the link cleaner and the
 * post link parser.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

final class LinkOps {

    /** Analytics builders accepted since the last decision. */
    private final AtomicInteger builders = new AtomicInteger();

    private LinkOps() {}

    static void install(NativeCore.Engine engine) {
        LinkOps ops = new LinkOps();
        engine.ops[BfAbi.OP_AD_ID_RESULT] = LinkOps::adIdResult;
        engine.ops[BfAbi.OP_ANALYTICS_BUILDER] = ops::analyticsBuilder;
        engine.ops[BfAbi.OP_ANALYTICS_DECISION] = ops::analyticsDecision;
        engine.ops[BfAbi.OP_ANALYTICS_DEFAULT] = LinkOps::analyticsDefault;
        // The launcher: static, the owner as first parameter, one Context field, a URL field read.
        engine.rules[BfAbi.FR_LINK_LAUNCHER] = v -> is(v, 1, 1, 1, 1);
        // Outside only when asked for, for a web link, and not for Meta's own hosts.
        engine.rules[BfAbi.FR_LINK_OUTSIDE] = v -> is(v, 1, 1, 0);
        // Unwrap when cleaning and the host is a redirector.
        engine.rules[BfAbi.FR_LINK_UNWRAP] = v -> is(v, 1, 1);
        // A tracking key is dropped on any host.
        engine.rules[BfAbi.FR_DROP_ALWAYS] = v -> is(v, 1);
        // A Meta tracking key is dropped only on a Meta host.
        engine.rules[BfAbi.FR_DROP_ON_META] = v -> is(v, 1, 1);
        // Exactly one post link parser, returning Object.
        engine.rules[BfAbi.FR_POST_LINK_PARSER] = v -> is(v, 1, 1);
    }

    /** One String field for the id and one boolean for the tracking flag. */
    private static int adIdResult(Host host, ByteBuffer in, ByteBuffer out) {
        int strings = in.get() & 0xff;
        int booleans = in.get() & 0xff;
        out.put(LifecycleOps.flag(strings == 1 && booleans == 1));
        return BfAbi.ST_OK;
    }

    /** A static String builder(String path, boolean batch); each acceptance is counted. */
    private int analyticsBuilder(Host host, ByteBuffer in, ByteBuffer out) {
        int[] v = new int[5];
        for (int i = 0; i < v.length; i++) v[i] = in.get() & 0xff;
        boolean accepted = is(v, 1, 1, 2, 1, 1);
        if (accepted) builders.incrementAndGet();
        out.put(LifecycleOps.flag(accepted));
        return BfAbi.ST_OK;
    }

    /** Install only when exactly one builder was accepted and the caller saw the same one. */
    private int analyticsDecision(Host host, ByteBuffer in, ByteBuffer out) {
        int key = in.get() & 0xff;
        int accepted = builders.getAndSet(0);
        out.put(LifecycleOps.flag(accepted == 1 && key == accepted));
        return BfAbi.ST_OK;
    }

    /** A default-address method returns a reference and takes no parameters. */
    private static int analyticsDefault(Host host, ByteBuffer in, ByteBuffer out) {
        int reference = in.get() & 0xff;
        int params = in.get() & 0xff;
        out.put(LifecycleOps.flag(reference == 1 && params == 0));
        return BfAbi.ST_OK;
    }

    /** True when the values are exactly the wanted ones. */
    private static boolean is(int[] values, int... wanted) {
        if (values.length != wanted.length) return false;
        for (int i = 0; i < wanted.length; i++) {
            if (values[i] != wanted[i]) return false;
        }
        return true;
    }
}
