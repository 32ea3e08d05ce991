package my.github.MrxSiN.threadshideads.settings;

import android.content.Context;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import my.github.MrxSiN.threadshideads.bridge.Policy;

public final class FoundCache {
    private FoundCache() {}

    public static void init(Context context) {}

    public static String get(String key) { return null; }

    public static void put(String key, String value) {}

    public static int current() { return 0; }

    public static Class<?> type(String name, ClassLoader loader) { return null; }

    public static Method method(String description, ClassLoader loader) { return null; }

    public static Member[] members(Policy policy, String key, ClassLoader loader) { return null; }

    public static String describe(Member... members) { return ""; }
}
