/*
 * Static helper that is never instantiated and always reports streaming as the player type,
 * whatever the context.
 */
package com.fenvetor.maryland;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type of the station screens: they all stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
