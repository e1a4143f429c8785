package com.mivorio.dev710560.app822050;

/** {@link BlinkHelper} under another name. */
public class BlinkController extends BlinkHelper {

    public BlinkController(Runnable toggle) {
        super(toggle);
    }
}
