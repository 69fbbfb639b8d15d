/*
 * Binds each cursor row to an inflated rss_item view through the activity's binding helper, and
 * routes taps. The holder moves the cursor to the tapped row and hands it to the share listener or
 * the click listener. swapCursor replaces the rows without closing the old cursor.
 */
package com.mivorio.dev137436.app310992;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid of feed items over a cursor. Each row is bound by the activity's ItemBindingUtils; a tap
 * opens the item and the row's share button shares it.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ItemHolder> {
	public interface ItemClickListener {
		void onItemClick(Cursor c, int position);
	}

	public interface ItemShareListener {
		void onItemShare(Cursor c, int position);
	}

	final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ItemHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			// The share button uses this same listener; onClick tells it apart from the row by its
			// view id.
			itemView.findViewById(R.id.rss_share).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// During layout changes this can be NO_POSITION (-1). moveToPosition then fails and
			// the tap is ignored.
			int position = getAdapterPosition();
			if (cursor == null || !cursor.moveToPosition(position)) {
				return;
			}
			if (v.getId() == R.id.rss_share) {
				shareListener.onItemShare(cursor, position);
			} else {
				clickListener.onItemClick(cursor, position);
			}
		}
	}

	private final MivorioRecyclerActivity activity;
	private final ItemClickListener clickListener;
	private final ItemShareListener shareListener;
	private final boolean mediaSupported;
	private final float imageRatio;
	private Cursor cursor;

	/**
	 * @param imageRatio Width to height of the item images, as "16:9".
	 */
	public FeedAdapter(MivorioRecyclerActivity activity, ItemClickListener clickListener, ItemShareListener shareListener, boolean mediaSupported, String imageRatio) {
		this.activity = activity;
		this.clickListener = clickListener;
		this.shareListener = shareListener;
		this.mediaSupported = mediaSupported;
		String[] parts = imageRatio.split(":");
		// The ratio becomes a float: "16:9" gives 16 / 9 ≈ 1.78. A text without a colon has no
		// second part and throws.
		this.imageRatio = Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]);
	}

	public void swapCursor(Cursor newCursor) {
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		// The cursor is moved first so that the binder reads this position's row.
		if (cursor.moveToPosition(position)) {
			activity.getItemBindingUtils().bind(holder.itemView, cursor, mediaSupported, imageRatio);
		}
	}
}
