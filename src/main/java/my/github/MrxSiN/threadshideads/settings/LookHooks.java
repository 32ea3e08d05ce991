/*
 * Finds app methods and a color class by their bytecode shape with DexKit, hooks them through
 * ModuleRuntime, and records each target in FoundCache so that later starts can hook straight from
 * the cache in installFound. Each install* scan must pass a numbered Policy rule on its candidate
 * count before its hook* method runs. The hook* methods serve both paths and use the INSTALLED key
 * set so that a key is hooked at most once. Hook bodies check a FeatureSwitches number on every
 * call, so a switch takes effect without unhooking. Colors are longs with ARGB in the upper 32
 * bits.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.FindField;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.FieldMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Look-related hooks: exact post times, largest photo size, pure black colors and window,
 * the ghost post row and held video starts.
 */
public final class LookHooks {

    /**
     * Each key names both the FoundCache entry and the INSTALLED slot for one hook.
     */
    private static final String COLOR_SCHEME = "color_scheme";
    /**
     * Palette colors keep ARGB in the high 32 bits of a long, so parsed hex values are shifted
     * left by this much and shifted back to read channels.
     */
    private static final int COLOR_SHIFT = 32;
    private static final String EXACT_TIME = "exact_time";
    private static final String GHOST_TRAY = "ghost_tray";
    private static final String IMAGE_CHOOSER = "image_chooser";
    /**
     * Lower bound on constructor parameters for a class to count as a color scheme; the DexKit
     * query uses 20 to 255 and colorConstructor applies the same minimum.
     */
    private static final int SCHEME_LEAST_COLORS = 20;
    private static final String VIDEO_START = "video_start";
    /**
     * Zero means not loaded yet; blacken fills both from policy strings on first use, so they stay
     * zero until then.
     */
    private static volatile long blackColor;
    private static volatile long darkColor;
    /**
     * Concurrent set of installed hook keys; add returning false is what stops a second hook on
     * the same key.
     */
    private static final Set<String> INSTALLED = ConcurrentHashMap.newKeySet();

    private LookHooks() {}

    /** Installs the hooks whose targets are already in the found cache. */
    public static void installFound(Policy policy, Context context, ClassLoader loader) {
        // The cache must be initialised before any get below reads from it.
        FoundCache.init(context);
        Method formatter = FoundCache.method(FoundCache.get(EXACT_TIME), loader);
        if (cached(policy, formatter != null)) hookExactTimes(formatter, EXACT_TIME);
        Method chooser = FoundCache.method(FoundCache.get(IMAGE_CHOOSER), loader);
        if (cached(policy, chooser != null)) hookImageQuality(policy, chooser, IMAGE_CHOOSER);
        Class<?> palette = FoundCache.type(FoundCache.get(COLOR_SCHEME), loader);
        if (cached(policy, palette != null)) hookPureBlack(policy, palette, COLOR_SCHEME);
        Method ghostPost = FoundCache.method(FoundCache.get(GHOST_TRAY), loader);
        if (cached(policy, ghostPost != null)) hookGhostTray(policy, ghostPost, GHOST_TRAY);
        Method videoStart = FoundCache.method(FoundCache.get(VIDEO_START), loader);
        // Only the method is cached, so the name field is derived again from its declaring class;
        // a missing method leaves it null and the rule sees 0.
        Field nameField = videoStart == null ? null : onlyStringField(videoStart.getDeclaringClass());
        if (cached(policy, nameField != null)) hookVideoStart(policy, videoStart, nameField, VIDEO_START);
    }

    /**
     * Passes the current cache state and 1 or 0 for whether the cached target resolved, letting
     * rule 13 decide whether to hook from the cache.
     */
    private static boolean cached(Policy policy, boolean resolved) {
        return policy.featureRule(BfAbi.FR_FOUND_CACHE, FoundCache.current(), resolved ? 1 : 0);
    }

