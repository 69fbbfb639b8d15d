/*
 * Feeds a ViewPager one fragment per cursor row. swapCursor sets the rows, and getItem moves the
 * cursor and asks the subclass for the page. Every page is made again after a swap.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/**
 * One page per cursor row; the subclass makes the page's fragment from the row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
	private Cursor cursor;

	public CursorPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	/**
	 * Makes the page for the row the cursor stands on.
	 */
	public abstract Fragment createFragment(Cursor c);

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Shows the rows of the new cursor (none for null) and returns the old one.
	 */
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = cursor;
		cursor = newCursor;
		// The returned cursor is not closed here; the caller decides when to close it.
		notifyDataSetChanged();
		return old;
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Fragment getItem(int position) {
		// createFragment must read the row at once, because the next getItem moves the same
		// cursor.
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild each page after notifyDataSetChanged, so
		// no page keeps showing a row of the old cursor.
		return PagerAdapter.POSITION_NONE;
	}
}
