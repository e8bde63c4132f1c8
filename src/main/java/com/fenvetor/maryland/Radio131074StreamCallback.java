/*
 * Forwards stream metadata and errors from a StreamMetadataTask to Radio131074.
 */
package com.fenvetor.maryland;

/**
 * Passes metadata results for a single item to the activity. The item is fixed when the callback
 * is created.
 */
final class Radio131074StreamCallback
  implements StreamMetadataTask.Callback
{
  final Radio131074 radio;
  final AudioItem item;

  Radio131074StreamCallback(Radio131074 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    radio.showTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -1 and -3 keep the returned text
    switch (paramInt)
    {
    case -1:
    case -3:
        // For -1 or -3 the break leaves the switch and the text is stored below. Any other code,
        // such as -2, returns first and leaves lastBadHtml unchanged.
        break;

    default:
        return;
    }
    radio.lastBadHtml = paramString;
  }
}
