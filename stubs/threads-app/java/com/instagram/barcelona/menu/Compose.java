/*
 * Stand-in Threads app: the few UI building blocks the post menu draws its rows with, shaped like
 * compiled composables: a row function, an icon builder, a click modifier, a role factory and a
 * base modifier. A drawn row is kept in its Scope. The row function and the icon builder are
 * members the module hooks, so a direct call of either goes through the framework's call path.
 */
package com.instagram.barcelona.menu;

import java.util.ArrayList;
import java.util.List;

import standin.framework.CallPath;

public final class Compose {

    /** The modifier every menu row starts from. */
    public static final Modifier BASE = new Modifier(null, null, null);

    private Compose() {
    }

    /** Where rows are drawn. */
    public static final class Scope {
        public final List<Row> rows = new ArrayList<>();
        String tag;
    }

    /** A modifier; a click modifier holds its click (a Function0) and role. */
    public static final class Modifier {
        public final Modifier base;
        public final Role role;
        public final Object onClick;

        Modifier(Modifier base, Role role, Object onClick) {
            this.base = base;
            this.role = role;
            this.onClick = onClick;
        }
    }

    public static final class Role {
        public final int value;

        Role(int value) {
            this.value = value;
        }
    }

    /** An icon built from a drawable id. */
    public static final class Painter {
        public final int drawable;

        Painter(int drawable) {
            this.drawable = drawable;
        }
    }

    /** One drawn row. */
    public static final class Row {
        public final String label;
        public final Painter icon;
        public final Modifier click;

        Row(String label, Painter icon, Modifier click) {
            this.label = label;
            this.icon = icon;
            this.click = click;
        }
    }

    public static void row(Scope scope, Modifier click, Modifier modifier, Painter icon, String label) {
        if (direct()) {
            CallPath.call(Compose.class, "row", new Class<?>[]{Scope.class, Modifier.class,
                    Modifier.class, Painter.class, String.class}, null, scope, click, modifier, icon, label);
            return;
        }
        scope.rows.add(new Row(label, icon, click));
    }

    public static Painter painter(Scope scope, int drawable) {
        if (direct()) {
            return (Painter) CallPath.call(Compose.class, "painter",
                    new Class<?>[]{Scope.class, int.class}, null, scope, drawable);
        }
        return new Painter(drawable);
    }

    public static Modifier clickable(Modifier base, Role role, Object onClick, String label, boolean enabled) {
        return enabled ? new Modifier(base, role, onClick) : base;
    }

    public static Role role(int value) {
        return new Role(value);
    }

    /**
     * True when the member calling this was called directly rather than by the framework's call
     * path (reflection frames are not shown).
     */
    private static boolean direct() {
        return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst())
                .map(frame -> !frame.getClassName().startsWith(CallPath.class.getName()))
                .orElse(true);
    }
}
