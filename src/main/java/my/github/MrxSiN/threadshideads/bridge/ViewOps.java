/*
 * The core's rendered-view ops: sponsored labels, cards, hiding, restoring and scanning views.
 * A marker is a view whose text (for a TextView) or content description is the ad label; a card
 * is the marker's nearest ancestor that sits directly in a list container, below the window root
 * and no larger than the screen. Views are read through the engine's ViewAccess.
 */
package my.github.MrxSiN.threadshideads.bridge;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Locale;

final class ViewOps {

    private final ViewAccess views;

    private ViewOps(ViewAccess views) {
        this.views = views;
    }

    static void install(NativeCore.Engine engine) {
        ViewOps ops = new ViewOps(engine.views);
        engine.ops[BfAbi.OP_UI_TEXT_EVENT] = ops::textEvent;
        engine.ops[BfAbi.OP_UI_MARKER] = ops::marker;
        engine.ops[BfAbi.OP_UI_CARD] = ViewOps::card;
        engine.ops[BfAbi.OP_UI_HIDE] = ViewOps::hide;
        engine.ops[BfAbi.OP_UI_RESTORE] = ViewOps::restore;
        engine.ops[BfAbi.OP_UI_SCAN] = ops::scan;
        engine.ops[BfAbi.OP_UI_VIEW_CLASS] = ViewOps::viewClass;
        engine.ops[BfAbi.OP_UI_ADD_VIEW] = ViewOps::addView;
    }

    /** UI_HIDE when the new text, or for a description the content description, is the ad label. */
    private int textEvent(Host host, ByteBuffer in, ByteBuffer out) {
        boolean description = in.get() != 0;
        Object view = host.handles.get(in.getInt());
        CharSequence text = view == null ? null
                : description ? views.contentDescription(view) : views.text(view);
        out.put((byte) (adLabel(text) ? Policy.UI_HIDE : Policy.UI_RESTORE));
        return BfAbi.ST_OK;
    }

    private int marker(Host host, ByteBuffer in, ByteBuffer out) {
        Object view = host.handles.get(in.getInt());
        boolean textView = in.get() != 0;
        out.put(LifecycleOps.flag(isMarker(view, textView)));
        return BfAbi.ST_OK;
    }

    /**
     * The nearest ancestor whose parent is a list container and that fits the screen; the walk
     * stops at the window root, so nothing at or past it is a card.
     */
    private static int card(Host host, ByteBuffer in, ByteBuffer out) {
        int n = in.get() & 0xff;
        int screenWidth = in.getShort() & 0xffff;
        int screenHeight = in.getShort() & 0xffff;
        in.getInt();
        boolean[] list = new boolean[n];
        boolean[] root = new boolean[n];
        int[] width = new int[n];
        int[] height = new int[n];
        for (int i = 0; i < n; i++) {
            list[i] = in.get() != 0;
            root[i] = in.get() != 0;
            width[i] = in.getShort() & 0xffff;
            height[i] = in.getShort() & 0xffff;
        }
        int chosen = Policy.CARD_NONE;
        for (int i = 0; i + 1 < n && !root[i]; i++) {
            if (list[i + 1] && width[i] <= screenWidth && height[i] <= screenHeight) {
                chosen = i;
                break;
            }
        }
        out.put((byte) chosen);
        return BfAbi.ST_OK;
    }

    /**
     * Collapse the card when one was found; otherwise retry up to CARD_RETRIES times while a retry
     * can be scheduled, then collapse the label alone.
     */
    private static int hide(Host host, ByteBuffer in, ByteBuffer out) {
        boolean sponsored = in.get() != 0;
        boolean card = in.get() != 0;
        int retry = in.get() & 0xff;
        boolean noRetry = in.get() != 0;
        int action;
        int next = 0;
        if (!sponsored) {
            action = Policy.HIDE_NONE;
        } else if (card) {
            action = Policy.HIDE_CARD;
        } else if (!noRetry && retry < CoreTables.CARD_RETRIES) {
            action = Policy.HIDE_RETRY;
            next = retry + 1;
        } else {
            action = Policy.HIDE_LABEL;
        }
        out.put((byte) action).put((byte) next);
        return BfAbi.ST_OK;
    }

    /**
     * Restore once no marker is left under the hidden view, whether the view rebound is the marker
     * that hid it or another view of the same card.
     */
    private static int restore(Host host, ByteBuffer in, ByteBuffer out) {
        in.get();
        boolean markerLeft = in.get() != 0;
        out.put(LifecycleOps.flag(!markerLeft));
        return BfAbi.ST_OK;
    }

    /**
     * Depth-first search for a marker under a view, the view itself included. Under a hidden view
     * (targetBranch) the search goes no deeper than a card search climbs, since a marker further
     * down could not have hidden it.
     */
    private int scan(Host host, ByteBuffer in, ByteBuffer out) {
        Object root = host.handles.get(in.getInt());
        boolean targetBranch = in.get() != 0;
        int maxDepth = targetBranch ? CoreTables.LIMITS[1] : Integer.MAX_VALUE;
        ArrayDeque<Object[]> pending = new ArrayDeque<>();
        if (root != null) pending.push(new Object[]{root, 0});
        Object found = null;
        while (found == null && !pending.isEmpty()) {
            Object[] next = pending.pop();
            Object view = next[0];
            int depth = (Integer) next[1];
            if (isMarker(view, views.isTextView(view))) {
                found = view;
            } else if (depth < maxDepth) {
                // Pushed last child first, so children are searched in order.
                for (int i = views.childCount(view) - 1; i >= 0; i--) {
                    Object child = views.childAt(view, i);
                    if (child != null) pending.push(new Object[]{child, depth + 1});
                }
            }
        }
        out.putInt(found == null ? 0 : host.handles.put(found));
        return BfAbi.ST_OK;
    }

    /** [list container, window root] by class name, superclasses included. */
    private static int viewClass(Host host, ByteBuffer in, ByteBuffer out) {
        Object view = host.handles.get(in.getInt());
        boolean list = false;
        boolean decor = false;
        for (Class<?> c = view == null ? null : view.getClass(); c != null; c = c.getSuperclass()) {
            list |= contains(CoreTables.LIST_CONTAINERS, c.getName());
            decor |= contains(CoreTables.DECOR_VIEWS, c.getName());
        }
        out.put(LifecycleOps.flag(list)).put(LifecycleOps.flag(decor));
        return BfAbi.ST_OK;
    }

    /** Scan an added view when the container or one of its ancestors is a list container. */
    private static int addView(Host host, ByteBuffer in, ByteBuffer out) {
        int n = in.get() & 0xff;
        boolean underList = false;
        for (int i = 0; i < n; i++) underList |= in.get() != 0;
        out.put(LifecycleOps.flag(underList));
        return BfAbi.ST_OK;
    }

    private boolean isMarker(Object view, boolean textView) {
        return view != null
                && ((textView && adLabel(views.text(view))) || adLabel(views.contentDescription(view)));
    }

    /** MT_AD_LABEL: the text, trimmed and in any case, is an ad label. */
    private static boolean adLabel(CharSequence text) {
        if (text == null) return false;
        String value = text.toString().trim().toLowerCase(Locale.ROOT);
        for (String label : CoreTables.AD_LABELS) {
            if (label.toLowerCase(Locale.ROOT).equals(value)) return true;
        }
        return false;
    }

    private static boolean contains(String[] table, String name) {
        for (String entry : table) {
            if (entry.equals(name)) return true;
        }
        return false;
    }
}
