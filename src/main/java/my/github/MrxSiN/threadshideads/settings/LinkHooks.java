/*
 * Rewrites URL strings that pass through two methods found in the host app at runtime. Each
 * install method first asks FoundCache for members recorded earlier. On a miss it searches the dex
 * with DexKit, checks the candidate's shape through Policy.featureRule, hooks it and records it in
 * FoundCache. Both hooks use a Cleaner, which can swap a URL for one carried in a query parameter
 * and drops query pairs whose keys Policy lists. The launcher hook may also start a VIEW intent
 * and skip the original call. Every failure is caught and logged, so a target that is not found
 * leaves the app unchanged.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;

/**
 * Keeps external links clean. Two pieces work together:
 *
 * <ul>
 *   <li>a cleaner that strips tracking keys from URLs and unwraps known redirector hosts to
 *       their embedded target;</li>
 *   <li>a hook on the browser launcher that cleans the tapped link and, where the policy says so,
 *       opens it outside Threads through a VIEW intent.</li>
 * </ul>
 */
public final class LinkHooks {
    /** Found-cache feature keys (see {@link FoundCache}). */
    private static final String FOUND_LAUNCHER =
            "browser_launcher";
    private static final String FOUND_POST_LINK =
            "post_link_parser";

    /** Per-class cache of the non-static String fields, already made accessible. */
    private static final Map<Class<?>, Field[]> STRING_FIELDS =
            new ConcurrentHashMap<>();

    private LinkHooks() {
    }

