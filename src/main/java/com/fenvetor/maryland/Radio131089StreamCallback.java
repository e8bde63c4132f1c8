/*
 * Binds a StreamMetadataTask callback to a fixed item. onTrackInfo passes the retrieved metadata
 * and that item to showTrackInfo. onError receives a raw page and a request state, and stores the
 * page in lastBadHtml only when the state is -3 or -1.
 */
package com.fenvetor.maryland;

/**
 * Passes track info retrieved for one audio item back to the activity that asked for it.
 */
final class Radio131089StreamCallback implements StreamMetadataTask.Callback {

                final Radio131089 radio;
				final AudioItem item;
 
                public Radio131089StreamCallback(Radio131089 radio, AudioItem item) {
                        this.radio = radio;
						this.item = item;
                }
 
            @Override
            public final void onTrackInfo(TrackInfo2 retrievedTrackInfo) {
                    radio.showTrackInfo(item, retrievedTrackInfo);
            }

            @Override
                public final void onError(String rawPage, int reqState) {
                    // Only these request states keep the raw page
                    switch (reqState) {
                            // Any other state leaves radio.lastBadHtml unchanged.
                            case -3 :
                            case -1 :
                                    // The -3 case falls through to this line, so both states share
                                    // one assignment and overwrite any earlier page.
                                    radio.lastBadHtml = rawPage;
                    }
                }
    }
