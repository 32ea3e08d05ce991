/*
 * Adds a download entry to a post's menu by hooking three members found at runtime through DexKit
 * string and signature matching: the menu's invoke, a static icon builder and a static row
 * builder. The found members are stored through FoundCache so that later starts can skip the
 * search. While the menu runs, its object sits in a thread-local, and the icon hook records the
 * icon built for the copy-link drawable. When the row hook sees a row that uses that icon, it
 * draws an extra row right after it. Clicking the extra row runs a Function0 proxy that walks the
 * post's object graph for https media URLs, queues them with DownloadManager, shows a toast and
 * tries to close the menu.
 */
package my.github.MrxSiN.threadshideads.settings;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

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

/** Adds a "Download" row below Copy link in the post menu. */
public final class SaveMediaHooks {
    /**
     * Key under which FoundCache stores the members, and under which install reads them back.
     */
    private static final String FOUND = "save_media";
    private static final String LABEL = "Download";
    private static final String FOLDER = "Threads";
    /**
     * Loaded by name through the class loader of the row's declaring class, never linked directly.
     */
    private static final String FUNCTION0 = "kotlin.jvm.functions.Function0";

    /** Role passed to the click modifier. */
    private static final int ROLE_BUTTON = 0;

    /**
     * Menu object whose invoke is running on this thread; the menu hook restores the outer value
     * afterwards, so nested menu calls don't lose it.
     */
    private static final ThreadLocal<Object> MENU = new ThreadLocal<>();
    /**
     * Icon object built for the copy-link drawable during the current menu call. It is cleared
     * when the menu call ends, and also once a row using it has been matched, so one match yields
     * at most one extra row.
     */
    private static final ThreadLocal<Object> COPY_LINK_ICON = new ThreadLocal<>();

    private final Method row;
    private final Method icon;
    private final Method clickModifier;
    private final Method role;
    /**
     * Value of a static field, read once and passed as the first argument to clickModifier on
     * every draw.
     */
    private final Object base;
    /** Closes the menu; null if none was found. */
    private final Method dismiss;
    private final Policy policy;
    /**
     * One click proxy per menu object; weak keys let a menu be collected along with its proxy.
     */
    private final Map<Object, Object> clicks = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Once set by a failed draw, the row hook never draws again in this process.
     */
    private volatile boolean broken;
    /**
     * -1 means not yet resolved; it is resolved lazily from the first menu that holds a Context,
     * and a 0 from getIdentifier is cached like any other id.
     */
    private volatile int copyLinkIcon = -1;
    /**
     * 0 means the save drawable wasn't found, and drawRow then draws nothing.
     */
    private volatile int saveIcon;

