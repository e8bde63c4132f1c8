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
    Radio131074.access$5200(radio);
    Radio131074.access$5400(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio131074.access$5000(radio);
    radio.trackInfoShowing = true;
    radio.showDialog(2);
  }
}
