/*
 * Runnable that shows dialog 2 for an item with only its title and description, clearing artist,
 * album, year and shoutcast to empty strings.
 */
package com.fenvetor.maryland;

final class Radio131070NoInfoRunnable implements Runnable {
    final Radio131070 radio;
    final AudioItem item;

    Radio131070NoInfoRunnable(Radio131070 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This falls back to the item's own title and description when no track info is available.
        radio.removeDialog(3);
        radio.clearTrackInfoTask();
        // The pending request is cancelled first, so a late result cannot overwrite these fields.
        radio.clearPendingTrackInfoItem();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();

        // showingTrackInfo is true before showDialog(2) runs, the same order as in the track-info
        // callback.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
