// Stand-in for the ad service's activity hooks: no interstitial, no session; launch starts the intent.
package com.mivorio.dev453956.app932755;

import android.app.Activity;

public class ActivityHelper {

    /**
     * The ad service may show an interstitial before the launch; the stand-in launches at once.
     */
    public static void launch(Activity activity, IntentLauncher launcher) {
        // Runs the launcher at once on the caller's thread; nothing comes before it.
        launcher.launch();
    }

    /**
     * Empty, like refreshState: calling either changes no state.
     */
    public static void onStop(Activity activity) {
    }

    public static void refreshState() {
    }
}
