/*
 * Collapses the feed card around a sponsored label and restores it when a recycled card is bound
 * again. hide asks the policy whether the label is a marker, walks the label's ancestors to pick
 * the card, and then collapses the card, collapses only the label, or schedules a retry. A retry
 * runs once the view is attached or about to draw. collapse records the original visibility and
 * height in HiddenViewRegistry, and restoreMarkedAncestor uses that record to undo it.
 */
package my.github.MrxSiN.threadshideads.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleStats;

public final class FeedItemHider {
    /**
     * Tracks labels with a retry already scheduled; weak keys let a label that is collected before
     * its retry runs leave no entry behind.
     */
    private static final Map<View, Boolean> PENDING_RETRIES = Collections.synchronizedMap(new WeakHashMap<>());

    private FeedItemHider() {
    }

    public static void hide(Policy policy, View sponsoredLabel) {
        hide(policy, sponsoredLabel, 0);
    }

    private static void hide(Policy policy, View label, int retryCount) {
        boolean sponsored = policy.uiMarker(label, label instanceof TextView);
        View card = sponsored ? findFeedCard(policy, label) : null;
        // action[0] picks the step: HIDE_CARD collapses the card, HIDE_RETRY schedules a retry with
        // action[1] as the next count, HIDE_LABEL collapses only the label, and anything else does
        // nothing.
        int[] action = policy.uiHide(sponsored, card != null, retryCount, false);
        // If no retry could be scheduled, the policy is asked again with its last argument true,
        // so it can choose a fallback instead of another retry.
        if (action[0] == Policy.HIDE_RETRY && !retryWhenHierarchyIsReady(policy, label, action[1])) {
            action = policy.uiHide(sponsored, false, retryCount, true);
        }
        if (action[0] == Policy.HIDE_CARD) {
            collapse(card, label);
            ModuleStats.recordUiCollapse("feed item " + card.getClass().getName());
        } else if (action[0] == Policy.HIDE_LABEL) {
            collapse(label, label);
            ModuleStats.recordUiCollapse("label-only fallback");
        }
    }

    private static View findFeedCard(Policy policy, View label) {
        DisplayMetrics metrics = label.getResources().getDisplayMetrics();
        int max = ViewTrees.maxAncestorDepth;
        View[] nodes = new View[max];
        boolean[] listContainer = new boolean[max];
        boolean[] windowRoot = new boolean[max];
        int[] w = new int[max];
        int[] h = new int[max];
        View rootView = label.getRootView();
        View cur = label;
        int d = 0;
        // Records up to maxAncestorDepth parents, nearest first, with the policy's class flags and
        // each parent's size. The policy returns an index into these arrays.
        while (d < max && (cur = ViewTrees.parentOf(cur)) != null) {
            boolean[] viewClass = policy.uiViewClass(cur);
            nodes[d] = cur;
            listContainer[d] = viewClass[0];
            // The root view is always flagged in windowRoot, whatever uiViewClass says about it.
            windowRoot[d] = cur == rootView || viewClass[1];
            w[d] = cur.getWidth();
            h[d] = cur.getHeight();
            d++;
        }
        int index = policy.uiCard(
                trim(listContainer, d), trim(windowRoot, d), trim(w, d), trim(h, d),
                metrics.widthPixels, metrics.heightPixels, metrics.density);
        // An index of d or more means no card; for example, with three ancestors found, index 3
        // gives null.
        return index < d ? nodes[index] : null;
    }

    private static boolean retryWhenHierarchyIsReady(Policy policy, View label, int nextRetry) {
        // A second request for a label that already has a retry pending returns true without
        // adding another listener, so it still counts as scheduled.
        if (PENDING_RETRIES.put(label, Boolean.TRUE) != null) return true;
        if (!ViewTrees.isAttached(label)) {
            // A detached label waits for attachment; the listener removes itself and clears the
            // pending entry before hide runs again.
            label.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    PENDING_RETRIES.remove(view);
                    hide(policy, view, nextRetry);
                }
                @Override public void onViewDetachedFromWindow(View view) {
                }
            });
            return true;
        }
        ViewTreeObserver observer = label.getViewTreeObserver();
        // A dead observer can't take a listener, so the entry is cleared and false lets hide ask
        // for a fallback.
        if (!observer.isAlive()) {
            PENDING_RETRIES.remove(label);
            return false;
        }
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The observer is fetched again because the one used at registration may no longer
                // be alive; returning true lets the frame draw.
                ViewTreeObserver currentObserver = label.getViewTreeObserver();
                if (currentObserver.isAlive()) currentObserver.removeOnPreDrawListener(this);
                PENDING_RETRIES.remove(label);
                hide(policy, label, nextRetry);
                return true;
            }
        });
        return true;
    }

    private static void collapse(View view, View marker) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Integer.MIN_VALUE stands for a view without layout params; restore then leaves its
        // height alone.
        HiddenViewRegistry.rememberIfAbsent(
                view,
                view.getVisibility(),
                params == null ? Integer.MIN_VALUE : params.height,
                marker);
        if (params != null && params.height != 0) {
            params.height = 0;
            view.setLayoutParams(params);
        }
        view.setVisibility(View.GONE);
        view.requestLayout();
    }

    /**
     * Walks from bindRoot up to maxAncestorDepth levels and stops at the first view with saved
     * state. That view is restored only if uiRestore agrees, given wasHiddenBy(bindRoot) and
     * whether uiScan still finds a marker.
     */
    public static void restoreMarkedAncestor(Policy policy, View bindRoot) {
        View cur = bindRoot;
        int depth = 0;
        while (depth < ViewTrees.maxAncestorDepth) {
            HiddenViewRegistry.SavedViewState state = HiddenViewRegistry.get(cur);
            if (state != null) {
                boolean marker = policy.uiScan(cur, true) != null;
                if (policy.uiRestore(state.wasHiddenBy(bindRoot), marker)) restore(cur, state);
                return;
            }
            if ((cur = ViewTrees.parentOf(cur)) == null) return;
            depth++;
        }
    }

    private static void restore(View view, HiddenViewRegistry.SavedViewState state) {
        // The registry entry is dropped first, so a later collapse can record fresh state for the
        // view.
        HiddenViewRegistry.forget(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && state.originalHeight != Integer.MIN_VALUE) {
            params.height = state.originalHeight;
            view.setLayoutParams(params);
        }
        view.setVisibility(state.originalVisibility);
        view.requestLayout();
        ModuleLog.log("Restored recycled feed item after sponsored marker was rebound");
    }

    /**
     * Copies only the len filled slots, so the policy gets arrays sized to the ancestors actually
     * found.
     */
    private static boolean[] trim(boolean[] src, int len) {
        boolean[] out = new boolean[len];
        System.arraycopy(src, 0, out, 0, len);
        return out;
    }

    private static int[] trim(int[] src, int len) {
        int[] out = new int[len];
        System.arraycopy(src, 0, out, 0, len);
        return out;
    }
}
