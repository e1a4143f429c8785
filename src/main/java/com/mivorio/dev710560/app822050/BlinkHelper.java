package com.mivorio.dev710560.app822050;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a view: while started it runs the given toggle on the main thread every half second
 * (the audio screens flip the current-time label while playback is paused).
 */
public class BlinkHelper {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean blinking;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (blinking) {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkHelper(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        if (!blinking) {
            blinking = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        blinking = false;
        handler.removeCallbacks(tick);
    }

    public void startBlink() {
        start();
    }

    public void stopBlink() {
        stop();
    }
}
