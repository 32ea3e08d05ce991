/*
 * Stand-in Threads app: the actions for screenshots and swipes.
 */
package com.instagram.barcelona.server;

final class ControlScreen {
    private ControlScreen() {
    }

    static void register(Server server) {
    }
}
