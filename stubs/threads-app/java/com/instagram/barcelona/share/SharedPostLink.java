/*
 * Stand-in Threads app: the link of a shared post, as its parser builds it.
 */
package com.instagram.barcelona.share;

public final class SharedPostLink {
    public final String url;
    public final String title;

    SharedPostLink(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
