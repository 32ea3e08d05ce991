/*
 * Stand-in Threads app: the actions for suggested accounts and replies.
 */
package com.instagram.barcelona.server;

final class RepliesScreen {
    private RepliesScreen() {
    }

    static void register(Server server) {
    }
}
