/*
 * Stand-in Threads app: the row of ghost posts (posts that disappear) that the feed puts above its
 * posts.
 */
package com.instagram.barcelona.feed;

import kotlin.Unit;

public final class GhostTray {
    private GhostTray() {
    }

    public static Object addTo(FeedRows rows) {
        rows.add("ghost_posts_tray", "ghost_posts", "ghost_posts_tray", (item, composer, changed) -> Unit.INSTANCE);
        return Unit.INSTANCE;
    }
}
