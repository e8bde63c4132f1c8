package com.fenvetor.maryland;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, an outside service the app calls to fill R.id.contentAdLayout.
 * No ads are served: the layout stays empty and the calls do nothing visible.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
