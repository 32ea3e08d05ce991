/*
 * Holds the framework interface passed to attach and routes hook installation and logging through
 * it. Every hook installed here is tagged with an id kept in a concurrent set, so owns can tell
 * this module's hooks from others. Logging is skipped until attach runs, but hook needs attach to
 * have happened first.
 */
package my.github.MrxSiN.threadshideads.core;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Executable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Module-owned framework lifecycle and hook ownership. */
public final class ModuleRuntime {

    private static final String TAG = "ThreadsHideAds";

    private static final Set<String> HOOK_IDS = ConcurrentHashMap.newKeySet();
    private static volatile XposedInterface framework;

    private ModuleRuntime() {}

    public static void attach(XposedInterface api) {
        framework = api;
    }

    public static void hook(
            Executable executable,
            String id,
            XposedInterface.Hooker hooker
    ) {
        framework.hook(executable).setId(id).intercept(hooker);
        // The id is recorded only after intercept returns, so a hook whose installation throws is
        // never reported as owned.
        HOOK_IDS.add(id);
    }

    public static boolean owns(String hookId) {
        return hookId != null && HOOK_IDS.contains(hookId);
    }

    static void log(String message, Throwable throwable) {
        XposedInterface api = framework;
        if (api != null) api.log(Log.INFO, TAG, message, throwable);
    }
}
