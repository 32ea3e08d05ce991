/*
 * Stand-in Threads app: the actions for the post menu and its Download row.
 */
package com.instagram.barcelona.server;

final class PostMenuScreen {
    private PostMenuScreen() {
    }

    static void register(Server server) {
    }
}
