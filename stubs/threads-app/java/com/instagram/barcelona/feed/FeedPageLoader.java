/*
 * Stand-in Threads app: hands each loaded feed page to the feed cache; the page's trace marker
 * is the string the primary boundary search looks for.
 */
package com.instagram.barcelona.feed;

import java.util.List;

public final class FeedPageLoader {
    private final FeedCache cache;
    private String trace;

    public FeedPageLoader(FeedCache cache) {
        this.cache = cache;
    }

    public void onPage(int page, int offset, List<FeedItem> items) {
        trace = "barcelona_feed_page";
        cache.store(items);
    }
}
