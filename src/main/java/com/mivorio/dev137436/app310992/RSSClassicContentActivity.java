/*
 * Shows one feed item per page in a horizontally swiped pager, building each page's fragment from
 * the row the adapter's cursor is on. The base activity loads the channel's items and hands the
 * cursor to the adapter created here. Each page gets the title, link, best available content text,
 * a relative publication time and the open-in-app flag. The menu resource is picked from the link
 * of the item under the pager's current page.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

/**
 * Activity that shows details about a specific RSS item and the items before/after it swiping horizontally.
 */
public class RSSClassicContentActivity extends RSSContentActivity {
    public final class ContentPagerAdapter extends CursorPagerAdapter {
        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }
        
        /**
         * Reads the cursor's current row, which the adapter has positioned for the page being
         * built.
         */
        @Override
        public final Fragment createFragment(Cursor c) {
            String title = c.getString(c.getColumnIndexOrThrow("title"));
            String link = c.getString(c.getColumnIndexOrThrow("link"));

            String desc = getContentText(c);
            String timeAgo = "";
            // An empty or missing pubdate, or one that fails to parse, leaves timeAgo as "".
            String pubdateFormatted = c.getString(c.getColumnIndexOrThrow("pubdate"));
            if (pubdateFormatted != null && !pubdateFormatted.equals("")) {
                Date pubDate = DateUtils2.parseDate(pubdateFormatted);
                Date now = new Date();
                timeAgo =  pubDate != null ? DateUtils2.getTimeAgo(pubDate, now) : "";
            }

            // openLinkInApp is the outer activity's field, read from the launching intent's
            // extras.
            return RSSContentFragment.newInstance(title, link, desc, timeAgo, openLinkInApp);
        }
    }
    
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
        return true;
	}
    
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
    
	@Override
	protected String getActivityTypeForAnalytics() { return "RSS Content"; }
    
	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
	    return new ContentPagerAdapter(this, getSupportFragmentManager());
	}
	    
	@Override
	protected final ViewPager createPager() {
		// Throws ClassCastException if the pager view in the layout is not a WebViewPager.
		return (WebViewPager)findViewById(R.id.pager);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}
	
	@Override
	protected final int getOptionsMenuRes() {
        String link = "";
        // Until the loader delivers a cursor, link stays "" and the menu without refresh is
        // chosen.
        Cursor c = pagerAdapter.getCursor();
		if (c != null && pager != null) {
			c.moveToPosition(pager.getCurrentItem());			
			link = c.getString(c.getColumnIndexOrThrow("link"));
		}
        
        // The refresh menu appears only when links open in the app and the current item has a
        // non-empty link.
        return (openLinkInApp && !link.equals("")) ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
	}
}
