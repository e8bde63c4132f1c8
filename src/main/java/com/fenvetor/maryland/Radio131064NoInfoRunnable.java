/*
 * Builds the track info dialog for the captured AudioItem when there is no metadata to show. It
 * removes dialog 3, forgets the in-flight task and pending item, and writes the item's title and
 * description with the other fields blanked. It then resets the scroll and opens dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131064NoInfoRunnable
 implements Runnable
{

    final Radio131064 radio;
    final AudioItem item;

    Radio131064NoInfoRunnable(Radio131064 radio131064, AudioItem audioitem)
    {
        radio = radio131064;
        item = audioitem;
    }

    /**
     * Fallback with no track data: only the title and description come from the item.
     * The pending item is cleared before showingTrackInfo is set.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
