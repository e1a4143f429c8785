// Stand-in for the ad service's placements (see AdManager): it shows no ad.
package com.mivorio.dev710560.app822050;

public class AdConfig {

    public enum AdPlacement {
        CONTENT_AD
    }
}
