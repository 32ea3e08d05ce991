/*
 * Stand-in Threads app: a parsed reply. Its caption and post info stay in its Pando tree.
 */
package com.instagram.barcelona.replies;

import com.instagram.barcelona.pando.MapTree;

import java.util.Map;

public final class ReplyModel implements Reply {
    private final String id;
    private final MapTree tree;

    ReplyModel(String id, MapTree tree) {
        this.id = id;
        this.tree = tree;
    }

    public static ReplyModel parseFromJson(Map<String, Object> json) {
        return new ReplyModel((String) json.get("reply_id"), new MapTree(json));
    }

    /** The caption text, as the replies list shows it. */
    @Override
    public String toString() {
        Object caption = tree.getTreeValue("caption", MapTree.class);
        return caption == null ? id : ((MapTree) caption).getStringValue("text");
    }
}
