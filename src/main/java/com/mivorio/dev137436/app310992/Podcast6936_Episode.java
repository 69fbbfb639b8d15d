/*
 * Drives the detail screen for a single podcast episode: it shows the episode's text, date and
 * track position, plays, pauses, stops, rewinds and seeks it through a bound audio service, and
 * downloads or deletes its local copy through a bound cache service. onStart binds both services
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them, so every
 * field holding a service or receiver is non-null only between those two calls. The shared state
 * is the playlist plus trackIndex, which getCurrentUri turns into the uri that filters every
 * incoming broadcast. The playback position of each uri is stored as its cache "priority", written
 * on seeks, position broadcasts and play requests and read back into the seek bar.
 */
package com.mivorio.dev137436.app310992;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Any method can run while either service is unbound, so each one checks audioService and
 * audioCacheService for null, and view fields are looked up lazily because onStop clears some of
 * them.
 */
public class Podcast6936_Episode extends MivorioActivity {
  /**
   * Reacts to cache service broadcasts. Apart from LOADED and STATUS_CHANGE, each branch reads the
   * FROM_URI extra and ignores events for any uri other than the displayed episode's.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED carries a cache file name rather than a uri, and only the two files that
      // cacheServiceConnection opens trigger a menu refresh.
      if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
        if (fileName != null
            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast6936_cache.dat"))) {
          updateDownloadMenu();
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        // The length check stops an empty extra from matching the empty string that getCurrentUri
        // returns when no track is shown.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast6936_Episode.this.getCurrentUri())) {
          updateDownloadMenu();
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev137436.app310992.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast6936_Episode.this.getCurrentUri())) {
          // The progress bar is hidden before the menu is refreshed so the finished download no
          // longer shows as in progress. The DOWNLOADED status is then written both to the label
          // and, below, to the cache entry.
          Podcast6936_Episode.this.hideDownloadProgress();
          Podcast6936_Episode.this.updateDownloadMenu();
          Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.DOWNLOADED);
          if (Podcast6936_Episode.this.audioCacheService != null
              && Podcast6936_Episode.this.playlist != null) {
            // The playback position is stored as the cache item's priority; restoreProgress and
            // setupSeekBar later read it back into the seek bar. -1 means the audio service is
            // not on this track, so only the state is updated.
            int position = -1;
            if (Podcast6936_Episode.this.isTrackActive())
              position = Podcast6936_Episode.this.audioService.getPosition();
            if (position != -1)
              Podcast6936_Episode.this.audioCacheService.setPriorityAndState(fromUri, position,
                  CacheItem.CacheStatus.DOWNLOADED);
            else
              Podcast6936_Episode.this.audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
          }
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          // The deleted message is only temporary: 4500 ms later the runnable below replaces it
          // with the current playback or cache status and refreshes the menu.
          Podcast6936_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
          if (Podcast6936_Episode.this.handler != null) {
            Podcast6936_Episode.this.handler.postDelayed(new Runnable() {
              public void run() {
                // The status is chosen in order: the audio service is playing, then paused, and
                // otherwise whatever state the cache reports for the uri. If neither service is
                // bound, only the menu is refreshed.
                if (Podcast6936_Episode.this.audioService != null) {
                  if (Podcast6936_Episode.this.audioService.isPlaying()) {
                    Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.PLAYING);
                  } else if (Podcast6936_Episode.this.audioService.isPaused()) {
                    Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.PAUSED);
                  } else if (Podcast6936_Episode.this.audioCacheService != null) {
                    Podcast6936_Episode.this
                        .setStatusText(Podcast6936_Episode.this.audioCacheService
                            .getState(Podcast6936_Episode.this.getCurrentUri()));
                  }
                } else if (Podcast6936_Episode.this.audioCacheService != null) {
                  Podcast6936_Episode.this
                      .setStatusText(Podcast6936_Episode.this.audioCacheService
                          .getState(Podcast6936_Episode.this.getCurrentUri()));
                }
                Podcast6936_Episode.this.updateDownloadMenu();
              }
            }, 4500L);
          }
          // The toast is shown even when the handler is null and no delayed status refresh has
          // been posted.
          Toast.makeText(Podcast6936_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
          Podcast6936_Episode.this.updateDownloadMenu();
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          String errorMessage = intent
              .getStringExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE");
          // A non-empty ERROR_MESSAGE is put into the error_message format string. A missing or
          // empty one falls back to the generic ERROR label.
          if (errorMessage != null && errorMessage.length() > 0)
            Podcast6936_Episode.this.setStatusMessage(context.getString(
                R.string.error_message, new Object[] { errorMessage }));
          else
            Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
          Podcast6936_Episode.this.updateDownloadMenu();
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE names its uri in the FILE extra, not in FROM_URI, but filters on the
        // current uri the same way.
        String file = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILE");
        if (file != null) {
          if (file.length() <= 0
              || !file.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          String statusName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.STATUS");
          if (statusName != null) {
            // The STATUS extra must be the exact name of a CacheStatus constant, because
            // Enum.valueOf throws IllegalArgumentException for any other string.
            CacheItem.CacheStatus status = CacheItem.CacheStatus
                .valueOf(statusName);
            Podcast6936_Episode.this.setStatusText(status);
            Podcast6936_Episode.this.updateDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Set as the click listener of the pause button and, while playing, of the whole buttons row, so
   * a tap anywhere on the controls pauses.
   */
  final class PauseClickListener implements View.OnClickListener {
    public void onClick(View view) {
      Podcast6936_Episode.this.pausePlayback();
    }
  }

