/*
 * Stand-in Threads app: the app's resources. They answer getIdentifier for the app's own
 * drawables (R.drawable) by name, as an installed app's resources would, getResourceEntryName for
 * their ids, and getDrawable with a plain Named drawable that remembers its name; everything else
 * is the host's.
 */
package com.instagram.barcelona;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

public final class AppResources extends Resources {
    private final String packageName;

    /** A drawable of the app, drawn as a plain colour; name is its R.drawable name. */
    public static final class Named extends ColorDrawable {
        public final String name;

        Named(String name) {
            super(0xff808080);
            this.name = name;
        }
    }

    @SuppressWarnings("deprecation")
    AppResources(Resources base, String packageName) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.packageName = packageName;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        if (!"drawable".equals(defType) || !packageName.equals(defPackage)) {
            return super.getIdentifier(name, defType, defPackage);
        }
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException missing) {
            return 0;
        }
    }

    @Override
    public String getResourceEntryName(int id) {
        String name = name(id);
        return name != null ? name : super.getResourceEntryName(id);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) {
        String name = name(id);
        return name != null ? new Named(name) : super.getDrawable(id, theme);
    }

    /** The R.drawable name of an id, or null. */
    private static String name(int id) {
        for (Field field : R.drawable.class.getFields()) {
            try {
                if (field.getInt(null) == id) return field.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }
}
