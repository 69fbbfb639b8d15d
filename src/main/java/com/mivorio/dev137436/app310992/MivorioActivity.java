/*
 * Lays out the setup every screen shares in onCreate. The subclass's setContentView hook runs
 * first. The toolbar then becomes the action bar, with Up shown when a parent is reachable. The
 * abstract getters are settings each screen supplies, and the empty hooks are for subclasses to
 * override.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the content view through the {@link #setContentView()}
 * hook, makes the layout's toolbar the action bar and takes a top-level screen back to the
 * launcher with Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Tells whether the app uses a given design.
	 */
	public static class DesignChecker {
		/**
		 * The design this app is built with.
		 */
		static final String DESIGN = "material";

		public DesignChecker() {}

		public boolean check(Context context, String design) {
			// True only for "material".
			return DESIGN.equals(design);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Names of the screens above this one, relative to the package.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called once the toolbar colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {}

	/**
	 * Called when ads whose loading was put off may load.
	 */
	public void onDelayedAdLoad() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hook must run before the lookup below, because the toolbar comes from the layout it
		// sets.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without R.id.toolbar, or a screen that turns the toolbar off, keeps whatever
		// action bar the theme gives.
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// Not null here, since setSupportActionBar has just installed the toolbar.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public void setToolbarTitle(String title) {
		setTitle(title);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Up from a top-level screen goes back to the launcher that lists the screens.
			Intent home = new Intent(this, HomeActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings a running launcher to the front and closes the
			// screens above it, instead of starting a second launcher. finish then closes this
			// screen.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(home);
			finish();
			return true;
		}
		// Every other item, and Up on a screen with no reachable parent, goes to the default
		// handling.
		return super.onOptionsItemSelected(item);
	}
}