  /**
   * Plays with playbackSource, the default play mode that onStart reads from the preferences. This
   * can mean a stream or a download, depending on the setting.
   */
  final class PlayClickListener implements View.OnClickListener {
    public void onClick(View view) {
      Podcast6936_Episode.this.playTrack(Podcast6936_Episode.this.playbackSource);
      Podcast6936_Episode.this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Shows the progress of the displayed episode's download. Broadcasts for other uris are dropped
   * by the same empty-string and uri-equality check as the cache receiver.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent
            .getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          long progressBytes = intent.getLongExtra(
              "com.mivorio.dev137436.app310992.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra(
              "com.mivorio.dev137436.app310992.extra.TOTAL_BYTES", 0L);
          // A known total size fills the progress bar. Both byte counts go through
          // FormatUtils.toKilobytes, and the bar stays visible while progress < max and turns GONE
          // once they are equal, so a finished download hides it without a separate call.
          if (totalBytes > 0L) {
            String message = FormatUtils.formatProgress(context, progressBytes,
                totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
            Podcast6936_Episode.this.setStatusMessage(message);
            int progress = FormatUtils.toKilobytes(progressBytes);
            int max = FormatUtils.toKilobytes(totalBytes);
            // The progress bar is looked up once and kept. hideDownloadProgress uses the same
            // field.
            if (Podcast6936_Episode.this.downloadProgress == null)
              Podcast6936_Episode.this.downloadProgress = Podcast6936_Episode.this
                  .findViewById(R.id.download_progress);
            if (Podcast6936_Episode.this.downloadProgress != null) {
              Podcast6936_Episode.this.downloadProgress.setMax(max);
              Podcast6936_Episode.this.downloadProgress.setProgress(progress);
              Podcast6936_Episode.this.downloadProgress
                  .setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
          } else {
            // When the total size is unknown (zero), only a running byte count is shown, and the
            // progress bar is left as it was.
            String message = FormatUtils.formatProgressSingle(context, progressBytes,
                context.getString(R.string.downloading_x_bytesize));
            Podcast6936_Episode.this.setStatusMessage(message);
          }
          // This runs on every progress tick, but updateDownloadMenu only invalidates the options
          // menu when an item's visibility actually changes.
          Podcast6936_Episode.this.updateDownloadMenu();
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent
            .getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri.equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          // Cancel and error both hide the progress bar, because no further PROGRESS broadcast
          // will come to hide it.
          Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.CANCELLED);
          Podcast6936_Episode.this.hideDownloadProgress();
          Podcast6936_Episode.this.updateDownloadMenu();
          return;
        } else {
          return;
        }
      } else if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent
            .getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
        if (fromUri != null) {
          if (fromUri.length() <= 0
              || !fromUri
                  .equals(Podcast6936_Episode.this.getCurrentUri()))
            return;
          String errorMessage = intent
              .getStringExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Podcast6936_Episode.this.setStatusMessage(context.getString(
                R.string.error_message, new Object[] { errorMessage }));
          else
            Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
          Podcast6936_Episode.this.hideDownloadProgress();
          Podcast6936_Episode.this.updateDownloadMenu();
          return;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Mirrors the audio service's state into the play/pause buttons, the seek bar, the blinking time
   * label and the status text, but only for this screen's own track.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app310992.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.STATE");
        // The state applies only when the broadcast comes from player type 2 (the type this screen
        // binds and plays with), the playlist's current index is the displayed trackIndex, and the
        // broadcast item is the same item as the playlist's current one. Anything else resets the
        // controls below.
        int playerType = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app310992.extra.CURRENT_ITEM");
        if (playerType == 2 && Podcast6936_Episode.this.playlist != null && item != null
            && Podcast6936_Episode.this.playlist.getCurrentIndex() == Podcast6936_Episode.this.trackIndex
            && item.isSameItem(Podcast6936_Episode.this.playlist.getCurrentItem())) {
          // The STATE extra must name a PlayerState constant. valueOf throws on any other value,
          // including null.
          AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          Podcast6936_Episode.this.setPlayPauseVisibility(state == AudioService.PlayerState.Playing);
          if (state == AudioService.PlayerState.Playing) {
            Podcast6936_Episode.this.setupSeekBar();
            Podcast6936_Episode.this.stopBlink();
            // getStatusFor prefers the cache's own state for the uri and falls back to PLAYING
            // only when the cache reports NONE or is unbound.
            CacheItem.CacheStatus status = Podcast6936_Episode.this.getStatusFor(
                Podcast6936_Episode.this.getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            Podcast6936_Episode.this.setStatusText(status);
          } else if (state == AudioService.PlayerState.Paused) {
            Podcast6936_Episode.this.startBlink();
            Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.PAUSED);
          } else if (state == AudioService.PlayerState.Stopped) {
            Podcast6936_Episode.this.resetSeekBar();
            Podcast6936_Episode.this.stopBlink();
            CacheItem.CacheStatus status = Podcast6936_Episode.this.getStatusFor(
                Podcast6936_Episode.this.getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            Podcast6936_Episode.this.setStatusText(status);
          } else if (state == AudioService.PlayerState.Preparing) {
            Podcast6936_Episode.this.stopBlink();
            if (Podcast6936_Episode.this.playlist != null) {
              AudioItem trackItem = Podcast6936_Episode.this.playlist
                  .getItem(Podcast6936_Episode.this.trackIndex);
              // The buffering message is shown only for a downloadable item that has no cached
              // file yet, because a cached file plays without buffering.
              if (trackItem != null && trackItem.isDownloadable()) {
                boolean cached = Podcast6936_Episode.this.audioCacheService != null
                    && Podcast6936_Episode.this.audioCacheService
                        .hasCachedFile(trackItem.uri);
                if (!cached)
                  Podcast6936_Episode.this.setStatusMessage(Podcast6936_Episode.this
                      .getString(R.string.buffering));
              }
            }
          }
          // The go-to-current-track menu item is rechecked only when playback actually starts.
          if (state == AudioService.PlayerState.Playing)
            Podcast6936_Episode.this.updateMenuVisibility();
        } else {
          // A state change for another track or player leaves this screen idle: the seek bar at
          // 0:00, the play button showing and the time label steady.
          Podcast6936_Episode.this.resetSeekBar();
          Podcast6936_Episode.this.setPlayPauseVisibility(false);
          Podcast6936_Episode.this.stopBlink();
        }
      } else if ("com.mivorio.dev137436.app310992.broadcast.POSITION_CHANGED".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILE");
        // isCurrentUri rejects a null or empty FILE extra, so a position update without a uri
        // never moves the seek bar.
        if (Podcast6936_Episode.this.isCurrentUri(file)) {
          int seekPosition = intent.getIntExtra(
              "com.mivorio.dev137436.app310992.extra.SEEK_POSITION", 0);
          SeekBar seekBar = Podcast6936_Episode.this.findSeekBar();
          if (seekBar != null) {
            seekBar.setProgress(seekPosition);
            Podcast6936_Episode.this.setTimeCurrent(FormatUtils.formatTime(seekPosition));
          }
          // Every position tick is saved as the uri's cache priority, so restoreProgress or
          // setupSeekBar can put the seek bar back at this point after the screen is reopened.
          if (Podcast6936_Episode.this.audioCacheService != null)
            Podcast6936_Episode.this.audioCacheService.setPriority(file,
                seekPosition);
        }
      } else if ("com.mivorio.dev137436.app310992.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED".equals(action)) {
        // A missing extra gives -1. When the service moves to a track other than the one
        // displayed, the screen follows it by calling showTrack.
        int currentTrack = intent.getIntExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", -1);
        if (currentTrack != Podcast6936_Episode.this.trackIndex)
          Podcast6936_Episode.this.showTrack(currentTrack);
      } else if ("com.mivorio.dev137436.app310992.broadcast.ERROR".equals(action)
          && Podcast6936_Episode.this.audioService != null) {
        Podcast6936_Episode.this.setStatusText(CacheItem.CacheStatus.ERROR);
      }
    }
  }

