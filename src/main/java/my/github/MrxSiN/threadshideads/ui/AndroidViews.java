/*
 * Adapts Android views to ViewAccess so callers working on plain Objects can read text, content
 * descriptions and children. Non-TextViews give null text, and non-ViewGroups give a child count
 * of -1, which sets them apart from an empty group's 0. contentDescription and childAt cast
 * directly, so callers must pass a View or a ViewGroup.
 */
package my.github.MrxSiN.threadshideads.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import my.github.MrxSiN.threadshideads.bridge.ViewAccess;

/** ViewAccess 的 Android 实现。 */
public final class AndroidViews implements ViewAccess {

    @Override
    public boolean isTextView(Object view) {
        return view instanceof TextView;
    }

    @Override
    public CharSequence text(Object view) {
        return view instanceof TextView ? ((TextView) view).getText() : null;
    }

    @Override
    public CharSequence contentDescription(Object view) {
        return ((View) view).getContentDescription();
    }

    @Override
    public int childCount(Object view) {
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : -1;
    }

    @Override
    public Object childAt(Object view, int index) {
        return ((ViewGroup) view).getChildAt(index);
    }
}
