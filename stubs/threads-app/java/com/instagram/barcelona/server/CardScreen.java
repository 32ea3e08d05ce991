/*
 * Stand-in Threads app: the actions for rendered feed cards.
 */
package com.instagram.barcelona.server;

final class CardScreen {
    private CardScreen() {
    }

    static void register(Server server) {
    }
}
