package my.github.MrxSiN.threadshideads.ui;

import android.view.View;

public final class HiddenViewRegistry {
    private HiddenViewRegistry() {}

    public static final class SavedViewState {
        public final int originalVisibility;
        public final int originalHeight;
        private final View marker;

        SavedViewState(int originalVisibility, int originalHeight, View marker) {
            this.originalVisibility = originalVisibility;
            this.originalHeight = originalHeight;
            this.marker = marker;
        }

        public boolean wasHiddenBy(View view) { return marker == view; }
    }

    public static Object export() { return null; }

    public static void adopt(Object saved) {}

    public static void rememberIfAbsent(View view, int visibility, int height, View marker) {}

    public static SavedViewState get(View view) { return null; }

    public static void forget(View view) {}

    public static boolean hasHiddenAncestor(View view) { return false; }
}
