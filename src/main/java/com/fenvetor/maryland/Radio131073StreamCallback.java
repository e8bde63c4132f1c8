/*
 * Callback tying a StreamMetadataTask for one item to Radio131073: metadata goes to showTrackInfo
 * along with that item, and error text is filtered by status.
 */
package com.fenvetor.maryland;

final class Radio131073StreamCallback implements StreamMetadataTask.Callback {
	final Radio131073 radio;
	final AudioItem item;

	Radio131073StreamCallback(Radio131073 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only statuses -1 and -3 keep the raw response in lastBadHtml; all others are ignored.
	 */
	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -1:
		case -3:
			radio.lastBadHtml = html;
			break;
		}
	}
}
