package com.fenvetor.maryland;

final class Radio131069TrackInfoCallback implements TrackInfoCallback {
    final Radio131069 radio;
    final AudioItem item;

    Radio131069TrackInfoCallback(Radio131069 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fallback is cancelled below so it cannot later overwrite these fields with blanks.
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        radio.trackInfoName = item.name;
        // A null result still shows the dialog, with artist, title and album cleared rather than
        // left from an earlier item.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoTitle = trackInfo.title;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoTitle = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoDetails = "";
        radio.trackInfoDescription = item.description;
        radio.saveTrackInfo();
        radio.trackInfoAvailable = true;
        radio.cancelTrackInfoFallbackTask();
        radio.showDialog(2);
    }
}
