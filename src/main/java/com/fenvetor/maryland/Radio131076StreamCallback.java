/*
 * Receives the outcome of a stream metadata lookup for one audio item and passes it to the owning
 * Radio131076 activity. A result goes to showTrackInfo, and an error may record the URL in
 * lastBadHtml.
 */
package com.fenvetor.maryland;

/**
 * Metadata callback bound to one audio item and its activity.
 */
final class Radio131076StreamCallback implements StreamMetadataTask.Callback {
	final AudioItem item;
	final Radio131076 radio;

	@Override
	public final void onError(String url, int resultCode) {
		// Remember the URL only for these two result codes.
		switch (resultCode) {
			// Any other result code leaves lastBadHtml unchanged.
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 stationInfoTemp) {
		// The item comes from construction, not from the result, so the activity shows the entry
		// that was asked about.
		radio.showTrackInfo(item, stationInfoTemp);
	}

	Radio131076StreamCallback(Radio131076 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
}
