// Stand-in for the ad service: a plain class that shows no ad. The screens call it where the real
// service would fill their ad layout.
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void showAd(Activity activity, LinearLayout layout) {
    }

    public static void showAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
    }

    public static void refreshAds() {
    }
}
