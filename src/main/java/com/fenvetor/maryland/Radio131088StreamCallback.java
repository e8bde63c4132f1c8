/*
 * Links a StreamMetadataTask to one item. Metadata is passed with that item to showTrackInfo, and
 * an error may keep its HTML in the activity's lastBadHtml.
 */
package com.fenvetor.maryland;

final class Radio131088StreamCallback implements StreamMetadataTask.Callback {
   final Radio131088 radio;
   final AudioItem item;
   
   Radio131088StreamCallback(Radio131088 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   public void onTrackInfo(TrackInfo2 trackInfo) {
      this.radio.showTrackInfo(this.item, trackInfo);
   }

   public void onError(String html, int code) {
      // Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
