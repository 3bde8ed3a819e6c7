/*
 * Repeats an action every 500 ms on the looper of the thread that built it: the wrapper runs the
 * action, then posts itself again only while running is true, so clearing running ends the loop
 * after the current call.
 */
package com.mivorio.dev453956.app932755;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the handler's thread while running is set. The
 * screens post task to start it and remove it to stop it.
 */
public class BlinkTimer {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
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
