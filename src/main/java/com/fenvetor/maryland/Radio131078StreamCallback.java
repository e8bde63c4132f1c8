/*
 * Links a stream metadata lookup to the Radio131078 activity. A result goes to the activity's
 * showTrackInfo together with the item captured at construction, and an error may leave the
 * failing text in lastBadHtml.
 */
package com.fenvetor.maryland;

/**
 * A callback for when stream metadata is resolved - success or failure.
 */
final class Radio131078StreamCallback implements StreamMetadataTask.Callback {

	/**
	 * Receives both the result and any stored error text, and is never replaced after
	 * construction.
	 */
	final Radio131078 radio;
	
	/**
	 * The item that onTrackInfo fills in with the resolved metadata.
	 */
	final AudioItem item;

	/**
	 * A callback for when stream metadata is resolved.
	 * 
	 * @param radio the {@code Radio131078} context
	 * @param item the {@code AudioItem} to be updated if successful 
	 */
	Radio131078StreamCallback(Radio131078 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2) {
		// Copies the metadata into the AudioItem being played
		radio.showTrackInfo(item, ti2);
	}

	@Override
	public final void onError(String html, int answer) {
		// Keeps the HTML only for answers -3 and -1
		if(answer==-3 || answer==-1)
		{
			// Other failure answers leave any earlier lastBadHtml unchanged.
			radio.lastBadHtml = html;
		}		
	}
}
