/*
 * Stand-in Threads app: the base Context the app is attached with. Its class loader is the app's
 * own, its ApplicationInfo.sourceDir is the app's jar and its resources know the app's drawables,
 * as an installed app's would.
 */
package com.instagram.barcelona;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

public class AppContext extends ContextWrapper {
    private final ClassLoader loader;
    private final String sourceDir;
    private final String packageName;
    private Resources resources;

    public AppContext(Context base, ClassLoader loader, String sourceDir, String packageName) {
        super(base);
        this.loader = loader;
        this.sourceDir = sourceDir;
        this.packageName = packageName;
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    /** The app's resources, which know its own drawables. */
    @Override
    public synchronized Resources getResources() {
        if (resources == null) resources = new AppResources(super.getResources(), packageName);
        return resources;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
        info.packageName = packageName;
        info.sourceDir = sourceDir;
        return info;
    }
}
