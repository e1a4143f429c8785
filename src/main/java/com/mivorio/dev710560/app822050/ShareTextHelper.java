package com.mivorio.dev710560.app822050;

import android.content.Context;

/** The share text's app name under the name Audio349010 asks it by ({@link AppNames#getName}). */
public class ShareTextHelper {
    public static String getDefaultText(Context context, int index) {
        return AppNames.getName(context, index);
    }
}
