package com.mivorio.dev710560.app822050;

import android.app.Activity;
import android.content.Context;

/** Names and ids the screens look up about the app. */
public class AppNames {

    /** The screen's theme id: ThemeHelper.getThemeId under the name Website612518 calls. */
    public static int resolveConfigId(Activity activity) {
        return ThemeHelper.getThemeId(activity);
    }

    /**
     * The name of an app, as the share texts name it; the index -1 that the audio screens pass
     * stands for this app.
     */
    public static String getName(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getDefaultName(Context context, int index) {
        return getName(context, index);
    }

    public static String getAppName(Context context, int index) {
        return getName(context, index);
    }

    public static String resolve(Context context, int index) {
        return getName(context, index);
    }
}
