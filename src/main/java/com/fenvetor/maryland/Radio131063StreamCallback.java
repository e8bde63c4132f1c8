/*
 * Connects a StreamMetadataTask to the parent screen for the item that started it. Stream info is
 * handed to showTrackInfo together with the captured item, so a result always describes the item
 * that was asked about. Errors only touch lastBadHtml and leave any open dialog as it is.
 */
package com.fenvetor.maryland;

/**
 * Callback handler object for onTrackInfo and onError callbacks from
 * StreamMetadataTask.
 */
final class Radio131063StreamCallback implements StreamMetadataTask.Callback {
  Radio131063StreamCallback(Radio131063 parent, AudioItem currentAudioItem) {
    m131063 = parent;
    this.currentAudioItem = currentAudioItem;
  }

  private final Radio131063 m131063;
  private final AudioItem currentAudioItem;

  @Override
  public void onTrackInfo(TrackInfo2 trackInfo)  {
    m131063.showTrackInfo(currentAudioItem, trackInfo);
  }

  @Override
  public void onError(String htmlDoc, int errorCode) {
    // Only error codes -3 and -1 store the document in lastBadHtml. Other failures leave the
    // earlier value unchanged.
    if (errorCode == -3
	|| errorCode == -1) {
      // Keep the returned document for these two error codes.
      m131063.lastBadHtml = htmlDoc;
    }
  }
};
