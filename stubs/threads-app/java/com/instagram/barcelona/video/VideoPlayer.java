/*
 * Stand-in Threads app: a video player, named after the surface it plays on ("feed",
 * "media_viewer"). start prepares the source and plays at once when asked to.
 */
package com.instagram.barcelona.video;

public final class VideoPlayer {
    private final String surface;
    private boolean prepared;
    private boolean playing;
    private boolean muted;

    public VideoPlayer(String surface) {
        this.surface = surface;
    }

    public void start(boolean playWhenReady, boolean muted) {
        prepareSource();
        this.playing = playWhenReady;
        this.muted = muted;
    }

    private void prepareSource() {
        prepared = true;
    }

    public String state() {
        return surface + " video " + (playing ? "playing" : prepared ? "held" : "idle") + (muted ? ", muted" : "");
    }
}
