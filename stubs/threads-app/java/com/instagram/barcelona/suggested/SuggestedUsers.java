/*
 * Stand-in Threads app: the suggested-users model, the accounts a "suggested for you" unit shows.
 */
package com.instagram.barcelona.suggested;

import java.util.List;

public final class SuggestedUsers {
    private final String kind;
    private final List<String> users;

    public SuggestedUsers(List<String> users) {
        this.kind = "suggested_users";
        this.users = users;
    }

    @Override
    public String toString() {
        return kind + users;
    }
}