    /** Hooks the browser-launch dispatcher so cleaned, external links open outside Threads' WebView. */
    public static void installLauncher(Policy policy, DexKitBridge bridge, ClassLoader classLoader) {
        try {
            // The cached members come back in the order they were stored at the end of this
            // method: method, Context field, URL field.
            Member[] cached = FoundCache.members(
                    policy, FOUND_LAUNCHER, classLoader);
            if (cached != null) {
                hookLauncher(policy, (Method) cached[0], (Field) cached[1], (Field) cached[2]);
                return;
            }
            // Candidates are methods that use the policy string exactly, case-sensitively.
            List<MethodData> methods = bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .usingStrings(Collections.singletonList(
                            policy.featureString(
                                    BfAbi.FS_BROWSER_LAUNCHER_LOG)), StringMatchType.Equals, false)));
            // Only a single match is taken; zero or several matches leave launcher null and end in
            // the log branch.
            Method launcher = methods.size() == 1 ? PrivacyHooks.resolve(methods.get(0), classLoader) : null;
            Class<?> owner = launcher != null ? launcher.getDeclaringClass() : null;
            // Count the instance fields on the owner that hold a Context, keeping the last one;
            // the count goes into the shape check below.
            int contextFields = 0;
            Field context = null;
            if (owner != null) {
                for (Field field : owner.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && Context.class.isAssignableFrom(
                            field.getType())) {
                        contextFields++;
                        context = field;
                    }
                }
            }
            // owner is non-null only when there was exactly one match, so methods.get(0) is the
            // launcher here.
            Field uri = owner == null ? null : firstRead(methods.get(0), owner, String.class, classLoader);
            // The rule sees four facts: whether the launcher is static, whether its first
            // parameter is the owner type, how many Context fields the owner has, and whether a
            // String field was found. The field dereferences below depend on the rule rejecting
            // shapes where context or uri is null. Otherwise the exception is caught and logged.
            if (launcher != null && policy.featureRule(BfAbi.FR_LINK_LAUNCHER, Modifier.isStatic(
                    launcher.getModifiers()) ? 1 : 0, launcher.getParameterTypes().length > 0 && launcher.getParameterTypes()[0] == owner ? 1 : 0, contextFields, uri != null ? 1 : 0)) {
                context.setAccessible(true);
                uri.setAccessible(true);
                hookLauncher(policy, launcher, context, uri);
                // Recorded only after the hook is in place, so a failed hook is never cached.
                FoundCache.put(FOUND_LAUNCHER, FoundCache.describe(launcher, context, uri));
            } else {
                ModuleLog.log("Browser launcher not found or unknown shape: " + methods.size());
            }
        } catch (Throwable error) {
            ModuleLog.log("Browser launcher hook not installed: " + error);
        }
    }

    private static void hookLauncher(Policy policy, Method launcher, Field context, Field uri) {
        Cleaner cleaner = new Cleaner(policy);
        ModuleRuntime.hook(launcher,
                launcher.toGenericString() + "#links",
                chain -> {
                    // The first argument is the owner instance whose fields carry the URL and the
                    // Context.
                    Object target = chain.getArgs().get(0);
                    if (target != null) {
                        // A null URL passes through clean unchanged, outside then returns false,
                        // and the call proceeds.
                        String raw = (String) uri.get(target);
                        String cleaned = cleaner.clean(raw);
                        if (cleaned != null && !cleaned.equals(
                                raw)) {
                            // The cleaned value is written back into the argument, so the original
                            // method sees the cleaned link if it proceeds.
                            uri.set(target, cleaned);
                            FeatureSwitches.acted(
                                    "tapped link cleaned");
                        }
                        // If opening fails, the call still proceeds, now with the cleaned link in
                        // the field.
                        if (cleaner.outside(cleaned) && open((Context) context.get(target), cleaned)) {
                            FeatureSwitches.acted(
                                    "link opened in the browser");
                            // Returning null skips the original launcher call entirely.
                            return null;
                        }
                    }
                    return chain.proceed();
                });
        ModuleLog.log("Link hooks installed on the browser launcher: " + launcher);
    }

    /**
     * Cleans links on shared posts: hooks the post link parser and cleans every non-static
     * string field of the value it returns. If the lookup misses, it only logs.
     */
    public static void installPostLinks(Policy policy, DexKitBridge bridge, ClassLoader classLoader) {
        try {
            Member[] cached = FoundCache.members(
                    policy, FOUND_POST_LINK, classLoader);
            if (cached != null) {
                hookPostLinks(policy, (Method) cached[0]);
                return;
            }
            List<Method> parsers = new ArrayList<>();
            for (MethodData methodData : bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .name(policy.featureString(
                            BfAbi.FS_POST_LINK_PARSER)).usingStrings(Arrays.asList(policy.featureString(
                                    BfAbi.FS_POST_LINK_TYPE), policy.featureString(
                                            BfAbi.FS_POST_LINK_FIELD)), StringMatchType.Equals, false)))) {
                // Matches that cannot be resolved to a reflective Method are dropped before the
                // uniqueness check.
                Method method = PrivacyHooks.resolve(methodData, classLoader);
                if (method != null) {
                    parsers.add(method);
                }
            }
            // The rule receives the number of parsers and whether there is exactly one that
            // returns Object.
            if (!policy.featureRule(BfAbi.FR_POST_LINK_PARSER, parsers.size(), parsers.size() == 1 && parsers.get(0).getReturnType() == Object.class ? 1 : 0)) {
                ModuleLog.log("Post link parser not unique: " + parsers.size());
                return;
            }
            hookPostLinks(policy, parsers.get(
                    0));
            FoundCache.put(FOUND_POST_LINK, FoundCache.describe(
                    parsers.get(0)));
        } catch (Throwable error) {
            ModuleLog.log("Post link cleaner not installed: " + error);
        }
    }

    private static void hookPostLinks(Policy policy, Method parser) {
        Cleaner cleaner = new Cleaner(policy);
        ModuleRuntime.hook(parser,
                parser.toGenericString() + "#postLink",
                chain -> {
                    // The original parser always runs first; switch 4 only decides whether its
                    // result is rewritten.
                    Object parsed = chain.proceed();
                    if (parsed == null || !FeatureSwitches.on(
                            BfAbi.FEATURE_REMOVE_LINK_TRACKING)) {
                        return parsed;
                    }
                    // Only fields declared on the runtime class itself are cleaned, because
                    // getDeclaredFields skips superclass fields.
                    for (Field field : stringFields(
                            parsed.getClass())) {
                        String value = (String) field.get(parsed);
                        String cleaned = cleaner.clean(value);
                        if (cleaned != null && !cleaned.equals(
                                value)) {
                            field.set(parsed, cleaned);
                            FeatureSwitches.acted(
                                    "shared post link cleaned");
                        }
                    }
                    return parsed;
                });
        ModuleLog.log("Post link cleaner installed: " + parser);
    }

    /**
     * Builds the field array once per class and returns the cached array on later calls; a class
     * with no String fields caches an empty array.
     */
    private static Field[] stringFields(Class<?> model) {
        Field[] fields =
                STRING_FIELDS.get(model);
        if (fields != null) {
            return fields;
        }
        List<Field> found = new ArrayList<>();
        for (Field field : model.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(
                        true);
                found.add(field);
            }
        }
        fields = found.toArray(
                new Field[0]);
        STRING_FIELDS.put(model, fields);
        return fields;
    }

    /** First non-static field of the given type on the owner that the method reads. */
    static Field firstRead(MethodData method, Class<?> owner, Class<?> type, ClassLoader classLoader) {
        // Fields are tried in the order DexKit reports them. A field must be read by the method,
        // be declared by owner (compared by name), have exactly the given type and be non-static.
        // Fields that fail to resolve are skipped.
        for (UsingFieldData usingField : method.getUsingFields()) {
            if (usingField.getUsingType().isRead() && owner.getName().equals(usingField.getField()
                    .getDeclaredClassName())) {
                try {
                    Field field = usingField.getField()
                            .getFieldInstance(classLoader);
                    if (field.getType() == type && !Modifier.isStatic(field.getModifiers())) {
                        return field;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns false instead of throwing, so the caller can fall back to the app's own handling.
     */
    private static boolean open(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity Context needs a new task; without the
                // flag startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable error) {
            // This also covers the case where no app handles the intent, which startActivity
            // reports by throwing.
            ModuleLog.log("Link left to Threads, no app opened it: " + error);
            return false;
        }
    }

    /** Strips tracking keys from links and unwraps redirector links. */
    static final class Cleaner {
        /**
         * The list fields are read from space-separated policy strings, once per Cleaner; each
         * hook builds its own Cleaner.
         */
        private final List<String> redirectHosts;
        private final String redirectParam;
        private final List<String> trackingKeys;

        private final List<String> trackingPrefixes;
        private final List<String> trackingHosts;
        private final Policy policy;

        Cleaner(Policy policy) {
            this.policy = policy;
            this.redirectHosts = words(policy.featureString(
                    BfAbi.FS_LINK_REDIRECT_HOSTS));
            this.redirectParam = policy.featureString(
                    BfAbi.FS_LINK_REDIRECT_PARAM);
            this.trackingKeys = words(policy.featureString(
                    BfAbi.FS_TRACKING_ALWAYS));
            this.trackingPrefixes = words(policy.featureString(
                    BfAbi.FS_TRACKING_META));
            this.trackingHosts = words(policy.featureString(
                    BfAbi.FS_META_HOSTS));
        }

        /** Cleans and unwraps a link, returning the same string if nothing applies (never throws). */
        String clean(String value) {
            // Switch 4 gates cleaning for both hooks; when it is off, links pass through
            // untouched.
            return value == null || !FeatureSwitches.on(
                    BfAbi.FEATURE_REMOVE_LINK_TRACKING) ? value : strip(value);
        }

        String strip(String value) {
            URI uri;
            String host;
            try {
                uri = new URI(value);
                host = lower(uri.getHost());
                // Unwrap a redirector link to the target carried in its query parameter.
                if (policy.featureRule(BfAbi.FR_LINK_UNWRAP, 1, redirectHosts.contains(host) ? 1 : 0)) {
                    String real = parameter(uri.getRawQuery(), redirectParam);
                    if (real != null && http(real)) {
                        value = real;
                        uri = new URI(real);
                        host = lower(uri.getHost());
                    }
                }
                String query = uri.getRawQuery();
                if (query == null) {
                    return value;
                }
                // Computed once from the final host, after any unwrapping.
                int trackingHost = onMetaHost(host) ? 1 : 0;
                StringBuilder kept = new StringBuilder();
                // A limit of -1 keeps empty pairs, so "a=1&" keeps its trailing "&" when nothing
                // is dropped.
                for (String pair : query.split(
                        "&", -1)) {
                    // The key is decoded before matching, so percent-encoded keys are caught,
                    // while kept pairs are appended raw.
                    String key = decode(pair.indexOf(
                            '=') < 0 ? pair : pair.substring(0, pair.indexOf(
                                    '=')));
                    if (policy.featureRule(BfAbi.FR_DROP_ALWAYS, trackingKeys.contains(key) ? 1 : 0)) {
                        continue;
                    }
                    if (policy.featureRule(BfAbi.FR_DROP_ON_META, prefixed(key) ? 1 : 0, trackingHost)) {
                        continue;
                    }
                    if (kept.length() != 0) {
                        kept.append(
                                '&');
                    }
                    kept.append(
                            pair);
                }
                // Keep the fragment, and do not leave a dangling "?" when every key was stripped.
                int fragment =
                        value.indexOf('#', value.indexOf(
                                '?'));
                String head = value.substring(0, value.indexOf('?') + (kept.length() != 0 ? 1 : 0));
                return head + kept + (fragment >= 0 ? value.substring(fragment) : "");
            } catch (Throwable error) {
                return value;
            }
        }

        /** True when the link should be opened outside Threads. */
        boolean outside(String value) {
            // Switch 5 is passed as the platformFirst flag.
            return value != null && outside(value, FeatureSwitches.on(
                    BfAbi.FEATURE_OPEN_LINKS_EXTERNALLY));
        }

        /** Decides from the switch and the URL whether to open it outside; an unparsable URL stays inside. */
        boolean outside(String value, boolean platformFirst) {
            try {
                URI uri = new URI(value);
                // A URI that cannot be parsed throws here and yields false.
                return policy.featureRule(BfAbi.FR_LINK_OUTSIDE, platformFirst ? 1 : 0, http(value) ? 1 : 0, onMetaHost(lower(uri.getHost())) ? 1 : 0);
            } catch (Throwable error) {
                return false;
            }
        }

        /**
         * Matches the host itself or any subdomain of it. The leading dot means "x.a.b" matches
         * "a.b" but "xa.b" does not. host is never null, because lower maps null to "".
         */
        private boolean onMetaHost(String host) {
            for (String metaHost : trackingHosts) {
                if (host.equals(metaHost) || host.endsWith(
                        "." + metaHost)) {
                    return true;
                }
            }
            return false;
        }

        /** True when the decoded key begins with one of the Meta tracking prefixes. */
        private boolean prefixed(String key) {
            for (String prefix : trackingPrefixes) {
                if (key.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean http(String value) {
            String lower = value.toLowerCase(Locale.ROOT);
            return lower.startsWith(
                    "http://") || lower.startsWith(
                            "https://");
        }

        /**
         * Returns the decoded value of the first pair whose decoded key equals key. Pairs without
         * '=' or with an empty key are skipped, and null means not found.
         */
        private static String parameter(String query, String key) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split(
                    "&")) {
                int equals = pair.indexOf(
                        '=');
                if (equals > 0 && decode(pair.substring(
                        0, equals)).equals(
                                key)) {
                    return decode(pair.substring(
                            equals + 1));
                }
            }
            return null;
        }

        private static String decode(String value) {
            try {
                // '+' decodes to a space. Malformed percent sequences throw, and the raw text is
                // then returned.
                return URLDecoder.decode(value, "UTF-8");
            } catch (Throwable error) {
                return value;
            }
        }

        private static String lower(String value) {
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        }

        /**
         * Splits on single spaces, so doubled spaces produce empty entries; a null policy string
         * gives an empty list.
         */
        private static List<String> words(String joined) {
            return joined == null ? Collections.emptyList() : Arrays.asList(
                    joined.split(
                            " "));
        }
    }
}