    public static void installVideoStart(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        // Skips the DexKit scan when the hook is already in place, whether it came from the cache
        // or from an earlier scan.
        if (INSTALLED.contains(VIDEO_START)) return;
        try {
            List<Method> resolved = new ArrayList<>();
            for (MethodData found : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .paramTypes("boolean", "boolean")
                            .returnType("void")
                            .addInvoke(MethodMatcher.create().name(policy.featureString(BfAbi.FS_PLAYER_SOURCE))))
                )) {
                // Candidates that fail to resolve are dropped, so the count below covers only
                // loadable methods.
                Method method = PrivacyHooks.resolve(found, loader);
                if (method != null) resolved.add(method);
            }
            // Three anchors: the shape, the invoke, and the single String field of the declaring class.
            Field nameField = resolved.size() == 1 ? onlyStringField(resolved.get(0).getDeclaringClass()) : null;
            // The field is looked up only for a single candidate; with 0 or 2 candidates rule 14
            // gets nameField 0.
            if (!policy.featureRule(BfAbi.FR_VIDEO_START, resolved.size(), nameField != null ? 1 : 0)) {
                ModuleLog.log("Video start not unique: " + resolved.size() + ", name field " + (nameField != null));
                return;
            }
            // The cache is written only after the hook call returns; a throw goes to the catch and
            // leaves the cache unchanged.
            hookVideoStart(policy, resolved.get(0), nameField, VIDEO_START);
            FoundCache.put(VIDEO_START, FoundCache.describe(resolved.get(0)));
        } catch (Throwable t) {
            ModuleLog.log("Video start hook not installed: " + t);
        }
    }

    private static void hookVideoStart(Policy policy, Method method, Field nameField, String key) {
        // An existing key means this method or an earlier path already hooked it.
        if (!INSTALLED.add(key)) return;
        String name = policy.featureString(BfAbi.FS_MEDIA_VIEWER);
        ModuleRuntime.hook(method, method.toGenericString() + "#videoStart", chain -> {
            // Rule 15 gets 1, the first boolean argument, and whether this instance's name field
            // equals the policy name, read on every call through the field made accessible in
            // onlyStringField.
            if (!FeatureSwitches.on(BfAbi.FEATURE_DISABLE_AUTOPLAY) || //
                    !policy.featureRule(BfAbi.FR_HOLD_VIDEO,
                            1, (Boolean) chain.getArgs().get(0) ? 1 : 0, name.equals(nameField.get(chain.getThisObject())) ? 1 : 0)) {
                return chain.proceed();
            }
            Object[] args = chain.getArgs().toArray();
            // Only the first boolean is forced to false; the second argument and the receiver are
            // passed through unchanged.
            args[0] = false;
            FeatureSwitches.acted("video held");
            return chain.proceed(args);
        });
        ModuleLog.log("Video start hook installed on " + method);
    }

    /** The one non-static String field of the class, or null (none, or more than one). */
    private static Field onlyStringField(Class<?> klass) {
        // Only instance String fields count; static ones are ignored.
        Field found = null;
        for (Field field : klass.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                // A second match makes the result null, so the field is accepted only when it is
                // the sole one.
                if (found != null) return null;
                found = field;
            }
        }
        // Made accessible here because the video hook reads it reflectively on each call.
        if (found != null) found.setAccessible(true);
        return found;
    }

    public static void installExactTimes(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        if (INSTALLED.contains(EXACT_TIME)) return;
        try {
            List<Method> resolved = new ArrayList<>();
            for (MethodData found : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .paramTypes(Context.class.getName(), "double")
                            .returnType(String.class.getName())
                            .addInvoke(policy.featureString(BfAbi.FS_DATE_FROM_MILLIS)))
                )) {
                Method method = PrivacyHooks.resolve(found, loader);
                if (method != null) resolved.add(method);
            }
            // Rule 8 gets the candidate count and 1 only when there is exactly one candidate and
            // it is static.
            if (!policy.featureRule(BfAbi.FR_EXACT_TIME, resolved.size(),
                    resolved.size() == 1 && Modifier.isStatic(resolved.get(0).getModifiers()) ? 1 : 0)) {
                ModuleLog.log("Post time formatter not unique: " + resolved.size());
                return;
            }
            hookExactTimes(resolved.get(0), EXACT_TIME);
            FoundCache.put(EXACT_TIME, FoundCache.describe(resolved.get(0)));
        } catch (Throwable t) {
            ModuleLog.log("Exact post time hook not installed: " + t);
        }
    }

    private static void hookExactTimes(Method method, String key) {
        if (!INSTALLED.add(key)) return;
        ModuleRuntime.hook(method, method.toGenericString() + "#exactTime", chain -> {
            if (!FeatureSwitches.on(BfAbi.FEATURE_EXACT_TIMESTAMPS)) return chain.proceed();
            Context context = (Context) chain.getArgs().get(0);
            // The second argument is seconds as a double and Date wants milliseconds; for example
            // 1.5 becomes 1500, and the fraction below one millisecond is cut off by the cast.
            Date date = new Date((long) ((double) chain.getArgs().get(1) * 1000));
            FeatureSwitches.acted("exact post time");
            // The original method never runs; its string is replaced by the locale's medium date
            // and its time format joined by a space.
            return DateFormat.getMediumDateFormat(context).format(date) + " "
                    + DateFormat.getTimeFormat(context).format(date);
        });
        ModuleLog.log("Exact post time hook installed on " + method);
    }

    public static void installImageQuality(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        if (INSTALLED.contains(IMAGE_CHOOSER)) return;
        try {
            List<Method> resolved = new ArrayList<>();
            // Matches methods taking (Integer, List, int) that return the type named by policy
            // string 21.
            for (MethodData found : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .paramTypes(Integer.class.getName(), List.class.getName(), "int")
                            .returnType(policy.featureString(BfAbi.FS_IMAGE_URL)))
                )) {
                Method method = PrivacyHooks.resolve(found, loader);
                if (method != null) resolved.add(method);
            }
            if (!policy.featureRule(BfAbi.FR_IMAGE_CHOOSER, resolved.size(),
                    resolved.size() == 1 && Modifier.isStatic(resolved.get(0).getModifiers()) ? 1 : 0)) {
                ModuleLog.log("Photo chooser not unique: " + resolved.size());
                return;
            }
            hookImageQuality(policy, resolved.get(0), IMAGE_CHOOSER);
            FoundCache.put(IMAGE_CHOOSER, FoundCache.describe(resolved.get(0)));
        } catch (Throwable t) {
            ModuleLog.log("Photo size hook not installed: " + t);
        }
    }

    private static void hookImageQuality(Policy policy, Method method, String key) {
        if (!INSTALLED.add(key)) return;
        // Parsed once at hook time, so a non-numeric policy string throws here, before any hook is
        // set.
        int max = Integer.parseInt(policy.featureString(BfAbi.FS_IMAGE_TARGET_WIDTH));
        ModuleRuntime.hook(method, method.toGenericString() + "#imageQuality", chain -> {
            if (!FeatureSwitches.on(BfAbi.FEATURE_MAX_IMAGE_QUALITY) || //
                    (int) chain.getArgs().get(2) >= max) {
                return chain.proceed();
            }
            Object[] args = chain.getArgs().toArray();
            args[2] = max;
            FeatureSwitches.acted("largest photo size picked");
            return chain.proceed(args);
        });
        ModuleLog.log("Photo size hook installed on " + method);
    }

    public static void installPureBlack(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        if (INSTALLED.contains(COLOR_SCHEME)) return;
        try {
            List<Class<?>> palettes = new ArrayList<>();
            // A broad first pass over classes with a constructor of 20 to 255 parameters;
            // colorConstructor then requires that all of them be long.
            for (ClassData found : bridge.findClass(FindClass.create()
                    .matcher(ClassMatcher.create()
                            .addMethod(MethodMatcher.create().name("<init>").paramCount(SCHEME_LEAST_COLORS, 255)))
                )) {
                Class<?> type = found.getInstance(loader);
                if (colorConstructor(type) != null) palettes.add(type);
            }
            // The rule sees only the count; on success the first palette in DexKit's order is
            // used.
            if (!policy.featureRule(BfAbi.FR_PURE_BLACK_SCHEME, palettes.size())) {
                ModuleLog.log("Color scheme not unique: " + palettes.size());
                return;
            }
            Class<?> palette = palettes.get(0);
            List<Field> fields = hookPureBlack(policy, palette, COLOR_SCHEME);
            // A type is cached by its class name, unlike the methods, which are stored through
            // FoundCache.describe.
            FoundCache.put(COLOR_SCHEME, palette.getName());
            // Palettes created before the hook live in static fields; blacken those directly.
            for (FieldData found : bridge.findField(FindField.create()
                    .matcher(FieldMatcher.create().type(palette.getName()).modifiers(Modifier.STATIC)))) {
                // Each static field holding the palette type is read with a null receiver; blacken
                // returns at once on a null value.
                Field field = found.getFieldInstance(loader);
                field.setAccessible(true);
                // The field list from hookPureBlack is reused even if the constructor hook was
                // already installed, because it is built before the INSTALLED check.
                blacken(policy, field.get(null), fields);
            }
        } catch (Throwable t) {
            ModuleLog.log("Pure black hook not installed: " + t);
        }
    }

    private static List<Field> hookPureBlack(Policy policy, Class<?> palette, String key) {
        List<Field> fields = new ArrayList<>();
        for (Field field : palette.getDeclaredFields()) {
            // Only instance long fields are treated as colors; other fields are skipped.
            if (field.getType() != long.class || Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        Constructor<?> constructor = colorConstructor(palette);
        // Without an all-long constructor nothing is hooked, but the field list is still returned
        // for blackening existing instances.
        if (constructor == null || !INSTALLED.add(key)) return fields;
        ModuleRuntime.hook(constructor, constructor.toGenericString() + "#pureBlack", chain -> {
            // The original constructor runs first, so the color fields are set before blacken
            // reads and rewrites them.
            Object result = chain.proceed();
            blacken(policy, chain.getThisObject(), fields);
            return result;
        });
        ModuleLog.log("Pure black hook installed on " + palette.getName());
        return fields;
    }

    /** Paints activity window backgrounds black in night mode when the policy rule allows it. */
    public static void installPureBlackWindow(Policy policy) {
        try {
            // Parsed as a long and then narrowed, because eight hex digits with the top bit set
            // are out of int range for Integer.parseInt while the cast keeps the same 32 bits.
            int black = (int) Long.parseLong(policy.featureString(BfAbi.FS_PURE_BLACK), 16);
            // The base Activity.onCreate is hooked, so this runs after onCreate of every activity
            // that calls through to it.
            Method onCreate = Activity.class.getDeclaredMethod("onCreate", Bundle.class);
            ModuleRuntime.hook(onCreate, onCreate.toGenericString() + "#pureBlack", chain -> {
                Object result = chain.proceed();
                Activity activity = (Activity) chain.getThisObject();
                // The night bit is read from the activity's current configuration on each
                // creation, so a day-mode activity gets dark 0.
                int dark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
                // Rule 11 is the same rule blacken uses, here with switch 15 as its first input
                // and night mode as its third.
                if (policy.featureRule(BfAbi.FR_PURE_BLACK_COLOR, FeatureSwitches.on(BfAbi.FEATURE_PURE_BLACK) ? 1 : 0, 1, dark)) {
                    activity.getWindow().setBackgroundDrawable(new ColorDrawable(black));
                    FeatureSwitches.acted("window made black");
                }
                return result;
            });
        } catch (Throwable t) {
            ModuleLog.log("Pure black window not installed: " + t);
        }
    }

    public static void installGhostTray(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        if (INSTALLED.contains(GHOST_TRAY)) return;
        try {
            // The policy row key is used both to find the holder methods and, in hookGhostTray, to
            // pick which add calls to skip.
            String key = policy.featureString(BfAbi.FS_GHOST_TRAY_KEY);
            // Holders use the row key; the adders they invoke with the expected shape are collected.
            List<MethodData> trays = bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create().usingStrings(Collections.singletonList(key),
                            StringMatchType.Equals, false).returnType(Object.class.getName())));
            // Keyed by generic signature so that one adder invoked from several holders counts
            // once; LinkedHashMap keeps discovery order.
            Map<String, Method> byGeneric = new LinkedHashMap<>();
            for (MethodData tray : trays) {
                for (MethodData invoke : tray.getInvokes()) {
                    // Keeps only invoked methods shaped (Object, String, String, Function3) that
                    // return void.
                    if (invoke.getParamTypeNames().equals(Arrays.asList(Object.class.getName(),
                                    String.class.getName(), String.class.getName(), "kotlin.jvm.functions.Function3"))
                            && "void".equals(invoke.getReturnTypeName())) {
                        Method method = PrivacyHooks.resolve(invoke, loader);
                        if (method != null) byGeneric.put(method.toGenericString(), method);
                    }
                }
            }
            // Rule 12 sees both the number of holders and the number of distinct adders.
            if (!policy.featureRule(BfAbi.FR_GHOST_TRAY, trays.size(), byGeneric.size())) {
                ModuleLog.log("Ghost post row not unique: holders=" + trays.size() + ", adders=" + byGeneric.size());
                return;
            }
            // The first adder in discovery order is hooked.
            Method adder = byGeneric.values().iterator().next();
            hookGhostTray(policy, adder, GHOST_TRAY);
            FoundCache.put(GHOST_TRAY, FoundCache.describe(adder));
        } catch (Throwable t) {
            ModuleLog.log("Ghost post row hook not installed: " + t);
        }
    }

    private static void hookGhostTray(Policy policy, Method adder, String slotKey) {
        if (!INSTALLED.add(slotKey)) return;
        String key = policy.featureString(BfAbi.FS_GHOST_TRAY_KEY);
        // Skips the add call for the ghost post row key.
        ModuleRuntime.hook(adder, adder.toGenericString() + "#ghostTray", chain -> {
            // The key is on the left of equals, so a null first argument simply proceeds.
            if (key.equals(chain.getArgs().get(0)) && FeatureSwitches.on(BfAbi.FEATURE_HIDE_GHOST_BUBBLES)) {
                FeatureSwitches.acted("ghost post row left out");
                // The adder returns void, so returning null skips the add without changing what
                // the caller gets.
                return null;
            }
            return chain.proceed();
        });
        ModuleLog.log("Ghost post row hook installed on " + adder);
    }

    /** The constructor taking at least SCHEME_LEAST_COLORS parameters, all of them long. */
    private static Constructor<?> colorConstructor(Class<?> klass) {
        // The first all-long constructor found wins; the order of getDeclaredConstructors is not
        // defined.
        for (Constructor<?> constructor : klass.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            boolean colors = params.length >= SCHEME_LEAST_COLORS;
            // Any non-long parameter clears the flag, and a short list fails before this loop
            // runs.
            for (Class<?> param : params) colors &= param == long.class;
            if (colors) return constructor;
        }
        return null;
    }

    /**
     * Replaces the dark background color with black in a palette that holds it and whose
     * opaque colors are mostly dark.
     */
    private static void blacken(Policy policy, Object palette, List<Field> fields) throws IllegalAccessException {
        // Switch 15 is checked on each call, so palettes built while it is off keep their colors.
        if (palette == null || !FeatureSwitches.on(BfAbi.FEATURE_PURE_BLACK)) return;
        long dark = darkColor;
        long black = blackColor;
        // Both colors are parsed and stored together, black first, so a thread that sees the dark
        // color also sees the black one; with the shift, a hex value like FF123456 becomes
        // 0xFF12345600000000.
        if (dark == 0) {
            black = Long.parseLong(policy.featureString(BfAbi.FS_PURE_BLACK), 16) << COLOR_SHIFT;
            blackColor = black;
            dark = Long.parseLong(policy.featureString(BfAbi.FS_DARK_BACKGROUND), 16) << COLOR_SHIFT;
            darkColor = dark;
        }
        boolean hasDark = false;
        int darkCount = 0;
        int brightCount = 0;
        for (Field field : fields) {
            long value = field.getLong(palette);
            // Matching the dark color takes equality of the whole long, including the low 32 bits,
            // which the shifted value keeps at zero.
            hasDark |= value == dark;
            long argb = value >>> COLOR_SHIFT;
            // The top byte of the long is the alpha, so only fully opaque colors are counted.
            if ((value >>> 56) != 0xFF) continue; // only opaque colors count
            // The sum of red, green and blue ranges from 0 to 765; 0x180 is 384, so a gray of 0x20
            // per channel (sum 96) counts as dark and white (765) as bright.
            int luminance = (int) ((argb >> 16) & 0xFF) + (int) ((argb >> 8) & 0xFF) + (int) (argb & 0xFF);
            if (luminance < 0x180) darkCount++;
            else brightCount++;
        }
        // Black is applied only when the dark color is present and rule 11 gets 1 for more dark
        // than bright opaque colors; a tie counts as not dark.
        if (hasDark && policy.featureRule(BfAbi.FR_PURE_BLACK_COLOR, 1, 1, darkCount > brightCount ? 1 : 0)) {
            // Every field equal to the dark color is replaced, not just the first one.
            for (Field field : fields) if (field.getLong(palette) == dark) field.setLong(palette, black);
            FeatureSwitches.acted("dark background made black");
        }
    }
}
