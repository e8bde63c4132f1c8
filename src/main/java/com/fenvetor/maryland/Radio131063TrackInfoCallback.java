/*
 * Applies a finished track info lookup to the parent screen and opens dialog 2. The item always
 * supplies the title and description. A null result blanks artist, album and year, so values from
 * an earlier track never show. The shoutcast field is always emptied.
 */
package com.fenvetor.maryland;

/**
 * TrackInfo callback handler object for onTrackInfo callbacks.
 */
final class Radio131063TrackInfoCallback implements TrackInfoCallback {
  Radio131063TrackInfoCallback(Radio131063 parent, AudioItem currentAudioItem) {
    m131063 = parent;
    this.currentAudioItem = currentAudioItem;
  }

  private final Radio131063 m131063;
  private final AudioItem currentAudioItem;

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    m131063.removeDialog(3);
    m131063.clearTrackInfoTask();
    m131063.trackInfoTitle = currentAudioItem.title;
    if (trackInfo != null) {
      m131063.trackInfoArtist = trackInfo.artist;
      m131063.trackInfoAlbum = trackInfo.album;
      m131063.trackInfoYear = trackInfo.year;
    } else {
      m131063.trackInfoArtist = "";
      m131063.trackInfoAlbum = "";
      m131063.trackInfoYear = "";
    }
    m131063.trackInfoShoutcast = "";
    m131063.trackInfoDescription = currentAudioItem.description;
    m131063.resetTrackInfoScroll();
    m131063.showingTrackInfo = true;
    m131063.clearPendingTrackInfoItem();
    m131063.showDialog(2);
  }
};
