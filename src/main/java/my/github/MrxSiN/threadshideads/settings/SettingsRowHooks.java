/*
 * Adds the module's row to Threads' settings list and opens the module's settings page from it.
 * DexKit lists the app's static void builders with at least nine parameters; Policy keeps the one
 * with the settings text-row shape that also has a title-row overload, and settingsDecision judges
 * the counts. The found builder is cached in FoundCache, so a later start of the same app version
 * hooks it without searching. The hook lets Threads draw each row, and right after the anchor row
 * draws one more through the same builder: the module's label, the icon feature string
 * FS_SETTINGS_ICONS names, and a Function0 proxy that opens the page. The page is plain Android
 * views laid over the list's window: a back control (feature string FS_BACK_ICONS) and one
 * ThreadsSwitch per feature some code reads, showing the switch's state and storing the user's
 * choice in FeatureSwitches.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/** The module's row in Threads' settings and the settings page it opens. */
public final class SettingsRowHooks {
    /** Key under which FoundCache keeps the text-row builder. */
    private static final String FOUND = "settings_row";
    private static final String LABEL = "Hide ads";
    private static final String FUNCTION0 = "kotlin.jvm.functions.Function0";
    /** The shape checks read the builders' parameters up to index 8. */
    private static final int LEAST_PARAMS = 9;

    /** The FEATURE_ switches that some hook reads, and each one's title on the page. */
    private static final int[] FEATURES = {
            BfAbi.FEATURE_AD_CACHE_HOOKS, BfAbi.FEATURE_NATIVE_AD_CHECK,
            BfAbi.FEATURE_HIDE_SUGGESTED_ACCOUNTS, BfAbi.FEATURE_HIDE_SUGGESTED_THREADS,
            BfAbi.FEATURE_REMOVE_LINK_TRACKING, BfAbi.FEATURE_OPEN_LINKS_EXTERNALLY,
            BfAbi.FEATURE_REMOVE_AD_ID, BfAbi.FEATURE_DISABLE_ANALYTICS,
            BfAbi.FEATURE_COMMENT_FILTER, BfAbi.FEATURE_DISABLE_AUTOPLAY,
            BfAbi.FEATURE_DISABLE_SWIPE_SEARCH, BfAbi.FEATURE_MAX_IMAGE_QUALITY,
            BfAbi.FEATURE_EXACT_TIMESTAMPS, BfAbi.FEATURE_SCREENSHOT_DETECTION,
            BfAbi.FEATURE_PURE_BLACK, BfAbi.FEATURE_HIDE_GHOST_BUBBLES, BfAbi.FEATURE_SAVE_MEDIA,
    };
    private static final String[] TITLES = {
            "Hide ads in the feed", "Use Threads' own ad check", "Hide suggested accounts",
            "Hide suggested threads", "Remove link tracking", "Open links in the browser",
            "Remove the advertising ID", "Block analytics", "Filter spam replies",
            "Hold video autoplay", "Turn off swipe to search", "Largest photo size",
            "Exact post times", "Block screenshot detection", "Pure black",
            "Hide the ghost post row", "Download row in the post menu",
    };

    private SettingsRowHooks() {}

    /** Hooks the settings text-row builder, from the cache when it holds it, else by search. */
    public static void install(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        try {
            Member[] cached = FoundCache.members(policy, FOUND, loader);
            if (cached != null) {
                hook(policy, (Method) cached[0]);
                return;
            }
            List<MethodData> candidates = bridge.findMethod(FindMethod.create().matcher(MethodMatcher.create()
                    .modifiers(Modifier.STATIC).returnType("void").paramCount(LEAST_PARAMS, 255)));
            List<Method> rows = new ArrayList<>();
            for (MethodData data : candidates) {
                Method method = PrivacyHooks.resolve(data, loader);
                if (method != null && policy.settingsTextRow(method)) rows.add(method);
            }
            // A title row is an overload of a text row, sharing its first two parameter types.
            List<Method> titles = new ArrayList<>();
            for (Method row : rows) {
                for (Method overload : row.getDeclaringClass().getDeclaredMethods()) {
                    if (!overload.equals(row) && overload.getName().equals(row.getName())
                            && policy.settingsTitleRow(overload, row)) {
                        titles.add(overload);
                    }
                }
            }
            if (!policy.settingsDecision(candidates.size(), rows.size(), titles.size())) {
                ModuleLog.log("Settings row builder not found: candidates=" + candidates.size()
                        + ", text rows=" + rows.size() + ", title rows=" + titles.size());
                return;
            }
            ModuleLog.log("Settings row builder found by search: " + rows.get(0));
            hook(policy, rows.get(0));
            FoundCache.put(FOUND, FoundCache.describe(rows.get(0)));
        } catch (Throwable error) {
            ModuleLog.log("Settings row not added: " + error);
        }
    }

