package com.fenvetor.maryland;

/**
 * Shows dialog 2 with only the item's title and description, leaving every looked-up field blank.
 */
final class Radio131091$17 implements Runnable {
    final Radio131091 radio;
    final AudioItem item;

    Radio131091$17(Radio131091 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio131091.access$5200(radio);
        Radio131091.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // These fields are cleared so values from an earlier lookup are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio131091.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
