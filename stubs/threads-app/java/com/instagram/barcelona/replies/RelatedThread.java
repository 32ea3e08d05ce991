/*
 * Stand-in Threads app: the schema type of a suggested (related) thread shown under replies.
 */
package com.instagram.barcelona.replies;

public interface RelatedThread {
}