    /** After Threads draws its anchor row, draws the module's row through the same builder. */
    private static void hook(Policy policy, Method row) {
        ModuleRuntime.hook(row, row.toGenericString() + "#settings", chain -> {
            Object drawn = chain.proceed();
            Object label = chain.getArg(1);
            if (label instanceof String && policy.settingsAnchor((String) label)) {
                List<Object> args = chain.getArgs();
                Object scope = args.get(0);
                Context context = scope instanceof View ? ((View) scope).getContext() : null;
                int icon = context == null ? 0 : drawable(context, policy.featureString(BfAbi.FS_SETTINGS_ICONS));
                row.invoke(null, scope, LABEL, icon != 0 ? Integer.valueOf(icon) : null,
                        click(policy, row.getDeclaringClass().getClassLoader(), scope),
                        args.get(4), args.get(5), args.get(6), args.get(7), args.get(8));
            }
            return drawn;
        });
        ModuleLog.log("Module row added to Threads' settings: " + row);
    }

    /** The first drawable of a comma-separated list of names that the app has, or 0. */
    private static int drawable(Context context, String names) {
        if (names == null) return 0;
        for (String name : names.split(",")) {
            int id = context.getResources().getIdentifier(name.trim(), "drawable", context.getPackageName());
            if (id != 0) return id;
        }
        return 0;
    }

    /** A Function0 proxy that opens the settings page over the list's window. */
    private static Object click(Policy policy, ClassLoader loader, Object scope) throws ClassNotFoundException {
        Object unit = unit(loader);
        return Proxy.newProxyInstance(loader, new Class[] {Class.forName(FUNCTION0, false, loader)},
                (proxy, invoked, args) -> {
                    switch (invoked.getName()) {
                        case "invoke":
                            open(policy, scope);
                            return unit;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return args != null && args.length == 1 && proxy == args[0];
                        default:
                            return "SettingsPageClick";
                    }
                });
    }

    /** The page: a header with the back control, then one titled switch per feature. */
    private static void open(Policy policy, Object scope) {
        View root = scope instanceof View ? ((View) scope).getRootView() : null;
        if (!(root instanceof ViewGroup)) {
            ModuleLog.log("Settings page not opened: no window under " + scope);
            return;
        }
        ViewGroup window = (ViewGroup) root;
        Context context = window.getContext();
        ScrollView page = new ScrollView(context);
        page.setBackgroundColor(Color.WHITE);
        // Taps on the page don't reach the list underneath.
        page.setClickable(true);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(rows);

        LinearLayout header = row(context);
        ImageView back = new ImageView(context);
        int icon = drawable(context, policy.featureString(BfAbi.FS_BACK_ICONS));
        if (icon != 0) back.setImageDrawable(context.getDrawable(icon));
        back.setContentDescription("Back");
        back.setOnClickListener(view -> window.removeView(page));
        header.addView(back);
        header.addView(text(context, LABEL, 22));
        rows.addView(header);

        for (int i = 0; i < FEATURES.length; i++) {
            int feature = FEATURES[i];
            LinearLayout row = row(context);
            row.addView(text(context, TITLES[i], 16),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ThreadsSwitch toggle = new ThreadsSwitch(context, Color.BLACK, Color.LTGRAY, Color.WHITE);
            toggle.setChecked(FeatureSwitches.on(feature), false);
            // Tagged with the switch's preference key, so it can be found by its feature.
            toggle.setTag("feature_" + feature);
            toggle.setListener(checked -> FeatureSwitches.set(feature,
                    checked ? Policy.SWITCH_ON : Policy.SWITCH_OFF));
            row.addView(toggle);
            rows.addView(row);
        }
        window.addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        return row;
    }

    private static TextView text(Context context, String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Color.BLACK);
        return view;
    }

    /** kotlin.Unit's INSTANCE from the app's loader, or null. */
    public static Object unit(ClassLoader loader) {
        try {
            return Class.forName("kotlin.Unit", false, loader).getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return null;
        }
    }
}
