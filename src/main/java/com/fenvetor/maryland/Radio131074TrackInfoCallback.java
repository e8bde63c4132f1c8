/*
 * TrackInfoCallback that fills the Radio131074 track fields for one item from a lookup result and
 * then shows dialog 2. Title and description always come from the item, and shoutcast is always
 * set to empty.
 */
package com.fenvetor.maryland;

final class Radio131074TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio131074 radio;
  final AudioItem item;

  Radio131074TrackInfoCallback(Radio131074 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before any fields change or dialog 2 is shown.
    radio.removeDialog(3);
    radio.clearTrackInfoTask();
    radio.trackTitle = item.title;
    // A null result clears artist, album and year, so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      radio.trackArtist = paramTrackInfo.artist;
      radio.trackAlbum = paramTrackInfo.album;
      radio.trackYear = paramTrackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.resetTrackInfoScroll();
    // The flag is set before dialog 2 is shown.
    radio.trackInfoShowing = true;
    // Unlike in the no-info runnable, the pending item is cleared only after every field and the
    // flag are set.
    radio.clearPendingTrackInfoItem();
    radio.showDialog(2);
  }
}
