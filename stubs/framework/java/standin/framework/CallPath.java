/*
 * Part of the framework stand-in: the path every call of a member that a module may hook takes.
 * A call runs the member's hookers as a chain, outermost first, down to the real member; with no
 * hook it calls the member directly.
 */
package standin.framework;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Calls members through the current framework's hooks. */
public final class CallPath {

    private CallPath() {
    }

    /** Calls a method (receiver null for a static one) or a constructor (receiver ignored). */
    public static Object call(Executable member, Object receiver, Object... args) {
        Framework framework = Framework.current();
        List<Framework.Hook> hooks = framework == null ? List.of() : framework.hooksOf(member);
        try {
            return new Link(member, hooks, 0, new Object[]{member instanceof Constructor ? null : receiver})
                    .run(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Looks up a declared method by name and parameter types and calls it. */
    public static Object call(Class<?> owner, String name, Class<?>[] types, Object receiver, Object... args) {
        try {
            return call(owner.getDeclaredMethod(name, types), receiver, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One place in a call's chain. */
    private static final class Link implements XposedInterface.Chain {
        private final Executable member;
        private final List<Framework.Hook> hooks;
        private final int index;
        /** Shared by the whole chain, so a constructor's new instance is seen by every hooker. */
        private final Object[] self;
        private Object[] args;

        Link(Executable member, List<Framework.Hook> hooks, int index, Object[] self) {
            this.member = member;
            this.hooks = hooks;
            this.index = index;
            this.self = self;
        }

        Object run(Object[] args) throws Throwable {
            this.args = args;
            if (index < hooks.size()) return hooks.get(index).hooker.intercept(this);
            return invoke(args);
        }

        private Object invoke(Object[] args) throws Throwable {
            try {
                if (member instanceof Constructor) {
                    Constructor<?> constructor = (Constructor<?>) member;
                    constructor.setAccessible(true);
                    self[0] = constructor.newInstance(args);
                    return self[0];
                }
                Method method = (Method) member;
                method.setAccessible(true);
                return method.invoke(self[0], args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override public Object proceed(Object[] args) throws Throwable {
            return new Link(member, hooks, index + 1, self).run(args);
        }

        @Override public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override public Object getArg(int index) {
            return args[index];
        }

        @Override public Object getThisObject() {
            return self[0];
        }
    }
}
