/*
 * Holds walk limits taken from the Policy and small helpers for climbing the parent chain of a
 * view.
 */
package my.github.MrxSiN.threadshideads.ui;

import android.view.View;
import android.view.ViewParent;

import my.github.MrxSiN.threadshideads.bridge.Policy;

/** View-tree helpers for the UI hooks. */
final class ViewTrees {
    /**
     * These defaults apply until configure runs. They are volatile so the hook code reads values
     * written on another thread.
     */
    static volatile int listContainerWalk = 9;
    static volatile int maxAncestorDepth = 14;

    private ViewTrees() {
    }

    static void configure(Policy p) {
        int[] limits = p.limits();
        // Index 0 of the limits array is not read here.
        maxAncestorDepth = limits[1];
        listContainerWalk = limits[2];
    }

    static View parentOf(View v) {
        ViewParent parent = v.getParent();
        // Returns null at the tree root, whose parent is not a View, which ends ancestor walks.
        return parent instanceof View ? (View) parent : null;
    }

    static boolean isAttached(View v) {
        return v.getWindowToken() != null;
    }

    static boolean[] listContainerChain(Policy p, View start) {
        int limit = listContainerWalk;
        boolean[] values = new boolean[limit];
        View c = start;
        int n = 0;
        // Example: with a limit of 9 and a start view that has three View ancestors, n ends at 4
        // and out has four entries, starting with the start view.
        while (c != null && n < limit) {
            values[n++] = p.uiViewClass(c)[0];
            c = parentOf(c);
        }
        boolean[] out = new boolean[n];
        System.arraycopy(values, 0, out, 0, n);
        return out;
    }
}
