/*
 * Callback for a StreamMetadataTask tied to one item. A result goes to showTrackInfo with that
 * item, and an error can only record its HTML.
 */
package com.fenvetor.maryland;

final class Radio131090StreamCallback implements StreamMetadataTask.Callback {
	final Radio131090 radio;
	final AudioItem item;

	Radio131090StreamCallback(Radio131090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other errors leave it unchanged.
		if ((errorCode == -3) || (errorCode == -1))
			radio.lastBadHtml = html;
	}
}
