// Stand-in for the app's ad service under the name the audio screens call (AdManager is the same
// stand-in under the web screens' name): it shows no ad. The ad layout stays empty and the screen
// works as it would without ads.
package com.mivorio.dev710560.app822050;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** Would load an ad into the layout; the stand-in leaves it empty. */
    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        showAd(activity, adLayout);
    }

    /** Would resume the ads after the screen comes back; there are none. */
    public static void resumeAds() {
    }

    public static void onRestart() {
        resumeAds();
    }
}
