/*
 * Drives hook installation for the host app. request asks the Policy whether to start, runs
 * installHooks, then asks initFinish whether the run counts as finished or needs a delayed retry
 * on the main looper. installHooks first starts the one-time feature hooks, then loops on
 * policy.installStep, which picks each numbered step from the previous step's outcome until it
 * returns the terminal step 254; the steps cover the Pando hooks, the native library load, the
 * DexKit open by class loader or by base APK path, the feed cache hooks, the primary boundaries
 * and the fallback candidates. Three process-wide AtomicBooleans keep the native load, the feature
 * hooks and the DexKit feature discovery to once per process. Any opened DexKit bridge is handed
 * to a background daemon thread, which runs the deferred discovery and then closes it.
 */
package my.github.MrxSiN.threadshideads.hook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.Core;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.discovery.FeedBoundaryFinder;
import my.github.MrxSiN.threadshideads.discovery.FeedCacheLocator;
import my.github.MrxSiN.threadshideads.settings.ControlHooks;
import my.github.MrxSiN.threadshideads.settings.FeatureSwitches;
import my.github.MrxSiN.threadshideads.settings.LinkHooks;
import my.github.MrxSiN.threadshideads.settings.LookHooks;
import my.github.MrxSiN.threadshideads.settings.PrivacyHooks;
import my.github.MrxSiN.threadshideads.settings.SaveMediaHooks;
import my.github.MrxSiN.threadshideads.settings.SettingsRowHooks;
import my.github.MrxSiN.threadshideads.settings.SuggestionHooks;

import org.luckypray.dexkit.DexKitBridge;

/**
 * Opens DexKit and installs the feed model hooks. Installation steps are sequenced by
 * {@link Policy#installStep} and retries by {@link Policy#initFinish} rather than by in-line
 * control flow, so a failed class-loader open can retry against the base APK path and a
 * successful open can install both the primary feed boundaries and the broad fallback discoveries.
 */
public final class ModelHookInstaller {
    /**
     * Compared with decision.reason; only this value selects the null-loader log line, and the
     * policy still decides what happens next.
     */
    private static final int REASON_NULL_LOADER = 1;
    /**
     * Reason codes read from action[2] of the terminal step; they only choose which log line is
     * written, not the return value.
     */
    private static final int DONE_PRIMARY = 1;
    private static final int DONE_DUPLICATE_SKIPPED = 3;
    /**
     * Set only after System.loadLibrary returns, so a failed load leaves it false and a later
     * attempt tries again.
     */
    private static final AtomicBoolean NATIVE_LIBRARY_LOADED = new AtomicBoolean(false);
    /**
     * Claimed before any of the guarded installs run, so if one of them throws, none of them is
     * tried again on later attempts.
     */
    private static final AtomicBoolean FEATURES_STARTED = new AtomicBoolean(false);
    /**
     * Claimed by the first withFeatureDiscovery call, so the feature discovery is queued on at
     * most one bridge per process, even across retries.
     */
    private static final AtomicBoolean FEATURE_DISCOVERY_STARTED = new AtomicBoolean(false);

    private ModelHookInstaller() {
    }

    /**
     * Public entry point; it always starts at attempt 0, so the policy sees a fresh request rather
     * than a retry.
     */
    public static void request(Context context, ClassLoader loader, String reason) {
        request(context, loader, 0, reason);
    }

    /**
     * Prefers the Context's class loader and returns fallback when the context is null, yields
     * null or throws. Each delayed retry calls it, so a retry can pick up a loader that was
     * unavailable earlier.
     */
    public static ClassLoader resolveAppClassLoader(Context context, ClassLoader fallback) {
        if (context != null) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                if (classLoader != null) {
                    return classLoader;
                }
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }

