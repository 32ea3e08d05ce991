/*
 * The user's switches, one per FEATURE_ index, kept in the app's SharedPreferences as one of
 * Policy's SWITCH_UNSET / SWITCH_OFF / SWITCH_ON. on asks the core, which answers a set switch as
 * stored and an unset one from its defaults. Without a Context (the load-package fallback) every
 * switch reads as unset. acted logs each distinct action once.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.Core;
import my.github.MrxSiN.threadshideads.core.ModuleLog;

/** Feature switches backed by the app's preferences. */
public final class FeatureSwitches {

    static final String PREFERENCES = "threads_hide_ads";
    private static final String KEY_PREFIX = "feature_";

    private static final Set<String> ACTED = ConcurrentHashMap.newKeySet();
    private static volatile SharedPreferences preferences;

    private FeatureSwitches() {}

    public static void init(Context context) {
        preferences = context == null ? null
                : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stored state of switch n. */
    static int state(int n) {
        SharedPreferences stored = preferences;
        return stored == null ? Policy.SWITCH_UNSET : stored.getInt(KEY_PREFIX + n, Policy.SWITCH_UNSET);
    }

    static void set(int n, int state) {
        SharedPreferences stored = preferences;
        if (stored != null) stored.edit().putInt(KEY_PREFIX + n, state).apply();
    }

    public static boolean on(int n) {
        Policy policy = Core.policy();
        return policy != null && policy.feature(n, state(n));
    }

    public static void acted(String action) {
        if (ACTED.add(action)) ModuleLog.log("Feature acted: " + action);
    }
}
