package com.mivorio.dev137436.app310992;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for RSS activities.  Manages loading the RSS data into the content provider and 
 * receiving information about the progress of it having been loaded.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, FeedAdapter.ItemClickListener, FeedAdapter.ItemShareListener {
	/**
	 * Link open modes for items in the activity.
	 */
	public final static class LinkOpenMode {
		/**
		 * Item should be opened in the details view.
		 */
		public final static int OPEN_DETAILS = 1;
		
		/**
		 * Link should be opened in the app.
		 */
		public final static int OPEN_IN_APP  = 2;
		
		/**
		 * Link should be opened in an external browser.
		 */
		public final static int OPEN_BROWSER = 3;

		/**
		 * values() returns the modes in this order. The constants start at 1, so an unset int of 0
		 * matches no mode, and onItemClick then does nothing.
		 */
		private final static int[] ALL_MODES = {OPEN_DETAILS, OPEN_IN_APP, OPEN_BROWSER};

		/**
		 * Gets all link open modes.
		 * @return A copy of the list of modes.
		 */
		public static int[] values() {
			// Returns a clone so callers cannot overwrite or reorder the shared array.
			return ALL_MODES.clone();
		}

		protected LinkOpenMode() {}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getActivityTitle(); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return getActivityType(); }

	/**
	 * Flag to show that the refresh should be shown as being in progress, but we don't have the refresh icon yet to show.
	 */
	private boolean refreshPending;
	
	/**
	 * Icon for the refresh item on the options menu. can be null if not present yet.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Gets the activity title. This is used as the activity title for analytics.
	 * @return Requested activity title.
	 */
	protected abstract String getActivityTitle();

	/**
	 * Gets an intent that will be executed when up is hit in the detail view.
	 * @return An intent that will launch the up activity.
	 */
	protected abstract Intent getUpIntent();

	/**
	 * Gets the activity type. This is used as the activity type for analytics.
	 * @return Requested activity type.
	 */
	protected abstract String getActivityType();
	
	/**
	 * Gets the feed URL for the activity.
	 * @return The feed URL. Returning an empty string or null will prevent any updates from loading automatically.
	 */
	protected abstract String getFeedUrl();
	
	/**
	 * Gets a flag for whether or not media (video, audio) should be supported.
	 * @return True to request media support from the feed service, false otherwise.
	 */
	protected abstract boolean isMediaSupported();

	/**
	 * Gets the class to load when the detail view should be opened. Can be null if neither {@link LinkOpenMode#OPEN_DETAILS}
	 * nor {@link LinkOpenMode#OPEN_IN_APP} is used for items in the RSS feed.
	 * @return Class to load for the detail view.
	 */
	protected abstract Class<?> getDetailClass();

	/**
	 * Gets how links should be handled in the activity.  
	 * @return How links should be opened
	 */
	protected abstract int getOpenMode();
	
	/**
	 * Called when the feed starts being processed to inform subclasses.
	 */
	protected abstract void onFeedStarting();
	
	/**
	 * Called when the feed ends processing to inform subclasses.
	 */
	protected abstract void onFeedEnded();
	
	/**
	 * Unregisters the RSS receiver for loading progress, if any.
	 */
	protected final void unregisterResponseReceiver() {
        // The null check lets this run more than once. Clearing the field is what loadFeed reads
        // as "no load in progress", which lets the next load start.
        if (responseReceiver != null) {
            this.unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
	}
	
	/**
	 * Shows the refreshing icon/progress indicator if possible.
	 */
	protected final void showRefreshing() {
		// If the menu has not been created yet, the request is remembered in refreshPending and
		// replayed by onCreateOptionsMenu. Once the item exists, the flag is cleared.
		boolean notFoundRefreshItem = true;
		if (refreshItem != null) {
			notFoundRefreshItem = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
        refreshPending = notFoundRefreshItem;
	}
	
	/**
	 * Hides the refreshing icon/progress indicator if possible.
	 */
	protected final void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }	
        
		// onFeedEnded runs even without a menu item, so subclasses always hear the end. Clearing
		// refreshPending stops a later onCreateOptionsMenu from showing a stale indicator.
		onFeedEnded();
        
		refreshPending = false;
	}
    
	/**
	 * The URL of this activity's feed. Both receivers match broadcasts against this value.
	 */
	private String feedUrl; 
    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;

    /**
     * Passed to TitleResolver.getTitle for the detail view's title. It stays -1 unless a subclass
     * assigns it.
     */
    int feedTitleId = -1;

	
    // Channel id for the feed we are loading.
    private long channelId = -1;
    
	@Override
	protected boolean isDetailActivity() { return false; }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Registers to receive RSS start broadcasts.
     */
    private void registerStartReceiver() {
        // Keeps a single registration. Both onCreate and onResume call this, and onPause
        // unregisters and nulls the field so the next onResume registers again.
        if (startReceiver == null) {
        	IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app310992.intent.action.FEED_STARTING");
    	    startFilter.addCategory(Intent.CATEGORY_DEFAULT);
    	    startReceiver = new RSSStartReceiver();
    	    registerReceiver(startReceiver, startFilter);
        }    	
    }
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Must be set before loadFeed and the URL check below, because both read this field.
        feedUrl = getFeedUrl();
        
        // Register a start receiver
        registerStartReceiver();
        
        // ...and attempt to load the feed.
        loadFeed(false);
        
		// Runs after loadFeed because onCreateLoader selects items by channelId, which loadFeed
		// assigns from the feed row. Without a URL no loader starts and the list stays empty.
		if (feedUrl != null && !feedUrl.equals("")) {
			    getSupportLoaderManager().initLoader(1, null, this);
		}
		
		// Add the ad layout if we have one.
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
    }

   @Override
    public void onResume() {
        super.onResume();

        // onPause removes both receivers, so they are registered again here.
        registerStartReceiver();
        
        // Attempt to load the feed, but if the feed has just been loaded there
        // should be no requests anyway
        loadFeed(false);
    }
    

    /**
     * Schedules a load for the feed.  If the feed has already been loaded recently, this will be ignored.
     */
	public final void loadFeed(boolean forceUpdate) {
        // If we don't already have a feed URL or there is already a load currently in progress, don't worry about loading a feed.
        // Don't try to load a feed if we don't have a URL yet.
        if (!(responseReceiver == null && feedUrl != null && !feedUrl.equals(""))) {
        	return;
        }
        
        boolean shouldWeLoadFeed = false;
        
        ContentResolver contentResolver = getContentResolver();
        
    	// Create the database entry for the channel.
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The feed row is inserted on every call, with the URL as both title and link. channelId
        // is parsed from the URI this insert returns, so every later query and update keys on that
        // row.
        Uri channelUri = contentResolver.insert(RssContract.FeedsTable.CONTENT_URI, values);
        // Captured once, so the five-minute check compares against the time of this call.
        String today = DateUtils2.getCurrentDateString();
        
        Cursor c = contentResolver.query(channelUri, null, null, null, null);
        // If the row cannot be read, shouldWeLoadFeed stays false and the else branch runs.
        if (c != null && c.moveToFirst()) {
        	channelId = ContentUris.parseId(channelUri);
        	
        	shouldWeLoadFeed = true; // Load the feed if one of the checks fails.
        	
        	// Unless forced, skip the reload if the feed was updated within the last 5 minutes.
        	if (!forceUpdate) {
	        	int lastUpdateColumn = c.getColumnIndexOrThrow("last_update");
                String lastUpdate = c.getString(lastUpdateColumn);
                // An empty or unparseable last_update leaves shouldWeLoadFeed true. The "" written
                // when a load starts therefore forces a reload.
                if (lastUpdate != null && !lastUpdate.equals("")) {
                	Date lastUpdateDate = DateUtils2.parseDate(lastUpdate);
                	if (lastUpdateDate != null) {
                		Calendar nextUpdateCalendar = Calendar.getInstance();
                		nextUpdateCalendar.setTime(lastUpdateDate);
                		// Example: a last update at 10:00 gives 10:05. A call at 10:04, or at
                		// exactly 10:05, skips the load; a call at 10:06 loads.
                		nextUpdateCalendar.add(Calendar.MINUTE, 5);
                		Date nextUpdateDate = nextUpdateCalendar.getTime();
                		// today passes through the same parser as the stored value before the two
                		// are compared.
                		Date toDate = DateUtils2.parseDate(today);
                		
                		if (nextUpdateDate != null && toDate != null) {
                			if (nextUpdateDate.compareTo(toDate) >= 0) {
                    			// Update is too recent. No need to update again.
                				shouldWeLoadFeed = false;
                    		}
                		}
                	}
                }
        	}
        	c.close();
        }

        if (shouldWeLoadFeed) {
        	// Show the loading in progress indicator since we are definitely about to do something.
        	if (!forceUpdate) {
        		// Forced refreshes from the menu skip onFeedStarting; only automatic loads notify
        		// subclasses here.
        		onFeedStarting();
        	}
        	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.intent.action.FEED_PROCESSED");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    // Registered before startService so the processed broadcast can be received. A
    	    // non-null responseReceiver also makes later loadFeed calls return early until the
    	    // response arrives.
    	    responseReceiver = new RSSResponseReceiver();
    	    registerReceiver(responseReceiver, filter);

    	    // Force the feed to reload on the next access
        	values = new ContentValues();
        	// If this load never completes, the cleared value makes the next loadFeed call reload
        	// instead of waiting five minutes.
        	values.put("last_update", "");
        	contentResolver.update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
        	
    	    // Start things up...
            Intent intent = new Intent(this, RssService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);
        } else {
        	// Nothing to load, so drop any response receiver.
        	unregisterResponseReceiver();
        }
	}

	/**
     * Receiver for getting the progress displayed while processing the feed
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String url = intent.getStringExtra("URL");
            // Matches on URL only, so every activity showing the same feed URL shows the
            // indicator.
            if (url != null && url.equals(feedUrl)) {
    			showRefreshing();
            }
        }
    }
    
    /**
     * Receiver for getting the progress displayed while processing the feed
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String url = intent.getStringExtra("URL");
        	boolean isStartingResponse = intent.getBooleanExtra("STARTING", false);

            // A FEED_STARTING action skips the URL check and only shows the indicator.
            if (!intent.getAction().equals("com.mivorio.dev137436.app310992.intent.action.FEED_STARTING")) {
	            if (url == null || !url.equals(feedUrl)) {
	            	// Not our feed, so ignore it.
	            	return;
	            }
	            
	            // A response with STARTING true keeps the indicator on. Any other response for
	            // this feed ends the load.
	            if (!isStartingResponse) {
			        // The indicator is hidden first. The receiver is then removed so loadFeed can
			        // run again, and the timestamp written last starts the five-minute window.
			        hideRefreshing();
			            
		            // Remove the receiver
		            unregisterResponseReceiver();
		            
		            // Store that last time the feed was updated to verify the feed is still loaded.
		            String today = DateUtils2.getCurrentDateString();
		        	ContentValues values = new ContentValues();
		        	// Replaces the "" written when the load began. loadFeed reads this value to
		        	// skip reloads.
		        	values.put("last_update", today);
		        	ContentResolver contentResolver = getContentResolver();
		        	contentResolver.update(RssContract.FeedsTable.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
		        	return;
	            }
            }
            showRefreshing();
        }
    }

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] columns = { "_id",
				"title", "summary", "description", "content", 
				"link", "media_link", "pubdate", 
				"_data", "thumb" };
		String selectionStmt = "channel_id = ?";
		String[] selectionArgs = { Long.toString(channelId) };
		
		return new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, columns, selectionStmt, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 1:
			swapCursor(data);
			break;
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// The cursor from a reset loader must no longer be used, so the adapter drops it.
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh: {
	        	// Forcing bypasses the five-minute check only. The call still returns early while
	        	// a load is in progress or when there is no URL.
	        	loadFeed(true);
	        	
	            return true;
	        }
	        default: {
	            return super.onOptionsItemSelected(item);
	        }
	    }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onPause() {
    	super.onPause();
    	
        // Remove the start receiver
        if (startReceiver != null) {
            // Receivers are removed while paused and registered again in onResume.
            this.unregisterReceiver(startReceiver);
            startReceiver = null;
        }
    	
        // Remove the response receiver
    	unregisterResponseReceiver();
    	
    	// hideRefreshing also calls onFeedEnded, so subclasses see an end even when a load is
    	// abandoned.
    	hideRefreshing();
    	
    	// The response receiver is gone by this point, so last_update stays "" and the next resume
    	// reloads the feed.
    	stopService(new Intent(this, RssService.class));
    }
    
    /**
     * Handles item clicks in the list view to open and link details.
     */
	@Override
	public final void onItemClick(Cursor c, int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            String link = c.getString(c.getColumnIndexOrThrow("link"));
            
            Intent intent = null;
            switch (getOpenMode()) {
            case LinkOpenMode.OPEN_DETAILS:
                // getDetailClass must return a class for this mode and for OPEN_IN_APP.
                intent = new Intent(this, getDetailClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Read by RSSContentActivity as openLinkInApp.
                intent.putExtra("OPEN_LINK_IN_APP", false);
            	break;
            case LinkOpenMode.OPEN_IN_APP:
                intent = new Intent(this, getDetailClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("OPEN_LINK_IN_APP", true);
            	break;
            // No intent is built in this mode, so the extras below are skipped.
            case LinkOpenMode.OPEN_BROWSER:
            	// Open the link in an external browser.
            	try {
            		BrowserUtils.openUrl(this, link);
            	} catch (ActivityNotFoundException anfe) {
            		Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
            	}
            	break;
            }
            
            // These keys are read in RSSContentActivity.onCreate. POSITION indexes that activity's
            // cursor, which selects by the same channel as this list because
            // ONLY_SHOW_ITEMS_IN_FEED is false.
            if (intent != null) {
            	// Include the context for the activity (activityTitle) and flags that we can use to customize the detail view.
            	intent.putExtra("POSITION", position);
            	intent.putExtra("CHANNELID", channelId);
            	intent.putExtra("FEED_LIST_ACTIVITY_TITLE", TitleResolver.getTitle(this, feedTitleId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            	intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83326);
            	
            	// A launch failure is swallowed, so the click has no visible effect.
            	try {
            		ActivityLauncher.launch(this, intent);
            	} catch (ActivityNotFoundException anfe) {
            		// Nothing can handle the detail view.
            	}
            }
        }
	}

	@Override
	public final void onItemShare(Cursor c, int position) {
        if (position >= 0) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            String link = c.getString(c.getColumnIndexOrThrow("link"));
            
            // Include the colon and space after the link if the link is present.
            i.putExtra(Intent.EXTRA_TEXT, link.equals("") ? link : link + ": ");
            startActivity(Intent.createChooser(i, getString(R.string.share_using)));
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Add the ads that were delayed.
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu can be created after a start broadcast. This is where a refresh request left in
		// refreshPending by showRefreshing is replayed.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Loading had been in progress before we had options to attach to, so just get in on it.
		if (refreshPending) {
			showRefreshing();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
}
