/*
 * Stand-in Threads app: one item of the feed. Ads among the items carry a positive ad id, the
 * "Sponsored" label in their header or the AD unit type; an injected ad is only known to its
 * media's own check.
 */
package com.instagram.barcelona.feed;

public final class FeedItem {

    public enum UnitType { POST, AD }

    /** Who posted the item, and the label shown above it. */
    static final class Header {
        final String author;
        final String label;

        Header(String author, String label) {
            this.author = author;
            this.label = label;
        }
    }

    public final String id;
    private final long adId;
    private final UnitType unitType;
    private final Header header;
    private final Media media;

    public FeedItem(String id, long adId, UnitType unitType, String label, boolean injected) {
        this.id = id;
        this.adId = adId;
        this.unitType = unitType;
        this.header = new Header(id + "_author", label);
        this.media = new Media(injected);
    }

    public Media getMedia() {
        return media;
    }

    @Override
    public String toString() {
        return id;
    }
}
