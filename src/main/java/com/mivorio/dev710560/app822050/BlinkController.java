package com.mivorio.dev710560.app822050;

/** {@link BlinkHelper} under the names several screens give it. */
public class BlinkController extends BlinkHelper {
    public BlinkController(Runnable toggle) {
        super(toggle);
    }

    public void startBlinking() {
        start();
    }

    public void stopBlinking() {
        stop();
    }
}
