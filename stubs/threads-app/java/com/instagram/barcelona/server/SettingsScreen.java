/*
 * Stand-in Threads app: the actions for the settings list and the module's row (switches, settings).
 */
package com.instagram.barcelona.server;

final class SettingsScreen {
    private SettingsScreen() {
    }

    static void register(Server server) {
    }
}
