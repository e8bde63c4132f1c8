/*
 * Two-step lookup: getStationId gives a resource id, and getStationName turns that id into text.
 */
package com.fenvetor.maryland;

import android.content.Context;

/** The station's name, as shown in "Listening to ..." when a track gives no text. */
public class StationNames {

    /** The string resource of the station's name: the app's label. */
    public static int getStationId(Context context) {
        // labelRes is 0 when the label was set as a literal rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
