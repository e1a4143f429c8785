package com.mivorio.dev710560.app822050;

import android.app.Activity;
import android.content.pm.PackageManager;

/** The theme a screen runs with. */
public class ThemeHelper {

    /**
     * The theme resource of the screen, as its manifest entry (or else the application) sets it;
     * 0 when neither sets one.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
