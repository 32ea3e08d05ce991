/*
 * Installs replacement hooks on feed-model methods handed in from elsewhere, each keyed by the
 * method's generic signature plus a kind suffix, so one static set lets a method be hooked once
 * per kind across all instances. List boundaries pass a ChainCallFrame through Policy before and
 * after the real call, and the returned reports become removal and failure statistics. Ad
 * predicates and loaders are short-circuited to false or kotlin.Unit, while single-item writes and
 * inserts ask keepOut, which combines the suggestion check, switch 0, the Policy heuristic and the
 * optional native check set by useNativeAdCheck.
 */
package my.github.MrxSiN.threadshideads.hook;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;
import my.github.MrxSiN.threadshideads.core.ModuleStats;
import my.github.MrxSiN.threadshideads.settings.FeatureSwitches;
import my.github.MrxSiN.threadshideads.settings.SuggestionHooks;

/**
 * Installs the hooks that keep ads and suggested accounts out of Threads'
 * feed models, each method at most once.
 */
public final class FeedModelHooks {

    /**
     * Shared by every instance and safe for concurrent adds; add returning false is what turns
     * each repeat install into a no-op.
     */
    private static final Set<String> HOOKED_METHODS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Policy policy;
    /**
     * Volatile because hook callbacks read these on other threads; nativeAd copies both to locals
     * so a concurrent update can't change one between the null check and the call.
     */
    private volatile Method nativeMediaGetter;
    private volatile Method nativeCheck;

    public FeedModelHooks(Policy policy) {
        this.policy = policy;
    }

    public static int installedHookCount() {
        return HOOKED_METHODS.size();
    }

    public static boolean hasInstalledHooks() {
        return !HOOKED_METHODS.isEmpty();
    }

    public boolean hookListBoundary(Method method) {
        // The suffix keeps hook kinds apart, so one method could be hooked as both a list boundary
        // and another kind.
        String hookId = method.toGenericString() + "#list";
        if (!HOOKED_METHODS.add(hookId)) return false;
        Class<?>[] parameterTypes = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        ModuleRuntime.hook(method, hookId, chain -> {
            // Copied into an array so dropSuggested and the policy can edit arguments in place
            // before the call proceeds with them.
            Object[] args = chain.getArgs().toArray();
            // Suggested-account lists are dropped from the arguments first.
            SuggestionHooks.dropSuggested(args, method);
            ChainCallFrame frame = new ChainCallFrame(args, parameterTypes, returnType);
            before(method, frame);
            // If the call throws, the after-pass still runs, flagged true, and its reports are
            // logged before the throwable is rethrown.
            try { frame.setResult(chain.proceed(args)); }
            catch (Throwable t) { log(method, policy.boundaryAfter(frame, true)); throw t; }
            log(method, policy.boundaryAfter(frame, false));
            // Read back from the frame so any result set through setResult during boundaryAfter is
            // what the caller gets.
            return frame.result();
        });
        ModuleLog.log("Installed list sanitizer: " + method);
        return true;
    }

    private void before(Method method, ChainCallFrame frame) {
        log(method, policy.boundaryBefore(frame));
    }

    public boolean hookAdInjectionPredicate(Method method) {
        String hookId = method.toGenericString() + "#injector";
        if (!HOOKED_METHODS.add(hookId)) return false;
        // The original still runs, but its answer is always replaced by false.
        ModuleRuntime.hook(method, hookId, chain -> { chain.proceed(); return Boolean.FALSE; });
        ModuleLog.log("Neutralized ad injector: " + method);
        return true;
    }

    public boolean hookPermalinkAdsLoader(Method method) throws ReflectiveOperationException {
        String hookId = method.toGenericString() + "#permalinkAds";
        if (!HOOKED_METHODS.add(hookId)) return false;
        // Loaded through the hooked class's own loader so the returned Unit matches the one that
        // code uses.
        Class<?> unit = Class.forName("kotlin.Unit", false,
                method.getDeclaringClass().getClassLoader());
        Object result = unit.getField("INSTANCE").get(null);
        // The original never runs; every call returns Unit at once.
        ModuleRuntime.hook(method, hookId, chain -> result);
        ModuleLog.log("Disabled permalink ad loader: " + method);
        return true;
    }

    // The media getter on a feed item and Threads' own ad check on that media;
    // both must be known for the native check to be used.
    public void useNativeAdCheck(Method mediaGetter, Method adCheck) {
        nativeMediaGetter = mediaGetter;
        nativeCheck = adCheck;
        if (mediaGetter != null && adCheck != null) {
            ModuleLog.log("Using Threads' own ad check: " + adCheck);
        }
    }

