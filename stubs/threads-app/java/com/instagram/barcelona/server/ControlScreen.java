/*
 * Stand-in Threads app: the actions for screenshots and swipes. `screenshot` shows the main
 * activity, captures the screen and lets Threads' detector look at the newest image; `swipe`
 * swipes the main pager.
 */
package com.instagram.barcelona.server;

import com.instagram.barcelona.main.MainActivity;
import com.instagram.barcelona.screenshot.ScreenshotDetector;
import com.instagram.barcelona.tabs.TabPager;

import standin.framework.CallPath;

final class ControlScreen {
    /** The newest image once the screenshot is taken. */
    private static final String SCREENSHOT_ROW = "Screenshot_20250101-120000.png|1735732800";

    private ControlScreen() {
    }

    static void register(Server server) {
        server.on("screenshot", args -> {
            MainActivity activity = new MainActivity();
            activity.show();
            activity.screenCaptured();
            ScreenshotDetector detector = new ScreenshotDetector(query -> SCREENSHOT_ROW);
            CallPath.call(ScreenshotDetector.class, "onMediaChanged", new Class<?>[0], detector);
            return "screen capture callback " + (activity.captureCallbackRegistered() ? "registered" : "not registered")
                    + ", told of " + activity.captures + " capture(s)\n"
                    + "screenshot detector reported: "
                    + (detector.reports.isEmpty() ? "nothing" : String.join(", ", detector.reports));
        });
        TabPager pager = new TabPager();
        server.on("swipe", args -> {
            String from = pager.page();
            return "swipe from " + from + ": showing " + pager.swipe();
        });
    }
}