  /**
   * Static switch for all download menu entries. Every check that shows a download, cancel or
   * delete item reads it first.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared across instances and only used by isParentReachable to test the "material" design.
   */
  private static MivorioActivity.DesignChecker designChecker = new MivorioActivity.DesignChecker();
  /**
   * serviceBound becomes true only when the connection delivers a non-null service. serviceBinding
   * is set as soon as bindService is called and stays set until onStop, so together they stop
   * onStart and startAndBind from binding twice.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Same pair of bound and binding flags as above, for the cache service connection.
   */
  private boolean cacheBound;
  private boolean cacheBinding;
  private int toolbarColor;
  /**
   * Flipped on every blink tick, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible;
  /**
   * May be swapped for the audio service's own instance when both describe the same playlist, so
   * the screen and the service then share one object and its current index.
   */
  private Playlist playlist;
  /**
   * The four menu item fields are filled by onCreateOptionsMenu and stay null until the options
   * menu exists, which is why every use checks them.
   */
  private MenuItem goToCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView statusText;
  private TextView timeCurrent;
  private TextView timeTotal;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * Stays -1 until the search in onCreate finds the Podcast6936 class in one of the activity class
   * arrays.
   */
  int activityIndex = -1;
  /**
   * The playlist index of the displayed episode, or -1 when none is shown. It is saved under
   * "Track" and drives getCurrentUri.
   */
  private int trackIndex = -1;

  private boolean shareEnabled = false;

  /**
   * Only the initial value. onStart replaces it with the default play mode from the preferences.
   */
  private PlaybackSource playbackSource = PlaybackSource.STREAM;
  /**
   * Created with the constructing thread's looper, which for an activity is the main thread.
   * Runnables posted to it can therefore touch views.
   */
  private final Handler handler = new Handler();
  private int iconColor = -536870913;
  private LocalBroadcastManager localBroadcastManager;

  private Podcast6936_Episode.PlayClickListener playClickListener = new Podcast6936_Episode.PlayClickListener();
  private Podcast6936_Episode.PauseClickListener pauseClickListener = new Podcast6936_Episode.PauseClickListener();

