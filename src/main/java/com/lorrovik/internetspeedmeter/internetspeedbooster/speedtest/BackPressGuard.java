/*
 * Keeps one process-wide flag: start sets it and posts resetRunnable to clear it after the given
 * delay, so isActive tells whether an earlier press happened within that window.
 */
package com.lorrovik.internetspeedmeter.internetspeedbooster.speedtest;

import android.os.Handler;

class BackPressGuard {
    private static boolean active = false;
    private static final Handler handler = new Handler();

    private static final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            active = false;
        }
    };

    public static void start(long milliseconds)
    {
        active = true;
        handler.postDelayed(resetRunnable, milliseconds);
    }

    public static boolean isActive()
    {
        return active;
    }
}
