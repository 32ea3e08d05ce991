/*
 * Stand-in Threads app: the schema type of a reply under a post.
 */
package com.instagram.barcelona.replies;

public interface Reply {
}
