/*
 * Turns a TrackInfo lookup result for the captured item into the activity's info fields and
 * dialog. The item always supplies title and description, and a non-null result supplies artist,
 * album and year. infoShoutcast is always blanked. After resetting scroll and setting
 * showingTrackInfo, it clears the pending item and shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131087TrackInfoCallback implements TrackInfoCallback
{
    final Radio131087 outer;
    final AudioItem item;

    Radio131087TrackInfoCallback(Radio131087 radio,
            AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // The dialog with ID 3 is removed before the dialog with ID 2 is shown.
        outer.removeDialog(3);

        outer.clearTrackInfoTask();

        outer.infoTitle = item.title;

        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else
        {
            // Without track info the fields are blanked, so text from an earlier item is never
            // shown here.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;

        outer.resetTrackInfoScroll();

        // Set before showDialog so the flag is already true when the dialog is created.
        outer.showingTrackInfo = true;

        // Cleared last, after every field and the flag, while the no-info runnable clears it
        // before writing the fields.
        outer.clearPendingTrackInfoItem();

        outer.showDialog(2);
    }
}
