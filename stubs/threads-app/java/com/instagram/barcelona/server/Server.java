/*
 * Stand-in Threads app: its "server". The host hands it each line of the actions file; it does
 * what Threads does with that data (stores feed lists, builds items, binds card views, draws the
 * settings list and post menu, opens links) through the framework's call path, so the module's
 * hooks run, and answers with what the app ends with.
 */
package com.instagram.barcelona.server;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class Server {

    /** One action line's verb; args is the rest of the line. */
    public interface Action {
        String run(String args) throws Exception;
    }

    public final Application app;
    private final Map<String, Action> actions = new HashMap<>();

    public Server(Application app) {
        this.app = app;
        SettingsScreen.register(this);
        FeedScreen.register(this);
        CardScreen.register(this);
        LinkScreen.register(this);
        LookScreen.register(this);
        ControlScreen.register(this);
        RepliesScreen.register(this);
        PostMenuScreen.register(this);
    }

    public void on(String verb, Action action) {
        actions.put(verb, action);
    }

    /** The app's answer to one action, or null when no screen knows the verb. */
    public String handle(String verb, String args) throws Exception {
        Action action = actions.get(verb);
        return action == null ? null : action.run(args);
    }
}
