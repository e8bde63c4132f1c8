/*
 * Runnable bound to one activity and item that opens the info dialog with no lookup data. Dialog 3
 * is dropped and the task and pending item are cleared. The track fields are filled from the item
 * or set to empty strings, then scroll is reset and showingTrackInfo is set before dialog 2 opens.
 */
package com.fenvetor.maryland;

final class Radio131088NoInfoRunnable implements Runnable {
   final Radio131088 radio;
   final AudioItem item;
   
   Radio131088NoInfoRunnable(Radio131088 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description and all other fields blanked.
    * Unlike $16, the pending item is cleared before the fields are set.
    */
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfoTask();
      this.radio.clearPendingTrackInfoItem();
      this.radio.trackTitle = this.item.title;
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
      this.radio.trackShoutcast = "";
      this.radio.trackDescription = this.item.description;
      this.radio.resetTrackInfoScroll();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
