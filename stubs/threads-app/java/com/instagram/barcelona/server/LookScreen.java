/*
 * Stand-in Threads app: the actions for post times, photos, colours, ghost row and video.
 */
package com.instagram.barcelona.server;

final class LookScreen {
    private LookScreen() {
    }

    static void register(Server server) {
    }
}
