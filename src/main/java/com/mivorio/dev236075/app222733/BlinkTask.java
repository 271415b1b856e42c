package com.mivorio.dev236075.app222733;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds while running is true. The owner posts runnable to
 * handler to start it and removes it from handler to stop it.
 */
public class BlinkTask {
    public Handler handler;
    public Runnable runnable;
    public long interval = 500;
    public boolean running;

    public BlinkTask(final Runnable action) {
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
