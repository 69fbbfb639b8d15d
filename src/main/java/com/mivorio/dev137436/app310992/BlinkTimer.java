/*
 * Drives a self-reposting Runnable on a main-looper Handler; start switches it on and stop
 * switches it off.
 */
package com.mivorio.dev137436.app310992;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped.
 */
public class BlinkTimer {
	private static final long PERIOD_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	public void start() {
		// The flag keeps a second start from posting the loop twice, which would double the tick
		// rate. The first tick comes a full period after start, not at once.
		if (!running) {
			running = true;
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
