/*
 * Stand-in Threads app: opens a tapped link. Threads' own handling shows it in the in-app browser.
 */
package com.instagram.barcelona.browser;

import android.content.Context;
import android.util.Log;

public final class BrowserLauncher {
    final Context context;
    public String url;

    public BrowserLauncher(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /** Shows the launcher's link in the in-app browser and says what was shown. */
    public static String launch(BrowserLauncher launcher) {
        Log.i("BrowserLauncher", String.format("BrowserLauncher: opening %s", launcher.url));
        return "in-app browser: " + launcher.url;
    }
}
