/*
 * Stand-in Threads app: the response of a post's replies page, with its list of replies and its
 * list of related threads. The parser builds it through the framework's call path, as Threads
 * builds it in code the module hooks.
 */
package com.instagram.barcelona.replies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.framework.CallPath;

public final class RepliesResponse {
    private List<Reply> replies;
    private List<RelatedThread> relatedThreads;

    public RepliesResponse(List<Reply> replies, List<RelatedThread> relatedThreads) {
        this.replies = replies;
        this.relatedThreads = relatedThreads;
    }

    @SuppressWarnings("unchecked")
    public static RepliesResponse parseFromJson(Map<String, Object> json) throws NoSuchMethodException {
        List<Reply> replies = new ArrayList<>();
        for (Object reply : (List<?>) json.get("replies")) {
            replies.add(ReplyModel.parseFromJson((Map<String, Object>) reply));
        }
        List<RelatedThread> related = new ArrayList<>();
        for (Object thread : (List<?>) json.get("related_threads")) {
            related.add(RelatedThreadModel.parseFromJson((Map<String, Object>) thread));
        }
        return (RepliesResponse) CallPath.call(
                RepliesResponse.class.getConstructor(List.class, List.class), null, replies, related);
    }

    public List<Reply> replies() {
        return replies;
    }

    public List<RelatedThread> relatedThreads() {
        return relatedThreads;
    }
}
