/*
 * Plays tracks of the held Playlist with one MediaPlayer at a time and reports every change to the
 * screens through local broadcasts. Start intents and calls from bound screens both end in play,
 * pause, stop or skip; play releases the old player, picks the data source and prepares
 * asynchronously, after which onPrepared starts playback and onCompletion moves on through the
 * playlist. setState is the single place that updates the state, mirrors it to the playlist,
 * broadcasts it and starts or stops the once-a-second position broadcasts. The static running
 * field lets the playlist managers hand newly loaded lists to the live instance.
 */
package com.mivorio.dev137436.app310992;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: a track in the cache plays from its file, an asset from the
 * app, anything else from its uri. It is bound by the screens and started with the
 * audio.action.* intents, and tells the screens what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.mivorio.dev137436.app310992.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev137436.app310992.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev137436.app310992.audio.action.STOP";
	static final String ACTION_PREV = "com.mivorio.dev137436.app310992.audio.action.PREV";
	static final String ACTION_NEXT = "com.mivorio.dev137436.app310992.audio.action.NEXT";
	/** The cache file whose downloads are played from disk. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final long POSITION_PERIOD_MS = 1000;

	/** The running service, for the playlist managers' static calls. */
	private static AudioService running;

	public int playerType;
	public int trackIndex = -1;
	public PlayerState state = PlayerState.Stopped;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * Milliseconds to seek to, applied in onPrepared because the player must be prepared before it
	 * can seek.
	 */
	private int seekOnPrepare;
	/**
	 * True when the current track's source is the cached file; isStreaming and isDownloaded read
	 * it.
	 */
	private boolean fromCache;
	private boolean autoAdvance = true;
	private boolean autoPlay;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable re-posts itself only while Playing, and setState removes pending posts
			// first, so at most one chain of updates runs.
			if (state == PlayerState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, POSITION_PERIOD_MS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		release();
		handler.removeCallbacks(positionUpdater);
		// Cleared only when it still points at this instance, so an older instance being destroyed
		// does not clear a newer one.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as a request with no action.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", playerType);
			adoptRequestedPlaylist(intent);
			int index = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the playlist's current index is played; with no playlist
			// the index is -1 and play returns without doing anything.
			play(index >= 0 ? index : (playlist == null ? -1 : playlist.getCurrentIndex()), intent.getIntExtra("com.mivorio.dev137436.app310992.extra.SEEK_TO", 0));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) && playlist != null) {
			// Next and previous first move the playlist's own position, then skip either plays or
			// only selects the index returned.
			skip(ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous());
		}
		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A play request for another list than the one held (a download's autoplay) takes that list
	 * from its playlist manager.
	 */
	private void adoptRequestedPlaylist(Intent intent) {
		String id = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_ID");
		// With no id, or when the held list already has that id, the held list is kept.
		if (id == null || (playlist != null && id.equals(playlist.id))) {
			return;
		}
		String prefix = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.PLAYLIST_MANAGER_PREFIX");
		// Only the two known managers are consulted, matched by action prefix; an unknown prefix,
		// or a manager whose current list has another id, leaves the held list in place.
		Playlist managed = Radio84971_PlaylistManager.getActionPrefix().equals(prefix) ? Radio84971_PlaylistManager.getCurrentPlaylist()
				: Podcast6936_PlaylistManager.getActionPrefix().equals(prefix) ? Podcast6936_PlaylistManager.getCurrentPlaylist() : null;
		if (managed != null && id.equals(managed.id)) {
			setPlaylist(managed);
		}
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPrevAction() {
		return ACTION_PREV;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Plays the track the user skipped to; while stopped it only becomes the current track, and
	 * the screens are told with the state broadcast that carries it.
	 */
	private void skip(int index) {
		if (state == PlayerState.Stopped) {
			trackIndex = index;
			currentItem = playlist.getItem(index);
			broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED").putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", index));
			setState(PlayerState.Stopped);
		} else {
			play(index, 0);
		}
	}

	/** Plays the track of the held playlist from seekTo ms; a paused track resumes. */
	void play(int index, int seekTo) {
		AudioItem item = playlist == null ? null : playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Resuming needs Paused, the same index and the same uri and title, so a list that changed
		// under the same index restarts the track instead.
		if (state == PlayerState.Paused && index == trackIndex && item.isSameItem(currentItem)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		release();
		playlist.setCurrentIndex(index);
		trackIndex = index;
		currentItem = item;
		seekOnPrepare = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
			// The cache is checked first, so a downloaded FILE track plays from disk; only the map
			// registered under audio_cache.dat counts, and without it the track plays from the
			// network or as an asset.
			fromCache = cache != null && cache.hasCachedFile(item.uri);
			if (fromCache) {
				player.setDataSource(cache.getCachedPath(item.uri));
			} else if (item.isAsset()) {
				// A playlist folder is prefixed to an asset's uri: folder "tracks" with uri
				// "a.mp3" opens "tracks/a.mp3".
				String asset = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
				// try-with-resources closes the asset descriptor once setDataSource has been given
				// it.
				try (AssetFileDescriptor fd = getAssets().openFd(asset)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// TRACK_CHANGED goes out before the Preparing state, so receivers know the new index
			// when the state arrives.
			broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED").putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", index));
			setState(PlayerState.Preparing);
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	void stop() {
		release();
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A position of 0 or less starts from the beginning; a positive one is sought before start
		// so playback begins there.
		if (seekOnPrepare > 0) {
			mp.seekTo(seekOnPrepare);
		}
		mp.start();
		setState(PlayerState.Playing);
		broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.mivorio.dev137436.app310992.extra.NOW_PLAYING_TEXT", getTitle()));
	}

	/** The next track follows the repeat mode; after the last one with repeat off, it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With autoAdvance off or no playlist, next is -1 and playback stops; otherwise the
		// playlist's advance with AUTOMATIC decides repeat and the end of the list.
		int next = autoAdvance && playlist != null ? playlist.advance(Playlist.AdvanceReason.AUTOMATIC) : -1;
		if (next >= 0) {
			release();
			play(next, 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlayerState.Stopped);
		broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.ERROR").putExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE", message));
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Mirroring the state onto the playlist lets code holding only the playlist read the
			// player's state.
			playlist.playerState = newState;
		}
		broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.STATE_CHANGED").putExtra("com.mivorio.dev137436.app310992.extra.STATE", newState.name())
				.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", playerType).putExtra("com.mivorio.dev137436.app310992.extra.CURRENT_ITEM", currentItem));
		// Removing before posting means entering Playing starts exactly one update chain, sending
		// a position at once, while any other state stops it.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlayerState.Playing) {
			handler.post(positionUpdater);
		}
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent("com.mivorio.dev137436.app310992.broadcast.POSITION_CHANGED").putExtra("com.mivorio.dev137436.app310992.extra.FILE", currentItem.uri)
				.putExtra("com.mivorio.dev137436.app310992.extra.SEEK_POSITION", position));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a list. With auto-play on, its current track starts.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// Auto-play starts the list's current track only while stopped and only when the list has
		// a current index, so a playing track is never cut off by a new list.
		if (autoPlay && newPlaylist != null && newPlaylist.getCurrentIndex() >= 0 && state == PlayerState.Stopped) {
			play(newPlaylist.getCurrentIndex(), 0);
		}
	}

	public int getPlayerType() {
		return playerType;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	/** Prepared: playing or paused. */
	public boolean isReady() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** Playing from the network. */
	public boolean isStreaming() {
		// True for STREAM, FILE and REMOTE tracks that are not stopped and not playing from the
		// cache.
		return currentItem != null && state != PlayerState.Stopped && !fromCache && !currentItem.isLocal();
	}

	/** Playing a downloaded file from the cache. */
	public boolean isDownloaded() {
		return state != PlayerState.Stopped && fromCache;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getTitle() {
		return currentItem != null && currentItem.title.length() > 0 ? currentItem.title : getString(R.string.no_track);
	}

	/** Position in ms, -1 when nothing is prepared. */
	public int getPosition() {
		// The state check stands in for a null check on player: Playing and Paused are set only
		// after a player has been prepared.
		return isReady() ? player.getCurrentPosition() : -1;
	}

	/** Length in ms, -1 when nothing is prepared. */
	public int getDuration() {
		return isReady() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isReady()) {
			player.seekTo(ms);
			// The target position is broadcast at once rather than waiting for the next one-second
			// tick.
			broadcastPosition(ms);
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// The repeat mode is stored on the playlist, so with no playlist it is dropped and a
			// newly set list brings its own mode.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	/**
	 * A playlist manager loaded a list: a running service that holds the same list and is not
	 * playing takes the loaded one, on its current track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper so the swap runs on the main thread with the service's other
		// state changes; running is read when the runnable executes, not when it is posted.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				// Only a stopped service holding the same list, as isSamePlaylist decides, takes
				// the loaded one; a playing or paused service keeps its own.
				if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist) && service.state == PlayerState.Stopped) {
					// The current track is kept by uri: if it sits at 5 in the loaded list, 5
					// becomes that list's current index; if it is absent, the loaded list's own
					// index stays.
					int index = service.currentItem == null ? -1 : loaded.indexOfUri(service.currentItem.uri);
					if (index >= 0) {
						loaded.setCurrentIndex(index);
					}
					// Assigned directly, not through setPlaylist, so auto-play never starts
					// playback from here.
					service.playlist = loaded;
				}
			}
		});
	}

	/**
	 * A playlist manager expanded a list: the service takes it as it takes a loaded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}
}
