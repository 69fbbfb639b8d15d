package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, save and expand requests one at a time on the IntentService worker thread. Progress
 * is kept both in a field and in shared preferences, so other components can poll it through the
 * static readers without binding to the service.
 */
public class Radio84971_PlaylistManager extends IntentService {
	// Static constants
	static final String ACTION_PREFIX = "com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.";
	
	// Intent actions
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	
	// Intent extras
	static final String EXTRA_FILENAME = "com.mivorio.dev137436.app310992.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev137436.app310992.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app310992.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app310992.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Default max age - 24 hours
	static final long MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so other components can fetch the result through getCurrentPlaylist; the broadcasts
	 * carry only the playlist id, not the playlist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	// Extras for intent broadcasts to indicate success/failure of a certain action
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Updates the in-memory status and the persisted copy together, so readStatus from another
	 * component agrees with this service.
	 */
	private void setStatus(final PlaylistLoadStatus newStatus) {
		status = newStatus;
		putStatus(PREFS_STATUS, newStatus);
	}

	/**
	 * Get the action prefix for PlaylistManager actions
	 * @return String prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Read the playlist status from shared preferences
	 *
	 * @param contextWrapper contextWrapper to use for reading
	 * @return PlaylistLoadStatus
	 */
	static PlaylistLoadStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistLoadStatus constant name.
			status = PlaylistLoadStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Is the status set to expanding?
	 *
	 * @param contextWrapper contextWrapper to use for reading from shared preferences
	 * @return boolean
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Read status and return true if set to loading or expanding
	 *
	 * @param contextWrapper contextWrapper to use for reading
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistLoadStatus status = readStatus(contextWrapper);
		return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Read status and return true if set to saving or expanding
	 *
	 * @param contextWrapper contextWrapper to use for reading
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistLoadStatus status = readStatus(contextWrapper);
		return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Get current playlist
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create intent to load a playlist
	 *
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio84971_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so loads started from this
		// intent never report STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Default constructor.
	 * Used by the system when this service is created.
	 */
	public Radio84971_PlaylistManager() {
		super("Radio84971_PlaylistManager");
	}

