/*
 * Hands the application context to NetworkState at startup, before any screen can call its static
 * checks.
 */
package com.mivorio.dev137436.app310992;

import android.app.Application;

/**
 * The app: gives the static helpers that take no Context the application's context.
 */
public class MivorioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(this);
	}
}
