/*
 * Stand-in for the libxposed API (io.github.libxposed.api): the module base class. It is made with
 * no arguments, as the framework instantiates the entry class, and forwards XposedInterface to the
 * framework that attachFramework binds.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

/** Base class of a module's entry class. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private XposedInterface base;

    /** Called once by the framework right after it instantiates the entry class. */
    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    @Override
    public final HookBuilder hook(Executable executable) {
        return base.hook(executable);
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {
        base.log(priority, tag, message, throwable);
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }
}
