/*
 * Stand-in Threads app: its main activity, which asks to be told of screen captures (Android 14's
 * screen capture callback) when it comes to the front. The registration goes through the
 * framework's call path; the activity keeps what was registered, as the system would, and tells it
 * of a capture.
 */
package com.instagram.barcelona.main;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import standin.framework.CallPath;

public class MainActivity extends Activity {
    private final Map<ScreenCaptureCallback, Executor> captureCallbacks = new LinkedHashMap<>();
    /** Screen captures the activity was told of. */
    public int captures;

    /** Comes to the front and registers for screen captures. */
    public void show() {
        Executor direct = Runnable::run;
        ScreenCaptureCallback callback = () -> captures++;
        CallPath.call(Activity.class, "registerScreenCaptureCallback",
                new Class<?>[]{Executor.class, ScreenCaptureCallback.class}, this, direct, callback);
    }

    @Override
    public void registerScreenCaptureCallback(Executor executor, ScreenCaptureCallback callback) {
        super.registerScreenCaptureCallback(executor, callback);
        captureCallbacks.put(callback, executor);
    }

    public boolean captureCallbackRegistered() {
        return !captureCallbacks.isEmpty();
    }

    /** The screen was captured while the activity showed: every registered callback is told. */
    public void screenCaptured() {
        captureCallbacks.forEach((callback, executor) -> executor.execute(callback::onScreenCaptured));
    }
}
