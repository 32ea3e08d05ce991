/*
 * Stand-in Threads app: the feed cache handler. It inserts single items into the feed cache and
 * reads the page last saved on disk back as a list.
 */
package com.instagram.barcelona.feed;

import java.util.ArrayList;
import java.util.List;

public final class FeedCacheHandler {
    private final FeedCache cache;
    private String[] disk = new String[0];

    public FeedCacheHandler(FeedCache cache) {
        this.cache = cache;
    }

    public Integer insertItem(FeedItem item, int index) {
        return cache.insert(item, index);
    }

    /** Saves the item specs of a page, as the disk cache would hold them. */
    public void save(String[] specs) {
        disk = specs.clone();
    }

    public List<FeedItem> readCached() {
        List<FeedItem> page = new ArrayList<>();
        for (String spec : disk) page.add(Items.parse(spec));
        return page;
    }
}
