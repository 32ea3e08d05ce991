/*
 * Stand-in Threads app: builds feed items from the actions file's specs, "id" for a post or
 * "id:marker", "id:label", "id:unit", "id:injected" for the kinds of ad.
 */
package com.instagram.barcelona.feed;

import java.util.ArrayList;
import java.util.List;

public final class Items {
    private Items() {
    }

    public static FeedItem parse(String spec) {
        int colon = spec.indexOf(':');
        String id = colon < 0 ? spec : spec.substring(0, colon);
        String kind = colon < 0 ? "" : spec.substring(colon + 1);
        return new FeedItem(id, kind.equals("marker") ? 7_000_001L : 0L,
                kind.equals("unit") ? FeedItem.UnitType.AD : FeedItem.UnitType.POST,
                kind.equals("label") ? "Sponsored" : "", kind.equals("injected"));
    }

    public static List<FeedItem> parseAll(String specs) {
        List<FeedItem> items = new ArrayList<>();
        for (String spec : specs.trim().split("\\s+")) {
            if (!spec.isEmpty()) items.add(parse(spec));
        }
        return items;
    }
}
