/*
 * Stand-in Threads app: the base Context the app is attached with. Its class loader is the app's
 * own and its ApplicationInfo.sourceDir is the app's jar, as an installed app's would be.
 */
package com.instagram.barcelona;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

public class AppContext extends ContextWrapper {
    private final ClassLoader loader;
    private final String sourceDir;
    private final String packageName;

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

    @Override
    public ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
        info.packageName = packageName;
        info.sourceDir = sourceDir;
        return info;
    }
}
