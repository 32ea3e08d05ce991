/*
 * Stand-in Threads app: the actions for rendered feed cards. The feed list is the content of an
 * activity window; `card N label|description TEXT` binds row N, `recycle N TEXT` rebinds row N
 * while it is detached, `add-card TEXT` adds a card inflated with that label, and `cards` prints
 * every card once the main looper has run.
 */
package com.instagram.barcelona.server;

import android.app.Activity;

import com.instagram.barcelona.feed.FeedListView;

import org.robolectric.Robolectric;

final class CardScreen {
    private CardScreen() {
    }

    static void register(Server server) {
        FeedListView[] feed = new FeedListView[1];
        server.on("card", args -> {
            String[] parts = args.split("\\s+", 3);
            FeedListView list = feed(feed);
            String text = parts.length > 2 ? parts[2] : "";
            boolean description = "description".equals(parts[1]);
            list.bind(list.row(Integer.parseInt(parts[0])), description ? "" : text,
                    description ? text : null);
            return "";
        });
        server.on("recycle", args -> {
            String[] parts = args.split("\\s+", 2);
            feed(feed).recycle(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
            return "";
        });
        server.on("add-card", args -> {
            FeedListView list = feed(feed);
            list.add(list.inflateCard(args));
            return "";
        });
        server.on("cards", args -> feed(feed).describe());
    }

    /** The feed list, shown in an activity window the first time it is needed. */
    private static FeedListView feed(FeedListView[] feed) {
        if (feed[0] == null) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            feed[0] = new FeedListView(activity);
            activity.setContentView(feed[0]);
        }
        return feed[0];
    }
}