    private boolean nativeAd(Object item) {
        if (!FeatureSwitches.on(BfAbi.FEATURE_NATIVE_AD_CHECK)) return false;
        Method getter = nativeMediaGetter;
        Method check = nativeCheck;
        if (getter == null || check == null) return false;
        try {
            // Both methods are called with no arguments; any throwable from either counts as not
            // an ad.
            Object media = getter.invoke(item, (Object[]) null);
            return media != null && Boolean.TRUE.equals(check.invoke(media, (Object[]) null));
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Whether one item leaving the client should be kept out: suggested
    // accounts always, ads when dropping is switched on.
    private boolean keepOut(Object item) {
        if (SuggestionHooks.suggested(item)) {
            FeatureSwitches.acted("suggested accounts kept out of a one-item write");
            return true;
        }
        if (!FeatureSwitches.on(BfAbi.FEATURE_AD_CACHE_HOOKS)) return false;
        // Null items skip Policy; otherwise itemAction weighs the heuristic verdict with the
        // native one, which is false whenever FEATURE_NATIVE_AD_CHECK is off or no check is set.
        return item != null && policy.itemAction(policy.looksLikeAd(item), nativeAd(item));
    }

    // When Threads writes a single item into its store and that item is kept
    // out, the write does not land.
    public boolean hookItemWrite(Method method) throws ReflectiveOperationException {
        String hookId = method.toGenericString() + "#itemWrite";
        if (!HOOKED_METHODS.add(hookId)) return false;
        Class<?> unit = Class.forName("kotlin.Unit", false,
                method.getDeclaringClass().getClassLoader());
        Object kotlinUnit = unit.getField("INSTANCE").get(null);
        ModuleRuntime.hook(method, hookId, chain -> {
            // Only the first argument is checked; returning Unit skips the original call entirely.
            if (keepOut(chain.getArgs().get(0))) {
                ModuleStats.recordModelRemoval(1, "one-item write " + method);
                return kotlinUnit;
            }
            return chain.proceed();
        });
        ModuleLog.log("Installed one-item write filter: " + method);
        return true;
    }

    // Counterpart of the write hook for item inserts: a kept-out item is
    // inserted with its index argument set to -1.
    public boolean hookItemInsert(Method method) {
        String hookId = method.toGenericString() + "#itemInsert";
        if (!HOOKED_METHODS.add(hookId)) return false;
        ModuleRuntime.hook(method, hookId, chain -> {
            // Unlike the write hook, a kept-out item still reaches the original call, with only
            // argument 1 changed.
            if (!keepOut(chain.getArgs().get(0))) return chain.proceed();
            ModuleStats.recordModelRemoval(1, "item insert " + method);
            Object[] args = chain.getArgs().toArray();
            // The -1 is autoboxed to Integer in the copied array.
            args[1] = -1;
            return chain.proceed(args);
        });
        ModuleLog.log("Installed item insert filter: " + method);
        return true;
    }

    public boolean hookBooleanPredicate(Method method) {
        String hookId = method.toGenericString() + "#boolean";
        if (!HOOKED_METHODS.add(hookId)) return false;
        // The original never runs; callers always get false.
        ModuleRuntime.hook(method, hookId, chain -> Boolean.FALSE);
        ModuleLog.log("Disabled positive ad predicate: " + method);
        return true;
    }

    private static void log(Method method, List<Policy.Report> reports) {
        // SITE_ARG to SITE_NESTED add removal counts labelled by where they happened;
        // SITE_REPLACEMENT_FAILURE records one replacement failure per count, so a count of 3
        // records three; other sites are ignored.
        for (Policy.Report report : reports) switch (report.site) {
            case BfAbi.SITE_ARG -> ModuleStats.recordModelRemoval(report.count,
                    "argument " + report.index + " of " + method);
            case BfAbi.SITE_LATE_ARG -> ModuleStats.recordModelRemoval(report.count,
                    "late argument " + report.index + " of " + method);
            case BfAbi.SITE_RESULT -> ModuleStats.recordModelRemoval(report.count,
                    "result of " + method);
            case BfAbi.SITE_NESTED -> ModuleStats.recordModelRemoval(report.count,
                    "nested result collections of " + method);
            case BfAbi.SITE_REPLACEMENT_FAILURE -> {
                for (int i = 0; i < report.count; i++) ModuleStats.recordReplacementFailure();
            }
            default -> { }
        }
    }
}
