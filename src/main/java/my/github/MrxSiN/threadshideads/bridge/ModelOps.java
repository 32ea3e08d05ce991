/*
 * The core's feed model ops: method candidates and decisions, ad detection over an item's object
 * graph, list boundaries and the Pando filter. A candidate op checks the shape its Policy method
 * sends and counts acceptances; its decision op answers from that count (none, install when
 * exactly one, ambiguous when more) and resets it. DETECT, the boundaries and the Pando filter
 * share one rule, adItem. A boundary drops the ad items of each List argument, late argument or
 * result in place; a list that can't be changed is replaced by a filtered copy written back
 * through the call frame, and reported as a replacement failure when no copy fits.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

final class ModelOps {

    /** Candidate kinds, each with its own count of accepted methods. */
    private static final int PRIMARY = 0;
    private static final int INJECTOR = 1;
    private static final int PERMALINK = 2;
    private static final int INSERT = 3;
    private static final int MEDIA = 4;
    private static final int NATIVE_AD = 5;

    /** Accepted candidates per kind since the kind's last decision; guarded by itself. */
    private final int[] accepted = new int[6];

    private ModelOps() {}

    static void install(NativeCore.Engine engine) {
        ModelOps ops = new ModelOps();
        CoreOp[] t = engine.ops;
        // Request bytes as the Policy methods send them, read unsigned.
        // [abstract, List return, a List parameter]
        t[BfAbi.OP_FEED_OWNER_METHOD] = shape(b -> b[0] == 0 && (b[1] != 0 || b[2] != 0));
        // [abstract, native, List return]
        t[BfAbi.OP_PANDO_ACCESSOR] = shape(b -> b[0] == 0 && b[2] != 0);
        // [static, private, Object return, the item type first]
        t[BfAbi.OP_ITEM_WRITE_METHOD] = shape(b -> b[0] != 0 && b[1] == 0 && b[2] != 0
                && b[3] != 0);
        // [the heuristic verdict, Threads' own verdict]: either one keeps the item out.
        t[BfAbi.OP_ITEM_ACTION] = shape(b -> b[0] != 0 || b[1] != 0);
        // [static, abstract, interface owner, parameter count, int, int, List, void return]
        t[BfAbi.OP_PRIMARY_CANDIDATE] = ops.candidate(PRIMARY, b -> b[0] == 0 && b[1] == 0
                && b[2] == 0 && b[3] == 3 && b[4] != 0 && b[5] != 0 && b[6] != 0 && b[7] != 0);
        // [abstract, boolean return, parameter count, primitive first, int second]
        t[BfAbi.OP_INJECTOR_METHOD] = ops.candidate(INJECTOR, b -> b[0] == 0 && b[1] != 0
                && b[2] == 2 && b[3] != 0 && b[4] != 0);
        // [static, Object return, a parameter of its own class]
        t[BfAbi.OP_PERMALINK_ADS_METHOD] = ops.candidate(PERMALINK, b -> b[0] != 0 && b[1] != 0
                && b[2] != 0);
        // [abstract, Integer return, parameter count, object first, int second]
        t[BfAbi.OP_ITEM_INSERT_METHOD] = ops.candidate(INSERT, b -> b[0] == 0 && b[1] != 0
                && b[2] == 2 && b[3] != 0 && b[4] != 0);
        // [static, parameter count, returns the media type]
        t[BfAbi.OP_MEDIA_GETTER_METHOD] = ops.candidate(MEDIA, b -> b[0] == 0 && b[1] == 0
                && b[2] != 0);
        // [static, parameter count, boolean return]
        t[BfAbi.OP_NATIVE_AD_METHOD] = ops.candidate(NATIVE_AD, b -> b[0] == 0 && b[1] == 0
                && b[2] != 0);
        t[BfAbi.OP_PRIMARY_DECISION] = ops::primaryDecision;
        t[BfAbi.OP_INJECTOR_DECISION] = ops.decision(INJECTOR);
        t[BfAbi.OP_PERMALINK_ADS_DECISION] = ops.decision(PERMALINK);
        t[BfAbi.OP_ITEM_INSERT_DECISION] = ops.decision(INSERT);
        t[BfAbi.OP_MEDIA_GETTER_DECISION] = ops.decision(MEDIA);
        t[BfAbi.OP_NATIVE_AD_DECISION] = ops.decision(NATIVE_AD);
        t[BfAbi.OP_BROAD_CANDIDATE] = ModelOps::broadCandidate;
        t[BfAbi.OP_DETECT] = (host, in, out) -> {
            out.put(LifecycleOps.flag(adItem(host.reflector, host.handles.get(in.getInt()))));
            return BfAbi.ST_OK;
        };
        t[BfAbi.OP_BOUNDARY_BEFORE] = (host, in, out) -> boundary(host, in, out, false);
        t[BfAbi.OP_BOUNDARY_AFTER] = (host, in, out) -> boundary(host, in, out, true);
        t[BfAbi.OP_PANDO_FILTER] = ModelOps::pandoFilter;
    }

    /** A shape check that counts nothing. */
    private static CoreOp shape(NativeCore.Rule rule) {
        return (host, in, out) -> {
            out.put(LifecycleOps.flag(rule.test(bytes(in))));
            return BfAbi.ST_OK;
        };
    }

    private CoreOp candidate(int kind, NativeCore.Rule rule) {
        return (host, in, out) -> {
            boolean fits = rule.test(bytes(in));
            if (fits) {
                synchronized (accepted) {
                    accepted[kind]++;
                }
            }
            out.put(LifecycleOps.flag(fits));
            return BfAbi.ST_OK;
        };
    }

    /** Exactly one accepted candidate is installed; more are ambiguous. */
    private CoreOp decision(int kind) {
        return (host, in, out) -> {
            int count = take(kind);
            out.put((byte) (count == 0 ? Policy.DECISION_NONE
                    : count == 1 ? Policy.DECISION_INSTALL : Policy.DECISION_AMBIGUOUS));
            return BfAbi.ST_OK;
        };
    }

    /** [decision, count]: none, too broad past PRIMARY_MAX, otherwise install. */
    private int primaryDecision(Host host, ByteBuffer in, ByteBuffer out) {
        int count = take(PRIMARY);
        out.put((byte) (count == 0 ? Policy.DECISION_NONE
                : count > CoreTables.PRIMARY_MAX ? Policy.DECISION_TOO_BROAD
                : Policy.DECISION_INSTALL));
        out.putShort((short) Math.min(count, 0xffff));
        return BfAbi.ST_OK;
    }

    private int take(int kind) {
        synchronized (accepted) {
            int count = accepted[kind];
            accepted[kind] = 0;
            return count;
        }
    }

    private static int[] bytes(ByteBuffer in) {
        int[] values = new int[in.remaining()];
        for (int i = 0; i < values.length; i++) values[i] = in.get() & 0xff;
        return values;
    }

    /**
     * A method found by a broad marker: a concrete method with a List boundary is a list boundary
     * unless its class or name reads as no feed list; a concrete boolean one whose name reads as
     * a predicate letting ads in is answered false; anything else is skipped.
     */
    private static int broadCandidate(Host host, ByteBuffer in, ByteBuffer out) {
        boolean list = in.get() != 0;
        boolean bool = in.get() != 0;
        Object member = host.handles.get(in.getInt());
        boolean marked = false;
        for (int i = 0; i < 13; i++) marked |= in.get() != 0;
        int kind = Policy.BROAD_SKIP;
        if (marked && member instanceof Method
                && !Modifier.isAbstract(((Method) member).getModifiers())) {
            Method method = (Method) member;
            String name = method.getName().toLowerCase(Locale.ROOT);
            String owner = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (list && !contains(CoreTables.NON_FEED_SIGNATURES, owner + "." + name)) {
                kind = Policy.BROAD_LIST;
            } else if (!list && bool && startsWith(CoreTables.BOOLEAN_POSITIVE, name)
                    && !contains(CoreTables.BOOLEAN_NEGATIVE, name)) {
                kind = Policy.BROAD_BOOLEAN;
            }
        }
        out.put((byte) kind);
        return BfAbi.ST_OK;
    }

    private static boolean contains(String[] words, String text) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    private static boolean startsWith(String[] words, String text) {
        for (String word : words) if (text.startsWith(word)) return true;
        return false;
    }

    /**
     * The ad rule: the item's object graph, walked to the reflector's field class depth, holds an
     * ad-marker field with a positive value, the ad label text, or an ad unit-type enum name.
     */
    static boolean adItem(Reflector reflector, Object item) {
        return item != null && reflector.walk(item, ModelOps::adValue);
    }

    private static boolean adValue(String name, Object value) {
        if (value instanceof Enum) {
            return equalsAny(CoreTables.AD_UNIT_TYPES, ((Enum<?>) value).name(), false);
        }
        if (value instanceof CharSequence
                && equalsAny(CoreTables.AD_LABELS, value.toString().trim(), true)) {
            return true;
        }
        return name != null && positive(value) && equalsAny(CoreTables.AD_FIELD_NAMES,
                name.replace("_", "").toLowerCase(Locale.ROOT), false);
    }

    private static boolean equalsAny(String[] words, String text, boolean ignoreCase) {
        for (String word : words) {
            if (ignoreCase ? word.equalsIgnoreCase(text) : word.equals(text)) return true;
        }
        return false;
    }

    /** true, a number above zero, or anything non-empty. */
    private static boolean positive(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).doubleValue() > 0;
        if (value instanceof CharSequence) return ((CharSequence) value).length() > 0;
        if (value instanceof Collection) return !((Collection<?>) value).isEmpty();
        if (value instanceof Map) return !((Map<?, ?>) value).isEmpty();
        return !value.getClass().isArray() || Array.getLength(value) > 0;
    }

    /**
     * Before the call: every List argument. After it: the List arguments again (the late ones,
     * filled by the call) and, unless the call threw, the List result. Reply: the report count.
     */
    private static int boundary(Host host, ByteBuffer in, ByteBuffer out, boolean after) {
        int count = in.get() & 0xff;
        boolean threw = after && in.get() != 0;
        CallFrame frame = host.frame;
        if (frame == null) return BfAbi.ST_HOST_ERROR;
        int site = after ? BfAbi.SITE_LATE_ARG : BfAbi.SITE_ARG;
        for (int i = 0; i < count; i++) {
            int index = i;
            clean(host, frame.argument(i), frame.parameterType(i),
                    value -> frame.setArgument(index, value), site, i);
        }
        if (after && !threw) {
            clean(host, frame.result(), frame.returnType(), frame::setResult,
                    BfAbi.SITE_RESULT, BfAbi.RESULT_INDEX);
        }
        out.put((byte) Math.min(host.reports.size(), 0xff));
        return BfAbi.ST_OK;
    }

    private static void clean(Host host, Object value, Class<?> declared,
                              Consumer<Object> writeBack, int site, int index) {
        if (!(value instanceof List)) return;
        List<?> list = (List<?>) value;
        boolean[] ads = new boolean[list.size()];
        List<Object> kept = new ArrayList<>(ads.length);
        int i = 0;
        for (Object item : list) {
            ads[i] = adItem(host.reflector, item);
            if (!ads[i++]) kept.add(item);
        }
        int removed = ads.length - kept.size();
        if (removed == 0) return;
        try {
            Iterator<?> items = list.iterator();
            for (int j = 0; items.hasNext(); j++) {
                items.next();
                if (ads[j]) items.remove();
            }
        } catch (UnsupportedOperationException immutable) {
            Object copy = host.reflector.copyFor(kept, declared);
            if (copy == null) {
                host.reports.add(new int[]{BfAbi.SITE_REPLACEMENT_FAILURE, index, 1});
                return;
            }
            writeBack.accept(copy);
        }
        host.reports.add(new int[]{site, index, removed});
    }

    /** [action, kept list handle, removed]: REPLACED with a fitting copy, else REPLACE_FAILED. */
    private static int pandoFilter(Host host, ByteBuffer in, ByteBuffer out) {
        Object value = host.handles.get(in.getInt());
        in.position(in.position() + 3);
        Object declared = host.handles.get(in.getInt());
        int action = BfAbi.PANDO_NONE;
        int handle = 0;
        int removed = 0;
        if (value instanceof List) {
            List<Object> kept = new ArrayList<>();
            for (Object entry : (List<?>) value) {
                if (!adItem(host.reflector, entry)) kept.add(entry);
            }
            removed = ((List<?>) value).size() - kept.size();
            if (removed > 0) {
                Object copy = host.reflector.copyFor(kept,
                        declared instanceof Class ? (Class<?>) declared : Object.class);
                action = copy == null ? BfAbi.PANDO_REPLACE_FAILED : BfAbi.PANDO_REPLACED;
                if (copy != null) handle = host.handles.put(copy);
            }
        }
        out.put((byte) action).putInt(handle).putInt(removed);
        return BfAbi.ST_OK;
    }
}
