// Stand-in for the ad service's loader: the screens ask for an ad, none is placed.
package com.mivorio.dev453956.app932755;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * loadAd has an empty body, so calling it leaves the layout and activity untouched and places
 * nothing.
 */
public class AdHelper {

    /**
     * The ad service would fill layout with an ad for placement; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
    }
}
