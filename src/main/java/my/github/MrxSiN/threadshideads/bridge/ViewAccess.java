/*
 * Declares only methods and no logic: implementers let the core read a view's text, content
 * description and children without depending on Android classes.
 */
package my.github.MrxSiN.threadshideads.bridge;

/** How the core reads views. */
public interface ViewAccess {
    boolean isTextView(Object view);
    CharSequence text(Object view);
    CharSequence contentDescription(Object view);
    int childCount(Object view);
    Object childAt(Object view, int index);
}
