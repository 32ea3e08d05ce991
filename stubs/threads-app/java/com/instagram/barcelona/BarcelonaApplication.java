/*
 * Stand-in Threads app (stubs/threads-app): a plain stand-in with just the classes, members and
 * strings whose shapes the module looks for, compiled into its own jar (its "APK") and loaded by
 * its own class loader. This is its Application subclass, which the host attaches through the
 * framework's call path.
 */
package com.instagram.barcelona;

import android.app.Application;

public class BarcelonaApplication extends Application {
}
