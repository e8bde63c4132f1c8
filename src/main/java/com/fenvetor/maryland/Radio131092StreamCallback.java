/*
 * Callback for a StreamMetadataTask tied to one item. Metadata is handed with that item to the
 * activity's showTrackInfo.
 */
package com.fenvetor.maryland;

/**
 * Keeps the response body only for codes -1 and -3. Other errors are dropped.
 */
final class Radio131092StreamCallback implements StreamMetadataTask.Callback {
	final Radio131092 radio;
	final AudioItem item;

	Radio131092StreamCallback(Radio131092 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Remember the response for error codes -1 and -3.
		switch (code) {
		case -1:
		case -3:
			// Case -1 falls through, so both codes reach this assignment and overwrite any earlier
			// value.
			this.radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
