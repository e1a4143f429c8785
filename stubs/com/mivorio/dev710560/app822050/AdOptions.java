// Stand-in for the ad service's placements under the name Website612518 uses (see AdManager): it
// shows no ad.
package com.mivorio.dev710560.app822050;

public class AdOptions {

    public static final class AdPlacement {
        public static final AdConfig.AdPlacement CONTENT = AdConfig.AdPlacement.CONTENT_AD;
    }
}
