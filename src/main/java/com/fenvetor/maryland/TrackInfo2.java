/*
 * Immutable value that StreamMetadataTask.parse builds from the page's seven fields, in order.
 * Because empty() is compared by identity, a separately built instance with the same zero counts
 * and empty title is not taken as the empty value.
 */
package com.fenvetor.maryland;

/**
 * The status of a SHOUTCAST stream server, as its /7.html page gives it. A non-zero status means
 * the stream is online.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private, unlike the counts, so it is read through getSongTitle.
     */
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one "no status" value; callers compare against it by identity.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The title being played, "" if none; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
