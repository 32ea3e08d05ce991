/*
 * Stand-in Threads app: the main pager. A horizontal swipe moves from the feed page to the search
 * page and from any other page back to the feed; the page switch runs through the framework's
 * call path.
 */
package com.instagram.barcelona.tabs;

import standin.framework.CallPath;

public final class TabPager {
    private String page = "feed_page";

    public String page() {
        return page;
    }

    /** A horizontal swipe; returns the page now showing. */
    public String swipe() {
        page = (String) CallPath.call(TabPager.class, "pageAfter", new Class<?>[]{String.class}, null, page);
        return page;
    }

    static String pageAfter(String page) {
        return "feed_page".equals(page) ? "search_page" : "feed_page";
    }
}
