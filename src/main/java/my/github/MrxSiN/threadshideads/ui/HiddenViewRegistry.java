/*
 * Remembers the views FeedItemHider collapsed: each one's original visibility and height and the
 * marker view that hid it. Keys are weak, so a recycled view that the app drops takes its record
 * with it, and the marker is held weakly too, since it sits under the hidden view and would
 * otherwise keep its key alive. export and adopt hand the records to the next generation of a hot
 * reload; that generation is loaded in a new class loader, so the records travel as plain JDK
 * types: a WeakHashMap from the view to {visibility, height, WeakReference of the marker}.
 */
package my.github.MrxSiN.threadshideads.ui;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class HiddenViewRegistry {
    private static final Map<View, SavedViewState> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private HiddenViewRegistry() {}

    public static final class SavedViewState {
        public final int originalVisibility;
        public final int originalHeight;
        private final WeakReference<View> marker;

        SavedViewState(int originalVisibility, int originalHeight, View marker) {
            this.originalVisibility = originalVisibility;
            this.originalHeight = originalHeight;
            this.marker = new WeakReference<>(marker);
        }

        public boolean wasHiddenBy(View view) { return marker.get() == view; }
    }

    /** The records, in types both generations of a hot reload share. */
    public static Object export() {
        Map<View, Object[]> saved = new WeakHashMap<>();
        synchronized (STATES) {
            for (Map.Entry<View, SavedViewState> entry : STATES.entrySet()) {
                SavedViewState state = entry.getValue();
                saved.put(entry.getKey(), new Object[]{
                        state.originalVisibility, state.originalHeight, state.marker});
            }
        }
        return saved;
    }

    /** Takes over the records export gave; anything else is ignored. */
    public static void adopt(Object saved) {
        if (!(saved instanceof Map<?, ?>)) return;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) saved).entrySet()) {
            Object value = entry.getValue();
            if (!(entry.getKey() instanceof View) || !(value instanceof Object[])) continue;
            Object[] record = (Object[]) value;
            Object marker = record[2] instanceof Reference<?> ? ((Reference<?>) record[2]).get() : null;
            rememberIfAbsent((View) entry.getKey(), (Integer) record[0], (Integer) record[1],
                    marker instanceof View ? (View) marker : null);
        }
    }

    /** Keeps the first record of a view, so collapsing it again keeps its original state. */
    public static void rememberIfAbsent(View view, int visibility, int height, View marker) {
        STATES.putIfAbsent(view, new SavedViewState(visibility, height, marker));
    }

    public static SavedViewState get(View view) {
        return STATES.get(view);
    }

    public static void forget(View view) {
        STATES.remove(view);
    }

    /** Whether the view itself or one of its ancestors, as far as a restore climbs, is hidden. */
    public static boolean hasHiddenAncestor(View view) {
        if (STATES.isEmpty()) return false;
        View cur = view;
        for (int depth = 0; cur != null && depth < ViewTrees.maxAncestorDepth; depth++) {
            if (STATES.containsKey(cur)) return true;
            cur = ViewTrees.parentOf(cur);
        }
        return false;
    }
}
