/*
 * Stand-in Threads app: a post as the app holds it: its Pando tree, its carousel pages (each a
 * post of its own) and the post it shares, if any.
 */
package com.instagram.barcelona.media;

import java.util.List;

public final class Post {
    public final MediaTree tree;
    public final String link;
    public final Carousel carousel;
    public final Attachment attachment;

    public Post(MediaTree tree, String link, List<Post> pages, Post shared) {
        this.tree = tree;
        this.link = link;
        this.carousel = pages == null ? null : new Carousel(pages);
        this.attachment = shared == null ? null : new Attachment(shared);
    }

    public static final class Carousel {
        public final List<Post> pages;

        Carousel(List<Post> pages) {
            this.pages = pages;
        }
    }

    /** A shared (quoted or reposted) post. */
    public static final class Attachment {
        public final Post post;

        Attachment(Post post) {
            this.post = post;
        }
    }
}
