package com.mivorio.dev710560.app822050;

import android.content.Context;

/** {@link AppNames#getName} under the name Audio349948 calls. */
public class TitleHelper {

    public static String getTitle(Context context, int index) {
        return AppNames.getName(context, index);
    }
}
