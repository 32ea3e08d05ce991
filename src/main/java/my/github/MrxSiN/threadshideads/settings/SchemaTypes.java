/*
 * Resolves a class the package needs, first by the name the policy gives. When that class is
 * absent and a DexKit bridge is available, it finds the class through the parser methods that
 * build it, picking the widest constructor they call. Every failure returns null rather than
 * throwing, so callers must handle a missing type.
 */
package my.github.MrxSiN.threadshideads.settings;

import java.util.Arrays;
import java.util.List;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

final class SchemaTypes {
    private SchemaTypes() {}

    /**
     * Loads the class named by the policy, or else finds it through the parser that builds it.
     */
    static Class<?> find(Policy policy, DexKitBridge bridge, ClassLoader loader, int exact,
                    int parser, boolean schema) {
        try {
            // Loaded without initializing it; a missing class falls through to the search below.
            return Class.forName(policy.featureString(exact), false, loader);
        } catch (ClassNotFoundException missing) {
        }
        // With no bridge, only the name lookup is possible.
        if (bridge == null) {
            return null;
        }
        return parsed(policy, bridge, loader, parser, schema);
    }

    /**
     * Finds the class whose constructor takes the most arguments among those called by the parser
     * methods using the given strings; with schema set, returns its first non-Android interface.
     */
    private static Class<?> parsed(Policy policy, DexKitBridge bridge, ClassLoader loader,
                    int strings, boolean schema) {
        try {
            // Parsers are methods with the policy's name that use every space-separated string
            // from the given policy entry.
            List<MethodData> parsers = bridge.findMethod(FindMethod.create()
                            .matcher(MethodMatcher.create()
                                            .name(policy.featureString(12))
                                            .usingStrings(
                                                            Arrays.asList(
                                                                            policy.featureString(
                                                                                            strings)
                                                                                            .split(" ")),
                                                            StringMatchType.Equals, false)));
            MethodData built = null;
            int width = -1;
            int builders = 0;
            for (MethodData parser : parsers) {
                for (MethodData use : parser.getInvokes()) {
                    // Only constructor calls count, and classes under java. are ignored.
                    if (!use.isConstructor() || use.getClassName().startsWith("java.")) {
                        continue;
                    }
                    // Keep the constructor call with the most arguments.
                    int size = use.getParamTypeNames().size();
                    // For example, calls to A with 3 arguments, B with 5 and C with 5 give a width
                    // of 5, built B and builders 2; each call to another class of that width adds
                    // one, and a wider call resets the count to 1.
                    if (size > width) {
                        width = size;
                        built = use;
                        builders = 1;
                    } else if (size == width && !use.getClassName().equals(built.getClassName())) {
                        // Another class with the same width makes the result ambiguous.
                        builders++;
                    }
                }
            }
            // The policy judges the parser count and how many classes tie for the widest
            // constructor.
            if (!policy.featureRule(BfAbi.FR_SCHEMA_PARSER, parsers.size(), builders)) {
                ModuleLog.log("Schema type not unique: parsers=" + parsers.size() + ", built="
                                + builders);
                return null;
            }
            Class<?> result = Class.forName(built.getClassName(), false, loader);
            if (!schema) {
                return result;
            }
            // With schema set, returns the first interface outside android., or the class itself
            // if it has none.
            for (Class<?> implemented : result.getInterfaces()) {
                if (!implemented.getName().startsWith("android.")) {
                    return implemented;
                }
            }
            return result;
        } catch (Throwable e) {
            // Any error, including an unloadable class, logs and yields null.
            ModuleLog.log("Schema type not found: " + e);
            return null;
        }
    }
}
