/*
 * Passes StreamMetadataTask results to Radio131099.showTrackInfo. When the task fails, it calls
 * onError and then onTrackInfo with null.
 */
package com.fenvetor.maryland;

/**
 * Callback bound to one AudioItem, so the track info shown belongs to that item.
 */
final class Radio131099StreamCallback implements StreamMetadataTask.Callback {
	final Radio131099 radio;
	final AudioItem item;
	
	Radio131099StreamCallback(Radio131099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti) {
		radio.showTrackInfo(item, ti);
	}

	@Override
	public final void onError(String html, int result) {
		// Only the responses with result -3 or -1 are kept
		if (result == -3
				|| result == -1) {
			// Any other result leaves lastBadHtml holding its earlier value.
			radio.lastBadHtml = html;
		}
	}
}
