package com.mivorio.dev137436.app310992;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * RSS list screen that fixes the feed URL, grid layout, decoration and detail screen for this
 * feed, and adds swipe-to-refresh on top of RSSActivityBase.
 */
public class Rss83326 extends RSSActivityBase {
	/**
	 * The swipe to refresh layout that wraps the list
	 */
	private android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Media (video, audio) supported
	 */
	private boolean mediaSupported = true;

	/**
	 * Default open mode
	 */
	int defaultOpenMode = RSSActivityBase.LinkOpenMode.OPEN_DETAILS;

	/**
	 * Cached item binding utils
	 */
	private static RssBindingUtils itemBindingUtils;

	/**
	 * Used for checking design
	 */
	private static final MivorioActivity.DesignChecker designChecker = new MivorioActivity.DesignChecker();

	@Override
	protected final int getOpenMode() {
		return defaultOpenMode;
	}

	@Override
	protected final String getFeedUrl() {
		return getString(R.string.Rss83326_rss_feed_url);
	}

	@Override
	protected final boolean isMediaSupported() {
		// Returns the same flag that createAdapter passes to FeedAdapter.
		return mediaSupported;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// Create the adapter with a 16:9 image ratio
		return new FeedAdapter(this, this, this, mediaSupported, "16:9");
	}

	@Override
	protected final String getActivityType() {
		return "RSS";
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Return the itemBinding utils
		if (itemBindingUtils == null) {
			// Created once on first use and shared by every instance of this activity.
			itemBindingUtils = new RssBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Rss83326_activity_title);
	}

	@Override
	protected final void onFeedEnded() {
		// Stop the swipe layout refreshing
		if (swipeRefreshLayout != null) {
			// Clears the spinner that onFeedStarting turned on.
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected final void onFeedStarting() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent classes, read from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final Class<?> getDetailClass() {
		// Items open in RSSClassicContentActivity
		return RSSClassicContentActivity.class;
	}

	@Override
	protected final Intent getUpIntent() {
		// Up Intent
		Intent upIntent = new Intent(this, Rss83326.class);
		// CLEAR_TOP reuses an existing instance of this activity and removes the activities above
		// it.
		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		upIntent.putExtra("HomeAsUp", true);
		return upIntent;
	}

	@Override
	protected boolean isParentReachable() {
		// Check against the material design
		return designChecker.check(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Do the super onCreate first
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Rss83326_activity_title);

		// Get the swipe refresh layout
		swipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The layout may lack swipe_container; every use of swipeRefreshLayout is null-checked for
		// that case.
		if (swipeRefreshLayout != null) {
			// Reload the feed when the user swipes to refresh
			swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// The spinner started by the swipe is cleared in onFeedEnded.
					loadFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add menu items
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rss_list_options_menu, menu);

		// Finally let's give the superclass a shot at adding menuitems
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Make sure we call super
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call super
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}
}
