/*
 * Derives foreground and background state from onResume and onPause and emits sessionSignal on
 * each change. When going to background, the signal carries the foreground time in milliseconds. A
 * pause only schedules the switch 200 ms later, and a resume inside that window cancels it, so a
 * quick pause and resume stays one session. The Handler binds to the looper of the thread that
 * first calls getInstance.
 */
package com.zentedor.ape;

import android.os.Handler;

import com.zentedor.ape.signals.APSignal;

class APLifetimeManager {
    private static APLifetimeManager instance = null;

    APSignal<SessionSignalArg> sessionSignal = new APSignal<>();

    private Handler handler = new Handler();

    private Runnable backgroundRunnable = new Runnable() {
        @Override
        public void run() {
            setInBackground(true);
        }
    };

    /**
     * Starts true so the first onResume emits a foreground signal.
     */
    private boolean inBackground = true;
    private long lastResume = 0;
    private long lastPause = 0;
    private long foregroundDuration = 0;
    private boolean pendingBackgroundChange = false;

    private APLifetimeManager() {

    }

    public static APLifetimeManager getInstance() {
        if (instance == null)
            instance = new APLifetimeManager();

        return instance;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    void onResume() {
        setInBackground(false);

        handler.removeCallbacks(backgroundRunnable);

        lastResume = System.nanoTime();
    }

    void onPause() {
        lastPause = System.nanoTime();

        foregroundDuration += lastPause - lastResume;

        // going to background only if no resume follows shortly
        handler.postDelayed(backgroundRunnable, 200);
    }

    void setPendingChange() {
        pendingBackgroundChange = true;
    }

    boolean isPendingChange() {
        return pendingBackgroundChange;
    }

    private void setInBackground(boolean inBackground) {
        // Cleared on every call, even when the state does not change.
        pendingBackgroundChange = false;

        if (this.inBackground != inBackground) {
            this.inBackground = inBackground;

            // Nanoseconds summed over resume and pause pairs become milliseconds: 2,500,000,000 ns
            // gives 2500. A switch to foreground reports 0.
            long duration = inBackground ? (long) (foregroundDuration / 1000000.0) : 0;

            // Reset only on a real change, so time from a pause followed by a quick resume keeps
            // adding up.
            foregroundDuration = 0;

            sessionSignal.emit(this, new SessionSignalArg(!inBackground, duration));
        }
    }

    static class SessionSignalArg implements APSignal.Arg {
        final boolean inForeground;
        final long foregroundMillis;

        SessionSignalArg(boolean inForeground, long foregroundMillis) {
            this.inForeground = inForeground;
            this.foregroundMillis = foregroundMillis;
        }
    }
}
