/*
 * Stand-in Threads app: one size of a post's photo, its address and width in pixels.
 */
package com.instagram.barcelona.media;

public final class ImageUrl {
    public final String url;
    public final int width;

    public ImageUrl(String url, int width) {
        this.url = url;
        this.width = width;
    }
}
