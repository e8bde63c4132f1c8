/*
 * Completes a TrackInfo lookup for the captured item. Fields come from the item and the optional
 * result, and trackShoutcast is always emptied. After the scroll reset and the showingTrackInfo
 * flag, the pending item is cleared and dialog 2 is shown.
 */
package com.fenvetor.maryland;

final class Radio131088TrackInfoCallback implements TrackInfoCallback {
   final Radio131088 radio;
   final AudioItem item;
   
   Radio131088TrackInfoCallback(Radio131088 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   public void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed and the lookup task cleared before dialog 2 is shown.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoTask();
      this.radio.trackTitle = this.item.title;
      // A null trackInfo blanks artist, album and year. Title and description always come from the
      // item.
      if(trackInfo != null) {
         this.radio.trackArtist = trackInfo.artist;
         this.radio.trackAlbum = trackInfo.album;
         this.radio.trackYear = trackInfo.year;
      } else {
         this.radio.trackArtist = "";
         this.radio.trackAlbum = "";
         this.radio.trackYear = "";
      }

      // Emptied whatever the result holds, since TrackInfo is read here only for artist, album and
      // year.
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      this.radio.showingTrackInfo = true;
      this.radio.clearPendingTrackInfoItem();
      this.radio.showDialog(2);
   }
}
