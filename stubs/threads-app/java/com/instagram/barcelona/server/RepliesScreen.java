/*
 * Stand-in Threads app: the actions for suggested accounts and replies.
 */
package com.instagram.barcelona.server;

import com.instagram.barcelona.feed.FeedCache;
import com.instagram.barcelona.feed.FeedPageLoader;
import com.instagram.barcelona.feed.Items;
import com.instagram.barcelona.replies.RepliesResponse;
import com.instagram.barcelona.suggested.SuggestedUsers;
import com.instagram.barcelona.suggested.SuggestedUsersUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.framework.CallPath;

final class RepliesScreen {
    private RepliesScreen() {
    }

    static void register(Server server) {
        // feed-suggested ITEMS: a feed page as `feed` loads it, where "id:suggested" is a
        // suggested-accounts unit between the posts; the page list holds both kinds.
        FeedCache cache = new FeedCache();
        FeedPageLoader loader = new FeedPageLoader(cache);
        server.on("feed-suggested", args -> {
            List<Object> page = new ArrayList<>();
            for (String spec : args.trim().split("\\s+")) {
                int colon = spec.indexOf(':');
                page.add(spec.endsWith(":suggested")
                        ? new SuggestedUsersUnit(new SuggestedUsers(spec.substring(0, colon)))
                        : Items.parse(spec));
            }
            CallPath.call(FeedPageLoader.class, "onPage",
                    new Class<?>[]{int.class, int.class, List.class}, loader, 1, 0, page);
            return "feed: " + cache.describe();
        });
        // replies ITEM | ITEM ...: a post's replies page as the server sends it, each item
        // "reply TEXT", "preview TEXT" (a reply with a link preview) or "related ID".
        server.on("replies", args -> {
            List<Object> replies = new ArrayList<>();
            List<Object> related = new ArrayList<>();
            for (String item : args.split("\\|")) {
                String[] parts = item.trim().split(" ", 2);
                String rest = parts.length > 1 ? parts[1] : "";
                if (parts[0].equals("related")) {
                    related.add(json("thread_id", rest));
                    continue;
                }
                Map<String, Object> reply = json("reply_id", "r" + (replies.size() + 1));
                reply.put("caption", json("text", rest));
                if (parts[0].equals("preview")) {
                    reply.put("post_info", json("link_preview", json("url", "https://example.com/")));
                }
                replies.add(reply);
            }
            Map<String, Object> page = json("replies", replies);
            page.put("related_threads", related);
            RepliesResponse response = RepliesResponse.parseFromJson(page);
            return "replies: " + shown(response.replies()) + "\nrelated threads: "
                    + shown(response.relatedThreads());
        });
    }

    private static Map<String, Object> json(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static String shown(List<?> items) {
        if (items.isEmpty()) return "(none)";
        StringBuilder text = new StringBuilder();
        for (Object item : items) text.append(text.length() == 0 ? "" : " | ").append(item);
        return text.toString();
    }
}
