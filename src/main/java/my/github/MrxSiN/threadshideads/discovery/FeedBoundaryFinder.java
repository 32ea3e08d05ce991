/*
 * Uses DexKit to find methods in the host's dex by the string constants or numbers they use. Each
 * match is turned into a reflective Method through the given loader, and the native core votes on
 * each one. For the primary and native-ad searches, the core is fed candidates one at a time and
 * then asked for a decision, so candidate calls must precede the matching decision call. Methods
 * whose reflection fails are skipped silently, and a failed search is logged and treated as having
 * no match.
 */
package my.github.MrxSiN.threadshideads.discovery;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.MethodDataList;

/**
 * Finds feed method boundaries via DexKit and asks the native core to
 * classify them; the native core makes the final decision.
 */
public final class FeedBoundaryFinder {

    private final Policy core;
    private final DexKitBridge dex;
    private final ClassLoader loader;

    public FeedBoundaryFinder(Policy core, DexKitBridge dex, ClassLoader loader) {
        this.core = core;
        this.dex = dex;
        this.loader = loader;
    }

    /** Searches for methods using the primary feed marker and keeps those the native core accepts. */
    public List<Method> findPrimaryFeedBoundaries() {
        // The marker comes from the core's string table (TABLE_NAMES, NAME_PRIMARY_MARKER), not
        // from Java.
        String marker = core.constString(Policy.TABLE_NAMES, Policy.NAME_PRIMARY_MARKER);
        // A LinkedHashSet drops methods that DexKit reports more than once while keeping result
        // order, so the core sees each candidate once.
        LinkedHashSet<Method> matches = new LinkedHashSet<>();
        try {
            for (MethodData data : findByMarker(marker)) {
                try {
                    matches.add(data.getMethodInstance(loader));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            ModuleLog.log("Primary feed-boundary search failed: " + t);
            // primaryDecision is still called on the failure path, so every search is paired with
            // one decision call even when no candidates were sent.
            core.primaryDecision();
            return Collections.emptyList();
        }

        List<Method> accepted = new ArrayList<>();
        for (Method method : matches) {
            if (core.primaryCandidate(method)) accepted.add(method);
        }
        int[] decision = core.primaryDecision();
        // DECISION_NONE means no structural match and DECISION_TOO_BROAD means too many (count in
        // decision[1]). Both return an empty list so the caller falls back; any other value returns
        // the accepted list.
        switch (decision[0]) {
            case Policy.DECISION_NONE:
                ModuleLog.log("Primary feed-boundary search found no structural match; using broad fallback");
                return Collections.emptyList();
            case Policy.DECISION_TOO_BROAD:
                ModuleLog.log("Primary feed-boundary search found " + decision[1]
                        + " structural matches, which is too broad to trust; using broad fallback");
                return Collections.emptyList();
            default:
                ModuleLog.log("Primary feed-boundary search found "
                        + accepted.size() + " structural match(es)");
                return accepted;
        }
    }

    /** Returns candidate methods mapped to the set of marker indices they reference. */
    public Map<Method, boolean[]> discoverCandidates() {
        // A marker's position in TABLE_DEX_MARKERS is also the index of its flag in every boolean
        // array below.
        List<String> markers = core.constTable(Policy.TABLE_DEX_MARKERS);
        Map<Method, boolean[]> results = new LinkedHashMap<>();

        // Query one marker at a time and record which markers each method uses.
        for (int i = 0; i < markers.size(); i++) {
            final String marker = markers.get(i);
            try {
                MethodDataList methods = findByMarker(marker);
                ModuleLog.log("Marker '" + marker + "' produced "
                        + methods.size() + " method matches");
                for (MethodData data : methods) {
                    try {
                        Method method = data.getMethodInstance(loader);
                        // Method objects are map keys, so a method found by several markers shares
                        // one flag array. With three markers, a method hit by markers 0 and 2 ends
                        // as [true, false, true].
                        boolean[] flags = results.get(method);
                        if (flags == null) {
                            flags = new boolean[markers.size()];
                            results.put(method, flags);
                        }
                        flags[i] = true;
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable t) {
                ModuleLog.log("Search failed for marker '" + marker + "': " + t);
            }
        }

        return results;
    }

    /** Looks for Threads' own no-argument boolean ad check in the given class. */
    public Method findNativeAdCheck(String ownedClass, String selector) {
        Method chosen = null;
        try {
            ClassData owner = dex.getClassData(ownedClass);
            if (owner != null) {
                // Matches no-argument boolean methods of the owner class that call a one-argument
                // static boolean method using the selector string's hashCode as a numeric
                // constant.
                MethodDataList matches = dex.findMethod(FindMethod.create()
                        .searchInClass(Collections.singletonList(owner))
                        .matcher(MethodMatcher.create()
                                .paramCount(0)
                                .returnType("boolean")
                                .addInvoke(MethodMatcher.create()
                                        .modifiers(Modifier.STATIC)
                                        .returnType("boolean")
                                        .paramCount(1)
                                        .usingNumbers(Integer.valueOf(selector.hashCode())))));
                for (MethodData data : matches) {
                    try {
                        Method method = data.getMethodInstance(loader);
                        // Every match is still offered to the core, but only the first accepted
                        // one is kept.
                        if (core.nativeAdMethod(method) && chosen == null) chosen = method;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable t) {
            ModuleLog.log("Native ad check search failed: " + t);
        }

        int nativeAdDecision = core.nativeAdDecision();
        // Only DECISION_INSTALL returns the chosen method. Any other value yields null, including
        // after a failed search or a missing owner class.
        if (nativeAdDecision != Policy.DECISION_INSTALL) {
            ModuleLog.log("Threads' own ad check not used; decision " + nativeAdDecision);
            return null;
        }
        return chosen;
    }

    private MethodDataList findByMarker(String marker) {
        // No class scope is set, so this matches any method in the dex that references a string
        // containing the marker.
        return dex.findMethod(FindMethod.create()
                .matcher(MethodMatcher.create()
                        .usingStrings(Collections.singletonList(marker),
                                StringMatchType.Contains)));
    }
}
