package com.mivorio.dev710560.app822050;

import android.app.Activity;

/** Names and ids the screens look up about the app. */
public class AppNames {

    /** The screen's theme id: ThemeHelper.getThemeId under the name Website612518 calls. */
    public static int resolveConfigId(Activity activity) {
        return ThemeHelper.getThemeId(activity);
    }
}
