/*
 * Connects the Xposed lifecycle callbacks to the policy core and the hook installers. When a
 * package is ready, load asks Core.policy what the package and process need, installs the
 * rendered-label hooks, and then starts model-hook resolution. It starts at once if an application
 * Context is already known; otherwise it hooks the application's attach method and starts from
 * there. Across a hot reload, the package, class loader, Context and hidden-view registry move to
 * the next generation in a saved-state map, and old hook handles the new runtime does not own are
 * removed.
 */
package my.github.MrxSiN.threadshideads;

import android.content.Context;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.github.MrxSiN.threadshideads.bridge.Policy;
import my.github.MrxSiN.threadshideads.core.Core;
import my.github.MrxSiN.threadshideads.core.ModuleLog;
import my.github.MrxSiN.threadshideads.core.ModuleRuntime;
import my.github.MrxSiN.threadshideads.hook.ModelHookInstaller;
import my.github.MrxSiN.threadshideads.ui.HiddenViewRegistry;
import my.github.MrxSiN.threadshideads.ui.RenderedLabelHooks;

public final class ModuleMain extends XposedModule {
    /**
     * Keys of the map written in onHotReloading and read in onHotReloaded; if the two sides
     * disagree, the restored values come back null.
     */
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_CLASS_LOADER = "classLoader";
    private static final String KEY_CONTEXT = "context";
    private static final String KEY_HIDDEN_VIEWS = "hiddenViews";
    /**
     * These fields are written from the attach hook or during reload and read in later callbacks,
     * so volatile makes each new value visible to other threads without locking.
     */
    private volatile String packageName;
    private volatile ClassLoader classLoader;
    private volatile Context context;
    private volatile String processName = "";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Registers this instance before ModuleRuntime.hook is used in installAttachGuard, and
        // records the process name that load passes to the policy.
        ModuleRuntime.attach(this);
        processName = param.getProcessName();
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        load(param.getPackageName(), param.getClassLoader());
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        // The state is copied out before Core.shutdown retires the core. A null package stays null
        // in the map, which makes onHotReloaded skip load.
        Map<String, Object> savedState = new HashMap<>();
        savedState.put(KEY_PACKAGE, packageName);
        savedState.put(KEY_CLASS_LOADER, classLoader);
        savedState.put(KEY_CONTEXT, context);
        savedState.put(KEY_HIDDEN_VIEWS, HiddenViewRegistry.export());
        param.setSavedInstanceState(savedState);
        ModuleLog.log("Hot reloading; retiring the Brainfuck core of this generation");
        Core.shutdown();
        return true;
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        ModuleRuntime.attach(this);
        processName = param.getProcessName();
        Object state = param.getSavedInstanceState();
        // The Context is restored before load runs, so load finds it non-null and requests model
        // hooks directly instead of installing a second attach guard.
        if (state instanceof Map<?, ?>) {
            Map<?, ?> savedState = (Map<?, ?>) state;
            HiddenViewRegistry.adopt(savedState.get(KEY_HIDDEN_VIEWS));
            context = (Context) savedState.get(KEY_CONTEXT);
            Object saved = savedState.get(KEY_PACKAGE);
            if (saved instanceof String) {
                load((String) saved, (ClassLoader) savedState.get(KEY_CLASS_LOADER));
            }
        }
        // Old handles whose id ModuleRuntime owns stay in place, and all others are unhooked and
        // counted. With five old handles, two of them owned, three are removed and the log reports
        // 3.
        int released = 0;
        for (XposedInterface.HookHandle handle : (List<XposedInterface.HookHandle>) (List) param.getOldHookHandles()) {
            if (!ModuleRuntime.owns(handle.getId())) {
                handle.unhook();
                released++;
            }
        }
        ModuleLog.log("Hot reloaded; " + released + " hook(s) of the previous generation taken off");
    }

    private void load(String packageName, ClassLoader classLoader) {
        Policy policy = Core.policy();
        // With no policy, nothing is hooked for this package.
        if (policy == null) {
            return;
        }
        // [0] package handled, [1] rendered-label hooks wanted, [2] model hooks wanted.
        boolean[] flags = policy.loadPackage(packageName, processName);
        // Each flag gates the next step. Without flag 0 nothing happens, and flag 1 alone installs
        // only the rendered-label hooks. The package and loader of a handled package are stored
        // for a later hot reload, so the next generation installs the same hooks again.
        if (!flags[0]) {
            return;
        }
        this.packageName = packageName;
        this.classLoader = classLoader;
        if (flags[1]) {
            RenderedLabelHooks.install(policy);
        }
        if (!flags[2]) {
            return;
        }
        ModuleLog.log("Threads Hide Ads " + BuildConfig.VERSION_NAME + " loading in process " + processName
                + " (" + getFrameworkName() + " " + getFrameworkVersion()
                + ", API " + getApiVersion() + ")");
        Context appContext = context;
        if (appContext != null) {
            // Forced hot reload on an already-started application.
            ModelHookInstaller.request(appContext,
                    ModelHookInstaller.resolveAppClassLoader(appContext, classLoader),
                    "hot reload");
        } else {
            installAttachGuard(policy, classLoader);
        }
    }

    private void installAttachGuard(Policy policy, ClassLoader classLoader) {
        try {
            // The class and method names come from the policy. Passing false for initialize means
            // finding the class runs no static initializer, and the method is looked up with a
            // single Context parameter.
            Class<?> application = Class.forName(policy.constString(Policy.TABLE_NAMES, Policy.NAME_APPLICATION), false, classLoader);
            Method attach = application.getDeclaredMethod(policy.constString(Policy.TABLE_NAMES, Policy.NAME_ATTACH), Context.class);
            ModuleRuntime.hook(attach, "attach:" + attach.toGenericString(), chain -> {
                // Runs the original call first, so the request is made only after attach has
                // completed. A missing or non-Context first argument yields a null Context.
                Object result = chain.proceed();
                Object firstArg = chain.getArgs().isEmpty() ? null : chain.getArg(0);
                Context appContext = firstArg instanceof Context ? (Context) firstArg : null;
                // Kept so that a later hot reload restores it and load takes the direct request
                // path.
                this.context = appContext;
                ModuleLog.log("Application.attach observed; starting hook resolution");
                ModelHookInstaller.request(appContext,
                        ModelHookInstaller.resolveAppClassLoader(appContext, classLoader), "Application.attach");
                return result;
            });
            ModuleLog.log("Application attach guard installed");
        } catch (Throwable throwable) {
            ModuleLog.log("Unable to install Application.attach guard; trying load-package fallback: "
                    + throwable);
            // Any failure ends up here, whether the class or method is missing or hooking throws.
            // The fallback request, with no Context and the package class loader, is made only
            // when the policy returns true.
            if (policy.attachGuardFailed()) {
                ModelHookInstaller.request(null, classLoader, "load-package fallback");
            }
        }
    }
}
