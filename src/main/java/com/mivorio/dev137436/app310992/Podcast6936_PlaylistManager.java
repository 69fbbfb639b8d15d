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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast6936_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but the EXTRA_ names use a different one, so
     * extras must be built from their constants and never from getActionPrefix().
     */
    private static final String
            ACTION_BASE = "com.mivorio.dev137436.app310992.Podcast6936.PlaylistManager.";

    /**
     * Action used to tell the service that the playlist file named in
     * {@link #EXTRA_FILENAME} should be loaded.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     * Action base used to tell the service that the current playlist should be
     * expanded, by loading resources needed to replace the current minimal
     * tracks in the playlist
     */
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * Action base used to tell the service that any running actions should be
     * cancelled
     */
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Action base used to tell the service that the current playlist should be
     * saved to the specified filename
     */
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Name of the preference file used to store the status of the service
     */
    private static final String PREF_FILE = "com.mivorio.dev137436.app310992.Podcast6936.PlaylistManager";

    /**
     * Key for the preference used to store the status of the service
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Extra containing the filename to load from
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app310992.PlaylistManager.extra.FILENAME";

    /**
     * Extra containing the maximum age in milliseconds that is valid for a
     * file to be loaded
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app310992.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra containing a int resource id for an array of playlist file names
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra containing a int resource id for an array of playlist track titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra containing a int resource id for an array of playlist track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra containing a int resource id for an array of playlist track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra containing the status of the service
     */
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app310992.PlaylistManager.extra.STATUS";

    /**
     * Extra containing the id of the playlist
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app310992.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra containing a flag if a playlist file should be saved after it is expanded
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app310992.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age in milliseconds that is valid for a file to be loaded
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 Day

    /**
     * Also starts with ACTION_BASE, so a receiver matching on getActionPrefix() sees both actions
     * and broadcasts.
     */
    private static final String
        BROADCAST_BASE = ACTION_BASE + "broadcast.";

    /**
     * Broadcast sent when a playlist has been successfully loaded. The extras {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID} will contain the filename and playlist id if they were
     * successfully loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist was not loaded. The extra {@link #EXTRA_STATUS}
     * will contain the current status of the playlist manager.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist file has been successfully expanded. The extra {@link #EXTRA_PLAYLIST_ID}
     * will contain the playlist id if it was successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist file has been successfully saved. The extra {@link #EXTRA_FILENAME}
     * will contain the filename if it was successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Broadcast sent when any error happens performing playlist actions. The extras {@link #EXTRA_STATUS},
     * and {@link #EXTRA_FILENAME} and/or EXTRA_PLAYLIST_ID will contain the current status of the playlist
     * manager, the filename and playlist id (if part of the action).
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Replaced on the worker thread for each load or save, and read by onStartCommand and
     * onDestroy on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Only ever set to true, never cleared. Once a cancel arrives, later LOAD and EXPAND requests
     * handled by the same service instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist, kept across service runs
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Podcast6936_PlaylistManager() {
        super("Podcast6936_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit 0L matters: an intent without EXTRA_MAX_AGE gets the one-day default
        // instead of no limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast6936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel turns
                    // even a finished load into CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged. LOAD never replaces expander, so this reads whatever the last
                    // EXPAND left behind.
                    if (!cancelled && ((loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistLoadStatus.EXPANDING);
                // Taken as a local snapshot so that the static changing during expansion does not
                // affect this run.
                Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfter = false;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // All four ids must name string-array resources. A missing extra yields 0, and
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    saveAfter = ! "".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before withTracks/build so that a cancel
                                // arriving on the main thread can reach the builder while it runs.
                                expander =
                                        new Playlist.PlaylistBuilder(
                                                originalPlaylist.id,
                                                originalPlaylist.title);
                                if (expander != null) {
                                    String[] files =
                                            res.getStringArray(filesResId);
                                    String[] titles =
                                            res.getStringArray(titlesResId);
                                    String[] descriptions =
                                            res.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            res.getStringArray(trackTypesResId);

                                    // The builder only receives id and title, so the remaining
                                    // metadata is copied from the original.
                                    expander.description = originalPlaylist.description;
                                    expander.imageUrl =
                                            originalPlaylist.imageUrl;
                                    expander.author =
                                            originalPlaylist.author;
                                    expander.link =
                                            originalPlaylist.link;

                                    playlist =
                                            expander
                                                    .withTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before success, so a cancel during build wins even if
                    // a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status ends as
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, this ends as ERROR_SAVING.
                setStatus(PlaylistLoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns null unless the file opened, was not cancelled or failed, and is fresh enough.
     * Example: a file stamped 30 minutes ago has ageDiff 1,800,000, which is within 86,400,000, so
     * it loads. A timestamp in the future gives a negative ageDiff and is STALE unless the check
     * is disabled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long ageDiff = now - loader.timestamp;
                    // A maximum age of zero or less disables the age check
                    if (maxAgeMillis <= 0L || (ageDiff >= 0 && ageDiff <= maxAgeMillis)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // Called before onHandleIntent checks for cancellation, so AudioService is
                        // told even when the load is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every path ends with exactly one broadcast. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistLoadStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistLoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.SaveState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads are cancelled here. The builder is
        // cancelled whatever the status.
        if (status != PlaylistLoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistStore.SaveState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Persisted so that other components can check progress through readStatus without binding to
     * the service.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        saveStatusPref(PREF_KEY_STATUS, status);
    }

    private void saveStatusPref(String prefKey, PlaylistLoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows; receivers calling readStatus see the new value.
                editor.commit();
            }
        }

    }

    /**
     * Gets the last current status from the preferences
     * @param context   Used to get access to the preferences
     * @return  The last stored status, or UNKNOWN if it can't be read
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // constant. UNKNOWN is returned only when the key is absent.
                status = PlaylistLoadStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.LOADING
                || status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return status == PlaylistLoadStatus.SAVING
                || status == PlaylistLoadStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, so callers must set the status before broadcasting.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the current playlist
     * @param playlist  The new playlist the current playlist should be set to.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Constant used to make sure actions and broadcasts related to the playlist manager stay constant
     * @return  The string that is the prefix for the actions and broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
