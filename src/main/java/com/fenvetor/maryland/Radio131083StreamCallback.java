/*
 * Links a stream metadata lookup for one item to the Radio131083 activity. Success is passed to
 * showTrackInfo with the stored item, and errors -3 and -1 record the returned text in
 * lastBadHtml.
 */
package com.fenvetor.maryland;

/**
 * Holds the activity and the requested item so the result is applied to that item.
 */
final class Radio131083StreamCallback implements StreamMetadataTask.Callback
{
    final AudioItem audioItem;
    final Radio131083 activity;
    
    Radio131083StreamCallback(final Radio131083 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 streamInfo) {
        // The item comes from the constructor, not from the result, so the activity knows which
        // entry the metadata belongs to.
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // only these error codes keep the offending html
        switch (errorCode) {
            // Any other code leaves the previously stored lastBadHtml unchanged.
            default:
                break;
            // Both codes share this branch and overwrite any earlier value.
            case -3:
            case -1: {
                this.activity.lastBadHtml = lastBadHtml;
            }
        }
    }
}