  /**
   * Each tick toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
   * space, so the layout does not jump while paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if(null != Podcast6936_Episode.this.timeCurrent) {
        Podcast6936_Episode.this.timeCurrent.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and time label from the service about once a second. It reschedules
   * itself only while playing, so a pause or stop ends the loop until setupSeekBar posts it again.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public void run() {
      if(null != seekBar && null != audioService && (audioService.isPlaying() || audioService.isPaused())) {
        boolean isPlaylistActive = (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isTrackActive = (isPlaylistActive && (audioService.trackIndex == trackIndex));
        if(isTrackActive) {
          int position = audioService.getPosition();
          // A zero or negative position from the service resets the display to the start instead
          // of formatting it.
          if(position > 0) {
            seekBar.setProgress(position);
            setTimeCurrent(FormatUtils.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        if(audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Handles binding to the audio service. It either hands this screen's playlist to the service or
   * adopts the one the service already holds, so that later isTrackActive checks can match.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder audioServiceBinder) {
      audioService = (AudioService)((ServiceBinder)audioServiceBinder).serviceReference.get();
      // If the binder's reference yields no service, serviceBound stays false and nothing else is
      // set up.
      if(null == audioService) {
        return;
      }
      serviceBound = true;
      setupSeekBar();

      if(null != playlist) {
        // If we have a playlist passed in, set it up in the service if it's not set at the moment
        Playlist servicesPlaylist = audioService.getPlaylist();
        // An empty service takes this playlist and player type 2, which is the type
        // AudioServiceReceiver accepts.
        if(servicesPlaylist == null || servicesPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          // When it is the same playlist, the service's instance replaces ours, so both report the
          // same current index.
          if(playlist.isSamePlaylist(servicesPlaylist)) {
            playlist = servicesPlaylist;
          } else {
            // Play the list we've been given only if the service isn't playing anything
            if(servicesPlaylist.playerState == AudioService.PlayerState.Preparing ||
                servicesPlaylist.playerState == AudioService.PlayerState.Playing ||
                servicesPlaylist.playerState == AudioService.PlayerState.Paused) {
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }

        // Rebuilds the options menu so the go-to-current-track item reflects the playlist just
        // matched.
        supportInvalidateOptionsMenu();

        // Reopening the screen on a paused track resumes the blinking time label that the Paused
        // state would otherwise set.
        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlayerState.Paused)) {
          AudioItem currentItem = playlist.getCurrentItem();
          if ((currentItem != null) && (currentItem.isSameItem(audioService.getCurrentItem()))) {
            startBlink();
          }
        }
        return;
      }

      // Without a playlist of its own, the screen adopts the service's playlist only when the
      // service's player type is 2 and the playlist's stored class name equals or contains part of
      // this class's name. It then shows the service's current track.
      if(null == playlist) {
        // Check if there's already a playlist in the service, and if it's us, use it
        Playlist servicesPlaylist = audioService.getPlaylist();
        if(servicesPlaylist != null && servicesPlaylist.size() > 0) {
          int playerType = audioService.getPlayerType();
          if(playerType == 2) {
            String ourName = getClass().getName();
            String playlistsClassName = servicesPlaylist.className;
            if(ourName.equals(playlistsClassName) || ourName.contains(servicesPlaylist.classNamePart)) {
              playlist = servicesPlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      Podcast6936_Episode.this.serviceBound = false;
      Podcast6936_Episode.this.audioService = null;
    }
  };

  /**
   * Handles binding to the cache service. It opens the cache files, shows the displayed episode's
   * cache status, restores its saved position and refreshes the download menu.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder audioCacheServiceBinder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)audioCacheServiceBinder).serviceReference.get();
      Podcast6936_Episode.this.cacheBound = true;

      if(null != audioCacheService) {
        // The same switch-then-preload pair runs again in onStart whenever the service is already
        // bound.
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.preload("Podcast6936_cache.dat");

        if(null != playlist) {
          AudioItem item = playlist.getItem(trackIndex);
          if(null != item) {
            refreshStatus(item.uri);
            // When the service is already on this track, setupSeekBar takes the position from the
            // live player. The saved priority is restored only when the track is not active in the
            // service.
            boolean switchedPosition = false;

            if(null != audioService) {
              boolean isPlaylistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
              if(isPlaylistActive && (audioService.trackIndex == trackIndex)) {
                switchedPosition = true;
              }
            }

            if(!switchedPosition) {
              restoreProgress(item.uri);
            }
          }
          updateDownloadMenu();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      Podcast6936_Episode.this.cacheBound = false;
      Podcast6936_Episode.this.audioCacheService = null;
    }
  };

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast6936_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Decided at run time by the design checker for the "material" design, not by a fixed value.
    return designChecker.check(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the long-press menu whose item ids 11 to 19 are added by onCreateContextMenu. Every
   * handled id returns true, and any other id goes to the superclass.
   */
  public boolean onContextItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case 11: {
        if(null != playlist) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(null != audioItem) {
            // A fresh notification id is paired with a PendingIntent built for this playlist,
            // track and title. It goes to the cache with autoplay set, either by a direct call or,
            // when unbound, as an intent extra.
            int notificationId = NotificationIds.next();
            PendingIntent pendingIntent = Podcast6936.createPlayIntent(this, playlist, trackIndex,
                audioItem.title, notificationId);
            if(null != audioCacheService) {
              audioCacheService.download(getCurrentUri(), false, true, pendingIntent);
            } else {
              Intent intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
          }
        }
        break;
      }
      // Download without autoplay, so no PendingIntent is built.
      case 12: {
        if(null != audioCacheService) {
          audioCacheService.downloadFile(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      }
      // Cancelling works only while the cache service is bound. There is no intent fallback.
      case 13: {
        if(null != audioCacheService) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      }
      // Id 14 always streams, whatever the default play mode is. Id 15 uses the default mode in
      // playbackSource.
      case 14: {
        playTrack(PlaybackSource.STREAM);
        getActivityTitleForAnalytics();
        break;
      }
      case 15: {
        playTrack(playbackSource);
        getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        if(isTrackActive()) {
          pausePlayback();
        }
        break;
      }
      // Stop is sent as a STOP intent through startService, and only while the service holds this
      // playlist.
      case 17: {
        if(isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        break;
      }
      case 18: {
        if(isPlaylistActive()) {
          // Rewind seeks the service to 0 and clears the saved position of the service's current
          // item, which may be a different track from the one displayed. The seek bar is reset
          // only when the displayed track is the active one.
          audioService.seekTo(0);
          if(null != audioCacheService && null != playlist) {
            AudioItem audioItem = playlist.getCurrentItem();
            if(null != audioItem) {
              audioCacheService.setPriority(audioItem.uri, 0);
            }
          }
          SeekBar seekBar = findSeekBar();
          if((null != seekBar) && isTrackActive()) {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        break;
      }
      case 19: {
        if(null != audioCacheService) {
          audioCacheService.deleteCache(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  /**
   * Inflates the controls, wires the buttons, finds this screen's activity index, restores or
   * picks the displayed track, and then loads ads and sets the volume stream.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast6936_activity_title);

    ViewStub viewStub = this.findViewById(R.id.music_controls);
    if(null != viewStub) {
      // Inflates the episode_controls layout into the stub. NO_ID makes the inflated root keep the
      // id it declares in its own layout.
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if(null == view) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Play, pause and the buttons row all get a context menu, so a long press on any of them opens
    // the menu built in onCreateContextMenu.
    if(null == this.playButton) {
      this.playButton = this.findViewById(R.id.play);
    }
    if(null != this.playButton) {
      this.playButton.setOnClickListener(this.playClickListener);
      this.registerForContextMenu(this.playButton);
    }

    if(null == this.pauseButton) {
      this.pauseButton = this.findViewById(R.id.pause);
    }
    if(null != this.pauseButton) {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      this.registerForContextMenu(this.pauseButton);
    }

    if(null == this.buttonsView) {
      this.buttonsView = this.findViewById(R.id.buttons);
    }
    if(null != this.buttonsView) {
      this.registerForContextMenu(this.buttonsView);
    }

    // Find our index in the list of activities
    if(this.activityIndex == -1) {
      // Both class arrays are searched in order. The labelled break leaves both loops at the first
      // match, and i restarts for each array, so the index is the position in whichever array
      // matched. For example, a match at the third entry of hidden_activity_classes gives 2.
      int[] activityClassesIds = new int[] {
        R.array.activity_000_classes,
        R.array.hidden_activity_classes
      };
      search:
      for(int arrayId : activityClassesIds) {
        String[] activityClasses = this.getResources().getStringArray(arrayId);
        String packageName = this.getPackageName() + ".";
        int i = 0;
        for(String activityClass : activityClasses) {
          String name = packageName + activityClass;
          if("com.mivorio.dev137436.app310992.Podcast6936".equals(name)) {
            this.activityIndex = i;
            break search;
          }
          i++;
        }
      }
    }

    if(null != savedInstanceState) {
      // Restores the track saved by onSaveInstanceState. It is shown only if a playlist is already
      // present.
      this.trackIndex = savedInstanceState.getInt("Track");
      if((null != this.playlist) && (this.trackIndex != -1)) {
        showTrack(this.trackIndex);
      }
    }

    // With a playlist but no chosen track, the intent's TRACK_INDEX is shown against the playlist
    // manager's current playlist.
    if((null != this.playlist) && (this.trackIndex == -1)) {
      Intent intent = getIntent();
      if(null != intent) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast6936_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyIconColor resolve the color from the toolbar theme rather than use a toolbar
    // swatch.
    this.applyIconColor(-1);
  }

  /**
   * The menu is filled only while the cache service is bound and a playlist exists. A downloadable
   * item with no cached file gets download, cancel, stream, pause and stop entries. Otherwise the
   * entries are play, pause and stop, shown according to the live player.
   */
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if(null == menu) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if(null != audioCacheService && null != playlist) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if(null != audioItem && audioItem.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentUri())) {
        // Download entries are left out while the item is queued, downloading, downloaded or
        // playing, as isDownloadable defines.
        if(downloadEnabled && isDownloadable(getCurrentUri())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if(isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        boolean playable = false;
        String currentUri = getCurrentUri();
        if(null != audioCacheService) {
          CacheItem.CacheStatus status = audioCacheService.getState(currentUri);
          // The stream entry appears only when the cache state is none of STREAMING, DOWNLOADING,
          // DOWNLOADED, PLAYING or PAUSED.
          if(status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
            playable = true;
          }
        }
        if(playable) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        if((isTrackActive()) && (audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if((isTrackActive()) && ((audioService.isPlaying()) || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      } else if(audioService == null) {
        // isTrackActive is false whenever audioService is null, so the short-circuit never reaches
        // isPlaying in this branch and play is always offered.
        if((!isTrackActive()) || (!audioService.isPlaying())) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      } else {
        if((!isTrackActive()) || (!audioService.isPlaying())) {
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        if((isTrackActive()) && (audioService.isPlaying())) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if((isTrackActive()) && ((audioService.isPlaying()) || audioService.isPaused())) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Rewind appears once the seek bar has moved past 0, and delete appears whenever a cached
      // file exists, in every branch above.
      if(seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if(audioCacheService.hasCachedFile(getCurrentUri())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Keeps references to four items so that onPrepareOptionsMenu, updateDownloadMenu and
    // updateMenuVisibility can toggle them later without searching the menu again.
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);

    if(shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if(null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      // shareEnabled is false by its initializer, so the share item is removed unless that field
      // is changed.
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAds(this, this.findViewById(R.id.contentAdLayout));
  }

  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reuses the running screen for a new episode. setIntent makes later getIntent calls see this
   * intent, the playlist is replaced only when the manager has one, and the track changes only
   * when TRACK_INDEX is present.
   */
  public void onNewIntent(Intent intent) {
    if(null != intent) {
      setIntent(intent);
      Playlist playlist = Podcast6936_PlaylistManager.getCurrentPlaylist();
      if(null != playlist) {
        this.playlist = playlist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if(trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  /**
   * Every case returns directly except preferences, which leaves its intent for the shared
   * startActivity call after the switch.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch(item.getItemId()) {
      case R.id.cancel_download: {
        if(null != this.audioCacheService) {
          this.audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case R.id.delete: {
        if(null != this.audioCacheService) {
          this.audioCacheService.deleteCache(getCurrentUri());
        } else {
          intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      }
      case R.id.download: {
        if(null != this.audioCacheService) {
          this.audioCacheService.downloadFile(getCurrentUri(), false);
        } else {
          intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      case R.id.goto_current_track: {
        if(null == playlist) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
          int currentIndex = playlist.getCurrentIndex();
          if(currentIndex != -1) {
            showTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      }
      case R.id.rewind: {
        if(isPlaylistActive()) {
          this.audioService.seekTo(0);
          if(null != this.audioCacheService && null != playlist) {
            AudioItem audioItem = playlist.getCurrentItem();
            if(null != audioItem) {
              audioCacheService.setPriority(audioItem.uri, 0);
            }
          }
          SeekBar seekBar = this.findSeekBar();
          if(null != seekBar && this.isTrackActive()) {
            seekBar.setProgress(0);
            this.setTimeCurrent("0:00");
          }
        }
        return true;
      }
      case R.id.share: {
        // Builds "title (artist, album, date) uri". Each part appears only when it is non-empty,
        // and the date only when DateUtils2 parses it. For example, artist "A" with an empty album
        // and an unparseable date gives "Ep (A) uri". With only an unparseable date, the empty
        // parentheses are still added.
        String path = "";
        String title = getTitle().toString();
        if(null != this.playlist) {
          AudioItem audioItem = playlist.getItem(this.trackIndex);
          if(null != audioItem) {
            String text = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean haveArtist = (null != artist && artist.length() > 0);
            boolean haveAlbum = (null != album && album.length() > 0);
            boolean haveDate = (null != date && date.length() > 0);
            if(haveArtist || haveAlbum || haveDate) {
              text += " ("; // "Song (";
              if(haveArtist) {
                text += artist; // "Song (Artist";
                if(haveAlbum) { // "Song (Artist, Album
                  text += ", " + album;
                }
                if(haveDate) { // "Song (Artist, Date
                  Date parsed = DateUtils2.parseDate(date);
                  if(null != parsed) {
                    text += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else {
                if(haveAlbum) { // "Song (Album
                  text += album;
                  if(haveDate) { // "Song (Album, Date
                    Date parsed = DateUtils2.parseDate(date);
                    if(null != parsed) {
                      text += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                }
              }
              if(haveDate && !haveArtist && !haveAlbum) { // "Song (Date
                Date parsed = DateUtils2.parseDate(date);
                if(null != parsed) {
                  text += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              text += ")"; // "Song (Date)
            }
            text += " "; // "Song "
            text += audioItem.uri; // "Song http://...
            path = text;
          }
          // When a playlist exists, the built text replaces the activity title as the argument of
          // the listening_to string.
          title = path;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;
      }
      case R.id.stop: {
        if(isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev137436.app310992.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case R.id.preferences: {
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }
      default: {
        return super.onOptionsItemSelected(item);
      }
    }
    startActivity(intent);
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * The go-to-current-track item is visible only when the service holds this playlist and its
   * current index is valid and differs from the displayed track. For example, current 4 while
   * showing 2 shows it.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    if(this.goToCurrentTrackItem != null) {
      if(playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int id = playlist.getCurrentIndex();
        this.goToCurrentTrackItem.setVisible((isSamePlaylist && (id != -1) && (id != trackIndex)));
      } else {
        this.goToCurrentTrackItem.setVisible(false);
      }
    }

    // Download and cancel need a downloadable item that is not cached yet. Delete appears only
    // when the item is not downloadable in that sense and a cached file exists. All three are
    // hidden when downloads are disabled, the cache is unbound or there is no playlist.
    if(downloadEnabled && audioCacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean downloadable = null != audioItem && audioItem.isDownloadable() && !audioCacheService
          .hasCachedFile(currentUri);
      if(null != this.downloadItem) {
        this.downloadItem.setVisible(downloadable && isDownloadable(currentUri));
      }
      if(null != this.cancelDownloadItem) {
        this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
      }
      if(null != this.deleteItem) {
        this.deleteItem.setVisible(!downloadable && audioCacheService.hasCachedFile(getCurrentUri()));
      }
    } else {
      if(null != this.downloadItem) {
        this.downloadItem.setVisible(false);
      }
      if(null != this.cancelDownloadItem) {
        this.cancelDownloadItem.setVisible(false);
      }
      if(null != this.deleteItem) {
        this.deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onResume() {
    super.onResume();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written under the key that onCreate reads back, so a recreated screen reopens on the same
    // track.
    outState.putInt("Track", trackIndex);
  }

  /**
   * Runs in order: choose the playlist and track, read the default play mode, bind both services,
   * register the receivers, then set up the seek bar with whatever service is already bound.
   */
  public void onStart() {
    super.onStart();
    if(null == playlist) {
      playlist = Podcast6936_PlaylistManager.getCurrentPlaylist();
    }

    if(null != playlist) {
      if(trackIndex != -1) {
        // An already chosen track is shown again. Otherwise the intent's TRACK_INDEX is used, and
        // -1 shows nothing.
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if(null != intent) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if(trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    playbackSource = PodcastPreferences.getDefaultPlayMode(this);

    if(!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 2);
      // The bind intent carries player type 2, the same value the receiver and playTrack use for
      // this screen.
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if(!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started before it is bound, so as a started service it stays running
      // after onStop unbinds it.
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      if(cacheBound && (audioCacheService != null)) {
        // When already bound, the cache files are re-selected in the same order as on first
        // connection.
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.preload("Podcast6936_cache.dat");
      }
    }

    // Each receiver is registered with the local broadcast manager, so only this app's in-process
    // broadcasts arrive. The null checks stop a second onStart from registering the same receiver
    // again.
    if(audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app310992.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if(audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if(downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app310992.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if(cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if(cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    setupSeekBar();
  }

  /**
   * Undoes onStart. The cache is saved while the service reference is still set, then both
   * services are unbound and their flags cleared, and the receivers are unregistered and nulled so
   * onStart registers new ones.
   */
  public void onStop() {
    super.onStop();

    AudioCacheService.saveCache(this, audioCacheService);

    if(this.serviceBound || this.serviceBinding) {
      unbindService(audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
      this.audioService = null;
    }

    if(this.cacheBound || this.cacheBinding) {
      unbindService(cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBinding = false;
      this.audioCacheService = null;
    }

    if(null != this.audioReceiver) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if(null != this.downloaderReceiver) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if(null != this.cacheReceiver) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // These two views are dropped so later lookups find them again. setupSeekBar also re-finds the
    // seek bar on every call.
    this.statusText = null;
    this.seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int background, int text) {
    // A background of -1 means no swatch color, so the controls and header keep their current
    // background. The text color is passed on in every case.
    if(background != -1) {
      toolbarColor = background;
      LinearLayout layout = this.findViewById(R.id.music_controls);
      if(null != layout) {
        layout.setBackgroundColor(this.toolbarColor);
      }
      layout = this.findViewById(R.id.episode_header);
      if(null != layout) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyIconColor(text);
  }

  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Returns the cache state for the uri, except that NONE, or an unbound cache, becomes the given
   * default. For example, NONE with default PLAYING returns PLAYING.
   */
  private CacheItem.CacheStatus getStatusFor(String uri, CacheItem.CacheStatus defaultStatus) {
    CacheItem.CacheStatus status;
    if(null != audioCacheService) {
      status = audioCacheService.getState(uri);
    } else {
      status = CacheItem.CacheStatus.NONE;
    }
    if(status == CacheItem.CacheStatus.NONE) {
      status = defaultStatus;
    }
    return status;
  }

  /**
   * -1 resolves the toolbar theme's primary color. If the theme attribute is missing (0), the
   * previous iconColor is kept. The chosen color tints the play and pause icons and five text
   * labels.
   */
  private void applyIconColor(int textColor) {
    if(textColor == -1) {
      int attr = ThemeResolver.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(attr != 0) {
        textColor = ThemeResolver.getPrimaryColor(ThemeResolver.resolveTheme(this, attr));
        iconColor = textColor;
      }
    } else {
      iconColor = textColor;
    }

    ImageView imageView = findViewById(R.id.play);
    if(null != imageView) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if(null != imageView) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(R.id.time_current);
    if(null != textView) {
      textView.setTextColor(iconColor);
    }
    textView = findViewById(R.id.status_text);
    if(null != textView) {
      textView.setTextColor(iconColor);
    }
    textView = findViewById(R.id.time_total);
    if(null != textView) {
      textView.setTextColor(iconColor);
    }

    textView = findViewById(R.id.track_text);
    if(null != textView) {
      textView.setTextColor(iconColor);
    }
    textView = findViewById(R.id.date_text);
    if(null != textView) {
      textView.setTextColor(iconColor);
    }
  }

  /**
   * An item is added only when its id is not in the menu yet, so no branch can add the same entry
   * twice.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
    if(null == menu.findItem(itemId)) {
      menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
    }
  }

  /**
   * Looks the seek bar up only when the field is empty, which happens at first use and after
   * onStop clears it.
   */
  private SeekBar findSeekBar() {
    if(null == this.seekBar) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    return this.seekBar;
  }

  private CacheItem.CacheStatus getStatus(String uri) {
    if(null != audioCacheService) {
      return audioCacheService.getState(uri);
    }
    return CacheItem.CacheStatus.NONE;
  }

  /**
   * Returns the empty string when there is no playlist or no item at trackIndex. The receivers'
   * length checks rely on this so that an empty uri never matches.
   */
  private String getCurrentUri() {
    String uri = "";
    if(null != playlist) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if(null != audioItem) {
        uri = audioItem.uri;
      }
    }
    return uri;
  }

  private void hideDownloadProgress() {
    if(null == this.downloadProgress) {
      this.downloadProgress = findViewById(R.id.download_progress);
    }
    if(null != this.downloadProgress) {
      this.downloadProgress.setVisibility(View.GONE);
    }
  }

  private boolean isCurrentUri(String uri) {
    return ((null != uri) && (uri.length() > 0) && uri.equals(getCurrentUri()));
  }

  /**
   * True when the playlist's own current index is the displayed track. Unlike isTrackActive, it
   * does not look at the audio service.
   */
  private boolean isCurrentTrack() {
    return ((null != this.playlist) && (this.playlist.getCurrentIndex() == this.trackIndex));
  }

  /**
   * True only when the service is bound, holds the same playlist, and is on the displayed track
   * index.
   */
  private boolean isTrackActive() {
    return ((null != this.audioService) && (null != this.playlist) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex));
  }

  private boolean isPlaylistActive() {
    return ((null != this.audioService) && (null != this.playlist) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
  }

  /**
   * A uri can be downloaded unless its cache state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
   * An unbound cache always gives false.
   */
  private boolean isDownloadable(String uri) {
    if(null == this.audioCacheService) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getState(uri);
    return (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
  }

  private boolean isDownloading(String uri) {
    if(null == this.audioCacheService) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getState(uri);
    return (status == CacheItem.CacheStatus.DOWNLOADING);
  }

  private boolean isQueuedOrDownloading(String uri) {
    if(null == this.audioCacheService) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getState(uri);
    return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
  }

  /**
   * The cache entry is marked PAUSED before the PAUSE intent is sent, so the stored state is
   * already correct when the state broadcast arrives.
   */
  private void pausePlayback() {
    if((null != this.audioService) && (null != this.playlist) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex)) {
      if(audioCacheService != null) {
        audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * Chooses how to play the displayed track. Local or stream-only items play directly, and remote
   * or non-downloadable items do nothing. A cached file plays, STREAM mode streams, and any other
   * mode starts a download with autoplay. Each play path stores the seek bar position as the
   * priority and sends it as SEEK_TO, so playback starts where the seek bar stands.
   */
  private void playTrack(PlaybackSource playbackSource) {
    if((null != this.playlist) && (this.playlist.isValidIndex(this.trackIndex))) {
      if(null != this.audioService) {
        // The service is given this playlist with player type 2 and auto-advance before any PLAY
        // intent, so TRACK_INDEX refers to this playlist.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setAutoAdvance(true);
      }
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if(null == audioItem) {
        return;
      }
      if(audioItem.isLocal() || audioItem.isStreamOnly()) {
        Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", this.trackIndex);
        intent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        intent.putExtra("com.mivorio.dev137436.app310992.extra.SEEK_TO", seekPosition);
        if(null != audioCacheService) {
          audioCacheService.setPriority(audioItem.uri, seekPosition);
        }
        setStatusText(CacheItem.CacheStatus.PLAYING);
        startAndBind(intent);
        return;
      } else if(audioItem.isRemote() || !audioItem.isDownloadable()) {
        return;
      }
      if(null != audioCacheService) {
        // Check to see if the file exists already and is playable
        if(this.audioCacheService.hasCachedFile(audioItem.uri)) {
          Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          intent.putExtra("com.mivorio.dev137436.app310992.extra.SEEK_TO", seekPosition);
          audioCacheService.setPriority(audioItem.uri, seekPosition);
          CacheItem.CacheStatus newStatus;
          // The label reads STREAMING only when the service is already on this uri and streaming
          // it. Otherwise it reads PLAYING.
          if(null != this.audioService && null != audioService.getCurrentItem() && isCurrentUri(audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
            newStatus = CacheItem.CacheStatus.STREAMING;
          } else {
            newStatus = CacheItem.CacheStatus.PLAYING;
          }
          setStatusText(newStatus);
          startAndBind(intent);
          return;
        }

        // File didn't exist in the cache, so we stream or download
        if(playbackSource == PlaybackSource.STREAM) {
          Intent intent = new Intent("com.mivorio.dev137436.app310992.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("com.mivorio.dev137436.app310992.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          intent.putExtra("com.mivorio.dev137436.app310992.extra.SEEK_TO", seekPosition);
          audioCacheService.setPriority(audioItem.uri, seekPosition);
          CacheItem.CacheStatus newStatus;
          // This is the reverse of the cached case: PLAYING is shown only if the service already
          // has this uri downloaded, and otherwise STREAMING.
          if(null != this.audioService && null != audioService.getCurrentItem() && isCurrentUri(audioService.getCurrentItem().uri) && this.audioService.isDownloaded()) {
            newStatus = CacheItem.CacheStatus.PLAYING;
          } else {
            newStatus = CacheItem.CacheStatus.STREAMING;
          }
          setStatusText(newStatus);
          startAndBind(intent);
        } else {
          if(!isDownloadable(audioItem.uri)) {
            // Can't download this file
            return;
          }

          String uri = audioItem.uri;
          if(null != uri && uri.length() > 0) {
            if(NetworkState.isStorageAvailable()) {
              // The current seek position is saved before the download starts. downloadFile is
              // called with true here, whereas the menu download calls pass false.
              audioCacheService.setPriority(audioItem.uri, getSeekPosition());
              boolean started = audioCacheService.downloadFile(uri, true);
              if(!started) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else {
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Does nothing while the cache service is unbound, so the label keeps its previous text.
   */
  private void refreshStatus(String uri) {
    if(null != audioCacheService) {
      CacheItem.CacheStatus status = audioCacheService.getState(uri);
      setStatusText(status);
    }
  }

  private void resetSeekBar() {
    if(null == this.seekBar) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if(null != this.seekBar) {
      this.seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * Returns 0 when no seek bar is found, so play requests then start from the beginning.
   */
  private int getSeekPosition() {
    SeekBar seekBar = findSeekBar();
    if(null != seekBar) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * The cache "priority" holds the last saved playback position for a uri. 0 or less, no saved
   * position, sets the seek bar back to the start.
   */
  private void restoreProgress(String uri) {
    if(null != this.audioCacheService) {
      int priority = audioCacheService.getPriority(uri);
      if(priority > 0) {
        SeekBar seekBar = findSeekBar();
        if(null != seekBar) {
          seekBar.setProgress(priority);
          setTimeCurrent(FormatUtils.formatTime(priority));
        }
      } else {
        resetSeekBar();
      }
    }
  }

  /**
   * Shows exactly one of the play and pause buttons, and points the buttons row's click at the
   * matching listener.
   */
  private void setPlayPauseVisibility(boolean isPlaying) {
    if(null == this.playButton) {
      this.playButton = findViewById(R.id.play);
    }
    if(null == this.pauseButton) {
      this.pauseButton = findViewById(R.id.pause);
    }
    if(null == this.buttonsView) {
      this.buttonsView = findViewById(R.id.buttons);
    }
    if(null != this.buttonsView) {
      this.buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);
    }

    if(null != this.playButton) {
      this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if(null != this.pauseButton) {
      this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void setStatusMessage(String text) {
    if(null == this.statusText) {
      this.statusText = findViewById(R.id.status_text);
    }
    if(null != this.statusText) {
      this.statusText.setText(text);
    }
  }

  /**
   * STOPPED and READY clear the label instead of showing their text. Every other status shows its
   * own label.
   */
  private void setStatusText(CacheItem.CacheStatus status) {
    if(null == this.statusText) {
      this.statusText = findViewById(R.id.status_text);
    }
    if(null != this.statusText) {
      if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        this.statusText.setText("");
      } else {
        this.statusText.setText(status.getLabel(this));
      }
    }
  }

  private void setTimeCurrent(String timeString) {
    if(null == this.timeCurrent) {
      this.timeCurrent = findViewById(R.id.time_current);
    }
    if(null != this.timeCurrent) {
      this.timeCurrent.setText(timeString);
    }
  }

  private void setTimeTotal(String timeString) {
    if(null == this.timeTotal) {
      this.timeTotal = findViewById(R.id.time_total);
    }
    if(null != this.timeTotal) {
      this.timeTotal.setText(timeString);
    }
  }

  /**
   * Always re-finds the seek bar. For the active, ready track it takes the maximum, position and
   * duration from the service and starts the once-a-second updater while playing. Otherwise it
   * shows the saved priority, or 0 when none is saved. It only runs while the audio service is
   * bound.
   */
  private void setupSeekBar() {
    this.seekBar = findViewById(R.id.seekbar);

    if(null != this.seekBar && null != this.audioService) {
      boolean isPlaylistActive = (null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
      boolean isTrackActive = (isPlaylistActive && (this.audioService.trackIndex == this.trackIndex));

      if(this.audioService.isReady() && isTrackActive) {
        // The maximum comes from the service's duration, the same unit as getPosition, so
        // positions map straight onto the bar.
        this.seekBar.setMax(this.audioService.getDuration());
        int position = this.audioService.getPosition();
        if(position > 0) {
          this.seekBar.setProgress(position);
          this.setTimeCurrent(FormatUtils.formatTime(position));
        } else {
          this.seekBar.setProgress(0);
          this.setTimeCurrent("0:00");
        }
        int duration = this.audioService.getDuration();
        String durationText = "0:00";
        if(duration > 0) {
          durationText = FormatUtils.formatTime(duration);
        }
        this.setTimeTotal(durationText);
        if(this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.seekBarUpdater, 1000);
        }
      } else {
        AudioItem item = null;
        if(null != this.playlist) {
          item = this.playlist.getItem(this.trackIndex);
        }
        if((null != audioCacheService) && (null != item)) {
          int priority = audioCacheService.getPriority(item.uri);
          if(priority > 0) {
            this.seekBar.setProgress(priority);
            this.setTimeCurrent(FormatUtils.formatTime(priority));
          } else {
            this.seekBar.setProgress(0);
            this.setTimeCurrent("0:00");
          }
        } else {
          // With no cache or no item, the bar is simply reset. The time label keeps its previous
          // text.
          this.seekBar.setProgress(0);
        }
      }
      // The listener is replaced on every call. A user drag seeks the player only when this track
      // is active, but it always updates the time label and saves the position as the uri's
      // priority, so a later play request starts from there.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if(fromUser) {
            if(null != audioService) {
              boolean isPlaylistActive = (null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
              boolean isTrackActive = (isPlaylistActive && (audioService.trackIndex == trackIndex));
              if(isTrackActive) {
                audioService.seekTo(progress);
              }
              setTimeCurrent(FormatUtils.formatTime(progress));
              if(null != audioCacheService) {
                audioCacheService.setPriority(getCurrentUri(), progress);
              }
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The pause button shows only when the service is playing this very track.
      boolean playing = (audioService.isPlaying() && isTrackActive);
      this.setPlayPauseVisibility(playing);
    }
  }

  /**
   * Shows the episode at sourceIndex. An unknown index or a missing playlist returns before
   * trackIndex changes, so the previous track stays displayed.
   */
  private void showTrack(int sourceIndex) {
    if(null == playlist) {
      return;
    }

    AudioItem audioItem = playlist.getItem(sourceIndex);
    if(null == audioItem) {
      return;
    }
    trackIndex = sourceIndex;
    String title = audioItem.title;
    String description = audioItem.description;
    String date = "";

    if(null != audioItem.date && audioItem.date.length() > 0) {
      Date parsedDate = DateUtils2.parseDate(audioItem.date);
      Date now = new Date();
      if(null != parsedDate) {
        // A parsed date becomes relative time such as minutes or days ago, at minute resolution.
        // An unparseable date is shown as the raw string.
        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      } else {
        date = audioItem.date;
      }
    }

    TextView textView = findViewById(R.id.title_text);
    if(null != textView) {
      textView.setText(title);
    }

    String numberSuffix = "";
    textView = findViewById(R.id.track_text);
    if(trackIndex != -1 && playlist != null) {
      // The label is 1-based. For example, trackIndex 0 in a playlist of 10 passes 1 and 10 to the
      // x_of_y string.
      numberSuffix = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
      if(null != textView) {
        textView.setText(numberSuffix);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if(null != textView) {
        textView.setVisibility(View.GONE);
      }
    }

    textView = findViewById(R.id.date_text);
    if(null != date && date.length() > 0) {
      if(null != textView) {
        textView.setText(date);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if(null != textView) {
        textView.setVisibility(View.GONE);
      }
    }

    textView = findViewById(R.id.description_text);
    if(null != textView) {
      textView.setText((null == description) ? getString(R.string.no_description) : description);
    }

    String extraHeading = "";
    TextView headingTextView = findViewById(R.id.artist_heading);
    View lineView = findViewById(R.id.artist_line);
    textView = findViewById(R.id.artist_text);

    if(extraHeading.length() > 0) {
      if(null != headingTextView) {
        headingTextView.setVisibility(View.VISIBLE);
      }
      if(null != lineView) {
        lineView.setVisibility(View.VISIBLE);
      }
      if(null != textView) {
        textView.setText(extraHeading);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if(null != headingTextView) {
        headingTextView.setVisibility(View.GONE);
      }
      if(null != lineView) {
        lineView.setVisibility(View.GONE);
      }
      if(null != textView) {
        textView.setVisibility(View.GONE);
      }
    }

    String uri = audioItem.uri;
    refreshStatus(uri);

    CacheItem.CacheStatus status = getStatus(uri);

    // A download in progress keeps its progress bar. In every other state the bar is hidden when
    // switching tracks.
    if(status != CacheItem.CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }

    restoreProgress(uri);

    if(audioItem.duration > 0) {
      setTimeTotal(FormatUtils.formatDuration(audioItem.duration));
      if(null != findSeekBar()) {
        // The seek bar runs in thousandths of audioItem.duration's unit. For example, a duration
        // of 90 gives a maximum of 90000.
        seekBar.setMax(audioItem.duration * 1000);
      }
    }

    updateMenuVisibility();
    updateDownloadMenu();

    // Applies the service's current state to the controls, since a track picked here gets no
    // STATE_CHANGED broadcast until the player changes state.
    syncPlaybackState();

    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ActivityTitles.forIndex(this, activityIndex)).append(")");
  }

  /**
   * Starts the service with the intent. If not yet bound, it binds with the same intent. If
   * already bound, it refreshes the seek bar right away, because no connection callback will
   * follow.
   */
  private void startAndBind(Intent intent) {
    startService(intent);
    if(!serviceBound) {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }

  private void startBlink() {
    if(null != this.blinkTimer) {
      this.blinkTimer.start();
    }
  }

  /**
   * Stopping also forces the time label visible, so it is never left hidden halfway through a
   * blink. Nothing happens until the label has been looked up.
   */
  private void stopBlink() {
    if((null != this.blinkTimer) && (null != this.timeCurrent)) {
      this.blinkTimer.stop();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Applies the service's current state to the controls the same way a STATE_CHANGED broadcast
   * would: only when it is on this track, else the play button shows. Nothing happens while
   * unbound.
   */
  private void syncPlaybackState() {
    // With the service bound but on another track or playlist, the play button shows and blinking
    // stops. Unbound, nothing changes.
    if(isTrackActive()) {
      this.setPlayPauseVisibility(this.audioService.isPlaying());
      AudioService.PlayerState playerState = this.audioService.getState();
      if(playerState == AudioService.PlayerState.Playing) {
        setupSeekBar();
        stopBlink();
        CacheItem.CacheStatus newStatus = getStatusFor(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
        setStatusText(newStatus);
      } else if(playerState == AudioService.PlayerState.Paused) {
        startBlink();
        setStatusText(CacheItem.CacheStatus.PAUSED);
      } else if(playerState == AudioService.PlayerState.Stopped) {
        resetSeekBar();
        stopBlink();
        CacheItem.CacheStatus newStatus = getStatusFor(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
        setStatusText(newStatus);
      } else if(playerState == AudioService.PlayerState.Preparing) {
        stopBlink();
        if(null != playlist) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if(null != audioItem && audioItem.isDownloadable()) {
            boolean isDownloaded = (audioCacheService != null && audioCacheService.hasCachedFile(audioItem.uri));
            if(!isDownloaded) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    } else if(null != this.audioService) {
      setPlayPauseVisibility(false);
      stopBlink();
    }
  }

  /**
   * Brings the download, cancel and delete items up to date and invalidates the options menu only
   * when at least one visibility actually changed. Unlike onPrepareOptionsMenu, cancel here
   * appears only while downloading, not while queued.
   */
  private void updateDownloadMenu() {
    AudioCacheService audioCacheService = this.audioCacheService;
    boolean invalidateOptionsMenu = false;

    if((null != audioCacheService) && (null != playlist)) {
      boolean showItems = false;
      String currentUri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean downloadable = (null != audioItem && audioItem.isDownloadable() && !this.audioCacheService.hasCachedFile(currentUri));
      if(null != downloadItem) {
        boolean visible = downloadItem.isVisible();
        showItems = (downloadable && isDownloadable(currentUri));
        // (!visible) == showItems is true exactly when the current visibility differs from the
        // wanted one. For example, hidden (false) with showItems true gives true == true, so the
        // item is shown.
        if(!visible == showItems) {
          downloadItem.setVisible(showItems);
          invalidateOptionsMenu = true;
        }
      }
      if(null != cancelDownloadItem) {
        boolean visible = cancelDownloadItem.isVisible();
        showItems = (downloadable && isDownloading(currentUri));
        if(!visible == showItems) {
          cancelDownloadItem.setVisible(showItems);
          invalidateOptionsMenu = true;
        }
      }
      if(null != deleteItem) {
        boolean visible = deleteItem.isVisible();
        showItems = (!downloadable && audioCacheService.hasCachedFile(getCurrentUri()));
        if(!visible == showItems) {
          deleteItem.setVisible(showItems);
          invalidateOptionsMenu = true;
        }
      }
    } else {
      if(null != downloadItem && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
      if(null != cancelDownloadItem && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
      if(null != deleteItem && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidateOptionsMenu = true;
      }
    }
    if(invalidateOptionsMenu) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Shows go-to-current-track only when the service holds this playlist, a track is displayed and
   * the playlist's current index is a different track. The menu is rebuilt only on a change.
   */
  private void updateMenuVisibility() {
    if(null != this.goToCurrentTrackItem) {
      boolean visible = this.goToCurrentTrackItem.isVisible();
      boolean showIt = ((this.audioService != null) && (this.trackIndex != -1) && this.isPlaylistActive() && !this.isCurrentTrack());
      if(!visible == showIt) {
        this.goToCurrentTrackItem.setVisible(showIt);
        supportInvalidateOptionsMenu();
      }
    }
  }
}
