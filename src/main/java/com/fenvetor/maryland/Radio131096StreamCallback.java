/*
 * Forwards StreamMetadataTask results for the bound AudioItem to Radio131096.showTrackInfo. After
 * a failure, onError comes first and then onTrackInfo with null.
 */
package com.fenvetor.maryland;

final class Radio131096StreamCallback implements StreamMetadataTask.Callback {
	final Radio131096 radio;
	final AudioItem item;

	Radio131096StreamCallback(Radio131096 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String streamError, int radioStatus) {
		// Only radio statuses -3 and -1 keep the error text in lastBadHtml. Every other status is
		// ignored.
		switch(radioStatus) {
			// -1 is a reply that is not a status page, and -3 is an HTTP error.
			case -3:
			case -1:
				radio.lastBadHtml = streamError;
				break;
		}
	}
}
