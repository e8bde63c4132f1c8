/*
 * Runnable that shows the info dialog for an item without a lookup result. It removes dialog 3 and
 * clears the task and pending item before writing the info fields. It then fills those fields from
 * the item, resets scrolling, sets showingTrackInfo and shows dialog 2.
 */
package com.fenvetor.maryland;

final class Radio131087NoInfoRunnable implements Runnable
{
    final Radio131087 outer;
    final AudioItem item;

    Radio131087NoInfoRunnable(Radio131087 radio,
            AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same result as a track-info load that returned nothing: only the item's title and
        // description are shown.
        outer.removeDialog(3);

        outer.clearTrackInfoTask();

        outer.clearPendingTrackInfoItem();

        outer.infoTitle = item.title;
        // Blanked so the dialog does not keep text from a previous item.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;

        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
