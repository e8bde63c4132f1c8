/*
 * Ties one item to a StreamMetadataTask callback, so every result from it reaches showTrackInfo
 * with that same final item.
 */
package com.fenvetor.maryland;

/**
 * Forwards metadata for the captured item to showTrackInfo. Errors can only store the
 * returned page.
 */
final class Radio131086StreamCallback implements StreamMetadataTask.Callback {

	final Radio131086 radio;
	final AudioItem item;

	Radio131086StreamCallback(Radio131086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these two error codes keep the returned page
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// A later qualifying error overwrites the page kept by an earlier one.
		radio.lastBadHtml = html;
	}

}
