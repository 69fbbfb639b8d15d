/*
 * Pages through the items of one RSS channel, one item per page. onCreate reads the position,
 * channel id and display flags from the launching intent, builds the pager and adapter through
 * subclass hooks, then starts loader 1. onCreateLoader queries the items table for that channel,
 * optionally narrowed by a stored refresh date, and onLoadFinished gives the cursor to the adapter
 * and jumps to the requested position. The options menu joins a subclass-chosen resource with a
 * share action that reads the current page's row from the adapter's cursor. Extras must be read
 * before initLoader because the query depends on channelId.
 */
package com.mivorio.dev137436.app310992;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base content view for a RSS feed.
 *
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
    @Override
	protected String getActivityTitleForAnalytics() { return activityTitle; }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    String activityTitle = "";
    boolean openLinkInApp = false;

	/**
	 * Falls back from content to description to summary, treating null and "" alike, and never
	 * returns null; for example content "", description null and summary "Hi" yields "Hi".
	 */
	protected static String getContentText(Cursor c) {
		String desc = c.getString(c.getColumnIndexOrThrow("content"));
		if (desc == null || desc.equals("")) {
			desc = c.getString(c.getColumnIndexOrThrow("description"));
		}
		if (desc == null || desc.equals("")) {
			desc = c.getString(c.getColumnIndexOrThrow("summary"));
			if (desc == null) {
				desc = "";
			}
		}
		return desc;
	}

    public void onClick(View v) {
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Read in extras passed in to determine context, position, etc.
        Bundle extras = getIntent().getExtras();
        // Without extras, position stays -1 and channelId stays 0, so the query is for channel 0.
        if (extras != null) {
        	position = extras.getInt("POSITION", 0);
        	channelId = extras.getLong("CHANNELID", -1);
        	activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
        	openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false); // Should the link be opened in the app or in a browser when viewing?
        	suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
        	suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
        	upIntent = extras.getParcelable("UP_INTENT");
        	onlyFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false); // True to reduce the list to only items in the feed, false otherwise.
        }
		
        // The extra may be absent, and getString then returns null.
        if (activityTitle == null) {
        	activityTitle = "";
        }
        
	    setToolbarTitle(activityTitle);
	    
        // Set up the pager
        pager = createPager();
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        
        // Start our cursor
        getSupportLoaderManager().initLoader(1, null, this);
        
        if (!suppressAds) {
        	AdHelper.loadAdsOfType(this, findViewById(R.id.contentAdLayout), AdManager.AdType.BANNER, suppressAdMob);
        }
    }

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] columns = { "_id", "title", "summary", "description", "content", 
				"link", "media_link", "pubdate", 
				"_data", "thumb" };
		
		String selectionStmt = "channel_id = ?";
		String channelIdString = Long.toString(channelId);
		String[] selectionArgs = { channelIdString };

		// If onlyFeedItems is true and a refresh date is stored for the channel, only items updated since then are shown.
		if (onlyFeedItems) {
		    // Refresh dates are keyed by the channel id as a decimal string, the same string bound
		    // to the selection.
		    SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app310992.RssRefreshDates", MODE_PRIVATE);
		    String lastUpdate = null;
		    if (sp != null) {
		        lastUpdate = sp.getString(channelIdString, null);
		    }
		    if (lastUpdate != null) {
		        // For channel 7 with a stored date D the query becomes "channel_id = ? AND
		        // last_update >= ?" with arguments {"7", D}.
		        selectionStmt += " AND last_update >= ?";
		        selectionArgs = new String[]{channelIdString, lastUpdate};
		    }
		}
		
		return new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, columns, selectionStmt, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// Loader 1 is the only loader started here.
		switch (loader.getId()) {
		case 1:
			if (pagerAdapter != null) {
				pagerAdapter.swapCursor(data);
			}
			if (pager != null) {
				// Runs on every new cursor, so each reload jumps back to the launch position
				// without animation.
				pager.setCurrentItem(position, false);
			}
			break;
		}
	}

	int pageIndex = -1;
    protected CursorPagerAdapter pagerAdapter;

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Detaches the cursor so the adapter no longer reads from it.
		pagerAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// Up launches the intent supplied by the list activity; without one, Up just
	    		// finishes this activity.
	    		if (upIntent != null) {
	    			ActivityLauncher.launch(this, upIntent);
	    			return true;
	    		}
	    		// Without an up intent, Up goes back.
	    		finish();
	    		return true;
	    	case R.id.share: {
	            Intent i = null;
	            
	        	int index = pager.getCurrentItem();
	        	Cursor c = pagerAdapter.getCursor();
	        	// Skipped when no rows have loaded, in which case nothing is started.
	        	if (index >= 0 && c != null && c.getCount() > 0) {
	    			String title, link;
	    			c.moveToPosition(index);
	    			title = c.getString(c.getColumnIndexOrThrow("title"));
	    			link = c.getString(c.getColumnIndexOrThrow("link"));
	    			
	        		i = new Intent(Intent.ACTION_SEND);
	                i.setType("text/plain");

	                // Include the colon and space after the title if the title is present (default).
	                String titleText = title == null ? "" : title;
	                // A title "News" and link L give "News: L"; a null or empty title gives just
	                // L. The send intent is started directly, with no chooser.
	                i.putExtra(Intent.EXTRA_TEXT, (titleText.equals("") ? titleText : titleText + ": ") + link);
	        	}
	        	
	        	if (i != null) {
	        		startActivity(i);
	        	}
	        	
	        	return true;
	        }
	        default: {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	}

	@Override
	public void onPause() {
    	super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    protected ViewPager pager;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		if (!suppressAds) {
			AdHelper.loadAdsOfType(this, findViewById(R.id.contentAdLayout), AdManager.AdType.BANNER, suppressAdMob);
		}
	}

	/**
	 * Page changes need no handling; the pager's own current item is read when menus are built or
	 * items are shared.
	 */
	@Override
	public final void onPageSelected(int pos) {}

	@Override
	public final void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {}

	@Override
	public final void onPageScrollStateChanged(int state) {}
	
	/**
	 * Supplies the menu resource inflated before the share action is appended.
	 */
	protected abstract int getOptionsMenuRes();
	protected abstract CursorPagerAdapter createPagerAdapter();
	/**
	 * Called in onCreate before createPagerAdapter, so the adapter can rely on the pager's layout
	 * being set.
	 */
	protected abstract ViewPager createPager();
	
	/**
	 * Index of the item to show first, taken from the POSITION extra.
	 */
	private int position = -1;
	private long channelId = 0;
	private boolean onlyFeedItems = false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getOptionsMenuRes(), menu);
		
		// Appended after inflation on each menu creation and always shown in the action bar.
		MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (shareItem != null) {
		    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
}
