/*
 * Hooks that take controls away from Threads while their switches are on: an activity's screen
 * capture callback is never registered and Threads' own screenshot detection reports nothing
 * (switch 14), and a swipe from the feed page does not open the search page (switch 11). The
 * screenshot detection and the page switch are found with DexKit by the strings they use, pass a
 * numbered Policy rule on their candidate count, and are recorded in FoundCache so that a later
 * start hooks them from the cache without a search. Hook bodies check their switch on every call,
 * so a switch takes effect without unhooking. Errors are logged, never thrown to the caller.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.app.Activity;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/** Screenshot detection, screen capture callback and swipe to search hooks. */
public final class ControlHooks {

    /** FoundCache keys: the screenshot detection method and the page switch method. */
    private static final String SCREENSHOT = "screenshot";
    private static final String SWIPE_SEARCH = "swipe_search";

    private ControlHooks() {}

    /** Drops every activity's registration of a screen capture callback while switch 14 is on. */
    public static void installScreenCaptureCallback() {
        try {
            // The base Activity method is hooked; it exists from Android 14 on, so older systems
            // end in the catch with nothing hooked.
            Method register = Activity.class.getDeclaredMethod("registerScreenCaptureCallback",
                    Executor.class, Activity.ScreenCaptureCallback.class);
            ModuleRuntime.hook(register, register.toGenericString() + "#screenCapture", chain -> {
                if (!FeatureSwitches.on(BfAbi.FEATURE_SCREENSHOT_DETECTION)) return chain.proceed();
                // The method returns void, so returning null leaves the callback unregistered.
                FeatureSwitches.acted("screen capture callback not registered");
                return null;
            });
            ModuleLog.log("Screen capture callback hook installed");
        } catch (Throwable t) {
            ModuleLog.log("Screen capture callback hook not installed: " + t);
        }
    }

    /**
     * Finds the method that queries new media, reports a screenshot and logs a row it cannot
     * parse (feature strings 15 to 17) and skips it while switch 14 is on.
     */
    public static void installScreenshots(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        try {
            Member[] cached = FoundCache.members(policy, SCREENSHOT, loader);
            if (cached != null) {
                hookScreenshots((Method) cached[0]);
                return;
            }
            List<Method> resolved = new ArrayList<>();
            // Only void methods are candidates, since the hook skips the call and returns null.
            for (MethodData found : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings(Arrays.asList(policy.featureString(BfAbi.FS_SCREENSHOT_QUERY),
                                    policy.featureString(BfAbi.FS_SCREENSHOT_REPORT), policy.featureString(BfAbi.FS_SCREENSHOT_PARSE_FAIL)), StringMatchType.Equals, false)
                            .returnType("void"))
                )) {
                Method method = PrivacyHooks.resolve(found, loader);
                if (method != null) resolved.add(method);
            }
            // Rule 6 accepts exactly one candidate.
            if (!policy.featureRule(BfAbi.FR_SCREENSHOT, resolved.size())) {
                ModuleLog.log("Screenshot detection not unique: " + resolved.size());
                return;
            }
            hookScreenshots(resolved.get(0));
            FoundCache.put(SCREENSHOT, FoundCache.describe(resolved.get(0)));
        } catch (Throwable t) {
            ModuleLog.log("Screenshot detection hook not installed: " + t);
        }
    }

    private static void hookScreenshots(Method method) {
        ModuleRuntime.hook(method, method.toGenericString() + "#screenshot", chain -> {
            if (!FeatureSwitches.on(BfAbi.FEATURE_SCREENSHOT_DETECTION)) return chain.proceed();
            FeatureSwitches.acted("screenshot not reported");
            return null;
        });
        ModuleLog.log("Screenshot detection hook installed on " + method);
    }

    /**
     * Finds the method that picks the page a swipe leads to by the feed and search page names
     * (feature strings 18 and 19) and keeps the feed page while switch 11 is on.
     */
    public static void installSwipeSearch(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        try {
            String feed = policy.featureString(BfAbi.FS_PAGE_FEED);
            String search = policy.featureString(BfAbi.FS_PAGE_SEARCH);
            Member[] cached = FoundCache.members(policy, SWIPE_SEARCH, loader);
            if (cached != null) {
                hookSwipeSearch((Method) cached[0], feed, search);
                return;
            }
            List<Method> resolved = new ArrayList<>();
            // The page switch takes the current page's name and returns the next one's.
            for (MethodData found : bridge.findMethod(FindMethod.create()
                    .matcher(MethodMatcher.create()
                            .usingStrings(Arrays.asList(feed, search), StringMatchType.Equals, false)
                            .paramTypes(String.class.getName())
                            .returnType(String.class.getName()))
                )) {
                Method method = PrivacyHooks.resolve(found, loader);
                if (method != null) resolved.add(method);
            }
            // Rule 7 accepts exactly one candidate.
            if (!policy.featureRule(BfAbi.FR_SWIPE_SEARCH, resolved.size())) {
                ModuleLog.log("Page switch not unique: " + resolved.size());
                return;
            }
            hookSwipeSearch(resolved.get(0), feed, search);
            FoundCache.put(SWIPE_SEARCH, FoundCache.describe(resolved.get(0)));
        } catch (Throwable t) {
            ModuleLog.log("Swipe to search hook not installed: " + t);
        }
    }

    private static void hookSwipeSearch(Method method, String feed, String search) {
        ModuleRuntime.hook(method, method.toGenericString() + "#swipeSearch", chain -> {
            Object next = chain.proceed();
            // Only the move from the feed to search is undone; every other page switch stands.
            if (!FeatureSwitches.on(BfAbi.FEATURE_DISABLE_SWIPE_SEARCH) || !feed.equals(chain.getArgs().get(0)) || !search.equals(next)) {
                return next;
            }
            FeatureSwitches.acted("swipe to search kept on the feed");
            return feed;
        });
        ModuleLog.log("Swipe to search hook installed on " + method);
    }
}
