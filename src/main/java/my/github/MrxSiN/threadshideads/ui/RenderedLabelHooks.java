/*
 * Hooks every TextView.setText, View.setContentDescription and ViewGroup.addView overload so that,
 * after each call completes, the Policy can judge the view. Label changes post a hide or restore
 * of the feed item through FeedItemHider, and view additions under qualifying containers post one
 * subtree scan per added view. All deferred work runs later through View.post, and the hooks are
 * installed once per process.
 */
package my.github.MrxSiN.threadshideads.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

public final class RenderedLabelHooks {
    /**
     * Set by the first install call so the hooks are never registered twice.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /**
     * Weak keys let detached views be collected while a scan is pending; an entry means a scan is
     * already posted for that root.
     */
    private static final Map<View, Boolean> PENDING_SUBTREE_SCANS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RenderedLabelHooks() {
    }

    public static void install(Policy p) {
        // Only the first caller's Policy is used; later calls return without reconfiguring.
        if (!INSTALLED.compareAndSet(false, true)) return;
        ViewTrees.configure(p);

        hookAll(TextView.class, "setText", c -> {
            // Proceeding first means the policy sees the new label, and the original return value
            // is passed back unchanged.
            Object result = c.proceed();
            onLabelChanged(p, (View) c.getThisObject(), false);
            return result;
        });

        hookAll(View.class, "setContentDescription", c -> {
            Object result = c.proceed();
            onLabelChanged(p, (View) c.getThisObject(), true);
            return result;
        });

        hookAll(ViewGroup.class, "addView", c -> {
            Object result = c.proceed();
            // The policy decides from the container's ancestor chain; only the first View argument
            // is scanned, since addView overloads take one child.
            if (p.uiAddView(ViewTrees.listContainerChain(p, (ViewGroup) c.getThisObject()))) {
                for (Object arg : c.getArgs()) {
                    if (arg instanceof View) {
                        scheduleSubtreeScan(p, (View) arg);
                        break;
                    }
                }
            }
            return result;
        });

        ModuleLog.log("Installed rendered-label and attached-view fallbacks");
    }

    private static void hookAll(Class<?> owner, String name, XposedInterface.Hooker hooker) {
        // getDeclaredMethods matches every overload declared on that exact class, but not
        // inherited or subclass overrides.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                ModuleRuntime.hook(method, "ui:" + method.toGenericString(), hooker);
            }
        }
    }

    private static void onLabelChanged(Policy p, final View v, boolean description) {
        // A result of UI_HIDE means hide; any other value is treated as a possible restore.
        if (p.uiTextEvent(description, v) == Policy.UI_HIDE) {
            scheduleHide(p, v);
        } else {
            scheduleRestore(p, v);
        }
    }

    private static void scheduleHide(final Policy p, final View marker) {
        // Posting defers the check until the current message finishes, so the label and tree are
        // settled.
        marker.post(new Runnable() {
            @Override public void run() {
                if (p.uiMarker(marker, marker instanceof TextView)) {
                    FeedItemHider.hide(p, marker);
                } else {
                    FeedItemHider.restoreMarkedAncestor(p, marker);
                }
            }
        });
    }

    /**
     * Only posts a restore check when the marker sits below a hidden view.
     */
    private static void scheduleRestore(final Policy p, final View marker) {
        if (!HiddenViewRegistry.hasHiddenAncestor(marker)) return;
        marker.post(new Runnable() {
            @Override public void run() {
                if (!p.uiMarker(marker, marker instanceof TextView)) {
                    FeedItemHider.restoreMarkedAncestor(p, marker);
                }
            }
        });
    }

    private static void scheduleSubtreeScan(final Policy p, final View root) {
        // put returns non-null when a scan is already queued, so repeated additions of one view
        // collapse into a single scan.
        if (PENDING_SUBTREE_SCANS.put(root, Boolean.TRUE) != null) return;
        root.post(new Runnable() {
            @Override public void run() {
                // Removed before scanning so a later addView can queue a fresh scan.
                PENDING_SUBTREE_SCANS.remove(root);
                Object candidate = p.uiScan(root, false);
                if (candidate instanceof View) FeedItemHider.hide(p, (View) candidate);
            }
        });
    }
}
