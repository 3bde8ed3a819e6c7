/*
 * An Android activity that lists podcast episodes from a playlist and drives playback, downloads
 * and track info for them. It binds to AudioService for playback and to AudioCacheService for
 * download and cache state. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by the Podcast36081_PlaylistManager service. The results come back as local
 * broadcasts, which PlaylistManagerReceiver installs and reconciles with the service's own
 * playlist before refreshing the list adapter. Context menu and button choices become service
 * intents. onStart binds the services and registers the receivers, and onStop saves state, cancels
 * CacheSyncTask and undoes both, so the two calls must stay paired.
 */
package com.mivorio.dev453956.app932755;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The list adapter calls back into openEpisode and populateContextMenu through the two listener
 * interfaces, and refreshListAdapter passes this activity three times to the adapter's
 * constructor, once for each listener role.
 */
public class Podcast36081 extends MivorioActivity implements View.OnClickListener,
    PodcastListAdapter.OnItemClickListener, PodcastListAdapter.OnContextMenuListener {

  /**
   * Static, so it is shared by every instance of this screen; populateContextMenu offers the
   * download entries (groups 11 and 12) only while it is true.
   */
  private static boolean downloadEnabled = true;
  /**
   * Shared, static checker that isParentReachable queries with the "material" key; it is created
   * once per process, not once per activity.
   */
  private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
  /**
   * Taken from the binder in onServiceConnected; onServiceDisconnected leaves it as it is and
   * onDestroy sets it to null, so code checks it for null before each use rather than relying on
   * serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound is set once the connection arrives, and cacheBindRequested is set as soon as
   * bindService is called; onStart checks both so a second bind is not issued while the first is
   * pending, and onStop resets both.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The most recently started sync; startCacheSync replaces it each time, and onStop cancels it
   * because the task reads fields that onStop clears.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the rows and by
   * onSaveInstanceState to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState saves it, and
   * onPrepareDialog reapplies it through a posted scrollTo. New dialogs reset it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the text for dialog 2. They are filled by fillTrackInfo or by the
   * metadata listener in onPrepareDialog, and saved to and restored from the bundle so the dialog
   * survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is non-null only from the track info menu choice
   * until the fetch reports back or is cancelled. It is saved as "GettingTrackInfo", and a
   * restored non-null value makes onCreate treat the dialog as open.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch (Shoutcast, asset or remote metadata); the progress dialog's cancel
   * listener and onDestroy cancel it with interruption.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a value written on one thread is seen by the others. A live item whose path
   * equals it skips the Shoutcast fetch in onPrepareDialog and shows the dialog with empty station
   * info instead. It is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.hasSavedState reports a saved playlist. It decides whether onCreate loads
   * instead of building from resources, whether onRestart reloads or re-expands, and whether
   * onStop writes the playlist file.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first point that has both a playlist and a connected service
   * (onServiceConnected or refreshListAdapter) starts track 0 and clears it; onCreate clears it on
   * every creation.
   */
  private boolean startPending;
  /**
   * Set true by onRetainCustomNonConfigurationInstance and cleared by onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item. refreshSpinning
   * records a spinner request made before that item exists, and onCreateOptionsMenu replays it.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is, or should be, on screen; the dialog's OK and cancel listeners clear
   * it, and onPrepareDialog only fills the rows while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The playlist the list shows. onServiceConnected swaps in the service's instance when the two
   * match, and PlaylistManagerReceiver replaces it with the manager's loaded or expanded list.
   */
  private Playlist playlist;
  private CacheStatusProvider cacheData;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * Last text put in the track title view, kept so onSaveInstanceState can store it and onCreate
   * can put it back.
   */
  private String statusText;
  /**
   * -1 until onCreate resolves it; the share actions use it to build a fallback "listening to"
   * text when no track label is available.
   */
  int sectionIndex = -1;
  /**
   * The pending sound-setting request, carried across the permission dialog, the system
   * write-settings screen and the permission result. The code is 1, 2 or 3 and the index is the
   * track; -1 in both means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  /**
   * A single Toast reused by setRepeatMode and setShuffleMode, so a quick second toggle replaces
   * the text of the toast on screen instead of queuing another one.
   */
  private Toast toast = null;
  private int lastTrackFlags = -536870913;
  private int lastPlaybackFlags = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbind or disconnect.
   * serviceStartRequested marks a bind already in flight so onStart and playTrackAt do not bind
   * twice; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * While these three are false, context items in groups 1 to 3 fall through to the final return
   * true and are consumed with no action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Gates both the share context item (group 4) and its handling.
   */
  private boolean shareEnabled = true;
  /**
   * When true the share item is forced into the toolbar with an icon; when false it is removed
   * from the menu.
   */
  private boolean showShareAction = true;
  /**
   * Flipped on each blink tick; the value before the flip decides whether the time view is shown
   * or hidden on that tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so posted runnables run on the main thread; fetch
   * callbacks use it to touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
   * onServiceConnected or refreshListAdapter first has both a playlist and the service consumes it
   * and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to AudioService. On connect it reconciles this screen's playlist with the
   * service's, starts a cache sync and performs any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder is expected to be a ServiceBinder whose service reference yields the
      // AudioService instance.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // Without a playlist nothing is reconciled and no autoplay happens; only the menu is
      // refreshed below.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty list that matches ours, its instance is
        // adopted so that the current index and playback state are shared with the service and the
        // adapter. A non-empty list that does not match is left playing untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoplay(true);
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (podcastListAdapter != null)
              podcastListAdapter.setPlaylist(servicePlaylist);
          }
        } else {
          // A null or empty service playlist gets ours, so later play intents refer to this
          // screen's tracks.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoplay(true);
        }
        // Cache states for the current track depend on the service's state, so a sync is run once
        // the service is known.
        startCacheSync();
        // An explicit autoplay track takes priority over startPending; both are cleared so the
        // play happens only once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          startPending = false;
        } else if (startPending) {
          playTrackAt(0);
          startPending = false;
        }
      }
      // Lets onPrepareOptionsMenu recompute whether "go to current track" is visible now that the
      // service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. It selects the cache files, hands the service to the adapter
   * for per-row download state and starts a sync.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;
      // The shared cache file is selected first and this screen's own file is merged into it;
      // onStart repeats the same pair when the service is already bound.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCache("Podcast36081_cache.dat");
      // Re-enables autoplay in the service when it is already playing this screen's playlist.
      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
        audioService.setAutoplay(true);
      // The adapter reads download and progress state from the cache service, so it is attached
      // here and detached on disconnect and in onStop.
      PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
      if (podcastListAdapter != null)
        podcastListAdapter.setCacheProvider(audioCacheService);
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // cacheData is cleared and the adapter detached, but audioCacheService keeps its reference
      // until onStop sets it to null.
      cacheBound = false;
      cacheData = null;
      PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
      if (podcastListAdapter != null)
        podcastListAdapter.setCacheProvider(null);
    }
  };

  // Toggles the visibility of the current time view.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        // Flipped after applying, so the visibility alternates on each tick: false hides the view
        // and becomes true, and on the next tick true shows it and becomes false.
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and time label. It reposts itself every 1000 ms
   * only while the service reports playing, so it stops by itself once playback stops or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label shows "0:00" instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.formatPosition(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Posting on the seek bar ties the next tick to that view's message queue.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds a service PendingIntent that plays trackIndex with player type 2, the playlist id and
   * the manager's action prefix. It carries a nested PendingIntent that starts the manager's load
   * of the playlist file. Download-and-play hands it to the cache service as the autoplay intent.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
      int trackIndex, String label, int request) {
    Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
    // With a null playlist the intent carries no playlist id.
    if (playlist != null)
      intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYLIST_ID", playlist.playlistId);
    intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYLIST_MANAGER_PREFIX", Podcast36081_PlaylistManager.getActionPrefix());
    // The title extra is added only for a non-empty label.
    if (label != null && !label.isEmpty())
      intent.putExtra("com.mivorio.dev453956.app932755.extra.TITLE", label);
    Intent loadIntent = Podcast36081_PlaylistManager.createLoadIntent(context, "Podcast36081_playlist.json");
    // The nested PendingIntent gets a fresh code from RequestCodes.nextCode. PendingIntents whose
    // intents differ only in extras are matched by request code, so a reused code would return an
    // older instance.
    intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.nextCode(), loadIntent, 0));
    // The caller supplies the outer request code; case 11 of onContextItemSelected draws it from
    // RequestCodes.nextCode for the same reason.
    return PendingIntent.getService(context, request, intent, 0);
  }

  /**
   * Builds the share text for one item. With a title, any artist, album and date go in parentheses
   * separated by ", ", followed by a space and the path. Without a title, the text is only the
   * path, or empty. The result is wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    String label = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String pubDate = audioItem.pubDate;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = pubDate != null && pubDate.length() > 0;
        // The parenthesised part is added only when at least one of artist, album or date is
        // present. For example, title "Ep 1" with only artist "Ann" gives "Ep 1 (Ann) " plus the
        // path.
        if (hasArtist || hasAlbum || hasDate) {
          String details = title + " (";
          // With an artist, the album and date follow after ", ". Title "Ep 1", artist "Ann" and
          // album "Show" give "Ep 1 (Ann, Show)".
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasDate) {
              // pubDate is parsed by DateParser and formatted by DateUtils as an abbreviated date
              // in the device locale.
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (!hasAlbum) {
            if (hasDate) {
              Date date = DateParser.parse(pubDate);
              details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else {
            details = details + album;
            if (hasDate) {
              Date date = DateParser.parse(pubDate);
              details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          title = details + ")";
        }
        // The path is always appended after the title text, separated by one space.
        label = (title.length() > 0 ? title + " " : title) + audioItem.path;
      } else {
        String path = audioItem.path;
        if (path != null && path.length() > 0)
          label = audioItem.path;
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Records the pending type and track, then asks for storage permission with requestCode. The
   * result returns through onRequestPermissionsResult. Request codes map to sound types as 1 to
   * ringtone, 2 to notification and 3 to alarm.
   */
  private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
    // Stored before anything else because the dialog listeners and onRequestPermissionsResult read
    // these fields later, not the arguments.
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the explanation dialog comes first.
      // Its positive button then issues the request with the recorded code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast36081.this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, permissionRequestCode);
                    break;
                  // Negative, or any other button, drops the pending request.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
              }
            });
        return;
      }
      // First request or no rationale needed: the system prompt is shown and the answer arrives in
      // onRequestPermissionsResult with this request code.
      ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.WRITE_EXTERNAL_STORAGE"
      }, requestCode);
      return;
    }
    // Permission already granted: the sound is set at once and the pending state is cleared below.
    switch (requestCode) {
      case 1:
        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared so a later onActivityResult or permission result does not act on this finished
    // request.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks Podcast36081_PlaylistManager to load the saved playlist file, giving the maximum accepted
   * age in milliseconds. The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED
   * (which triggers expandPlaylist), through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.action.LOAD", null, this, Podcast36081_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.FILENAME", "Podcast36081_playlist.json");
    // For example, DateUtils.DAY_IN_MILLIS passes 86,400,000 ms; onCreate passes 0 when a track
    // info dialog or fetch is being restored.
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Callback target of the Shoutcast fetch. It marks the fetch finished, then swaps the progress
   * dialog for the info dialog on the handler's thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Cleared before posting, so onSaveInstanceState no longer stores a pending fetch and cancel
    // listeners see nothing to cancel.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog discards dialog 3 entirely, so the next track info request creates a
          // fresh progress dialog.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastBad(item.path);
        }
      });
    }
  }

  /**
   * Applies the repeat mode to the service and the playlist, and also stores its enum name under
   * "REPEAT_MODE" in a named preferences file. A non-empty message shows as a short toast; the
   * options menu passes null for no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app932755.SoundBoardActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then only has its text replaced.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, with a toast as setRepeatMode shows it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (audioService != null)
      audioService.setShuffleMode(shuffleMode);
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    // Unlike repeat mode, the shuffle mode is not written to preferences here.
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Fills the trackInfo fields for dialog 2 from an item and optional station info. With station
   * info, the title gets the station description after a blank line, and the station text lists
   * online status, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
   * album and year are emptied, so onPrepareDialog hides those rows.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String stationText;
    // Compared by reference with ShoutcastInfo.empty(); null and that instance both lead to the
    // plain-title branch.
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      // An empty station description leaves the title as the item's title alone.
      trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;
      stationText = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(newline)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
          .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    } else {
      // No station info: the station row text is empty and onPrepareDialog hides it.
      trackInfoTitle = item.title;
      stationText = "";
    }
    trackInfoShoutcast = stationText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog without a button goes to the
   * cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok_text, clickListener).setNegativeButton(R.string.cancel_text, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only when the cache service is bound, the path is non-empty and the service's local file
   * for that path exists on disk; CacheSyncTask uses it to reconcile cache flags.
   */
  private boolean fileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * A null path returns false; any other path returns true unless it equals lastBadHtml.
   */
  private boolean isDifferentFromLastBad(String path) {
    return path != null && !path.equals(lastBadHtml);
  }

  /**
   * First step of the sound-setting chain when the app may not yet write system settings. The
   * positive button opens the system write-settings screen for this package with request code 50.
   * onActivityResult then continues with requestStoragePermissionThenSet if the permission was
   * granted.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev453956.app932755"));
                // Request code 50 is the value onActivityResult checks to resume the pending
                // request.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
  }

  /**
   * Hands newPlaylist to the service. When the service already holds a list describing the same
   * episodes, the current index and playback state are carried over so playback continues on the
   * new instance.
   */
  private void initializePlaylistWithAudioService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      // When the service has no playlist, the comparison and index carry-over are skipped and the
      // new list is simply installed.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // current is the field playlist. PlaylistManagerReceiver sets the field to newPlaylist
        // before calling, so this checks whether the incoming list is already the service's, by
        // identity or by every field being equal.
        Playlist current = playlist;
        boolean same = true;
        if (current != servicePlaylist) {
          // instanceof also fails for null, so a missing field playlist counts as different.
          if (current instanceof Playlist) {
            if (!ObjectUtils.equal(servicePlaylist.title, current.title)
                || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                || !ObjectUtils.equal(servicePlaylist.sourceTag, current.sourceTag)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtils.equal(servicePlaylist.extra, current.extra)
                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                || !ObjectUtils.equal(servicePlaylist.key, current.key))
              same = false;
          } else {
            same = false;
          }
        }
        if (!same) {
          // A service list that does not match the new one is kept, and this method returns
          // without installing newPlaylist in the service.
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // The service's own index is trusted only if it is valid and points at the item the
          // service reports as current.
          int index = servicePlaylist.getCurrentIndex();
          // Otherwise the current item is looked up in the new list, first by equals and then by
          // URI. For example, if the service plays the item equal to newPlaylist item 4, index
          // becomes 4. No current item gives -1.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = -1;
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              // URI lookup covers items that are not equal objects but share the same path.
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.path);
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied even when the lists were already the same, so the list view
        // reflects the service.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // When newPlaylist is non-null, the service receives it in every path that does not return
      // early above.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Stores the text for state saving and shows it in the track title view if that view exists.
   */
  private void setStatusText(String text) {
    statusText = text;
    // The view is looked up lazily and cached; onStop and playTrackAt null the cache so it is
    // found again next time.
    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Starts the given track through the service. It marks the index current, reads the item from
   * the adapter's playlist, and sends the service's play action with the track index. When the
   * cache service knows a saved position, it also sends SEEK_TO.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    // Reads from the adapter's playlist, which refreshListAdapter and onServiceConnected keep
    // pointing at the same list as the field.
    PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (podcastListAdapter != null)
      audioItem = podcastListAdapter.playlist != null ? podcastListAdapter.playlist.itemAt(trackIndex) : null;
    else
      audioItem = null;
    // Nothing is sent when the index has no item or the service is not connected.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoplay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        // A saved progress of 0 or more becomes the start position. For example, 45000 sends
        // SEEK_TO 45000, and a rewound track sends 0.
        int seekTo = audioCacheService.getProgress(audioItem.path);
        if (seekTo >= 0)
          intent.putExtra("com.mivorio.dev453956.app932755.extra.SEEK_TO", seekTo);
      }
      startService(intent);
      trackTitleView = null;
      // If the service is not bound, the same intent is used to bind, and the flag blocks a second
      // bind from onStart.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * soundType is a RingtoneManager type: ringtone, notification or alarm. External storage must be
   * mounted and live streams are refused. A ringtone is refused when the phone type is
   * PHONE_TYPE_NONE. A missing TelephonyManager is treated as a phone.
   */
  private void setSoundFromTrack(int trackIndex, int soundType) {
    // "mounted" is the read-write external storage state; read-only storage does not pass this
    // check.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        // An out-of-range index leaves audioItem null and leads to the "could not get item" toast.
        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.itemAt(trackIndex);
        if (audioItem != null) {
          if (audioItem.mediaType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // TelephonyManager via the "phone" system service.
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
          boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService does the actual copy and assignment, and reports RINGTONE_SET or
          // ERROR to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev453956.app932755.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev453956.app932755.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
          intent.putExtra("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the ringtone, notification and alarm types are valid. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  /**
   * Yields "podcast_event".
   */
  private static String buildEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the four track resource arrays through Podcast36081_PlaylistManager
   * and saves it to the playlist file afterwards. The result comes back as PLAYLIST_EXPANDED,
   * which installs the list and stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36081_PlaylistManager.class);
    // The manager's current playlist is seeded with this key, id and modes before the service
    // starts, so the expansion fills a list with the right identity. Repeat is reset to OFF while
    // shuffle keeps the current mode.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.key = "Podcast36081/podcast_playlist_932755_453956_36081";
    playlistExpander.source = Playlist.PlaylistSource.MANUAL;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.playlistId = "com.mivorio.dev453956.app932755.Podcast36081_Episode";
    Podcast36081_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36081_track_files);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36081_track_titles);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36081_track_descriptions);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36081_track_types);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.FILENAME", "Podcast36081_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the file named by
    // FILENAME.
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // If the menu is not built yet, the spinner request is remembered in refreshSpinning and shown
    // once onCreateOptionsMenu runs.
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist and cache
   * service. It then restores the saved scroll row and performs any pending autoplay.
   */
  private void refreshListAdapter() {
    if (recyclerView == null) return;
    // The adapter is created with the cache service even when that is still null; the cache
    // connection attaches it later.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService));
    else {
      PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
      if (podcastListAdapter != null) {
        podcastListAdapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          podcastListAdapter.setCacheProvider(audioCacheService);
        }
      }
    }
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      // "listIndex" is written by savePlaybackState; 0 is the default when nothing was saved.
      int listIndex = sharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay needs both a playlist and the service; otherwise autoPlayTrack and startPending
    // stay set for onServiceConnected.
    if (playlist != null && audioService != null) {
      boolean matches;
      if (autoPlayTrack >= 0) {
        matches = playlist.matches(audioService.getPlaylist());
        // The requested track is played only if the service is buffering, or is paused on a
        // different list. For example, service paused on another playlist with autoPlayTrack 3
        // calls playTrackAt(3). Either way autoPlayTrack is consumed.
        if (audioService.isBuffering() || (audioService.isPaused() && !matches))
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        // With no autoplay and no pending start there is nothing more to do.
        if (!startPending) {
          return;
        }
        // Same condition as above, but starting from track 0.
        matches = playlist.matches(audioService.getPlaylist());
        if (audioService.isBuffering() || (audioService.isPaused() && !matches)) {
          playTrackAt(0);
        }
      }
      startPending = false;
    }
  }

  /**
   * The mode comes from the playlist first, then from the service, and defaults to SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    if (playlist != null)
      return playlist.shuffleMode;
    if (audioService != null)
      return audioService.getShuffleMode();
    return Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * Saves the first fully visible row under "listIndex", plus the playlist's playback state name
   * and current index. It runs in onPause and before a refresh.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1), for example with an empty list, is stored as row 0.
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * Same lazy lookup as setStatusText, for the current time label.
   */
  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null)
      timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * True only when both exist and the service's playlist matches this screen's; the transport
   * buttons and AudioServiceReceiver use it to decide whether the service is playing this list.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * WRITE_SETTINGS needs the user's explicit grant only from Android M on; below that it is
   * granted with the app, so this returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private void startRefreshSpinner() {
    // With the menu item present, its action view is expanded and no request needs remembering.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else
      refreshSpinning = true;
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  /**
   * A new AsyncTask is made on each call; execute runs it on AsyncTask's default serial executor,
   * so syncs run one after another.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
      cacheSyncTask.execute();
  }

  /**
   * Writes the current playlist to the playlist file through Podcast36081_PlaylistManager. The
   * playlist is passed through the manager's static current slot and the SAVE intent only names
   * the file.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.action.SAVE", null, this, Podcast36081_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.FILENAME", "Podcast36081_playlist.json");
    Podcast36081_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Opens the episode screen for a row. A negative index is ignored. The playlist is passed
   * through the manager's static slot, and FLAG_ACTIVITY_CLEAR_TOP brings an existing episode
   * screen in the task to the front with the new index.
   */
  @Override
  public final void openEpisode(int index) {
    if (index < 0)
      return;
    Intent intent = new Intent(this, Podcast36081_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast36081_PlaylistManager.setCurrentPlaylist(playlist);
    ActivityHelper.launch(this, new IntentLauncher(this, intent));
  }

  /**
   * Builds a row's context menu. Each entry's group id is the action code and its item id is the
   * row index, which onContextItemSelected reads back. Playback and cache entries need the cache
   * service; track info (6) and share (4) depend only on a valid index.
   */
  @Override
  public final void populateContextMenu(ContextMenu contextMenu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.itemAt(index);
      if (audioItem != null)
        contextMenu.setHeaderTitle(audioItem.title);
      else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      // Without the cache service, only track info and share are offered.
      if (audioCacheService != null) {
        boolean isCurrent = true;
        // Downloadable, non-embedded items that are not cached get the download and stream
        // entries; cached or embedded items get the play, stop, rewind and delete entries instead.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isEmbedded() &&
            !audioCacheService.isInCache(audioItem.path)) {
          CacheItem.CacheState cacheState;
          boolean flag;
          if (downloadEnabled) {
            // Download is offered only when the item is not queued, downloading, downloaded or
            // playing. Download-and-play is also withheld while the item is streaming.
            if (audioCacheService != null && (cacheState = audioCacheService.getStatus(audioItem.path)) != CacheItem.CacheState.QUEUED &&
                cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED &&
                cacheState != CacheItem.CacheState.PLAYING)
              flag = true;
            else
              flag = false;
            if (flag) {
              if (audioCacheService.getStatus(audioItem.path) != CacheItem.CacheState.STREAMING)
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
              contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears only while a download is in progress.
          if (audioCacheService != null && audioCacheService.getStatus(audioItem.path) == CacheItem.CacheState.DOWNLOADING)
            contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
          // Stream is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          if (audioCacheService != null && (cacheState = audioCacheService.getStatus(audioItem.path)) != CacheItem.CacheState.STREAMING &&
              cacheState != CacheItem.CacheState.DOWNLOADING &&
              cacheState != CacheItem.CacheState.DOWNLOADED &&
              cacheState != CacheItem.CacheState.PLAYING)
            flag = true;
          else
            flag = false;
          if (flag)
            contextMenu.add(14, index, 0, R.string.audio_context_menu_stream);
          // isCurrent means the service is playing this playlist and this row is its current
          // index.
          if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(index))
            isCurrent = false;
          if (isCurrent && audioService.isPlaying())
            contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
          // Stop appears for the current track when it is playing or paused. Rewind appears when
          // the service position is past 0; for any other row it depends on the cache service's
          // saved progress being positive.
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          } else if (audioCacheService.getProgress(audioItem.path) > 0)
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
        } else {
          if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(index))
            isCurrent = false;
          // For cached items the playlist's own playback state, copied from the service, decides
          // the entries.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // Play is offered unless this row is the current one and already Playing.
          if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
            contextMenu.add(15, index, 0, R.string.audio_context_menu_play);
          // Pause is offered while Playing or Preparing, stop unless Stopped, and rewind when the
          // service position is past 0.
          if (isCurrent) {
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
              contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
            if (playbackState != AudioService.PlaybackState.Stopped)
              contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
              contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          } else if (audioCacheService.getProgress(audioItem.path) > 0)
            contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
          // Delete is offered only for items whose file is in the cache.
          if (audioItem != null && audioCacheService.isInCache(audioItem.path))
            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete);
        }
      }
      // Track info is added for every valid row, after any cache entries.
      contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      if (shareEnabled)
        contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast36081_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared static checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 returns from the system write-settings screen. If writing is now allowed, the
   * recorded request continues with the storage permission step. Otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending values must be set; a request already cleared by a dialog cancel does
        // nothing here.
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
          requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport and mode buttons by view id. Shuffle toggles between SEQUENTIAL and
   * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    Intent intent;
    if (view != null) {
      int viewId = view.getId();
      // Play first hands this screen's playlist to the service, then plays the playlist's current
      // index, or 0 when there is no playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev453956.app932755.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
          startService(intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, previous and next go to the service. Otherwise only
        // the playlist's own index moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode;
        String message;
        // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
        setShuffleMode(shuffleMode, message);
      } else if (viewId == R.id.indicator_repeat) {
        // Without a playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches a context menu choice. The item id is the row index and the group id is the action
   * code set by populateContextMenu. Group 6 (track info) is handled after the switch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int trackIndex = menuItem.getItemId();
    // An item id of -1 is not a row choice and goes to the superclass.
    if (trackIndex == -1)
      return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    // Cases that break out of the switch reach the final return true, so every known group
    // consumes the choice even when nothing was done; unknown groups go to the superclass.
    if (groupId != 6) {
      Intent intent;
      switch (groupId) {
        case 1:
          // The sound-setting groups check WRITE_SETTINGS first; once allowed, they continue to
          // the storage permission step, which finally calls setSoundFromTrack.
          if (ringtoneEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(1, trackIndex);
            else
              requestWriteSettingsThenSet(1, trackIndex);
            return true;
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(2, trackIndex);
            else
              requestWriteSettingsThenSet(2, trackIndex);
            return true;
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings())
              requestStoragePermissionThenSet(3, trackIndex);
            else
              requestWriteSettingsThenSet(3, trackIndex);
            return true;
          }
          break;
        // Shares a text label for the chosen row through an ACTION_SEND chooser; a missing
        // playlist or item shows an error toast instead.
        case 4:
          if (shareEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.itemAt(trackIndex);
              if (audioItem != null) {
                String label = buildTrackLabel(audioItem);
                // An empty label falls back to "listening to" with the name ActivityStateResolver
                // gives for this screen's section.
                String shareText = label.length() == 0
                    ? getString(R.string.listening_to, ActivityStateResolver.resolve(this, sectionIndex)) : label;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        case 11: //  DOWNLOAD AND PLAY
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
              // A fresh request code keeps this autoplay PendingIntent distinct from ones made for
              // other tracks.
              int pendingIntentRequestCode = RequestCodes.nextCode();
              PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentRequestCode);
              if (playPendingIntent != null) {
                // When bound, the cache service is called directly; otherwise a DOWNLOAD intent
                // carries the same URI, autoplay flag and autoplay PendingIntent, and starting the
                // service creates it if needed.
                if (audioCacheService != null)
                  audioCacheService.startDownload(audioItem.path, false, true, playPendingIntent);
                else {
                  Intent downloadAndPlayIntent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", audioItem.path);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY", true);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadAndPlayIntent);
                }
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
              }
              // Reached only if no PendingIntent was produced; the choice is still consumed after
              // the toast.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;

        // Download without autoplay, directly through the bound service or through a DOWNLOAD
        // intent with AUTOPLAY false.
        case 12: //  DOWNLOAD
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.path, false);
                return true;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", audioItem.path);
              downloadIntent.putExtra("com.mivorio.dev453956.app932755.extra.AUTOPLAY", false);
              startService(downloadIntent);
              return true;
            }
          }
          break;

        // Cancelling needs the bound cache service; otherwise nothing happens and the choice is
        // consumed.
        case 13: //  CANCEL DOWNLOAD
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.path);
              return true;
            }
          }
          break;

        // Stream and play both go through playTrackAt, which passes only the index and any saved
        // position.
        case 14: //  STREAM
        case 15: //  PLAY
          playTrackAt(trackIndex);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;

        // Pause and stop apply only when this row is the service's current track in this playlist.
        case 16: //  PAUSE
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 2;
            audioService.setAutoplay(true);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;

        case 17: //  STOP
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 2;
            audioService.setAutoplay(true);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          break;

        // Rewinding moves the live position to 0 when this row is playing and also zeroes the
        // saved progress. For any other row only the saved progress is zeroed. A later playTrackAt
        // then sends SEEK_TO 0 instead of the old position.
        case 18: //  REWIND
          if (playlist != null) {
            boolean rewound = false;
            if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.playerType = 2;
              audioService.setAutoplay(true);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
              rewound = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.uriAt(trackIndex), 0);
              rewound = true;
            }
            // Redrawing the list updates the progress shown for the row.
            if (rewound) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;

        // Deletes the cached file directly or through a DELETE intent; the service then broadcasts
        // DELETED, which shows a toast.
        case 19: //  DELETE
          if (playlist != null) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(audioItem.path);
                return true;
              }
              Intent removeCacheFileIntent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              removeCacheFileIntent.putExtra("com.mivorio.dev453956.app932755.extra.FROM_URI", audioItem.path);
              startService(removeCacheFileIntent);
              return true;
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    // Track info: the item is remembered and progress dialog 3 is shown; onPrepareDialog for
    // dialog 3 starts the fetch for trackInfoItem.
    if (playlist != null) {
      AudioItem audioItem = playlist.itemAt(trackIndex);
      if (audioItem != null) {
        audioItem.mediaType.isLive();
        trackInfoItem = audioItem;
        showDialog(3);
      }
    }
    return true;
  }

  /**
   * Rebuilds the screen state from the bundle. trackInfoOpen is true when the track info dialog was
   * showing or a track info fetch was still running.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Needed before onStart, which registers all four receivers through this manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast36081_activity_title);
    recyclerView = findViewById(R.id.recycler);
    // Rows do not change the RecyclerView's own size, so adapter updates skip a relayout of the
    // list container.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once per instance; it stays -1 until then.
    if (sectionIndex == -1)
      sectionIndex = ActivityStateResolver.resolve(this);
    boolean trackInfoOpen;
    if (bundle != null) {
      trackInfoOpen = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoOpen;
      lastBadHtml = bundle.getString("LastBad7Html");
      // A restored non-null item means a fetch was in progress, so the screen is treated as having
      // track info open even if the dialog was not yet shown.
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        trackInfoOpen = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      // Puts the saved status text back into the title view.
      if (statusText != null)
        setStatusText(statusText);
      // A spinner that was running when the state was saved is replayed once the menu item exists.
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoOpen = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent asks for no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPending = false;
    // If the manager is idle, a saved playlist is loaded, or a fresh one is built from resources.
    // If it is busy, its result arrives later by broadcast.
    if (!Podcast36081_PlaylistManager.isLoadingOrExpanding(this)) {
      // A saved playlist enables the refresh action and is loaded asynchronously; the list fills
      // in when PLAYLIST_LOADED arrives.
      playlistExpandable = Playlist.hasSavedState(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is one day. A restored track info dialog or fetch loads with a maximum age
        // of 0 instead.
        loadPlaylist(!showingTrackInfo && !trackInfoOpen ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // No saved playlist: the list is built right away from four parallel resource arrays
        // (files, titles, descriptions and media type names) and shown without going through the
        // manager.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Podcast36081/podcast_playlist_932755_453956_36081";
        playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Podcast36081_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast36081_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Podcast36081_track_descriptions);
        String[] types = resources.getStringArray(R.array.Podcast36081_track_types);
        playlistExpander.items = null;
        playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
        build: {
          // Items are built only when all four arrays exist and have equal length. For example, 3
          // files with 2 titles leaves items null and gives an empty list.
          if (files != null && titles != null && descriptions != null && types != null
              && files.length == titles.length && files.length == descriptions.length
              && files.length == types.length) {
            playlistExpander.items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
              // A state set to CANCELLED leaves the labelled block, skipping the timestamp and
              // COMPLETE state.
              if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED)
                break build;
              // Each type entry must be the exact name of a MediaType constant; Enum.valueOf
              // throws IllegalArgumentException otherwise.
              AudioItem.MediaType mediaType = AudioItem.MediaType.valueOf(types[i]);
              AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();
              audioItemBuilder.path = files[i];
              audioItemBuilder.title = titles[i];
              audioItemBuilder.description = descriptions[i];
              audioItemBuilder.mediaType = mediaType;
              playlistExpander.items.add(audioItemBuilder.build());
            }
          }
          // Reached after a full loop or when the arrays did not line up.
          playlistExpander.timestamp = System.currentTimeMillis();
          playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
        }
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = "com.mivorio.dev453956.app932755.Podcast36081_Episode";
        // Shuffle comes from getShuffleMode, which with no playlist or service yet gives
        // SEQUENTIAL.
        playlist = playlistExpander.build();
        refreshListAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, the flags are derived from the saved-state
      // check; a restored bundle already supplied them.
      if (bundle == null) {
        playlistExpandable = Playlist.hasSavedState(this);
        needRefreshAction = playlistExpandable;
      }
      // An expansion in progress shows the spinner until PLAYLIST_EXPANDED or an expansion error
      // arrives.
      if (Podcast36081_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    // The window manager comes from the "window" system service.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Creates dialog 2 (track info, built around trackInfoView) and dialog 3 (indeterminate progress
   * during a fetch); other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it each time the dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        return builder.setView(trackInfoView).setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // OK and cancel both clear showingTrackInfo so the dialog is not restored after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the fetch with interruption, forgets the item
            // and removes the dialog so the next request builds a new one. With no task running,
            // the cancel only dismisses it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Inflates the options menu. The share item is forced into the toolbar or removed, and the
   * refresh item is kept only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Now that the item exists, a remembered spinner request is shown, and startRefreshSpinner
      // clears the flag.
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      // Clearing the reference makes later spinner requests stay in refreshSpinning.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Loads the content ad into the same layout as onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch so its callback does not show dialogs after this activity is
    // destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Repeat and shuffle changes here show no toast, and the repeat items
   * are left to the superclass when there is no playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Intent intent;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean matches = playlist.matches(audioService.getPlaylist());
          int current = playlist.getCurrentIndex();
          // Same rule as onPrepareOptionsMenu: the episode screen opens only when the service
          // plays this playlist and it has a current index; otherwise a toast says there is no
          // current track.
          if (matches && current != -1) {
            intent = new Intent(this, Podcast36081_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", current);
            Podcast36081_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            return true;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;
      case R.id.refresh:
        // The scroll row and playback state are saved before the list is rebuilt, so
        // refreshListAdapter can return to the same row.
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        return true;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;
      case R.id.share: {
        String label = "";
        // While the service is active, the label is "listening to" plus the now-playing text,
        // followed by the current item's path. Text that is empty or equals the no_track string is
        // left out, leaving just the path.
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            label = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (label.length() > 0)
              label = label + " ";
            label = label + currentItem.path;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without an active service, the label comes from the playlist's current item through
          // buildTrackLabel.
          label = buildTrackLabel(playlist.getCurrentItem());
        }
        // Same fallback as the share context item when no label could be built.
        String text = label.length() == 0
            ? getString(R.string.listening_to, ActivityStateResolver.resolve(this, sectionIndex)) : label;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        startActivity(shareIntent);
        return true;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        return true;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        return true;
      }
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saving on each pause keeps the list row and track index for the next refreshListAdapter.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Dialog 2 is the track info dialog. Each row (heading, line and text) is shown only for a
   * non-empty value and hidden with GONE otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // The dialog is filled only while it should be showing and its view exists; otherwise the
      // previous contents stay as they were.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        // A missing or empty title shows the track_has_no_title text.
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        // The artist, album, year, station and description rows follow the same pattern: visible
        // with text when non-empty, and GONE otherwise, so empty rows take no space.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted runnable so it runs after the dialog
            // has laid out; it is restored only when the description row is shown.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch for trackInfoItem. Live items query Shoutcast station info,
      // assets are read locally, and other items go through the remote metadata task. Each path
      // ends by replacing this dialog with dialog 2.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.mediaType.isLive()) {
          // A live item whose path equals lastBadHtml skips the network query and shows the dialog
          // with empty station info.
          if (isDifferentFromLastBad(audioItem.path)) {
            trackInfoItem = audioItem;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                showTrackInfo(audioItem, info);
              }
            });
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(audioItem.path);
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        trackInfoItem = audioItem;
        // The metadata listener clears the pending fetch and, on the handler's thread, swaps the
        // progress dialog for the filled info dialog. An empty title falls back to the item's
        // title, and the station row is emptied.
        TrackMetadataListener metadataListener = new TrackMetadataListener() {
          @Override
          public void onTrackMetadata(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };
        // Asset items are opened from the app's assets; a non-empty playlist folder is prefixed.
        // For example, folder "audio" and path "ep1.mp3" open "audio/ep1.mp3".
        if (audioItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          trackInfoTask = assetTask;
          try {
            String path = audioItem.path;
            String folder = playlist.audioFolder;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTask.execute(getAssets().openFd(assetPath));
          } catch (IOException e) {
            // If the asset cannot be opened, the dialog still opens, showing only the item's own
            // title and description through fillTrackInfo with no station info.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(audioItem, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
          return;
        }
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(audioItem.path);
        return;
      }
      // With no item to fetch, for example after a cancel, the progress dialog is removed on the
      // handler's thread.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    if (menuItem != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean matches = playlist.matches(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        // The item is visible only when the service plays this playlist and it has a current
        // index, matching the check in onOptionsItemSelected.
        if (matches && current != -1)
          visible = true;
      }
      menuItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Receives the storage permission answer for the codes set by requestStoragePermissionThenSet. A
   * grant sets the sound for the recorded track; an empty result array is treated as a denial. The
   * pending request is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      // Codes other than 1 to 3 belong to the superclass.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only saved-state playlists are refreshed on restart. A status of EXPANDED triggers a new
    // expansion; SAVED reloads the file with a one-day maximum age; any other status does nothing.
    if (playlistExpandable) {
      ActivityHelper.refreshState();
      PlaylistStatus status = Podcast36081_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that a configuration change is retaining this instance; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info, status and menu state that onCreate reads back, under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The item is stored only while a fetch is pending, so its presence on restore means "fetch
    // again".
    if (trackInfoItem != null)
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is stored and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the playback and cache services and registers the four local receivers. Each
   * registration is guarded by a null field, and onStop unregisters and nulls them, so each start
   * registers once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The play mode preference is read on each start, so changes made on the preferences screen
    // apply on return.
    playerMode = PodcastPreferences.getPlayMode(this);
    // The audio service is only bound (with the START action), not started, so its connection
    // arrives in audioServiceConnection; the flag prevents a second bind from playTrackAt while
    // this one is pending.
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.mivorio.dev453956.app932755.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is both started and bound, so it keeps running after this screen unbinds;
    // BIND_IMPORTANT raises its priority while bound.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev453956.app932755.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      // Already bound: the same cache file selection as on connect is reapplied.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeCache("Podcast36081_cache.dat");
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app932755.AudioCache.broadcast.ERROR");
      // Each filter also requires the DEFAULT category.
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev453956.app932755.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev453956.app932755.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev453956.app932755.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev453956.app932755.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev453956.app932755.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  /**
   * Order matters here. The adapter's cache provider is detached and AudioCacheService.requestSave
   * gets the service before audioCacheService is set to null. Unbinding resets both the bound and
   * requested flags so onStart binds again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The playlist file is written only for saved-state playlists, and not while the manager is
    // still loading or expanding.
    if (playlistExpandable && !Podcast36081_PlaylistManager.isLoadingOrExpanding(this))
      savePlaylistFile();
    // Cancelled first because the task reads the playlist, cache service and audio service fields.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Only a completed binding is unbound here; both audio flags are reset so the next onStart
    // binds again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    PodcastListAdapter podcastListAdapter = (PodcastListAdapter) recyclerView.getAdapter();
    if (podcastListAdapter != null)
      podcastListAdapter.setCacheProvider(null);
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    // Receivers are unregistered and nulled so onStart registers new ones.
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached view references are dropped; they are looked up again when next needed.
    trackTitleView = null;
    seekBar = null;
    // Collapses the spinner and clears the remembered request, so a restart does not replay it
    // unless the manager is still expanding.
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int defaultColor) {
    // A color of -1 leaves the previous toolbar color in place.
    if (color != -1)
      toolbarColor = color;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev453956.app932755.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev453956.app932755.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
   * playlist, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Set when the service has no playlist or its playlist matches the list this screen showed
      // before the swap; such a service is then given the new list.
      boolean keepServicePlaylist = false;
      if ("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before playlist is replaced, so the comparison is against the old list.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
          keepServicePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so the shuffle mode in use carries over while repeat resets to
        // OFF.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist current = Podcast36081_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Reconciles with the service first, so the current index and playback state are carried
          // over before the adapter redraws.
          initializePlaylistWithAudioService(playlist);
          refreshListAdapter();
          // A loaded list is written back at once, which also refreshes the file's age for the
          // next load.
          savePlaylistFile();
          if (keepServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        return;
      }
      // No usable saved file: the list is rebuilt from resources.
      if ("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Same installation as LOADED but without saving, since the expansion was asked to save
      // itself; the spinner is stopped whether or not a list arrived.
      if ("com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
          keepServicePlaylist = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist current = Podcast36081_PlaylistManager.getCurrentPlaylist();
        if (current != null) {
          playlist = current;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          initializePlaylistWithAudioService(playlist);
          refreshListAdapter();
          if (keepServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshSpinner();
        return;
      }
      // Only ERROR is acted on; its STATUS extra names a PlaylistStatus constant, and
      // PlaylistStatus.valueOf throws IllegalArgumentException for any other name.
      if (!"com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev453956.app932755.Podcast36081.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.PlaylistManager.extra.STATUS");
        if (stringExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only an expansion error affects the screen, by stopping the spinner.
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts by redrawing the list, reporting deleted files and errors,
   * and resyncing after a cache file loads.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Any status change redraws the rows, since each row shows its own download state.
      if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev453956.app932755.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
        if (stringExtra != null && stringExtra.length() > 0 && playlist != null)
          playlist.indexOfUri(stringExtra);
        return;
      }
      // A toast is shown only if the deleted URI belongs to this playlist.
      if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.DELETED".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FROM_URI");
        if (stringExtra != null && stringExtra.length() > 0 && playlist != null && playlist.indexOfUri(stringExtra) != -1)
          Toast.makeText(Podcast36081.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        return;
      }
      // Only the two cache files this screen uses trigger a sync and redraw; loads of other cache
      // files are ignored.
      if ("com.mivorio.dev453956.app932755.AudioCache.broadcast.LOADED".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.FILENAME");
        if (stringExtra != null && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast36081_cache.dat"))) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        return;
      }
      // An ERROR broadcast with a non-empty message shows it as a long toast; CANCELLED shows
      // nothing.
      if (!"com.mivorio.dev453956.app932755.AudioCache.broadcast.CANCELLED".equals(action)
          && "com.mivorio.dev453956.app932755.AudioCache.broadcast.ERROR".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE");
        if (stringExtra != null && stringExtra.length() > 0)
          Toast.makeText(Podcast36081.this, stringExtra, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Reacts to playback broadcasts by redrawing rows, moving the seek bar and showing error text.
   * Every broadcast is ignored unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      // State changes redraw the rows, which show play and pause state.
      if ("com.mivorio.dev453956.app932755.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev453956.app932755.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app932755.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // The position extra defaults to 0 when missing and updates both the seek bar and the
      // formatted time label.
      if ("com.mivorio.dev453956.app932755.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int intExtra = intent.getIntExtra("com.mivorio.dev453956.app932755.extra.SEEK_POSITION", 0);
          seekBar.setProgress(intExtra);
          setCurrentTimeText(TimeFormat.formatPosition(intExtra));
        }
        return;
      }
      if ("com.mivorio.dev453956.app932755.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        return;
      // Error text replaces the status line; TRACK_CHANGED shows nothing.
      if (!"com.mivorio.dev453956.app932755.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev453956.app932755.broadcast.ERROR".equals(action)) {
        String stringExtra = intent.getStringExtra("com.mivorio.dev453956.app932755.extra.ERROR_MESSAGE");
        if (stringExtra != null)
          setStatusText(stringExtra);
      }
    }
  }

  // Reconciles the cache entries of the playlist's tracks with the files and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Walks the playlist and corrects each cache entry against the file on disk and the service's
     * current track, reporting whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // Read once: the main thread nulls or replaces these fields while this runs.
      final Playlist playlist = Podcast36081.this.playlist;
      final AudioCacheService audioCacheService = Podcast36081.this.audioCacheService;
      final AudioService audioService = Podcast36081.this.audioService;
      boolean changed = false;
      if (playlist != null && audioCacheService != null) {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only storage also counts, since only file existence is checked.
        boolean mounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
        // Queued downloads are restarted only while connected.
        boolean connected = NetworkUtil.isConnected();
        if (audioService != null) {
          boolean matches = playlist.matches(audioService.getPlaylist());
          // When the service plays another list, the empty item is used so no row counts as the
          // current track.
          AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem itemAt = playlist.itemAt(i);
            if (itemAt != null) {
              String path = itemAt.path;
              // Checks whether this row is the service's current track.
              boolean isSameTrack = AudioItem.isSameTrack(itemAt, currentItem);
              if (audioCacheService.hasEntry(path)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                // A cached flag whose file is gone (or whose storage is unmounted) is cleared. A
                // DOWNLOADED entry without the flag gets the flag if the file exists, or is reset
                // to NONE.
                if (cacheItem.cached) {
                  if (!(mounted && fileExists(path))) {
                    audioCacheService.setCacheFlag(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Either way the DOWNLOADED entry is rewritten, so changed is set.
                  if (mounted && fileExists(path))
                    audioCacheService.setCacheFlag(path, true);
                  else
                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                  changed = true;
                }
                // The state read before the corrections above decides the next step.
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries for downloadable, non-live items are resubmitted to the download
                // queue without autoplay.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (itemAt.isDownloadable() && !itemAt.mediaType.isLive())
                    audioCacheService.download(itemAt.path, false);
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isSameTrack)) {
                  // A row still marked PLAYING or STREAMING that is not the service's current
                  // track is set to STOPPED.
                  audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged otherwise (the continue skips setting changed).
              if (matches && isSameTrack) {
                CacheItem.CacheState playingState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming())
                    playingState = CacheItem.CacheState.STREAMING;
                  else
                    playingState = CacheItem.CacheState.PLAYING;
                } else {
                  if (!audioService.isPaused())
                    continue;
                  playingState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setStatus(path, playingState);
                changed = true;
              }
            }
          }
        } else {
          // Without the service only the file and flag corrections are made; playing states are
          // left untouched.
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem itemAt = playlist.itemAt(i);
            if (itemAt != null) {
              String path = itemAt.path;
              if (audioCacheService.hasEntry(path)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                // Existing files with the flag set are skipped; the remaining cases match the
                // corrections in the branch above.
                if (cacheItem.cached) {
                  if (mounted && fileExists(path))
                    continue;
                  audioCacheService.setCacheFlag(path, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (mounted && fileExists(path))
                    audioCacheService.setCacheFlag(path, true);
                  else
                    audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }
      // The flag tells onPostExecute whether the list needs redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean result = (Boolean) obj;
      // The list is redrawn only if the task was not cancelled and some entry changed.
      if (!isCancelled() && result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
