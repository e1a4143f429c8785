// Stand-in for the app's ad service, which is not rebuilt here: it shows no ad. The screens call
// it where they would load one; the ad layout stays empty and the screen works as it would
// without ads.
package com.mivorio.dev710560.app822050;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would load an ad of the placement into the layout; the stand-in leaves the layout empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        AdHelper.showAd(activity, adLayout);
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
        AdHelper.showAd(activity, adLayout);
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        AdHelper.showAd(activity, adLayout);
    }

    public static void resume() {
        AdHelper.resumeAds();
    }

    public static void refresh() {
        AdHelper.resumeAds();
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resetSession() {
    }
}
