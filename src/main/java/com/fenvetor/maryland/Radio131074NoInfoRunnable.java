/*
 * Runnable that fills the Radio131074 track fields for one item and then opens dialog 2.
 */
package com.fenvetor.maryland;

/**
 * Shows the item's own title and description with the artist, album, year and shoutcast fields
 * cleared. Nothing is looked up.
 */
final class Radio131074NoInfoRunnable
  implements Runnable
{
  final Radio131074 radio;
  final AudioItem item;

  Radio131074NoInfoRunnable(Radio131074 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfoTask();
    // The task and pending item are cleared before any field is set, unlike in the track-info
    // callback, which clears the pending item last.
    radio.clearPendingTrackInfoItem();
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.resetTrackInfoScroll();
    // trackInfoShowing is the flag name on Radio131074; it is set just before showDialog(2).
    radio.trackInfoShowing = true;
    radio.showDialog(2);
  }
}
