/*
 * Binds a Playlist to a RecyclerView. The item count and the rows come from the playlist. Each
 * row's holder passes taps to the click listener and context-menu creation to the optional menu
 * listener, using the holder's adapter position. setPlaylist swaps the list and redraws every row,
 * and a null playlist shows no rows.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tracks of a playlist, one row each, the current track in bold. A tap selects a track; a
 * long press opens the track's context menu, when there is a menu listener.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	public interface TrackMenuListener {
		void onTrackContextMenu(ContextMenu menu, int viewIndex);
	}

	/**
	 * An inner class so it can reach the adapter's listeners. One holder is made per inflated row
	 * and reused for other positions.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_item_title);
			description = row.findViewById(R.id.track_item_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// Unlike menuListener, clickListener is not checked for null, so the adapter needs
			// one. The index is the adapter position at the time of the tap.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Without a menu listener the menu stays empty.
			if (menuListener != null) {
				menuListener.onTrackContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * May be null. Only setPlaylist replaces it.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row because no positions are given, so the bold marker of the current
		// track also moves.
		notifyDataSetChanged();
	}

	/** The track at the index, or null. */
	public Object getItem(int index) {
		return playlist == null ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
		// layout params.
		return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.track_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// Assumes a playlist is set. getItemCount returns 0 for a null one, so no row is bound
		// then.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Only the row at the playlist's current index is bold. Every other row is reset to
		// normal, because holders are reused across positions.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}
}