    /**
     * Runs one attempt. initRequest decides from loader presence and the attempt number whether to
     * run (INIT_START), do nothing (INIT_IGNORE) or hand the decision to follow. After a run,
     * initFinish decides whether to stop with the completion log (INIT_COMPLETE) or to follow
     * again.
     */
    private static void request(Context context, ClassLoader loader, int attempt, String reason) {
        Policy policy = Core.policy();
        if (policy == null) return;
        Policy.Init decision = policy.initRequest(loader != null, attempt);
        if (decision.action == Policy.INIT_IGNORE) return;
        if (decision.action != Policy.INIT_START) {
            if (decision.reason == REASON_NULL_LOADER) {
                ModuleLog.log("Initialization skipped because the app class loader is null");
            }
            // Passes a null loader, so a scheduled retry depends entirely on resolveAppClassLoader
            // finding a loader through the context.
            follow(decision, context, null, "missing class loader");
            return;
        }

        boolean installed = false;
        try {
            ModuleLog.log("Initialization attempt " + decision.attempt + " via " + reason);
            installed = installHooks(policy, context, loader);
            if (!installed) ModuleLog.log("Initialization attempt installed no model hooks");
        } catch (Throwable error) {
            ModuleLog.log("Hook initialization attempt failed: " + error, error);
        }

        // Uses the incoming attempt, not decision.attempt, which is only logged.
        Policy.Init result = policy.initFinish(installed, attempt);
        if (result.action == Policy.INIT_COMPLETE) {
            ModuleLog.log("Hook initialization complete; installedHooks="
                    + FeedModelHooks.installedHookCount()
                    + ", pandoHooks=" + PandoResponseHooks.installedHookCount());
            return;
        }
        follow(result, context, loader, "previous attempt unsuccessful");
    }

