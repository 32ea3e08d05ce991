/*
 * Members found by a DexKit search, kept in the app's SharedPreferences per app version so that a
 * later start can hook them without searching. init ties the stored entries to the app's version:
 * entries written for another version are dropped, so a new version starts empty and searches
 * again. A member is stored as text (describe) and read back by name through the app's class
 * loader (type, method, members); members hands out cached members only when rule FR_FOUND_CACHE
 * accepts the cache state and the resolution.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;

/** The found-member cache, one entry per key. */
public final class FoundCache {

    private static final String PREFERENCES = "threads_hide_ads_found";
    /** Holds the app version the entries were written for. */
    private static final String VERSION = "app_version";
    private static final String ENTRY_PREFIX = "found_";
    /** Separates members in a description; owner and member name are split by OWNER. */
    private static final String MEMBERS = "|";
    private static final char OWNER = '#';
    private static final String CONSTRUCTOR = "<init>";

    private static volatile SharedPreferences preferences;
    /** Whether the entries found at init were written for the app's current version. */
    private static volatile boolean current;
    private static volatile String version;

    private FoundCache() {}

    /**
     * Opens the cache for this process once; a later call keeps the first one's view of the
     * stored version. A null Context leaves the cache closed, so nothing is read or written.
     */
    public static synchronized void init(Context context) {
        if (context == null || preferences != null) return;
        SharedPreferences stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String running = appVersion(context);
        String written = stored.getString(VERSION, null);
        current = running != null && running.equals(written);
        if (!current) {
            if (written != null) {
                ModuleLog.log("Found cache emptied for app version " + running + " (was " + written + ")");
            }
            stored.edit().clear().putString(VERSION, running).apply();
        }
        version = running;
        preferences = stored;
    }

    /** The app's version name and code, or null when the package manager doesn't know it. */
    @SuppressWarnings("deprecation")
    private static String appVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "/" + info.versionCode;
        } catch (Throwable unknown) {
            return null;
        }
    }

    public static String get(String key) {
        SharedPreferences stored = preferences;
        return stored == null || key == null ? null : stored.getString(ENTRY_PREFIX + key, null);
    }

    /** Written only for a known version, so an entry is never taken for another version's. */
    public static void put(String key, String value) {
        SharedPreferences stored = preferences;
        if (stored != null && version != null) stored.edit().putString(ENTRY_PREFIX + key, value).apply();
    }

    /** 1 when the stored entries were written for the app's current version, else 0. */
    public static int current() {
        return current ? 1 : 0;
    }

    /** The class with this name in the app's loader, or null. */
    public static Class<?> type(String name, ClassLoader loader) {
        if (name == null || name.isEmpty()) return null;
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            case "void": return void.class;
            default:
                try {
                    return Class.forName(name, false, loader);
                } catch (Throwable missing) {
                    return null;
                }
        }
    }

    /** The one method a description names, or null. */
    public static Method method(String description, ClassLoader loader) {
        Member[] members = resolve(description, loader);
        return members != null && members.length == 1 && members[0] instanceof Method
                ? (Method) members[0] : null;
    }

    /**
     * The members stored under key, in the order they were described, or null unless they are
     * cached, current and resolvable as rule FR_FOUND_CACHE decides.
     */
    public static Member[] members(Policy policy, String key, ClassLoader loader) {
        Member[] members = resolve(get(key), loader);
        if (!policy.featureRule(BfAbi.FR_FOUND_CACHE, current(), members != null ? 1 : 0)) return null;
        ModuleLog.log("Found cache hit for app version " + version + ": " + key);
        return members;
    }

    /** Methods as owner#name(types), constructors as owner#<init>(types), fields as owner#name. */
    public static String describe(Member... members) {
        StringBuilder text = new StringBuilder();
        for (Member member : members) {
            if (text.length() > 0) text.append(MEMBERS);
            text.append(member.getDeclaringClass().getName()).append(OWNER)
                    .append(member instanceof Constructor ? CONSTRUCTOR : member.getName());
            Class<?>[] types = member instanceof Method ? ((Method) member).getParameterTypes()
                    : member instanceof Constructor ? ((Constructor<?>) member).getParameterTypes()
                    : null;
            if (types == null) continue;
            text.append('(');
            for (int i = 0; i < types.length; i++) {
                text.append(i == 0 ? "" : ",").append(types[i].getName());
            }
            text.append(')');
        }
        return text.toString();
    }

    /** Every member of a description, made accessible, or null when any one doesn't resolve. */
    private static Member[] resolve(String description, ClassLoader loader) {
        if (description == null || description.isEmpty()) return null;
        String[] entries = description.split("\\" + MEMBERS);
        Member[] members = new Member[entries.length];
        try {
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i];
                int owner = entry.indexOf(OWNER);
                int open = entry.indexOf('(', owner);
                Class<?> declaring = owner > 0 ? type(entry.substring(0, owner), loader) : null;
                if (declaring == null) return null;
                if (open < 0) {
                    members[i] = declaring.getDeclaredField(entry.substring(owner + 1));
                } else {
                    String list = entry.substring(open + 1, entry.length() - 1);
                    String[] names = list.isEmpty() ? new String[0] : list.split(",");
                    Class<?>[] types = new Class<?>[names.length];
                    for (int t = 0; t < names.length; t++) {
                        types[t] = type(names[t], loader);
                        if (types[t] == null) return null;
                    }
                    String name = entry.substring(owner + 1, open);
                    members[i] = CONSTRUCTOR.equals(name) ? declaring.getDeclaredConstructor(types)
                            : declaring.getDeclaredMethod(name, types);
                }
                ((AccessibleObject) members[i]).setAccessible(true);
            }
        } catch (ReflectiveOperationException | RuntimeException unresolved) {
            return null;
        }
        return members;
    }
}
