/*
 * Stand-in Threads app: the app's resources. They answer getIdentifier for the app's own
 * drawables (R.drawable) by name, as an installed app's resources would; everything else is the
 * host's.
 */
package com.instagram.barcelona;

import android.content.res.Resources;

final class AppResources extends Resources {
    private final String packageName;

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
}
