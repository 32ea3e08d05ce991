/*
 * Stand-in Threads app: the actions for links, the advertising id and analytics.
 */
package com.instagram.barcelona.server;

final class LinkScreen {
    private LinkScreen() {
    }

    static void register(Server server) {
    }
}
