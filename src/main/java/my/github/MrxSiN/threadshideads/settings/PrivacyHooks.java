/*
 * Installs Xposed hooks that, while feature switches are on, overwrite the fields of the
 * advertising ID result object and replace analytics address strings. installAdId finds the result
 * class by a policy-supplied name and hooks all its constructors. installAnalytics reuses methods
 * stored in FoundCache when present; otherwise it searches the app's dex with DexKit for methods
 * that use policy strings, hooks one address builder and any default-address methods, then caches
 * them. Errors are logged, never thrown to the caller.
 */
package my.github.MrxSiN.threadshideads.settings;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/** Hooks that replace the advertising ID and the analytics address. */
public final class PrivacyHooks {

    /**
     * FoundCache key for the analytics methods; the stored order is builder first, then default
     * methods.
     */
    private static final String FOUND_ANALYTICS = "analytics";

    private PrivacyHooks() {
    }

    public static void installAdId(Policy policy, ClassLoader loader) {
        try {
            // Loaded without initialising; the policy vets the class shape before anything is
            // hooked.
            Class<?> cls = Class.forName(policy.featureString(BfAbi.FS_AD_ID_RESULT_CLASS), false, loader);
            if (!policy.adIdResult(cls)) {
                ModuleLog.log("Advertising ID result has an unknown shape; not changed");
                return;
            }
            Field value = null;
            Field disabled = null;
            // The last instance String field and the last boolean field win; if either is missing,
            // setAccessible below throws and the catch logs without any hook installed.
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == String.class) value = f;
                else if (f.getType() == boolean.class) disabled = f;
            }
            Field valueField = value;
            Field disabledField = disabled;
            valueField.setAccessible(true);
            disabledField.setAccessible(true);
            String zeroId = policy.featureString(BfAbi.FS_ZERO_AD_ID);
            // Every constructor is hooked so the fields are overwritten whichever constructor
            // builds the object.
            for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
                ModuleRuntime.hook(constructor, constructor.toGenericString() + "#adId",
                        new XposedInterface.Hooker() {
                            @Override
                            public Object intercept(XposedInterface.Chain chain) throws Throwable {
                                Object result = chain.proceed();
                                // proceed() runs first so the constructor body finishes before its
                                // fields are replaced; the switch is checked per call, so toggling
                                // it needs no reinstall.
                                if (!FeatureSwitches.on(BfAbi.FEATURE_REMOVE_AD_ID)) return result;
                                Object r = chain.getThisObject();
                                valueField.set(r, zeroId);
                                disabledField.setBoolean(r, true);
                                return result;
                            }
                        });
            }
            ModuleLog.log("Advertising ID filter installed on " + cls.getName());
        } catch (Throwable error) {
            ModuleLog.log("Advertising ID filter not installed: " + error);
        }
    }

    public static void installAnalytics(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        final String block = policy.featureString(BfAbi.FS_CLOSED_ADDRESS);
        final String host = policy.featureString(BfAbi.FS_DEFAULT_ANALYTICS_ADDRESS);
        int count = 0;
        try {
            // Relies on the layout written below: index 0 is the builder, every later member is a
            // default-address method.
            Member[] cached = FoundCache.members(policy, FOUND_ANALYTICS, loader);
            if (cached != null) {
                hookAnalyticsBuilder((Method) cached[0], block);
                for (int i = 1; i < cached.length; i++) {
                    hookAnalyticsDefault((Method) cached[i], host, block);
                }
                count = cached.length;
                ModuleLog.log("Analytics address hooks installed: " + count);
                return;
            }

        List<Member> hooked = new ArrayList<Member>();
        List<Method> builders = new ArrayList<Method>();
        // Candidates are methods that reference featureString(2) and featureString(3) as exact,
        // case-sensitive strings; each is then vetted by analyticsBuilder.
        List<MethodData> withMarkers = bridge.findMethod(FindMethod.create().matcher(
                MethodMatcher.create().usingStrings(Arrays.asList(
                        policy.featureString(BfAbi.FS_PIGEON_BATCH_MARKER), policy.featureString(BfAbi.FS_PIGEON_EVENTS_MARKER)), StringMatchType.Equals, false)));
        for (MethodData data : withMarkers) {
            Method method = resolve(data, loader);
            if (method != null && policy.analyticsBuilder(method)) builders.add(method);
        }
        // The policy decides from the candidate count whether to hook; on acceptance only the
        // first candidate is used.
        if (policy.analyticsDecision(builders.size())) {
            Method builder = builders.get(0);
            hookAnalyticsBuilder(builder, block);
            hooked.add(builder);
            count++;
        } else {
            ModuleLog.log("Analytics address builder not unique: " + builders.size());
        }

        // Second search: methods referencing the host literal itself, each hooked if
        // analyticsDefault accepts it.
        List<MethodData> defaults = bridge.findMethod(FindMethod.create().matcher(
                MethodMatcher.create().usingStrings(
                        Collections.singletonList(host), StringMatchType.Equals, false)));
        for (MethodData data : defaults) {
            Method method = resolve(data, loader);
            if (method == null || !policy.analyticsDefault(method)) continue;
            hookAnalyticsDefault(method, host, block);
            hooked.add(method);
            count++;
        }
        // Caches only when the builder was hooked, which puts it first, plus at least one default
        // method; for example builder plus two defaults stores three members, else the next start
        // searches again.
        if (!builders.isEmpty() && hooked.size() > 1 && hooked.get(0) == builders.get(0)) {
            FoundCache.put(FOUND_ANALYTICS,
                    FoundCache.describe(hooked.toArray(new Member[0])));
        }
        } catch (Throwable error) {
            ModuleLog.log("Analytics filter discovery failed: " + error);
        }
        ModuleLog.log("Analytics address hooks installed: " + count);
    }

    /**
     * The original method still runs; while switch 7 is on its result is discarded and replacement
     * returned instead.
     */
    private static void hookAnalyticsBuilder(Method method, final String replacement) {
        ModuleRuntime.hook(method, method.toGenericString() + "#analytics",
                new XposedInterface.Hooker() {
                    @Override
                    public Object intercept(XposedInterface.Chain chain) throws Throwable {
                        Object result = chain.proceed();
                        if (!FeatureSwitches.on(BfAbi.FEATURE_DISABLE_ANALYTICS)) return result;
                        return replacement;
                    }
                });
    }

    /**
     * Replaces only a result exactly equal to host, so other addresses pass through unchanged.
     */
    private static void hookAnalyticsDefault(Method method, final String host, final String block) {
        ModuleRuntime.hook(method, method.toGenericString() + "#analyticsDefault",
                new XposedInterface.Hooker() {
                    @Override
                    public Object intercept(XposedInterface.Chain chain) throws Throwable {
                        Object result = chain.proceed();
                        if (host.equals(result) && FeatureSwitches.on(BfAbi.FEATURE_DISABLE_ANALYTICS)) return block;
                        return result;
                    }
                });
    }

    /**
     * Constructors and methods that fail to resolve both give null, which callers skip.
     */
    static Method resolve(MethodData data, ClassLoader loader) {
        try {
            return data.isMethod() ? data.getMethodInstance(loader) : null;
        } catch (Throwable unresolved) {
            return null;
        }
    }
}
