/*
 * Builds the list in onCreate after the base class has set the layout: the subclass's adapter, a
 * grid or linear layout manager, and optional even spacing. swapCursor passes new rows only to a
 * FeedAdapter.
 */
package com.mivorio.dev137436.app310992;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView (R.id.recycler). The subclass gives the adapter, the
 * grid's shape and the spacing between items.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
	protected RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	public abstract ItemBindingUtils getItemBindingUtils();

	/** Spacing between items in dp. */
	protected abstract float getDecorationSize();

	/** 0 for none, otherwise spacing around each item. */
	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** Widest column in dp, 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	/** Narrowest column in dp. */
	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	/** 0 for a grid, otherwise a single column list. */
	protected abstract int getLayoutStyle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base onCreate has already set the layout, so the view can be found here. The layout
		// must hold it.
		recyclerView = findViewById(R.id.recycler);
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
		if (getLayoutStyle() == 0) {
			GridLayoutManager grid = new GridLayoutManager(this, getLayoutColumns());
			// Computed once, so every item takes the same span count until the screen is created
			// again.
			final int itemSpans = getItemSpans();
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return itemSpans;
				}
			});
			recyclerView.setLayoutManager(grid);
		} else {
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
		}
		if (getDecorationType() != 0) {
			// Converts dp to pixels: 4 dp at density 2.0 gives 8 px. Every side of every item gets
			// this, so neighbours end up twice as far apart as an item is from the edge.
			final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
			recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(space, space, space, space);
				}
			});
		}
	}

	/**
	 * The spans an item takes of the getLayoutColumns() grid: enough for the minimum item width,
	 * within the span limits of the orientation.
	 */
	int getItemSpans() {
		Configuration config = getResources().getConfiguration();
		int columns = getLayoutColumns();
		int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		// Spans needed for the minimum width: with 12 columns, a 300 dp minimum and a 400 dp wide
		// screen, 300 × 12 / 400 = 9. Math.max keeps a 0 width from dividing by zero.
		int spans = (int) Math.ceil(getLayoutMinSpanSize() * columns / Math.max(1, config.screenWidthDp));
		// The count is clamped to the orientation's maximum, raised to the minimum spans, then
		// capped at the column count. With a maximum of 12 and a minimum of 3, 9 stays 9.
		return Math.min(columns, Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans)));
	}

	/**
	 * Hands the cursor to the adapter; null empties the list.
	 */
	public void swapCursor(Cursor cursor) {
		// Adapters of other types ignore the cursor.
		if (adapter instanceof FeedAdapter) {
			((FeedAdapter) adapter).swapCursor(cursor);
		}
	}
}
