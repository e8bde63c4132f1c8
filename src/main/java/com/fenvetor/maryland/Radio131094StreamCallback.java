/*
 * Tied to one activity and one item. Metadata reaches showTrackInfo with that item, and onError
 * stores its first argument, title, in lastBadHtml for the two listed codes.
 */
package com.fenvetor.maryland;

/**
 * Receives metadata and status updates for a stream item and forwards the metadata to the
 * activity.
 */
final class Radio131094StreamCallback implements StreamMetadataTask.Callback{
	final Radio131094 radio;
	final AudioItem item;

	
	Radio131094StreamCallback (Radio131094 paramRadio, AudioItem item){
		this.radio = paramRadio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata){
		radio.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String title, int code){
		// Only codes -3 and -1 update lastBadHtml. Any other code leaves it unchanged.
		if ((code == -3) || (code == -1)){
			radio.lastBadHtml = title;
		}
	}
}
