package com.mivorio.dev710560.app822050;

/** {@link BlinkHelper} under the name some audio screens give it. */
public class BlinkController extends BlinkHelper {
    public BlinkController(Runnable toggle) {
        super(toggle);
    }
}