    /**
     * Installs from the cache when possible; otherwise it searches, installs, and caches the
     * members in the same order that the cached path reads back.
     */
    public static void install(Policy policy, DexKitBridge bridge, ClassLoader loader) {
        // Hands the policy to PandoTree before either path installs hooks that call into it.
        PandoTree.use(policy);
        try {
            // Null means nothing is cached for this loader; the indexes follow the list stored at
            // the end of discovery, and index 6 (dismiss) is present only when one was found.
            Member[] cached = FoundCache.members(policy, FOUND, loader);
            if (cached != null) {
                new SaveMediaHooks(policy, (Method) cached[1], (Method) cached[2],
                                (Method) cached[3], (Method) cached[4],
                                ((Field) cached[5]).get(null),
                                cached.length > 6 ? (Method) cached[6] : null)
                                .hook((Method) cached[0]);
                return;
            }
            // Candidates are two-parameter invoke methods that use the policy's string exactly;
            // only a single match goes on to the signature search.
            List<MethodData> menus = bridge.findMethod(FindMethod.create()
                            .matcher(MethodMatcher.create()
                                            .name("invoke").paramCount(2)
                                            .usingStrings(
                                                            Collections.singletonList(
                                                                            policy.featureString(BfAbi.FS_POST_MENU)),
                                                            StringMatchType.Equals, false)));

            List<Method> rows = new ArrayList<>();
            List<Method> icons = new ArrayList<>();
            List<Method> modifiers = new ArrayList<>();
            List<Method> roles = new ArrayList<>();
            Map<String, Field> bases = new LinkedHashMap<>();
            Method menu = null;
            if (menus.size() == 1) {
                menu = PrivacyHooks.resolve(menus.get(0), loader);
                // Distinct static methods called directly by the menu; every later pool is picked
                // from these by signature alone.
                List<Method> viaMenu = new ArrayList<>();
                for (MethodData direct : menus.get(0).getInvokes()) {
                    Method resolved = PrivacyHooks.resolve(direct, loader);
                    if (resolved != null && Modifier.isStatic(resolved.getModifiers())
                                    && !viaMenu.contains(resolved)) {
                        viaMenu.add(resolved);
                    }
                }
                // The row call returns void and takes five arguments, ending with its label.
                for (Method candidate : viaMenu) {
                    Class<?>[] shape = candidate.getParameterTypes();
                    if (candidate.getReturnType() == Void.TYPE && shape.length == 5
                                    && shape[4] == String.class) {
                        rows.add(candidate);
                    }
                }
                if (rows.size() == 1) {
                    Class<?>[] shape = rows.get(0).getParameterTypes();
                    for (Method candidate : viaMenu) {
                        Class<?>[] params = candidate.getParameterTypes();
                        Class<?> returned = candidate.getReturnType();
                        // An icon builder takes the row's first argument type plus an int and
                        // returns something the row accepts as its fourth argument. A click
                        // modifier has exactly the argument shape that drawRow uses: (base
                        // modifier, role, Object click, String, boolean), returning a modifier.
                        if (params.length == 2 && params[0] == shape[0]
                                        && params[1] == Integer.TYPE
                                        && shape[3].isAssignableFrom(returned)) {
                            icons.add(candidate);
                        } else if (params.length == 5 && returned == shape[1]
                                        && params[0] == shape[1] && params[2] == Object.class
                                        && params[3] == String.class
                                        && params[4] == Boolean.TYPE) {
                            modifiers.add(candidate);
                        }
                    }
                    if (modifiers.size() == 1) {
                        // The modifier's second parameter is the role type, so a role factory is a
                        // one-int static method returning exactly that type.
                        Class<?> roleType = modifiers.get(0).getParameterTypes()[1];
                        for (Method candidate : viaMenu) {
                            Class<?>[] params = candidate.getParameterTypes();
                            if (params.length == 1 && params[0] == Integer.TYPE
                                            && candidate.getReturnType() == roleType) {
                                roles.add(candidate);
                            }
                        }
                    }

                    // Static fields read by the menu that hold a modifier serve as the base modifier.
                    for (UsingFieldData usage : menus.get(0).getUsingFields()) {
                        if (!usage.getUsingType().isRead()) {
                            continue;
                        }
                        // Fields that can't be resolved or inspected are skipped rather than
                        // ending discovery.
                        try {
                            Field field = usage.getField().getFieldInstance(loader);
                            if (Modifier.isStatic(field.getModifiers())
                                            && shape[1].isAssignableFrom(field.getType())
                                            && field.getDeclaringClass() != shape[1]) {
                                bases.put(field.getDeclaringClass().getName() + "." + field.getName(), field);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // policy.featureRule judges all six counts; a rejection, or a menu that didn't
            // resolve, logs the counts and installs nothing.
            if (!policy.featureRule(BfAbi.FR_SAVE_SITE, menus.size(), rows.size(), icons.size(),
                            modifiers.size(), roles.size(), bases.size()) || menu == null) {
                ModuleLog.log("Save row not added: menus=" + menus.size() + ", rows="
                                + rows.size() + ", icons=" + icons.size() + ", click modifiers="
                                + modifiers.size() + ", roles=" + roles.size() + ", bases="
                                + bases.size());
                return;
            }

            // The first qualifying field in the order the menu reads them.
            Field base = bases.values().iterator().next();
            base.setAccessible(true);
            // A null dismiss still adds the row; only closing the menu after a save is lost.
            Method dismiss = dismiss(policy, bridge, loader, menu.getDeclaringClass());
            new SaveMediaHooks(policy, rows.get(0), icons.get(0), modifiers.get(0), roles.get(0),
                            base.get(null), dismiss)
                            .hook(menu);
            // This order must match the indexes read in the cached path above.
            List<AccessibleObject> members = new ArrayList<>(Arrays.asList(menu,
                            rows.get(0), icons.get(0), modifiers.get(0), roles.get(0), base));
            if (dismiss != null) {
                members.add(dismiss);
            }
            FoundCache.put(FOUND, FoundCache.describe(members.toArray(new Member[0])));
        } catch (Throwable e) {
            // Any discovery error only logs; no hook is installed.
            ModuleLog.log("Save row discovery failed: " + e);
        }
    }

    /** Finds the call that closes the menu, or null. */
    private static Method dismiss(Policy policy, DexKitBridge bridge, ClassLoader loader,
                    Class<?> owner) {
        // A close call must be declared on the type of one of the menu class's fields, because
        // close() later finds its receiver by that field type.
        List<Class<?>> fieldTypes = new ArrayList<>();
        for (Field holder : owner.getDeclaredFields()) {
            fieldTypes.add(holder.getType());
        }
        List<Method> closeCalls = new ArrayList<>();
        // Candidates are zero-argument invoke methods that use the policy's string; their direct
        // calls are then filtered.
        for (MethodData clicked : bridge.findMethod(FindMethod.create()
                        .matcher(MethodMatcher.create()
                                        .name("invoke").paramCount(0)
                                        .usingStrings(
                                                        Collections.singletonList(
                                                                        policy.featureString(BfAbi.FS_COPY_LINK_CLICK)),
                                                        StringMatchType.Equals, false)))) {
            for (MethodData direct : clicked.getInvokes()) {
                Method resolved = PrivacyHooks.resolve(direct, loader);
                // Keeps instance methods that take no arguments and return void, declared on one
                // of the field types, each counted once.
                if (resolved == null || Modifier.isStatic(resolved.getModifiers())
                                || resolved.getParameterCount() != 0
                                || resolved.getReturnType() != Void.TYPE
                                || !fieldTypes.contains(resolved.getDeclaringClass())
                                || closeCalls.contains(resolved)) {
                    continue;
                }
                closeCalls.add(resolved);
            }
        }
        // The policy judges the count; when accepted, the first call in discovery order is used.
        if (!policy.featureRule(BfAbi.FR_SAVE_DISMISS, closeCalls.size())) {
            ModuleLog.log("Save row will leave the menu open: close calls=" + closeCalls.size());
            return null;
        }
        closeCalls.get(0).setAccessible(true);
        return closeCalls.get(0);
    }

    private SaveMediaHooks(Policy policy, Method row, Method icon, Method clickModifier,
                    Method role, Object base, Method dismiss) {
        this.policy = policy;
        this.row = row;
        this.icon = icon;
        this.clickModifier = clickModifier;
        this.role = role;
        this.base = base;
        this.dismiss = dismiss;
    }

    private void hook(Method menu) {
        for (Method reflected : new Method[] {row, icon, clickModifier, role}) {
            reflected.setAccessible(true);
        }
        // The menu object is published only for the duration of the original call. Clearing the
        // copy-link icon afterwards keeps a stale icon from matching a row drawn outside this menu
        // call.
        ModuleRuntime.hook(menu, menu.toGenericString() + "#saveMenu", chain -> {
            Object outer = MENU.get();
            MENU.set(chain.getThisObject());
            try {
                return chain.proceed();
            } finally {
                MENU.set(outer);
                COPY_LINK_ICON.remove();
            }
        });
        // Records the icon only inside a menu call, and only when its int argument equals the
        // resolved copy-link drawable id.
        ModuleRuntime.hook(icon, icon.toGenericString() + "#saveIcon", chain -> {
            Object iconView = chain.proceed();
            Object target = MENU.get();
            if (target != null && chain.getArgs().get(1) instanceof Integer
                            && (int) chain.getArgs().get(1) == copyLinkIcon(target)) {
                COPY_LINK_ICON.set(iconView);
            }
            return iconView;
        });
        // Once the Copy link row is drawn, draw the save row below it.
        ModuleRuntime.hook(row, row.toGenericString() + "#saveRow", chain -> {
            // The original row is drawn first, so the extra row comes after it.
            Object added = chain.proceed();
            Object target = MENU.get();
            Object copyLinkIcon = COPY_LINK_ICON.get();
            if (target != null && copyLinkIcon != null && !broken
                            && chain.getArgs().get(3) == copyLinkIcon) {
                // Cleared before drawing, because drawRow's own row.invoke re-enters this hook;
                // its fourth argument is the save icon, so it can't match again.
                COPY_LINK_ICON.remove();
                // The switch and policy rule are checked on every draw, not once at install.
                if (FeatureSwitches.on(BfAbi.FEATURE_SAVE_MEDIA) && policy.featureRule(BfAbi.FR_SAVE_ROW, 1, 1)) {
                    // Reuses the copy-link row's scope (argument 0) and modifier (argument 2) for
                    // the new row.
                    drawRow(target, chain.getArgs().get(0), chain.getArgs().get(2));
                }
            }
            return added;
        });
        ModuleLog.log("Save row added below Copy link: "
                        + menu.getDeclaringClass().getName() + ", " + row
                        + (dismiss == null ? "" : ", closes with " + dismiss));
    }

    /**
     * Resolves both drawable ids together on first use. saveIcon is written before copyLinkIcon,
     * so a thread that sees copyLinkIcon set also sees saveIcon.
     */
    private int copyLinkIcon(Object menu) {
        if (copyLinkIcon >= 0) {
            return copyLinkIcon;
        }
        Context context = context(menu);
        if (context == null) {
            // Not cached, so a later menu that holds a Context retries; no drawable id is -1, so
            // nothing matches meanwhile.
            return -1;
        }
        saveIcon = drawable(context, policy.featureString(BfAbi.FS_SAVE_ICON));
        copyLinkIcon = drawable(context, policy.featureString(BfAbi.FS_COPY_LINK_ICON));
        return copyLinkIcon;
    }

    private static int drawable(Context context, String name) {
        // A null name gives 0, the same value getIdentifier returns when there is no such
        // drawable.
        return name == null ? 0 : context.getResources()
                        .getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Draws the save row with its own click handler. */
    private void drawRow(Object menu, Object scope, Object modifier) {
        try {
            // A missing drawable skips the row quietly, without setting broken.
            if (saveIcon == 0) {
                return;
            }
            Object iconView = icon.invoke(null, scope, saveIcon);
            // Wraps the base modifier with the button role and this menu's click proxy; null and
            // true fill the String and boolean parameters that discovery required.
            Object clickable = clickModifier.invoke(null, base, role.invoke(null, ROLE_BUTTON),
                            click(menu), null, true);
            row.invoke(null, scope, clickable, modifier, iconView, LABEL);
        } catch (Throwable e) {
            // Any draw failure turns the row off for the rest of the process.
            broken = true;
            ModuleLog.log("Save row draw failed; row disabled: " + e, e);
        }
    }

    /** A Function0 proxy that saves the menu's post, cached per menu. */
    private Object click(Object menu) throws ClassNotFoundException {
        // Repeated draws for the same menu get the same proxy object.
        Object cached = clicks.get(menu);
        if (cached != null) {
            return cached;
        }
        ClassLoader loader = row.getDeclaringClass().getClassLoader();
        Class<?> function = Class.forName(FUNCTION0, false, loader);
        // The function returns Unit.
        Object unit = SettingsRowHooks.unit(loader);
        // The proxy holds the menu weakly, since it is the value of the menu's own weak entry.
        WeakReference<Object> owner = new WeakReference<>(menu);
        Object click = Proxy.newProxyInstance(loader, new Class[] {function}, (proxy, invoked, args) -> {
            // Only invoke does work. hashCode and equals are identity-based so the proxy behaves
            // as a distinct object, and every other method, such as toString, returns a fixed
            // label.
            switch (invoked.getName()) {
                case "invoke":
                    Object target = owner.get();
                    if (target != null) {
                        save(target);
                    }
                    return unit;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return args != null && args.length == 1 && proxy == args[0];
                default:
                    return "ThreadsHideAdsSaveClick";
            }
        });
        clicks.put(menu, click);
        return click;
    }

    private void save(Object menu) {
        Context context = context(menu);
        try {
            Object post = PandoTree.post(menu);
            Object root = post == null ? null : PandoTree.tree(post);
            // A null post or tree at any step gives an empty list, and so the "Nothing to save"
            // toast.
            List<String[]> files = root == null ? Collections.emptyList() : files(post, root);
            // Without a Context nothing is queued or shown, yet the save is still reported as
            // acted and the menu is still closed.
            if (context != null) {
                DownloadManager manager =
                                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                for (String[] file : files) {
                    // The second entry "1" marks a video, which picks the file extension and
                    // folder in request().
                    manager.enqueue(request(file[0], "1".equals(file[1])));
                }
                // For example, 0 files shows "Nothing to save", 1 file "Saving to the gallery",
                // and 3 files "Saving 3 files to the gallery".
                Toast.makeText(context,
                                files.isEmpty()
                                                ? "Nothing to save in this post"
                                                : files.size() == 1
                                                                ? "Saving to the gallery"
                                                                : "Saving " + files.size()
                                                                                + " files to the gallery",
                                Toast.LENGTH_SHORT).show();
            }
            FeatureSwitches.acted("post media saved");
        } catch (Throwable e) {
            ModuleLog.log("Save failed: " + e, e);
            if (context != null) {
                Toast.makeText(context, "Couldn't save this post", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after success and after failure alike.
        close(menu);
    }

    /** Reads the post's media; if it has none, reads the media of a post it holds. */
    private List<String[]> files(Object post, Object root) throws ReflectiveOperationException {
        List<String[]> files = pages(post, root);
        if (!files.isEmpty()) {
            return files;
        }
        List<Object> quoted = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // An identity set stops cycles and keeps the post itself from being counted as one it
        // holds.
        seen.add(post);
        // Searches to the depth set by policy.limits()[0] for objects of exactly the post's class.
        hold(post, post.getClass(), policy.limits()[0], seen, quoted);
        // The policy judges how many held posts were found; when accepted, the first is read.
        if (!policy.featureRule(BfAbi.FR_SAVE_SHARED, quoted.size())) {
            ModuleLog.log("Save found no shared post: posts=" + quoted.size());
            return files;
        }
        root = quoted.get(0);
        // The held post becomes the new post, and its tree the new root.
        post = root;
        root = PandoTree.tree(root);
        return root == null ? files : pages(post, root);
    }

    /** Collects objects of the post's class reachable from object, up to depth levels. */
    private static void hold(Object object, Class<?> sharedPost, int depth, Set<Object> seen,
                    List<Object> found) throws IllegalAccessException {
        // Each object is visited once: seen gets every non-null value, even values that are not
        // searched further. A match is recorded but not searched into; for example, depth 2 reads
        // the post's fields and their fields.
        for (Field field : PandoTree.fields(object.getClass())) {
            Object value = field.get(object);
            if (value == null || !seen.add(value)) {
                continue;
            }
            if (value.getClass() == sharedPost) {
                found.add(value);
            } else if (depth > 1 && !opaque(value.getClass())) {
                hold(value, sharedPost, depth - 1, seen, found);
            }
        }
    }

    /** Reads every carousel page of the post, or the post itself if it has none. */
    private List<String[]> pages(Object post, Object root) throws ReflectiveOperationException {
        // Without carousel pages, read the post itself.
        int pageCount = PandoTree.list(root, policy.featureString(BfAbi.FS_CAROUSEL_MEDIA)).size();
        if (pageCount == 0) {
            return page(root);
        }
        List<List<?>> carousels = new ArrayList<>();
        // Searches two levels: the post's non-null, non-list fields, then their list fields. A
        // list qualifies if its size equals pageCount and every element is exactly the post's
        // class; for example, a tree with 3 pages needs a 3-element list of such objects.
        for (Field holder : PandoTree.fields(post.getClass())) {
            Object value = holder.get(post);
            if (value == null || value instanceof List) {
                continue;
            }
            for (Field field : PandoTree.fields(value.getClass())) {
                Object nested = field.get(value);
                if (!(nested instanceof List)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Object> pages = (List<Object>) nested;
                if (pages.size() == pageCount && allOf(pages, post.getClass())) {
                    carousels.add(pages);
                }
            }
        }
        // The policy judges how many lists matched; when accepted, the first is used, and a
        // rejection saves nothing.
        if (!policy.featureRule(BfAbi.FR_SAVE_PAGES, carousels.size())) {
            ModuleLog.log("Save found no carousel pages: " + pageCount + " pages, lists="
                            + carousels.size());
            return Collections.emptyList();
        }
        List<String[]> files = new ArrayList<>();
        for (Object page : carousels.get(0)) {
            // Pages without a tree are skipped, so there may be fewer files than pages.
            Object pageRoot = PandoTree.tree(page);
            if (pageRoot != null) {
                files.addAll(page(pageRoot));
            }
        }
        return files;
    }

    /** Android and tree classes are not searched. */
    private static boolean opaque(Class<?> type) {
        return type.getName().startsWith("android.") || PandoTree.isTreeBase(type);
    }

    private static boolean allOf(List<?> objects, Class<?> type) {
        for (Object object : objects) {
            // Requires the exact class: nulls and subclasses fail.
            if (object == null || object.getClass() != type) {
                return false;
            }
        }
        return true;
    }

    private List<String[]> page(Object root) throws ReflectiveOperationException {
        String https = policy.featureString(BfAbi.FS_URL);
        String video = first(PandoTree.list(root, policy.featureString(BfAbi.FS_VIDEO_VERSIONS)), https);
        // The policy decides from whether a video URL was found; if it accepts, the page yields
        // that video alone.
        if (policy.featureRule(BfAbi.FR_SAVE_VIDEO, video != null ? 1 : 0)) {
            return Collections.singletonList(new String[] {video, "1"});
        }
        Object node = PandoTree.child(root, policy.featureString(BfAbi.FS_IMAGE_VERSIONS));
        String image = node == null ? null
                        : first(PandoTree.list(node, policy.featureString(BfAbi.FS_CANDIDATES)), https);
        // A page yields at most one file, marked "0" for an image.
        return image == null ? Collections.emptyList() : Collections.singletonList(new String[] {image, "0"});
    }

    private static String first(List<?> nodes, String https) throws ReflectiveOperationException {
        for (Object node : nodes) {
            String url = node == null ? null : PandoTree.string(node, https);
            if (url != null && url.startsWith("https://")) {
                return url;
            }
        }
        return null;
    }

    private static DownloadManager.Request request(String url, boolean video) {
        Uri uri = Uri.parse(url);
        // The file name is the URL's last path segment, or the current time in milliseconds plus
        // .mp4 or .jpg when there is none.
        String name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = System.currentTimeMillis() + (video ? ".mp4" : ".jpg");
        }
        // Saves under FOLDER in the public Movies or Pictures directory and shows a notification
        // when the download completes.
        return new DownloadManager.Request(uri)
                        .setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(
                                        video ? Environment.DIRECTORY_MOVIES
                                                        : Environment.DIRECTORY_PICTURES,
                                        FOLDER + "/" + name);
    }

    private void close(Object menu) {
        if (dismiss == null) {
            return;
        }
        try {
            // Only the first field whose type is exactly the close method's declaring class is
            // used, even if it holds null.
            for (Field holder : PandoTree.fields(menu.getClass())) {
                if (holder.getType() != dismiss.getDeclaringClass()) {
                    continue;
                }
                Object owner = holder.get(menu);
                if (owner != null) {
                    dismiss.invoke(owner);
                }
                return;
            }
        } catch (Throwable e) {
            // A failure to close only logs; the save itself has already run.
            ModuleLog.log("Save left the menu open: " + e);
        }
    }

    private static Context context(Object menu) {
        // Returns the first non-null field of a Context type; unreadable fields are skipped, and
        // null means none was found.
        for (Field field : PandoTree.fields(menu.getClass())) {
            if (!Context.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object value = field.get(menu);
                if (value != null) {
                    return (Context) value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