    /**
     * Acts on a decision that is not a run. INIT_EXHAUSTED logs that retries are exhausted,
     * INIT_RETRY posts request on the main looper after delayMs with attempt nextRetry, and any
     * other action is ignored.
     */
    private static void follow(Policy.Init decision, Context context, ClassLoader loader,
                               String reason) {
        if (decision.action == Policy.INIT_EXHAUSTED) {
            ModuleLog.log("Initialization retries exhausted; pandoHooks="
                    + PandoResponseHooks.installedHookCount()
                    + " and the rendered-label fallback remain active");
            return;
        }
        if (decision.action != Policy.INIT_RETRY) return;
        try {
            // The loader is resolved again inside run, so the retry uses the context's loader if
            // one exists by then and the previous loader otherwise.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    ClassLoader retryLoader = resolveAppClassLoader(context, loader);
                    request(context, retryLoader, decision.nextRetry,
                            "delayed retry " + decision.nextRetry);
                }
            }, decision.delayMs);
            ModuleLog.log("Scheduled initialization retry " + decision.nextRetry
                    + " in " + decision.delayMs + " ms; reason=" + reason);
        } catch (Throwable error) {
            ModuleLog.log("Unable to schedule initialization retry: " + error);
        }
    }

    /** Sequences the install step machine. Returns whether the policy reports the install as successful. */
    private static boolean installHooks(Policy policy, Context context, ClassLoader loader)
            throws Throwable {
        // FeatureSwitches.init runs on every attempt; only the installs below are limited to one
        // run.
        FeatureSwitches.init(context);
        if (FEATURES_STARTED.compareAndSet(false, true)) {
            PrivacyHooks.installAdId(policy, loader);
            ControlHooks.installScreenCaptureCallback();
            LookHooks.installPureBlackWindow(policy);
            LookHooks.installFound(policy, context, loader);
            SuggestionHooks.installFound(policy, context, loader);
        }

        // A new FeedModelHooks is made per attempt, but the counts passed to the policy come from
        // static installedHookCount, so hooks from earlier attempts still count.
        FeedModelHooks hookManager = new FeedModelHooks(policy);
        DexKitBridge bridge = null;
        FeedBoundaryFinder finder = null;
        Runnable feedCacheDiscovery = null;
        // lastStep, lastOk and installCount report the previous step's outcome back to
        // installStep; lastError keeps the most recent failure so the default branch can rethrow
        // it.
        int lastStep = Policy.STEP_BEGIN;
        boolean lastOk = false;
        int installCount = 0;
        int primaryCount = 0;
        Throwable lastError = null;
        try {
            while (true) {
                // action[0] is the next step. For the terminal STEP_DONE, a nonzero action[1]
                // means success and action[2] carries the reason code.
                int[] action = policy.installStep(lastStep, lastOk, installCount,
                        FeedModelHooks.installedHookCount(), PandoResponseHooks.installedHookCount());
                int step = action[0];
                if (step == Policy.STEP_DONE) {
                    int reason = action[2];
                    if (reason == DONE_PRIMARY) {
                        ModuleLog.log("Primary feed boundaries installed: " + primaryCount
                                + "; broad discovery skipped");
                    } else if (reason == DONE_DUPLICATE_SKIPPED) {
                        ModuleLog.log("Model hooks already present; duplicate discovery skipped");
                    }
                    return action[1] != 0;
                }
                lastStep = step;
                // Each step starts out as a success with a count of zero; the cases below clear
                // lastOk on failure or set installCount where it carries information.
                lastOk = true;
                installCount = 0;
                switch (step) {
                    case Policy.STEP_PANDO:
                        // The Pando hooks need only the class loader, not DexKit. Their return
                        // value is not read; the policy sees the static hook count instead.
                        PandoResponseHooks.install(policy, loader);
                        break;
                    case Policy.STEP_LOAD_NATIVE:
                        try {
                            // A load failure is not thrown; lastOk=false reports it so the policy
                            // can choose the next step.
                            ensureNativeLibraryLoaded(policy);
                        } catch (Throwable error) {
                            lastError = error;
                            lastOk = false;
                        }
                        break;
                    case Policy.STEP_OPEN_LOADER:
                        try {
                            bridge = DexKitBridge.create(loader, true);
                        } catch (Throwable error) {
                            // The source dir is probed so installCount can tell the policy whether
                            // step 4 has a path to open.
                            String probe = readSourceDir(context);
                            lastOk = false;
                            // Tells the policy whether the base APK path can be tried next
                            installCount = probe != null && !probe.trim().isEmpty() ? 1 : 0;
                            lastError = error;
                        }
                        break;
                    case Policy.STEP_OPEN_APK:
                        ModuleLog.log("Class-loader DexKit open failed; retrying base APK path");
                        try {
                            // readSourceDir may return null here. A failure is chained to the
                            // class-loader error through addSuppressed, so both causes survive if
                            // the default branch rethrows.
                            bridge = DexKitBridge.create(readSourceDir(context));
                        } catch (Throwable error) {
                            if (lastError != null) error.addSuppressed(lastError);
                            lastError = error;
                            lastOk = false;
                        }
                        break;
                    case Policy.STEP_FEED_CACHE:
                        // bridge is used without a null check, so this step relies on step 3 or 4
                        // having opened it.
                        ModuleLog.log("DexKit parsed dex count: " + bridge.getDexNum());
                        finder = new FeedBoundaryFinder(policy, bridge, loader);
                        // The feed cache hooks are installed now. Only the returned
                        // native-ad-check discovery is deferred, and it is then wrapped with the
                        // once-per-process feature discovery so both run later on the background
                        // thread.
                        feedCacheDiscovery = installFeedCacheHooks(policy, loader, finder, hookManager);
                        feedCacheDiscovery = withFeatureDiscovery(policy, bridge, loader, feedCacheDiscovery);
                        break;
                    case Policy.STEP_PRIMARY:
                        // The primary count goes back to the policy as installCount, so it can
                        // decide whether step 7's broad scan is still needed; primaryCount keeps
                        // it for the DONE_PRIMARY log.
                        installCount = installPrimaryBoundaries(finder, hookManager);
                        primaryCount = installCount;
                        break;
                    case Policy.STEP_BROAD:
                        installDiscoveredCandidates(policy, finder, hookManager);
                        break;
                    default:
                        // Any other step ends the attempt by throwing; request logs the throw and
                        // treats the attempt as not installed.
                        if (lastError != null) throw lastError;
                        throw new IllegalStateException("install aborted");
                }
            }
        } finally {
            // Runs whether the loop returns or a step throws, so an opened bridge is always passed
            // on and is closed on the background thread rather than here.
            if (bridge != null) {
                finishInBackground(bridge, feedCacheDiscovery);
            }
        }
    }

    /**
     * The deferred discovery needs the bridge open, so close runs in the thread's finally, after
     * the discovery. The thread runs at background priority, and as a daemon it does not keep the
     * process alive.
     */
    private static void finishInBackground(final DexKitBridge bridge,
                                           final Runnable deferredDiscovery) {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                if (deferredDiscovery != null) {
                    try {
                        deferredDiscovery.run();
                    } catch (Throwable error) {
                        ModuleLog.log("Deferred discovery failed: " + error);
                    }
                }
            } finally {
                bridge.close();
            }
        }, "ThreadsHideAds-discovery");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns previous unchanged once the flag has been claimed. Otherwise it wraps previous so
     * the feature installs run after it, even if previous throws.
     */
    private static Runnable withFeatureDiscovery(final Policy policy, final DexKitBridge bridge,
                                                 final ClassLoader loader,
                                                 final Runnable previous) {
        if (!FEATURE_DISCOVERY_STARTED.compareAndSet(false, true)) return previous;
        return () -> {
            try {
                if (previous != null) previous.run();
            } finally {
                SettingsRowHooks.install(policy, bridge, loader);
                PrivacyHooks.installAnalytics(policy, bridge, loader);
                LinkHooks.installLauncher(policy, bridge, loader);
                LinkHooks.installPostLinks(policy, bridge, loader);
                ControlHooks.installScreenshots(policy, bridge, loader);
                ControlHooks.installSwipeSearch(policy, bridge, loader);
                LookHooks.installExactTimes(policy, bridge, loader);
                LookHooks.installImageQuality(policy, bridge, loader);
                LookHooks.installPureBlack(policy, bridge, loader);
                LookHooks.installGhostTray(policy, bridge, loader);
                LookHooks.installVideoStart(policy, bridge, loader);
                SuggestionHooks.installSuggestedUnit(policy, bridge, loader);
                SaveMediaHooks.install(policy, bridge, loader);
            }
        };
    }

    /** Returns the deferred native-ad-check discovery to run before DexKit closes, or null. */
    private static Runnable installFeedCacheHooks(Policy policy, ClassLoader loader,
                                                  FeedBoundaryFinder finder,
                                                  FeedModelHooks hookManager) {
        // Each hook is tried on its own, so a failure is logged and the rest still install.
        // installed counts only hooks that returned true and is used only for the log.
        FeedCacheLocator locator = new FeedCacheLocator(policy, loader);
        int installed = 0;
        for (Method boundary : locator.findListBoundaries()) {
            try {
                if (hookManager.hookListBoundary(boundary)) installed++;
            } catch (Throwable error) {
                ModuleLog.log("Unable to hook feed cache boundary " + boundary + ": " + error);
            }
        }
        Method adInjection = locator.findAdInjectionPredicate();
        if (adInjection != null) {
            try {
                if (hookManager.hookAdInjectionPredicate(adInjection)) installed++;
            } catch (Throwable error) {
                ModuleLog.log("Unable to hook ad injector " + adInjection + ": " + error);
            }
        }

        Runnable deferred = null;
        Method itemInsert = locator.findItemInsert();
        if (itemInsert != null) {
            // The insert method's first parameter type serves as the item type for both the write
            // lookup and the media getter lookup.
            Class<?> itemType = itemInsert.getParameterTypes()[0];
            installed += installItemHooks(locator, itemInsert, itemType, hookManager);
            // Discovery is deferred only when an insert method is found; otherwise deferred stays
            // null and finishInBackground has nothing to run for it.
            deferred = nativeAdCheckDiscovery(policy, locator, finder, itemType, hookManager);
        }

        Method permalink = locator.findPermalinkAdsLoader();
        if (permalink != null) {
            try {
                if (hookManager.hookPermalinkAdsLoader(permalink)) installed++;
            } catch (Throwable error) {
                ModuleLog.log("Unable to hook permalink ad loader " + permalink + ": " + error);
            }
        }
        ModuleLog.log("Feed cache hooks installed: " + installed);
        return deferred;
    }

    /**
     * Returns the number of hooks that reported a new install: the insert hook plus each one-item
     * write hook. A failure on one hook does not stop the others.
     */
    private static int installItemHooks(FeedCacheLocator locator, Method itemInsert,
                                        Class<?> itemType, FeedModelHooks hookManager) {
        int installed = 0;
        try {
            if (hookManager.hookItemInsert(itemInsert)) installed++;
        } catch (Throwable error) {
            ModuleLog.log("Unable to hook item insert " + itemInsert + ": " + error);
        }
        for (Method write : locator.findItemWrites(itemType)) {
            try {
                if (hookManager.hookItemWrite(write)) installed++;
            } catch (Throwable error) {
                ModuleLog.log("Unable to hook one-item write " + write + ": " + error);
            }
        }
        return installed;
    }

    /**
     * Builds a Runnable that resolves the native ad check through the finder later, on the
     * background thread. Returns null, so nothing is deferred, when either the media class or its
     * getter is missing.
     */
    private static Runnable nativeAdCheckDiscovery(Policy policy, FeedCacheLocator locator,
                                                   FeedBoundaryFinder finder, Class<?> itemType,
                                                   FeedModelHooks hookManager) {
        Class<?> mediaType = locator.mediaClass();
        Method mediaGetter = locator.findMediaGetter(itemType, mediaType);
        if (mediaGetter == null || mediaType == null) return null;
        final String selector = policy.constString(Policy.TABLE_NAMES, Policy.NAME_INJECTED_KEY);
        return () -> hookManager.useNativeAdCheck(mediaGetter,
                finder.findNativeAdCheck(mediaType.getName(), selector));
    }

    /** Installs the confirmed feed-boundary methods and returns the count, without fallback scans. */
    private static int installPrimaryBoundaries(FeedBoundaryFinder finder,
                                                FeedModelHooks hookManager) {
        int installed = 0;
        // A boundary for which hookListBoundary returns false is neither counted nor logged.
        for (Method boundary : finder.findPrimaryFeedBoundaries()) {
            try {
                if (hookManager.hookListBoundary(boundary)) {
                    installed++;
                    ModuleLog.log("Installed confirmed feed boundary: " + boundary);
                }
            } catch (Throwable error) {
                ModuleLog.log("Unable to install confirmed feed boundary " + boundary
                        + ": " + error);
            }
        }
        return installed;
    }

    /** Scans and hooks broad fallback candidates discovered at runtime. */
    private static void installDiscoveredCandidates(Policy policy, FeedBoundaryFinder finder,
                                                    FeedModelHooks hookManager) {
        Map<Method, boolean[]> candidates = finder.discoverCandidates();
        int listInstalled = 0;
        int booleanInstalled = 0;
        int skipped = 0;

        for (Map.Entry<Method, boolean[]> entry : candidates.entrySet()) {
            Method method = entry.getKey();
            try {
                // The policy classifies each candidate from its boolean flags: BROAD_LIST hooks it
                // as a list boundary, BROAD_BOOLEAN as a boolean predicate, and anything else
                // counts as skipped. A throw is logged and counted under no total.
                int kind = policy.broadCandidate(method, entry.getValue());
                if (kind == Policy.BROAD_LIST) {
                    if (hookManager.hookListBoundary(method)) listInstalled++;
                } else if (kind == Policy.BROAD_BOOLEAN) {
                    if (hookManager.hookBooleanPredicate(method)) booleanInstalled++;
                } else {
                    skipped++;
                }
            } catch (Throwable error) {
                ModuleLog.log("Unable to hook " + method + ": " + error);
            }
        }
        ModuleLog.log("Fallback discovery complete: candidates=" + candidates.size()
                + ", listHooks=" + listInstalled + ", booleanHooks=" + booleanInstalled
                + ", skipped=" + skipped);
    }

    /**
     * Returns null for a null context, a null ApplicationInfo or any throw; step 3 treats null or
     * blank as no base APK path.
     */
    private static String readSourceDir(Context context) {
        try {
            return context == null || context.getApplicationInfo() == null
                    ? null
                    : context.getApplicationInfo().sourceDir;
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * The flag is checked again under the class lock, so concurrent attempts load the library
     * once. A failed load throws to step 2 and leaves the flag false.
     */
    private static void ensureNativeLibraryLoaded(Policy policy) {
        if (NATIVE_LIBRARY_LOADED.get()) return;
        synchronized (ModelHookInstaller.class) {
            if (NATIVE_LIBRARY_LOADED.get()) return;
            System.loadLibrary(policy.constString(Policy.TABLE_NAMES, Policy.NAME_DEXKIT_LIBRARY));
            NATIVE_LIBRARY_LOADED.set(true);
            ModuleLog.log("DexKit native library loaded");
        }
    }
}
