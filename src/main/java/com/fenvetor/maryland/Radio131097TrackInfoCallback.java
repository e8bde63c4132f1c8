/*
 * Callback for a track-info task such as UrlInfoTask that carries the requested AudioItem. Because
 * of that, the dialog shows that item's title and description whatever the task returns.
 */
package com.fenvetor.maryland;

class Radio131097TrackInfoCallback
        implements TrackInfoCallback
{
    final Radio131097 radio;
    final AudioItem item;

    Radio131097TrackInfoCallback(Radio131097 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Every field is set, so nothing from a previous track survives. A null result leaves
     * artist, album and year empty, and title and description come from the item. Dialog 3 is
     * closed before dialog 2 is shown.
     */
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            // These can still be null, since TrackInfo leaves a missing tag null; only a null
            // result is mapped to empty strings.
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are written, while the no-info
        // runnable clears it first.
        this.radio.clearPendingTrackInfoItem();
        this.radio.showDialog(2);
    }
}
