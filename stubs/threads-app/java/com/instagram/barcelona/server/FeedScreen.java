/*
 * Stand-in Threads app: the actions for feed lists, items and the Pando responses.
 */
package com.instagram.barcelona.server;

final class FeedScreen {
    private FeedScreen() {
    }

    static void register(Server server) {
    }
}
