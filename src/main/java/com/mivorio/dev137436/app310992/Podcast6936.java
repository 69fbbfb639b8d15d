/*
 * Shows the podcast's episodes in a RecyclerView and keeps them in step with
 * Podcast6936_PlaylistManager. onCreate binds the adapter to whatever playlist the manager already
 * holds. onStart listens for the manager's broadcasts and, when the list is empty and no work is
 * under way, asks the manager to load the saved file. A NOT_LOADED reply leads to expandPlaylist,
 * which asks for a build from the resource arrays followed by a save; a LOADED or EXPANDED reply
 * rebinds the adapter. The receiver lives only between onStart and onStop.
 */
package com.mivorio.dev137436.app310992;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The podcast's episode list. Its playlist comes from Podcast6936_PlaylistManager: the saved list
 * is loaded, or, when there is none or it is old, expanded from the podcast feed and saved. A tap
 * opens the episode.
 */
public class Podcast6936 extends MivorioActivity implements TrackListAdapter.TrackClickListener {
	/**
	 * The load request and the expand-and-save request both use this one file name, so what
	 * expanding saves is what the next load reads.
	 */
	private static final String PLAYLIST_FILE = "Podcast6936_playlist.json";
	private static final MivorioActivity.DesignChecker designChecker = new MivorioActivity.DesignChecker();

	private TrackListAdapter adapter;
	private BroadcastReceiver playlistReceiver;

	/**
	 * A request to AudioService to play a track of the podcast, for when a download is done.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent play = new Intent("com.mivorio.dev137436.app310992.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", trackIndex);
		play.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 2);
		play.putExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_ID", playlist.id);
		play.putExtra("com.mivorio.dev137436.app310992.extra.TITLE", title);
		play.putExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_MANAGER_PREFIX", Podcast6936_PlaylistManager.getActionPrefix());
		// PendingIntent matching ignores extras, and flag 0 keeps an existing intent's extras, so
		// callers need a distinct requestCode per track; otherwise a later call returns the
		// earlier intent with its old track index.
		return PendingIntent.getService(context, requestCode, play, 0);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast6936_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return designChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast6936_activity_title);
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		// The manager's list may still be null or empty here; onStart replaces it once one is
		// ready.
		adapter = new TrackListAdapter(this, this, null, Podcast6936_PlaylistManager.getCurrentPlaylist());
		recycler.setAdapter(adapter);
		AdHelper.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(Podcast6936_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Podcast6936_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Podcast6936_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A NOT_LOADED reply triggers a build from resources. Any other action heard here
				// means the manager now holds a list, so the adapter rebinds to it.
				if (Podcast6936_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
					expandPlaylist();
				} else {
					adapter.setPlaylist(Podcast6936_PlaylistManager.getCurrentPlaylist());
				}
			}
		};
		// Registering before the load request goes out means a broadcast sent soon after
		// startService is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		Playlist playlist = Podcast6936_PlaylistManager.getCurrentPlaylist();
		if (playlist != null && playlist.size() > 0) {
			adapter.setPlaylist(playlist);
		} else if (!Podcast6936_PlaylistManager.isLoadingOrExpanding(this)) {
			Intent load = new Intent(Podcast6936_PlaylistManager.ACTION_LOAD, null, this, Podcast6936_PlaylistManager.class);
			load.putExtra(Podcast6936_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			// 24 × 3600 × 1000 = 86,400,000 ms, one day, passed as the maximum age of the saved
			// file.
			load.putExtra(Podcast6936_PlaylistManager.EXTRA_MAX_AGE, 24 * 3600 * 1000L);
			startService(load);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, which makes a fresh receiver each time.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
	}

	/** Builds the list from the podcast feed in the track arrays, then saves it. */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.title = getString(R.string.Podcast6936_activity_title);
		// A newly built playlist with this title becomes the manager's current one before the
		// expand request is sent.
		Podcast6936_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = new Intent(Podcast6936_PlaylistManager.ACTION_EXPAND, null, this, Podcast6936_PlaylistManager.class);
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast6936_track_files);
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast6936_track_titles);
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast6936_track_descriptions);
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast6936_track_types);
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		// Asks the service to write the expanded list to PLAYLIST_FILE, so the next onStart can
		// load it instead of expanding again.
		expand.putExtra(Podcast6936_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			startActivity(new Intent(this, Podcast6936_Episode.class).putExtra("TRACK_INDEX", index));
		}
	}
}
