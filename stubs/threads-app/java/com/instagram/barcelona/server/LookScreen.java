/*
 * Stand-in Threads app: the actions for post times, photos, colours, ghost row and video.
 */
package com.instagram.barcelona.server;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.instagram.barcelona.feed.FeedRows;
import com.instagram.barcelona.feed.GhostTray;
import com.instagram.barcelona.media.ImageUrl;
import com.instagram.barcelona.media.PhotoChooser;
import com.instagram.barcelona.theme.ColorScheme;
import com.instagram.barcelona.theme.ThemeActivity;
import com.instagram.barcelona.time.PostTimes;
import com.instagram.barcelona.video.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.framework.CallPath;

final class LookScreen {
    private LookScreen() {
    }

    static void register(Server server) {
        // post-time SECONDS: a post's time as the feed shows it.
        server.on("post-time", args -> "post time " + CallPath.call(PostTimes.class, "format",
                new Class<?>[]{Context.class, double.class}, null, server.app, Double.parseDouble(args)));
        // photo WIDTH W1,W2,...: the photo size loaded for a view WIDTH wide.
        server.on("photo", args -> {
            String[] parts = args.split("\\s+");
            List<ImageUrl> candidates = new ArrayList<>();
            for (String width : parts[1].split(",")) {
                candidates.add(new ImageUrl("photo_" + width + ".jpg", Integer.parseInt(width)));
            }
            ImageUrl chosen = (ImageUrl) CallPath.call(PhotoChooser.class, "choose",
                    new Class<?>[]{Integer.class, List.class, int.class}, null,
                    null, candidates, Integer.parseInt(parts[0]));
            return "photo " + chosen.url + " (" + chosen.width + " wide)";
        });
        // palette static | palette ARGB,ARGB,...: the background of the app's scheme or a new one.
        server.on("palette", args -> {
            ColorScheme scheme = ColorScheme.DARK;
            if (!"static".equals(args)) {
                String[] hex = args.split(",");
                int[] argb = new int[hex.length];
                for (int i = 0; i < hex.length; i++) argb[i] = (int) Long.parseLong(hex[i], 16);
                scheme = ColorScheme.create(argb);
            }
            return "background " + hex(ColorScheme.argb(scheme.background));
        });
        // window night|day: an activity created in night or day mode.
        server.on("window", args -> {
            RuntimeEnvironment.setQualifiers("night".equals(args) ? "+night" : "+notnight");
            try {
                Activity activity = Robolectric.buildActivity(ThemeActivity.class).get();
                CallPath.call(Activity.class, "onCreate", new Class<?>[]{Bundle.class}, activity, (Object) null);
                ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
                return "window background " + hex(background.getColor());
            } finally {
                RuntimeEnvironment.setQualifiers("+notnight");
            }
        });
        // ghost-row: the keys of the feed's rows.
        server.on("ghost-row", args -> {
            FeedRows rows = new FeedRows();
            rows.add("header", "header", "feed_header", null);
            GhostTray.addTo(rows);
            rows.add("posts", "posts", "feed_posts", null);
            return "rows " + rows.keys();
        });
        // video feed|media_viewer: a video that autoplays muted in the feed, or one opened in the
        // media viewer with sound.
        server.on("video", args -> {
            VideoPlayer player = new VideoPlayer(args);
            boolean feed = "feed".equals(args);
            CallPath.call(VideoPlayer.class, "start", new Class<?>[]{boolean.class, boolean.class}, player,
                    true, feed);
            return player.state();
        });
    }

    private static String hex(int argb) {
        return String.format("%08X", argb);
    }
}
