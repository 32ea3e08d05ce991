/*
 * Stand-in Threads app: the actions for links, the advertising id and analytics.
 */
package com.instagram.barcelona.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.instagram.barcelona.analytics.AnalyticsEndpoints;
import com.instagram.barcelona.browser.BrowserLauncher;
import com.instagram.barcelona.privacy.AdvertisingIdResult;
import com.instagram.barcelona.share.SharedPostLink;
import com.instagram.barcelona.share.SharedPostLinkParser;

import org.json.JSONObject;

import standin.framework.CallPath;

final class LinkScreen {
    /** The device's advertising id when the line gives none. */
    private static final String DEVICE_AD_ID = "6f1c2a9e-5b3d-4e7a-9c10-2d4b8e7f1a35";

    private LinkScreen() {
    }

    static void register(Server server) {
        server.on("ad-id", args -> {
            AdvertisingIdResult result = (AdvertisingIdResult) CallPath.call(
                    AdvertisingIdResult.class.getConstructor(String.class, boolean.class), null,
                    args.isEmpty() ? DEVICE_AD_ID : args, false);
            return "advertising id: " + result.getId() + ", limit ad tracking: "
                    + result.isLimitAdTrackingEnabled();
        });
        server.on("analytics", args -> "analytics address: "
                + CallPath.call(AnalyticsEndpoints.class, "buildUrl",
                        new Class<?>[]{String.class, boolean.class}, null, "/threads", true)
                + "\ndefault address: "
                + CallPath.call(AnalyticsEndpoints.class, "defaultAddress", new Class<?>[0], null));
        server.on("tap-link", args -> {
            BrowserLauncher launcher = new BrowserLauncher(server.app, args);
            Object shown = CallPath.call(BrowserLauncher.class, "launch",
                    new Class<?>[]{BrowserLauncher.class}, null, launcher);
            Intent started = shadowOf(server.app).getNextStartedActivity();
            return "link: " + launcher.url + (shown == null ? "" : "\n" + shown)
                    + (started == null ? "" : "\n" + started.getAction() + " intent: "
                            + started.getDataString());
        });
        server.on("post-link", args -> {
            String json = new JSONObject().put("__typename", "SharedPostLink")
                    .put("link_url", args).put("title", "Shared post").toString();
            SharedPostLink link = (SharedPostLink) CallPath.call(SharedPostLinkParser.class,
                    "parseFromJson", new Class<?>[]{String.class}, null, json);
            return "post link: " + link.url + " (" + link.title + ")";
        });
    }
}
