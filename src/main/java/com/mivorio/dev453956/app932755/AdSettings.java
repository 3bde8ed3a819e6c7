// Stand-in for the ad service's settings: only the placement the screens name.
package com.mivorio.dev453956.app932755;

public class AdSettings {

    /**
     * CONTENT is the sole placement; screens pass it to AdHelper.loadAd.
     */
    public enum AdPlacement { CONTENT }
}
