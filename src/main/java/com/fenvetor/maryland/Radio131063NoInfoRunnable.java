/*
 * Shows dialog 2 for the captured AudioItem with no fetched metadata. It first drops the task and
 * pending item. It then fills the title and description from the item, blanks artist, album, year
 * and shoutcast, resets the scroll and marks track info as showing.
 */
package com.fenvetor.maryland;

final class Radio131063NoInfoRunnable implements Runnable {
  Radio131063NoInfoRunnable(Radio131063 parent, AudioItem currentAudioItem) {
    m131063 = parent;
    this.currentAudioItem = currentAudioItem;
  }

  private final Radio131063 m131063;
  private final AudioItem currentAudioItem;

  @Override
  public void run() {
    m131063.removeDialog(3);
    m131063.clearTrackInfoTask();
    m131063.clearPendingTrackInfoItem();
    m131063.trackInfoTitle = currentAudioItem.title;
    m131063.trackInfoArtist = "";
    m131063.trackInfoAlbum = "";
    m131063.trackInfoYear = "";
    m131063.trackInfoShoutcast = "";
    m131063.trackInfoDescription = currentAudioItem.description;
    m131063.resetTrackInfoScroll();
    m131063.showingTrackInfo = true;
    m131063.showDialog(2);
  }
};
