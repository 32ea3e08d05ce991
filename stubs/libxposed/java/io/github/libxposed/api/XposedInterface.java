/*
 * Stand-in for the libxposed API (io.github.libxposed.api), which no registry serves: only the
 * members this module calls. The framework stand-in (stubs/framework) implements it.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

/** What the framework offers a module: hooking and logging. */
public interface XposedInterface {

    /** Builds one hook on an executable. */
    interface HookBuilder {
        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    /** Runs around a hooked call; proceed runs the rest of the chain down to the real member. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One hooked call as a hooker sees it. */
    interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        List<Object> getArgs();

        Object getArg(int index);

        /** The receiver; for a constructor, the new instance once proceed has run. */
        Object getThisObject();
    }

    /** An installed hook. */
    interface HookHandle {
        String getId();

        void unhook();
    }

    HookBuilder hook(Executable executable);

    void log(int priority, String tag, String message, Throwable throwable);

    String getFrameworkName();

    String getFrameworkVersion();

    int getApiVersion();
}
