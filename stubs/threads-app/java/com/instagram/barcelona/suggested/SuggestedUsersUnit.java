/*
 * Stand-in Threads app: the feed list unit that carries a suggested-users model between posts.
 */
package com.instagram.barcelona.suggested;

public final class SuggestedUsersUnit {
    private final SuggestedUsers model;

    public SuggestedUsersUnit(SuggestedUsers model) {
        this.model = model;
    }

    @Override
    public String toString() {
        return model.toString();
    }
}
