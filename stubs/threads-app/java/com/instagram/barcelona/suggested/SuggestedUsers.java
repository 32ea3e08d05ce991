/*
 * Stand-in Threads app: the suggested-users model, the accounts a "suggested for you" unit shows.
 */
package com.instagram.barcelona.suggested;

public final class SuggestedUsers {
    private final String kind;
    private final String id;

    public SuggestedUsers(String id) {
        this.kind = "suggested_users";
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