	/**
	 * Create this service.  Called by the system.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the global local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store that is saving is left alone, so a save in progress can finish; a pending or running
	 * builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistLoadStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.SaveState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles playlist operations
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Update status
				setStatus(PlaylistLoadStatus.LOADING);

				// Extract subset of extras needed to load playlist
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the limit is 24 hours (86,400,000 ms).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
				// When loadPlaylist returns null it has already set STALE, NOT_FOUND or
				// ERROR_LOADING, and broadcastNotLoaded sends that status.
				Playlist playlist = null;

				// Check filename
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// Load playlist from store
					playlist = loadPlaylist(fileName, maxAge);

					// If we have been cancelled
					if (cancelled || (playlistStore != null && playlistStore.isFailed()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// A failed store is reported as CANCELLED_LOADING here, not ERROR_LOADING.
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// Broadcast result
						if (playlist != null) {
							// Broadcast the fact that the playlist is loaded
							broadcastLoaded(fileName, playlist);
						} else {
							// Broadcast that no playlist was loaded
							broadcastNotLoaded(fileName);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Update status
				setStatus(PlaylistLoadStatus.EXPANDING);

				// Get currentPlaylist and get Playlist ID of existing playlist
				final Playlist existingPlaylist = currentPlaylist;
				// Captured up front so every error broadcast below can name the playlist being
				// expanded.
				String existingPlaylistId = null;
				Playlist newPlaylist = null;

				// Check if existing playlist is not null
				if (existingPlaylist != null) {
					// Extract values from the intent
					existingPlaylistId = existingPlaylist.id;
					// Missing resource extras default to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename; a null filename passes this test
					// and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// First, check if we've been cancelled
					if (cancelled) {
						// Update status
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);

						// Broadcast error message
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						// Get resources
						final Resources resources = getResources();

						// If non-null
						if (resources != null) {
							// Create new currentPlaylist builder
							playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);

							// Check if playlist builder is OK
							if (playlistBuilder != null) {
								// Load string arrays from resources
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the existing playlist's details to the builder
								playlistBuilder.description = existingPlaylist.description;
								playlistBuilder.imageUrl = existingPlaylist.imageUrl;
								playlistBuilder.author = existingPlaylist.author;
								playlistBuilder.link = existingPlaylist.link;

								// Set tracks on playlist builder and build the new playlist
								newPlaylist = playlistBuilder.withTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check for cancellation
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Update status
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);

						// Broadcast error message
						broadcastError(null, existingPlaylistId);
					} else {
						// Check if new playlist is OK
						if (newPlaylist != null) {
							// Update status
							setStatus(PlaylistLoadStatus.EXPANDED);

							// Notify the audio service
							AudioService.onPlaylistExpanded(newPlaylist);

							// Broadcast result
							if (newPlaylist != null) {
								// The new playlist replaces currentPlaylist inside
								// broadcastExpanded.
								broadcastExpanded(newPlaylist);
							}

							// Save the playlist if passed in extras
							if (savePlaylist) {
								// Saving changes the status from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING, so the persisted status no longer reads
								// EXPANDED.
								savePlaylist(newPlaylist, fileName);
							}
						} else {
							// Set expanding to error state
							setStatus(PlaylistLoadStatus.ERROR_EXPANDING);

							// Broadcast error message
							broadcastError(null, existingPlaylistId);
						}
					}
				} else {
					// Set expanding to error state
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);

					// Broadcast error message
					broadcastError(null, existingPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Update status
				setStatus(PlaylistLoadStatus.SAVING);

				// Extract subset of extras needed to save playlist
				Playlist playlist = currentPlaylist;
				// Saves whatever currentPlaylist holds when this intent runs; if it is null the
				// result is ERROR_SAVING.
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Load the playlist from the given file, unless it is older than maxAge
	 *
	 * @param filename
	 * @param maxAge
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Declare playlist
		Playlist playlist = null;

		// Create new currentPlaylist store
		playlistStore = new Playlist.PlaylistStore();

		// Check if currentPlaylist store is OK
		if (playlistStore != null) {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			try {
				// Now
				final long now = System.currentTimeMillis();

				// Load the store
				playlistStore.load(this, filename);

				// Only use the store if it neither failed nor was cancelled
				if (!playlistStore.isFailed()) {
					if (!playlistStore.isCancelled()) {
						// Work out playlist age
						final long localAge = now - playlistStore.timestamp;

						// If playlist is too old, mark it stale and return null
						if (maxAge > 0 && (localAge < 0 || localAge > maxAge)) {
							// A maxAge of 0 or less skips this check. A timestamp in the future
							// also counts as stale. Example: maxAge 86,400,000 and a store saved
							// 25 hours ago gives localAge 90,000,000, so the result is STALE and
							// null is returned.
							setStatus(PlaylistLoadStatus.STALE);
						} else {
							// Playlist is OK, go ahead and use it
							playlist = playlistStore.toPlaylist(this);

							// Update status
							setStatus(PlaylistLoadStatus.FRESH);

							// Set current playlist
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error; the caller broadcasts NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}

		// Return playlist
		return playlist;
	}

	/**
	 * Save given playlist to given filename.  If an existing file exists with the
	 * given filename, it is overwritten.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Failure while saving, if any
		IOException ioExceptionToReThrow = null;

		// Check playlist and filename
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null playlist, or a null or empty filename, fails before any store is created.
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Update status
			setStatus(PlaylistLoadStatus.SAVING);

			// Create new playlist store
			playlistStore = new Playlist.PlaylistStore(playlist);

			// Check if playlist store is OK
			if (playlistStore != null) {
				try {
					// Save the playlist using the playlist store
					playlistStore.save(this, filename);

					// Broadcast the fact that playlist is saved
					setStatus(PlaylistLoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					// Remember the failure
					ioExceptionToReThrow = ex;

					ex.printStackTrace();
				}
			}
		}

		// If saving failed, update status and broadcast the error
		if (ioExceptionToReThrow != null) {
			// Only an IOException from save reaches here; the earlier precondition failure has
			// already sent its own error broadcast.
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is already running. The CANCEL intent is still queued and is a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we are cancelling, cancel the currentPlaylist store
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so every later intent handled by this service instance
				// is also treated as cancelled.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.SaveState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf ();
			}
		}

		// Branch to IntentService implementation
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Send a broadcast with all required details to indicate successful save.
	 *
	 * @param filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		// Send local broadcast of the fact that the playlist has been saved
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that a playlist was successfully loaded.
	 *
	 * @param filename
	 * @param playlist
	 */
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		// Broadcast the fact that the playlist is loaded
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// instead of broadcasting the playlist, set it in the playlist manager and broadcast the id.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		// The caller passes only a non-null playlist; a null would throw here.
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that a playlist was successfully expanded.
	 *
	 * @param playlist
	 */
	private void broadcastExpanded(final Playlist playlist) {
		// Send local broadcast of the fact that the playlist has been expanded
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// instead of broadcasting the playlist, set it in the playlist manager and broadcast the id.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that no playlist was loaded, along with the current status
	 */
	private void broadcastNotLoaded(final String filename) {
		// Send local broadcast of the fact that the playlist was not loaded
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason for the failure, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error message
	 */
	private void broadcastError(final String filename, final String existingPlaylistId) {
		// Send local broadcast with the current status
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before this call; extras that are null are left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (existingPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store a status value in shared preferences
	 *
	 * @param key preference key
	 * @param value status to store
	 */
	private void putStatus(final String key, final PlaylistLoadStatus value) {
		final SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new value can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}
}
