package com.fenvetor.maryland;

final class Radio131071StreamCallback implements StreamMetadataTask.Callback {
	Radio131071StreamCallback(Radio131071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.onStreamMetadataReceived(item, trackInfo);
	}

	@Override
	public final void onError(String url, int what) {
		// only these error codes remember the failed URL
		if (what != -3 && what != -1) {
			return;
		}
		// Only -3 and -1 record the URL.
		owner.lastBadHtml = url;
	}

	private final AudioItem item;
	private final Radio131071 owner;
}
