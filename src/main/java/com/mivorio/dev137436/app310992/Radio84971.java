/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * following its state, position, now-playing and error broadcasts so the controls, seek bar and
 * title stay in step. On creation the playlist is either built at once from resource arrays or
 * requested from the Radio84971_PlaylistManager service. The manager's loaded, expanded and error
 * broadcasts then replace the playlist and hand it on to the audio service. onStart binds the
 * service and registers three local receivers, and onStop undoes both, so broadcast-driven UI
 * updates only happen between those calls. The same Playlist object can be held by the activity
 * and by the service at once, which is why shuffle, repeat and current-index changes are applied
 * to both. Side features are a track info dialog filled by background metadata tasks, and setting
 * a track as ringtone, notification or alarm sound after a write-settings and storage-permission
 * flow.
 */
package com.mivorio.dev137436.app310992;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, track-selection and track-context-menu listener. refreshTrackList passes
 * this instance three times to the TrackListAdapter constructor, so row taps arrive in
 * onTrackSelected and row menus in onTrackContextMenu.
 */
public class Radio84971
        extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener,
        MediaControlHost.PlaybackStateListener,
        MediaControlHost.MediaStateListener {
    /**
     * Obtained in onCreate before onStart registers receivers on it. Every receiver here is
     * registered and unregistered through this manager, so only in-process local broadcasts reach
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, otherwise null. The spinner
     * methods test it, so a spinner request made before the menu exists is kept in
     * progressWhenReady instead.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the service's own instance in onServiceConnected when both describe the same
     * playlist, and by the manager's instance when a load or expansion finishes. It stays null
     * until then when the playlist is expandable, so most uses check it first.
     */
    private Playlist playlist;
    /**
     * True when the track type and file resource arrays are present, per Playlist.hasResources. It
     * controls the playlist save in onStop and the status-driven reload in onRestart.
     */
    private boolean playlistExpandable;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACKINFO and kept so prepareTrackInfoDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. A service
     * disconnect resets serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text written to the track title by setTrackTitle. It is saved in instance state and
     * compared with the no_track string to decide whether a stopped player's title gets blanked.
     */
    private String statusText;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBinding is raised before bindService so a second onStart or a playTrack call does not
     * bind again while the first connection is pending. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound;
    /**
     * Records that the refresh spinner was asked for while refreshItem was still null.
     * onCreateOptionsMenu starts the spinner once the item exists, and stopRefreshSpinner clears
     * the flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. Saved and restored across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getAccentColor.
     */
    int accentColor = -1;
    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * One-shot autoplay requests. autoPlayTrack of -1 means none, and whichever of
     * onServiceConnected or refreshTrackList first has both a playlist and a service consumes and
     * clears them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    private Toast toast = null;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;
    /**
     * Blink phase flipped on every timer tick; true means the next tick shows the time view.
     */
    private boolean textBlinkVisible = false;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Shows the view when the flag is true and hides it otherwise, then flips the flag, so
        // successive ticks alternate VISIBLE and INVISIBLE.
        @Override
        public final void run() {
            // The time view is only cached by setCurrentTimeText, so ticks before the first time
            // update do nothing.
            if (Radio84971.this.timeCurrentView != null) {
                if (Radio84971.this.textBlinkVisible) {
                    Radio84971.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio84971.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio84971.this.textBlinkVisible = !Radio84971.this.textBlinkVisible;
            }
        }
    });

    /**
     * Color.WHITE is 0xFFFFFFFF, so the mask leaves 0xDFFFFFFF: white with alpha 0xDF, 223 of 255.
     * applyToolbarColor replaces this once the theme or a swatch supplies a colour.
     */
    private int primaryColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Starts equal to the primary colour and is recomputed from the toolbar theme in
     * applyToolbarColor.
     */
    private int activeColor = primaryColor;

    private static boolean enabled = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it whether the
     * "material" design applies.
     */
    private static MivorioActivity.DesignChecker designChecker = new MivorioActivity.DesignChecker();

    /**
     * Carry the requested sound type (a REQUEST_SET_* code) and the track index across the
     * write-settings screen and the runtime permission dialog. -1 in either means nothing is
     * pending; they are reset on deny, cancel and after handling.
     */
    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. Track info results use it to reach the dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private TrackInfoLoader infoLoader;

    /**
     * Reconciles each playlist item's cache entry with the current network type and with what the
     * audio service is playing, and reports a Boolean saying whether any entry was changed.
     * onPostExecute then redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (Radio84971.this.playlist != null && Radio84971.this.audioCacheService != null) {
                // Network state is read once per run, so the whole pass decides against one Wi-Fi
                // and mobile snapshot.
                boolean isConnectedWifi = NetworkState.isWifiConnected();
                boolean isConnectedMobile = NetworkState.isMobileConnected();

                // With a connected service the pass also mirrors playback status into the cache
                // entries. Without one, only the lock and reset rules further down run.
                if (Radio84971.this.audioService != null) {
                    // When the service plays a different playlist, items are compared with
                    // AudioItem.empty() rather than the service's current item.
                    boolean isAudioServiceRelated = Radio84971.this.playlist.isSamePlaylist(Radio84971.this.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isAudioServiceRelated) {
                        audioItem = Radio84971.this.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int size = Radio84971.this.playlist.size();

                    for (int index = 0; index < size; ++index) {
                        // Checked before every item so a cancel(true) from onStop ends the loop
                        // early; the partial result is still returned.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = Radio84971.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isEqualItem = item.isSameItem(audioItem);

                            // A locked entry stays locked only while on Wi-Fi with a non-empty
                            // path whose cached file exists, otherwise it is unlocked. An unlocked
                            // DOWNLOADED entry is locked when the same test passes and reset to
                            // NONE when it fails. Example: on mobile data only, a DOWNLOADED entry
                            // fails the Wi-Fi test and becomes NONE.
                            if (Radio84971.this.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = Radio84971.this.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if (!(isConnectedWifi && Radio84971.this.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(Radio84971.this.audioCacheService.getCachedPath(cacheItem.path))).exists())) {
                                        Radio84971.this.audioCacheService.setLocked(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if ((isConnectedWifi && Radio84971.this.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(Radio84971.this.audioCacheService.getCachedPath(cacheItem.path))).exists())) {
                                        Radio84971.this.audioCacheService.setLocked(uri, true);
                                    } else {
                                        Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the cacheItem fetched at the top of this item.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // On mobile data, queued items that are cacheable and not streams
                                // are handed to downloadFile. Otherwise an entry marked PLAYING or
                                // STREAMING that is not the service's current item of this
                                // playlist is set to STOPPED.
                                if (isConnectedMobile && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        Radio84971.this.audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isAudioServiceRelated || !isEqualItem)) {
                                    Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not the uri is cached. The service's current item
                            // gets STREAMING, PLAYING or PAUSED to match the player, and a stopped
                            // or preparing player leaves the entry alone.
                            if (isAudioServiceRelated && isEqualItem) {
                                if (Radio84971.this.audioService.isPlaying()) {
                                    if (Radio84971.this.audioService.isStreaming()) {
                                        Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (Radio84971.this.audioService.isPaused()) {
                                    Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the lock rule applies. An entry counts as changed
                    // when it is unlocked, locked or reset to NONE; an entry that stays locked or
                    // is not DOWNLOADED is skipped by continue.
                    int size = Radio84971.this.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = Radio84971.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (Radio84971.this.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = Radio84971.this.audioCacheService.getCacheItem(uri);
                                if (cacheItem.locked) {
                                    if ((isConnectedWifi && Radio84971.this.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(Radio84971.this.audioCacheService.getCachedPath(cacheItem.path))).exists())) {
                                        continue;
                                    }

                                    Radio84971.this.audioCacheService.setLocked(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if ((isConnectedWifi && Radio84971.this.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(Radio84971.this.audioCacheService.getCachedPath(cacheItem.path))).exists())) {
                                        Radio84971.this.audioCacheService.setLocked(uri, true);
                                    } else {
                                        Radio84971.this.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // Skips the redraw when the task was cancelled, nothing changed or the list view is
            // gone.
            if (!this.isCancelled() && result.booleanValue() && Radio84971.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio84971.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Gets the service through the ServiceBinder's reference, marks it bound, refreshes the
     * controls, starts blinking if this playlist is paused, then reconciles playlists and any
     * pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The later null checks cover a reference that yields null.
            Radio84971.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio84971.this.serviceBound = true;
            Radio84971.this.updateNowPlayingUi();
            // Blinking only starts when the service holds this activity's playlist and reports
            // Paused.
            if (Radio84971.this.audioService != null && Radio84971.this.isCurrentPlaylistPlaying() && Radio84971.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Radio84971.this.blinkTimer != null) {
                    Radio84971.this.blinkTimer.start();
                }
            }

            if (Radio84971.this.playlist != null && Radio84971.this.audioService != null) {
                Playlist playlist = Radio84971.this.audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist as ours is adopted, so the
                // activity, adapter and service all work on one object. A non-empty but different
                // service playlist is left as it is, and an empty or missing one is replaced by
                // ours.
                if (playlist != null && playlist.size() != 0) {
                    if (Radio84971.this.playlist.isSamePlaylist(playlist)) {
                        Radio84971.this.playlist = playlist;
                        // Player type 3 and autoplay off are set each time this activity hands a
                        // playlist to the service.
                        Radio84971.this.audioService.playerType = 3;
                        Radio84971.this.audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) Radio84971.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio84971.this.audioService.setPlaylist(Radio84971.this.playlist);
                    Radio84971.this.audioService.playerType = 3;
                    Radio84971.this.audioService.setAutoPlay(false);
                }

                // An explicit track index wins over autoPlayFirst. Both are cleared here so
                // refreshTrackList will not start playback a second time. playTrack finds the item
                // through the adapter, so it plays nothing while the list has no adapter.
                if (Radio84971.this.autoPlayTrack >= 0) {
                    Radio84971.this.playTrack(Radio84971.this.autoPlayTrack);
                    Radio84971.this.autoPlayTrack = -1;
                    Radio84971.this.autoPlayFirst = false;
                } else if (Radio84971.this.autoPlayFirst) {
                    Radio84971.this.playTrack(0);
                    Radio84971.this.autoPlayFirst = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference.
            Radio84971.this.serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it makes "audio_cache.dat" its current file and then
     * preloads this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio84971.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio84971.this.cacheBound = true;
            Radio84971.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio84971.this.audioCacheService.preload("Radio84971_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio84971.this.cacheBound = false;
            // The info loader is dropped together with the cache connection.
            Radio84971.this.infoLoader = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio84971_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the shared designChecker reports the
        // "material" design.
        return (designChecker.check(this, "material"));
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; onCreate expects it to hold the music_controls stub and the
        // recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overridden with an empty body and no super call, so nothing runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before onStart registers receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio84971_activity_title);

        ViewStub stub = this.findViewById(R.id.music_controls);
        // Replaces the music_controls stub with the radio_controls layout; if inflation yields no
        // view the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout instead of taking a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated radio_controls layout, so they can only be found after
        // the stub step. Each null check allows a layout that lacks that button.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not resize the list view itself, so it can
        // skip measuring it again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once, so a colour already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        // The local flag is also true when a track info fetch was running at save time
        // (trackInfoItem restored). It forces a fresh playlist load below. Example: rotating while
        // the "getting track info" dialog is up restores trackInfoItem, sets the flag, and the
        // load then gets a max age of 0.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view right after recreation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track should start by itself.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate never asks for first-track autoplay.
        this.autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded through the service and a plain
        // one is built in memory at once.
        if (!Radio84971_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is not already being loaded.
            this.playlistExpandable = Playlist.hasResources(this, R.array.Radio84971_track_types, R.array.Radio84971_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Passes 0 instead of MAX_AGE_DEFAULT when track info was showing or being
                // fetched; the value reaches the manager as its MAX_AGE_MILLISECS extra.
                long maxAge = Radio84971_PlaylistManager.MAX_AGE_DEFAULT;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                this.startPlaylistLoad(maxAge);
            } else {
                // Just add the resource files to an instance of Playlist
                // and show it immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and the class-name id match what expandPlaylist uses, so playlists
                // built either way carry the same identity.
                builder.name = "Radio84971/radio_playlist_2";

                builder = builder.resources(this,
                        R.array.Radio84971_track_files,
                        R.array.Radio84971_track_titles,
                        R.array.Radio84971_track_descriptions,
                        R.array.Radio84971_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Installs the adapter straight away because no load broadcast will follow in this
                // branch.
                this.refreshTrackList();
            }
        } else {
            // Playlist is already being loaded (or expanded).
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // stand.
                this.playlistExpandable = this.refreshNeeded =
                        Playlist.hasResources(
                                this,
                                R.array.Radio84971_track_types,
                                R.array.Radio84971_track_files);
            }
            // refreshItem is still null here, so this only sets progressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio84971_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // While this activity is in front, volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation recorded for later comparison.
            this.lastRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads ads into the same layout onCreate used.
        AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Starts the manager with the LOAD action, the playlist file name and the age limit. The
     * outcome returns as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.action.LOAD",
                null, this, Radio84971_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.FILENAME",
                "Radio84971_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(loadPlaylistIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio84971.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio84971.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACKINFO_WAIT:
                // Indeterminate wait dialog shown while metadata loads. onPrepareDialog starts the
                // fetch each time it is shown.
                ProgressDialog popup = new ProgressDialog(this);
                dialog = popup;
                popup.setMessage(Radio84971.this.getString(R.string.getting_track_info));
                popup.setIndeterminate(true);
                popup.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the task and clears the item, so a restart
                        // does not resume the fetch. removeDialog makes the next showDialog build
                        // a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACKINFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Returns early unless the dialog is marked showing and its view exists. An empty title falls
     * back to track_has_no_title, and each of the five optional sections shows its heading,
     * divider and text only when its field is non-empty.
     */
    void prepareTrackInfoDialog() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
        View artist_line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artist_heading != null) {
                artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artist_heading != null) {
                artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        View album_heading = this.trackInfoView.findViewById(R.id.album_heading);
        View album_line = this.trackInfoView.findViewById(R.id.album_line);
        textView = this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (album_heading != null) {
                album_heading.setVisibility(View.VISIBLE);
            }
            if (album_line != null) {
                album_line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (album_heading != null) {
                album_heading.setVisibility(View.GONE);
            }
            if (album_line != null) {
                album_line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        View year_heading = this.trackInfoView.findViewById(R.id.year_heading);
        View year_line = this.trackInfoView.findViewById(R.id.year_line);
        textView = this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (year_heading != null) {
                year_heading.setVisibility(View.VISIBLE);
            }
            if (year_line != null) {
                year_line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (year_heading != null) {
                year_heading.setVisibility(View.GONE);
            }
            if (year_line != null) {
                year_line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        View shoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcast_heading != null) {
                shoutcast_heading.setVisibility(View.VISIBLE);
            }
            if (shoutcast_line != null) {
                shoutcast_line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcast_heading != null) {
                shoutcast_heading.setVisibility(View.GONE);
            }
            if (shoutcast_line != null) {
                shoutcast_line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
        View description_line = this.trackInfoView.findViewById(R.id.description_line);
        textView = this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (description_heading != null) {
                description_heading.setVisibility(View.VISIBLE);
            }
            if (description_line != null) {
                description_line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Restore the saved scroll position once the dialog has been laid out.
                final ScrollView scrollview = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    // trackInfoScrollY is read when the runnable runs, not when it is posted.
                    scrollview.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (description_heading != null) {
                description_heading.setVisibility(View.GONE);
            }
            if (description_line != null) {
                description_line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the track info fields, so nothing of an earlier track shows.
     */
    void resetTrackInfo() {
        // Empty strings rather than null make prepareTrackInfoDialog hide every optional section
        // and show the fallback title, since "" has length 0.
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the track info fields again to the dialog's views.
     */
    void refreshTrackInfo() {
        // Has no effect unless showingTrackInfo is set and the dialog view exists.
        this.prepareTrackInfoDialog();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                this.prepareTrackInfoDialog();
                break;
            case DIALOG_TRACKINFO_WAIT:
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        // A stream whose uri equals lastFailedUrl is not fetched again; the dialog
                        // opens at once with empty metadata.
                        if (isDifferentFromLastFailed(item.uri)) {
                            this.trackInfoItem = item;
                            RemoteInfoTask displayMetadataTask = new RemoteInfoTask(new Radio84971_ShoutcastInfoListener(this, item));
                            this.trackInfoTask = displayMetadataTask;
                            displayMetadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        Radio84971_TrackDetailsCallback callback = new Radio84971_TrackDetailsCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            this.trackInfoTask = infoTask;
                            try {
                                String uri = item.uri;
                                // Assets sit under the playlist folder. Example: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                                // leaves the uri unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which lands in the catch below.
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException ioex) {
                                // Clears the task and item so nothing counts as in flight, then
                                // posts Radio84971_TrackInfoWithoutDetails for this item to the
                                // handler.
                                ioex.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio84971_TrackInfoWithoutDetails(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(callback);
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to describe, posts Radio84971_TrackInfoUnavailable instead of
                    // starting a task.
                    if (handler != null) {
                        handler.post(new Radio84971_TrackInfoUnavailable(this));
                    }
                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and the menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Sends the service's stop action as a new start command to the same service
                // class.
                if (this.audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null, this,
                                    this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position before expanding, so refreshTrackList can scroll back
                // after the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's title, unless it equals no_track, followed by the current
                // item's uri when shareable. Without a service track, the playlist's current item
                // is described instead. The app-name text is used when neither produced anything.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playIntent =
                    new Intent("com.mivorio.dev137436.app310992.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 3);
            this.bindService(
                    playIntent,
                    this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app310992.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app310992.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app310992.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app310992.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev137436.app310992.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev137436.app310992.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date when the service is already connected; otherwise
        // onServiceConnected does it.
        this.updateNowPlayingUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingSetType != -1 && this.pendingTrackIndex != -1) {
                        this.requestRingtoneWithPermission(this.pendingSetType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingSetType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingSetType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
        }

        if (this.playlistExpandable) {
            PlaylistLoadStatus playlistStatus = Radio84971_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistLoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistLoadStatus.SAVED) {
                this.startPlaylistLoad(Radio84971_PlaylistManager.MAX_AGE_DEFAULT);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raises the flag and returns the base result unchanged.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row, the player state and the current track to activity
        // preferences for restoreListPosition.
        this.saveListState();

        this.retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio84971_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes updateNowPlayingUi re-read the title from the service
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata task before the base teardown and drops the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantSecondaryColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            // Set background color of controls
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(vibrantSecondaryColor);
    }

    private void applyToolbarColor(int contentAccentColor) {
        // With -1 the primary colour comes from the toolbar_theme attribute; if that resolves to 0
        // the previous primary, initially translucent white, is kept.
        if (contentAccentColor == -1) {
            int attr = ThemeResolver.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.primaryColor = ThemeResolver.getPrimaryColor(ThemeResolver.resolveTheme(this, attr));
            }
        } else {
            // Use explicitly passed "primary" color for the toolbar.
            this.primaryColor = contentAccentColor;
        }

        // The active colour defaults to the primary and is derived from the theme when
        // toolbar_theme resolves.
        this.activeColor = this.primaryColor;
        int attr = ThemeResolver.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.activeColor = ThemeResolver.getActiveColor(ThemeResolver.resolveTheme(this, attr), this.primaryColor);
        }

        // Apply primary color to views that use it.
        ImageView play_view = this.findViewById(R.id.play);
        if (play_view != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its pixels with the primary
            // colour, so play, pause and stop are tinted as one.
            play_view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_view = this.findViewById(R.id.pause);
        if (pause_view != null) {
            pause_view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = this.findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.primaryColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView stopImageView = this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent =
                            new Intent(
                                    this.audioService.getPlayAction(),
                                    null, this,
                                    this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent =
                            new Intent(
                                    this.audioService.getPauseAction(),
                                    null, this,
                                    this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null, this,
                                    this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves tracks. Otherwise only
                // the playlist's own current index moves and the list is redrawn so the
                // highlighted row follows. With no playlist a toast is shown.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent =
                            new Intent(
                                    this.audioService.getPrevAction(),
                                    null, this,
                                    this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent =
                            new Intent(
                                    this.audioService.getNextAction(),
                                    null, this,
                                    this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode from
                // getPlaylistMode, not on the playlist field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    default:
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int viewIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(viewIndex)) {
            AudioItem item = this.playlist.getItem(viewIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, viewIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, viewIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, viewIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, viewIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(MENU_GROUP_SHARE, viewIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Stores the item, then shows the wait dialog; onPrepareDialog starts
                            // the fetch for it.
                            this.trackInfoItem = audioItem;
                            this.showDialog(DIALOG_TRACKINFO_WAIT);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_RINGTONE:
                    if (this.ringtoneAllowed) {
                        // When system settings can already be written, the flow goes straight to
                        // the storage permission step. Otherwise the user is first sent to the
                        // write-settings screen, and onActivityResult resumes from there. Both
                        // routes remember the type and index.
                        if (canWriteSettings()) {
                            this.requestRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            this.requestRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            this.requestRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // buildNowPlayingText already wraps its text in listening_to, and
                                // the app-name text is only for an empty result.
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            // The play intent tells AudioService which track, player type,
                            // playlist id and manager action prefix to use. It also carries a
                            // PendingIntent that reloads the playlist file, so the service can
                            // rebuild the playlist when the download finishes.
                            int requestCode = NotificationIds.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev137436.app310992.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio84971_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.mivorio.dev137436.app310992.extra.TITLE",
                                        title);
                            }

                            Intent playlistLoadIntent =
                                    Radio84971_PlaylistManager.createLoadIntent(
                                            this, "Radio84971_playlist.json");
                            // Each PendingIntent gets its own request code from NotificationIds.next().
                            // With flags 0, Android hands back an existing PendingIntent whose
                            // Intent is equal apart from extras, and it keeps that one's old
                            // extras. A shared code would let one download-and-play request replay
                            // another track's index and title.
                            PendingIntent playlistLoadPendingIntent =
                                    PendingIntent.getService(
                                            this, NotificationIds.next(),
                                            playlistLoadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode,
                                    playIntent,
                                    0);
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent with autoplay and the play PendingIntent starts it.
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Only cacheable items that are not streams are downloaded, directly when
                        // bound and through a DOWNLOAD intent with autoplay off when not.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    this.playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent =
                                    new Intent(
                                            this.audioService.getPauseAction(),
                                            null, this,
                                            this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (isCurrentPlaylist && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent serviceIntent =
                                    new Intent(
                                            this.audioService.getStopAction(),
                                            null, this,
                                            this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_RESET_POSITION:
                    // If the service holds this playlist, the player seeks to 0 and the cache
                    // priority is reset. Otherwise only the priority is reset, which needs the
                    // cache service. The list is redrawn only after a change.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean serviceUpdateNeeded = false;
                        if (isCurrentPlaylist && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                            }
                            serviceUpdateNeeded = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                            serviceUpdateNeeded = true;
                        }
                        if (serviceUpdateNeeded) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent for the uri when not bound.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent =
                                        new Intent(
                                                "com.mivorio.dev137436.app310992.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheServiceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object, and stores its name. commit writes synchronously. A toast appears only for non-empty
     * text, so menu callers, which pass null, show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the activity's playlist through its
     * field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Looks the view up once and caches it; the blink timer and progress updater use that cached
     * view too.
     */
    private void setCurrentTimeText(String s) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(s);
        }
    }

    /**
     * Sets the current index, resolves the item through the adapter, hands the playlist to the
     * service and sends the play action with the index. No adapter item or no service means
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(
                            this.audioService.getPlayAction(),
                            null, this,
                            this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Makes updateNowPlayingUi look up the track title again.
            this.trackTitleView = null;
            // When not bound, binds with the same play intent and lets onServiceConnected refresh
            // the UI; when bound, refreshes now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String s) {
        // statusText is kept even when the view is missing, so it can be saved and applied after
        // recreation.
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so another
     * screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio84971.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app310992.broadcast.STATE_CHANGED".equals(action)) {
                String stateInput = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateInput);
                switch (state) {
                    case Paused:
                        Radio84971.this.updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        if (Radio84971.this.blinkTimer != null) {
                            Radio84971.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button and
                        // ends blinking. The time view is forced visible because a tick may have
                        // hidden it. The title is blanked unless it already shows no_track.
                        if (Radio84971.this.seekBar == null) {
                            Radio84971.this.seekBar = Radio84971.this.findViewById(R.id.seekbar);
                        }
                        if (Radio84971.this.seekBar != null) {
                            Radio84971.this.seekBar.setProgress(0);
                        }
                        Radio84971.this.setCurrentTimeText("0:00");
                        Radio84971.this.updatePlayPauseButtons(false);
                        // Stop any text blinking.
                        if (Radio84971.this.blinkTimer != null && Radio84971.this.timeCurrentView != null) {
                            Radio84971.this.blinkTimer.stop();
                            Radio84971.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio84971.this.statusText != null
                                && !Radio84971.this.statusText.equals(Radio84971.this.getString(R.string.no_track))) {
                            Radio84971.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlayingUi also schedules the one-second progress updater while
                        // playing.
                        Radio84971.this.updateNowPlayingUi();
                        Radio84971.this.updatePlayPauseButtons(true);
                        // Stop any text blinking.
                        if (Radio84971.this.blinkTimer != null && Radio84971.this.timeCurrentView != null) {
                            Radio84971.this.blinkTimer.stop();
                            Radio84971.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (Radio84971.this.audioService != null) {
                            Radio84971.this.setTrackTitle(Radio84971.this.audioService.getTitle());

                        }
                        Radio84971.this.updatePlayPauseButtons(true);
                        // Stop any text blinking.
                        if (Radio84971.this.blinkTimer != null && Radio84971.this.timeCurrentView != null) {
                            Radio84971.this.blinkTimer.stop();
                            Radio84971.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio84971.this.seekBar != null) {
                            Radio84971.this.seekBar.setProgress(0);
                        }
                        Radio84971.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = Radio84971.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app310992.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (Radio84971.this.seekBar != null) {
                    // Position goes to the seek bar when one is cached and always to the time
                    // text, formatted by FormatUtils.formatTime.
                    position = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.SEEK_POSITION", 0);
                    Radio84971.this.seekBar.setProgress(position);
                    Radio84971.this.setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.SEEK_POSITION", 0);
                    Radio84971.this.setCurrentTimeText(FormatUtils.formatTime(position));
                }
            } else if ("com.mivorio.dev137436.app310992.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio84971.this.getString(R.string.no_track);
                } else {
                    // Blank out the text if the player is stopped and
                    // the current status text is not no_track.
                    if (Radio84971.this.audioService != null
                            && Radio84971.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && (Radio84971.this.statusText != null
                            && !Radio84971.this.statusText.equals(Radio84971.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                Radio84971.this.setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev137436.app310992.broadcast.ERROR".equals(action)) {
                // The error extra is shown as the title when present.
                String messageId = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE");
                if (messageId != null) {
                    Radio84971.this.setTrackTitle(messageId);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app310992.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app310992.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF
            // and take shuffle from preferences, then sync to the service and rebuild the list.
            // NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status stops the
            // spinner.
            String action = intent.getAction();
            boolean serviceHadSamePlaylist;

            if ("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                serviceHadSamePlaylist = false;
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; it is also true when the service holds no playlist.
                if (Radio84971.this.audioService != null && (
                        Radio84971.this.audioService.getPlaylist() == null
                                || Radio84971.this.audioService.getPlaylist().isSamePlaylist(Radio84971.this.playlist))) {
                    serviceHadSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84971.this.getPlaylistMode();
                Playlist audioPlaylist = Radio84971_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    Radio84971.this.playlist = audioPlaylist;
                    Radio84971.this.playlist.repeatMode = repeatMode;
                    Radio84971.this.playlist.shuffleMode = shuffleMode;
                    Radio84971.this.syncServicePlaylist(Radio84971.this.playlist);

                    Radio84971.this.refreshTrackList();
                    // A freshly loaded playlist is saved at once, and the UI and blink state are
                    // refreshed from the service.
                    Radio84971.this.savePlaylist();
                    if (serviceHadSamePlaylist) {
                        Radio84971.this.audioService.setPlaylist(Radio84971.this.playlist);
                        Radio84971.this.audioService.playerType = 3;
                    }
                    Radio84971.this.updateNowPlayingUi();
                    if (Radio84971.this.audioService != null && Radio84971.this.isCurrentPlaylistPlaying() && Radio84971.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        // Blink the current time while paused.
                        if (Radio84971.this.blinkTimer != null) {
                            Radio84971.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio84971.this.expandPlaylist();
            } else if ("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHadSamePlaylist = false;
                if (Radio84971.this.audioService != null && (
                        Radio84971.this.audioService.getPlaylist() == null
                                || Radio84971.this.audioService.getPlaylist().isSamePlaylist(Radio84971.this.playlist))) {
                    serviceHadSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio84971.this.getPlaylistMode();
                Playlist audioPlaylist = Radio84971_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    Radio84971.this.playlist = audioPlaylist;
                    Radio84971.this.playlist.repeatMode = repeatMode;
                    Radio84971.this.playlist.shuffleMode = shuffleMode;
                    Radio84971.this.syncServicePlaylist(Radio84971.this.playlist);

                    Radio84971.this.refreshTrackList();
                    if (serviceHadSamePlaylist) {
                        Radio84971.this.audioService.setPlaylist(Radio84971.this.playlist);
                        Radio84971.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so an expansion always ends the
                // spinner.
                Radio84971.this.stopRefreshSpinner();
            } else if ("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String resultCode = intent.getStringExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.STATUS");
                if (resultCode != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistLoadStatus loadStatus = PlaylistLoadStatus.valueOf(resultCode);
                    switch (loadStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            Radio84971.this.stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hands the given playlist to the audio service, keeping the service's
     * current track if the service holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.normalize is called before comparing the two playlists.
                Playlist.normalize();
                // Callers set the playlist field to newPlaylist first. If the service's playlist
                // matches it, the index is left alone, and a playlist with a different identity
                // returns early without reaching the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the playing item is searched in the new playlist by item,
                    // then by uri. Example: a missing item gives -1, which isValidIndex rejects,
                    // so the new playlist keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.itemsMatch(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        // Look for the track in the new playlist.
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the player state so the new playlist reports what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service had no playlist or after reconciliation, and always resets
            // player type 3.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A fixed private preferences file, so every class using this name shares PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev137436.app310992.AudioActivity", MODE_PRIVATE);
    }

    private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A stored mode wins, then the playlist's, then the service's, then SEQUENTIAL. Example:
     * nothing stored, no playlist and a connected service give the service's mode. A stored name
     * that ShuffleMode does not know makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = this.getAppPreferences().getString(PREFS_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = storedMode == null ? null : Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListState() {
        // Uses the first fully visible row, or 0 when none is, for example with an empty list.
        // Player state and current track are written only when a playlist exists; getPreferences
        // is this activity's own file.
        if (this.layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the saved row, or to 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the saved scroll position.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // A pending autoplay runs only when the service is preparing, or paused on another
        // playlist, and is cleared either way. Example: launched with AutoPlayTrack 2 while the
        // service is idle, nothing plays and autoPlayTrack goes back to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing()
                        || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            } else if (this.autoPlayFirst) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing()
                        || (this.audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    private void startRefreshSpinner() {
        // Expands the refresh action view when the menu item exists; otherwise records the request
        // in progressWhenReady.
        boolean waitForProgress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waitForProgress = false;
        }
        this.progressWhenReady = waitForProgress;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view if present and clears any pending spinner request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private static String getEventName() {
        // Lowercases "Radio" and appends the suffix, giving "radio_event".
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns
        // false.
        boolean isExternalStorageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageMounted = true;
        }
        return isExternalStorageMounted;
    }

    private String getRingtoneTypeLabel(int setType) {
        int labelResId = -1;
        // Maps the three RingtoneManager types to their labels and throws IllegalArgumentException
        // for any other value.
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return this.getString(labelResId);
    }

    private void startRingtoneService(int trackIndex, int setType) {
        // Checks in order: external storage, playlist, valid index, not a stream, then phone
        // support for the ringtone type. Each failure shows its own toast instead of starting
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        String typeString = this.getRingtoneTypeLabel(setType);
                        String message = this.getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isCancelled = false;
                        // A ringtone needs telephony, while notification and alarm sounds do not.
                        if (!hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            isCancelled = true;
                        }
                        if (!isCancelled) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app310992.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app310992.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app310992.SetRingtoneService.RINGTONE_TYPE", setType);
                            this.startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = this.getRingtoneTypeLabel(setType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {
        // The expand request carries the resource ids and file name as extras, while the
        // playlist's name, id and modes go through the manager's static current playlist. That
        // playlist is set before the service starts. Results come back as PLAYLIST_EXPANDED or
        // ERROR, both of which stop the spinner this call starts.
        Intent expandIntent = new Intent(
                "com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio84971_PlaylistManager.class);
        // Pass parameters in a new playlist object.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio84971/radio_playlist_2";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio84971_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio84971_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio84971_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio84971_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio84971_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.FILENAME",
                "Radio84971_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpinner();
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist goes through setCurrentPlaylist
        // before the service starts.
        Intent saveIntent = new Intent(
                "com.mivorio.dev137436.app310992.Radio84971.PlaylistManager.action.SAVE", null,
                this, Radio84971_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app310992.PlaylistManager.extra.FILENAME",
                "Radio84971_playlist.json");
        Radio84971_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void showToast(String text) {
        // Reuses one Toast and only changes its text, so quick toggles replace the message instead
        // of queueing more. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime check exists and true is returned; from M on
        // Settings.System.canWrite decides.
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    private void requestWriteSettingsPermission(int setType, int trackIndex) {
        // Remembers the request, then asks for confirmation. OK opens the system write-settings
        // page for this package with REQUEST_WRITE_SETTINGS, and onActivityResult picks up from
        // there. Negative or cancel drops the request.
        this.pendingSetType = setType;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String packageName = "com.mivorio.dev137436.app310992";
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" + packageName));
                                Radio84971.this.startActivityForResult(settingsIntent, Radio84971.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, okListener, cancelListener);
    }

    private void requestRingtoneWithPermission(int setType, int trackIndex) {
        // Asks for WRITE_EXTERNAL_STORAGE, using the set type as the request code so
        // onRequestPermissionsResult can map it back. A rationale dialog comes first when Android
        // asks for one. With permission granted, the service starts at once. Example: code 2
        // starts TYPE_NOTIFICATION.
        this.pendingSetType = setType;
        this.pendingTrackIndex = trackIndex;
        String fileSavePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grantResult = ContextCompat.checkSelfPermission(
                this,
                fileSavePermission);
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            // Request user to grant the write permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, fileSavePermission)) {
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending set type, saved just before the dialog,
                                        // serves as the request code.
                                        ActivityCompat.requestPermissions(
                                                Radio84971.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSetType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            switch (setType) {
                case REQUEST_SET_RINGTONE:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    this.startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was served right away, so nothing stays pending.
            this.pendingSetType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist isSamePlaylist as the activity's, whatever the
        // player state; false while either is missing.
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            return (this.playlist.isSamePlaylist(servicePlaylist));
        }
        return false;
    }

    private void updateNowPlayingUi() {
        // Acts only when the service holds this playlist. The title is taken from the service only
        // while no title view is cached, and a position of -1 shows "0:00". The progress updater
        // is scheduled one second ahead only while playing.
        if (this.audioService != null) {
            if (this.isCurrentPlaylistPlaying()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        timeText = FormatUtils.formatTime(position);
                    } else {
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.setCurrentTimeText("0:00");
                }
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Every second, copies the service position to the seek bar, when cached, and to the time
        // text; -1 shows "0:00". It reschedules itself only while playing, so it ends on its own
        // after pause or stop.
        @Override
        public void run() {
            if (Radio84971.this.audioService != null) {
                int progress;
                if (Radio84971.this.seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        Radio84971.this.seekBar.setProgress(progress);
                        Radio84971.this.setCurrentTimeText(FormatUtils.formatTime(progress));
                    } else {
                        Radio84971.this.seekBar.setProgress(progress);
                        Radio84971.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio84971.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        Radio84971.this.setCurrentTimeText(FormatUtils.formatTime(progress));
                    } else {
                        Radio84971.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio84971.this.timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem) {
        // Appends whichever of artist, album and year are present, in parentheses and joined by ",
        // ", then the uri when shareable. Example: title "Song", artist "A" and album "B" give
        // "Song (A, B)". With no title only the uri is used, and the result is wrapped in
        // listening_to.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String album = audioItem.album;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String year = audioItem.year;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case the play button shows.
        boolean buttonSwapState = false;
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            buttonSwapState = true;
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (buttonSwapState) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (buttonSwapState) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService() {
        // Only a device whose TelephonyManager reports PHONE_TYPE_NONE lacks phone support. A
        // missing manager counts as having one. Example: a tablet reporting PHONE_TYPE_NONE hides
        // the ringtone menu entry.
        boolean hasService = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasService = true;
        }
        return hasService;
    }

    void showTrackInfo(
            final AudioItem audioItem,
            final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACKINFO_WAIT);
                    // Compared by reference with TrackMetadata.empty(). Non-empty metadata appends
                    // its description to the title after a blank line and builds the status
                    // section: online or offline from status, then current and unique listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = audioItem.title;
                        // Add additional title information from the metadata source.
                        if (trackMetadata.getDescription().length() > 0) {
                            title += newLine + newLine + trackMetadata.getDescription();
                        }
                        String description;
                        trackInfoTitle = title;
                        // Add a status line.
                        description = Radio84971.this.getString(
                                (trackMetadata.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        description += newLine;
                        description += Radio84971.this.getString(
                                R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners);
                        description += newLine;
                        description += Radio84971.this.getString(
                                R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners);
                        description += newLine;
                        description += Radio84971.this.getString(
                                R.string.metadata_max_listeners,
                                trackMetadata.maxListeners);
                        description += newLine;
                        description += Radio84971.this.getString(
                                R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections hide. The scroll resets
                    // to the top, and the dialog is marked showing before showDialog so
                    // onPrepareDialog fills it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);

                    isDifferentFromLastFailed(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastFailed(String url) {
        // False for a null url or one equal to lastFailedUrl. Example: with lastFailedUrl null,
        // any non-null url gives true.
        return (url != null
                && !url.equals(lastFailedUrl));
    }

    /**
     * Group ids name the context-menu action while the item id carries the track index, so the
     * values must stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Codes 1 to 3 serve as both the pending set type and the permission request code; 50
     * identifies the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Filled by showTrackInfo, read by prepareTrackInfoDialog and carried through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending; once saved, it makes onCreate treat the info
     * dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * Cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_TRACKINFO_WAIT = 3;

    /**
     * volatile makes a write from any thread visible to later reads here. Written from saved state
     * in onCreate and compared in isDifferentFromLastFailed.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be shown; saved and restored so the dialog can reappear
     * after recreation.
     */
    boolean showingTrackInfo;
}
