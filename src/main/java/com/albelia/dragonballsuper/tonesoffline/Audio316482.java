package com.albelia.dragonballsuper.tonesoffline;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Acts as the click listener for the control-bar buttons and as both the row-click and
 * row-context-menu listener for PlaylistAdapter, so every user action on the screen ends up in a
 * method of this class.
 */
public class Audio316482 extends AndromoActivity implements android.view.View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it must stay
   * distinct from the context-menu ids below, because ringtone, notification and alarm ids are
   * reused as permission request codes.
   */
  static final int REQUEST_CAN_WRITE_SETTINGS = 50;

  /**
   * Name of the preferences file that holds only the shuffle and repeat modes; list position,
   * player state and current track are written with getPreferences instead, which is a different
   * file.
   */
  private static final String pref_name = "com.albelia.dragonballsuper.tonesoffline.AudioActivity";
  /**
   * The stored value under this key is a Playlist.ShuffleMode constant name, written by
   * setPlaylistMode and parsed back with valueOf in loadShuffleMode.
   */
  private static final String indicator_prefname_shuffle = "PLAYLIST_MODE";
  /**
   * Holds a Playlist.RepeatMode constant name, written by setRepeatMode and parsed with valueOf in
   * loadRepeatMode, so any other string under this key would make valueOf throw.
   */
  private static final String indicator_prefname_repeat = "REPEAT_MODE";
  private static final String saved_state_prefname_list_index = "listIndex";
  private static final String saved_state_prefname_player_state = "playerState";
  private static final String saved_state_prefname_current_track = "currentTrack";
  /**
   * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: the info dialog shows
   * gathered fields, the getting-info dialog is the spinner shown while the data is fetched.
   */
  private static final int dialog_track_info = 2;
  private static final int dialog_track_getting_info = 3;
  /**
   * Bundle key under which lastBadHtml survives a configuration change; onCreate reads it back.
   */
  private static final String last_bad_html_key = "LastBad7Html";
  /**
   * Bundle key for the track whose info is being fetched, so a fetch interrupted by rotation can
   * be restarted by onPrepareDialog after recreation.
   */
  private static final String track_getting_info_key =
      "GettingTrackInfo";
  /**
   * Playlist file name handed to the playlist manager for both loading and saving, so load and
   * save always touch the same file.
   */
  private static final String audio_playlist_filename =
      "Audio316482_playlist.json";
  /**
   * Cache file name passed to the cache service when it connects, selecting this screen's cache.
   */
  private static final String cache_filename = "Audio316482_cache.dat";

  /**
   * These ids are used as context-menu group ids, with the item id carrying the list index; the
   * ringtone, notification and alarm ids also serve as runtime-permission request codes, so
   * onRequestPermissionsResult can tell which sound type was asked for.
   */
  private static final int menu_context_ringtone = 1;
  private static final int menu_context_notification = 2;
  private static final int menu_context_alarm = 3;
  private static final int menu_context_share = 4;
  private static final int menu_context_track_info = 6;
  private static final int menu_context_download = 11;
  private static final int menu_context_queue_download = 12;
  private static final int menu_context_cancel = 13;
  private static final int menu_context_play = 14;
  private static final int menu_context_restart = 15;
  private static final int menu_context_pause = 16;
  private static final int menu_context_stop = 17;
  private static final int menu_context_rewind = 18;
  private static final int menu_context_delete_from_cache = 19;

  /**
   * Static flags are shared by every instance of this activity in the process; parentChecker is
   * the one queried by isParentReachable.
   */
  private static boolean firstLaunch = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private int toolbarSwatchColor;
  private String statusText;
  /**
   * Set from the binder on connection and cleared only in onDestroy, so it can still point at the
   * service after onStop has unbound; most callers guard on it being non-null rather than on
   * serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and applied after
   * layout in onPrepareDialog so rotation keeps the reader's place.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; non-null means a fetch is pending or about to start, which
   * onCreate also uses to skip the cached playlist.
   */
  AudioItem trackInfoItem;
  MetadataTask metadataTask;
  /**
   * Declared volatile so a value written on another thread is visible to the UI thread that
   * compares it in isNewBadHtml.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * When set, the first track is started once both the playlist and the service are ready;
   * refreshPlaylistAdapter and onServiceConnected each clear it after acting.
   */
  private boolean startProgressPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu checks it and starts the spinner then.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; true only for expandable playlists, which can
   * be reloaded from their source.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHandle cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index of the colour swatch used for the app name in share text; -1 means not chosen yet, and
   * onCreate picks a random one.
   */
  int themeColorIndex;
  /**
   * Pending request type and list index remembered across the permission and settings prompts; -1
   * in either means no request is pending, and both are reset together in every exit path.
   */
  private int pendingStorageRequestType = -1;
  private int pendingStorageRequestPosition = -1;
  private PlayerMode playerType;
  private Toast toast;
  private int iconTintColor;
  private int tintColorSecondary;
  private boolean serviceBound;
  private boolean serviceStartRequested;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it is tied to the looper of the thread that constructs the
   * activity, and posts from it run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate, with -1 meaning not yet read.
   */
  private int lastDisplayRotation;
  private BlinkTimer blinkTimer;
  private Runnable progressUpdater;

  /**
   * Sets the default field values and builds two runnables: a blink callback for the paused state
   * and a progress poller for the playing state.
   */
  public Audio316482() {
    // Each tick flips the time view: starting with blinkVisible false, the first tick hides it,
    // the next shows it, and so on, which makes the elapsed time flash while paused.
    blinkTimer = new BlinkTimer (new Runnable() {
      public final void run () {
        if (currentTimeView != null) {
          if (blinkVisible) {
            currentTimeView.setVisibility (View.VISIBLE);
          }
          else {
            currentTimeView.setVisibility (View.INVISIBLE);
          }
          blinkVisible = !blinkVisible;
        }
      }
    });
    // -1 lets onCreate choose a random swatch the first time.
    themeColorIndex = -1;
    playerType = PlayerMode.STREAM;
    toast = null;
    // Default tint is white with alpha 0xdf, used until applyThemeColors resolves the theme
    // colours.
    iconTintColor = 0xdfffffff;
    tintColorSecondary = 0xdfffffff;
    serviceBound = false;
    serviceStartRequested = false;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuVisible = true;
    blinkVisible = false;
    // Copies the service position into the seek bar and time label and reposts itself every 1000
    // ms while the service reports playing, so polling stops by itself after pause or stop.
    progressUpdater = new Runnable() {
      public final void run () {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            // -1 from the service means no position is known, so the label falls back to 0:00.
            if (position != -1) {
              seekBar.setProgress (position);
              setCurrentTimeText (TimeFormat.format (position));
            }
            else {
              seekBar.setProgress (position);
              setCurrentTimeText ("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed (progressUpdater, 1000);
            }
          } // if (seekBar != null)
        } // if (audioService != null)
      } // run ()
    };
    lastDisplayRotation = -1;
  }

  /**
   * Reacts to the audio service binding: stores the service, updates the controls, and reconciles
   * which playlist instance the screen and the service share.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected (ComponentName componentName, IBinder iBinder) {
      audioService = getAudioService (iBinder);
      serviceBound = true;
      refreshPlaybackUi();
      // A track already paused when the screen binds gets the blinking time straight away, as it
      // would after a Paused broadcast.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // If the service holds no tracks it takes this screen's list; if it holds the same tracks,
      // the screen adopts the service's instance so its current index and player state match what
      // is playing; otherwise the service keeps playing its own list untouched.
      if (null != playlist && null != audioService) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist (playlist);
          // Resetting playAttempts and turning autoplay off keep the service from starting
          // playback just because it received a playlist.
          audioService.playAttempts = 0;
          audioService.setAutoPlay (false);
        }
        else if (playlist.hasSameTracks (servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playAttempts = 0;
          audioService.setAutoPlay (false);
          PlaylistAdapter listAdapter =
              (PlaylistAdapter) recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist (servicePlaylist);
          }
        }
        // A start requested before the service was bound is carried out here, beginning from the
        // first track.
        if (startProgressPending) {
          playTrackAt (0);
          startProgressPending = false;
        }
      }
      // Indicators are drawn from the stored preferences rather than from either playlist, so the
      // control bar shows what the user last chose.
      updateShuffleIndicator (loadShuffleMode());
      updateRepeatIndicator (loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected (ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Reacts to the cache service binding by pointing it at this screen's cache file; on disconnect
   * the cache handle is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected (ComponentName componentName, IBinder iBinder) {
      audioCacheService = getAudioCacheService (iBinder);
      cacheServiceBound = true;
      audioCacheService.switchCache (cache_filename);
    }

    @Override
    public final void onServiceDisconnected (ComponentName componentName) {
      cacheServiceBound = false;
      cacheHandle = null;
    }
  };

  /**
   * The binder wraps a reference to the service object; get() returns it and the cast assumes the
   * binder came from AudioService.
   */
  private AudioService getAudioService (IBinder iBinder) {
    return (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
  }

  private AudioCacheService getAudioCacheService (IBinder iBinder) {
    return (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
  }

  /**
   * Builds the share text for one track: the title followed by whichever of album, artist and year
   * are non-empty, in that order, inside parentheses and joined with commas; for title T, empty
   * album, artist A and year Y the result is "T (A, Y)". With no title the URI alone is used, and
   * a null item leaves the status empty before it is wrapped in the listening_to string.
   */
  private String describeItem (AudioItem item) {
    String status = "";
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean gotAlbum = album != null && album.length() > 0;
        boolean gotArtist = artist != null && artist.length() > 0;
        boolean gotYear = year != null && year.length() > 0;
        if (gotAlbum || gotArtist || gotYear) {
          status = itemTitle + " (";
          if (gotAlbum) {
            status += album;
            if (gotArtist) {
              status += ", " + artist;
            }
            if (gotYear) {
              status += ", " + year;
            }
          }
          else if (gotArtist) {
            status += artist;
            if (gotYear) {
              status += ", " + year;
            }
          }
          else if (gotYear) {
            status += year;
          }
          status += ")";
        }
        else {
          status = itemTitle;
        }
        // The URI is appended after a space only when the item asks for its address to be shared.
        if (item.shouldShareUri()) {
          if (status.length() > 0) {
            status += " ";
          }
          status += item.uri;
        }
      } // if (itemTitle != null && itemTitle.length() > 0)
      else {
        String itemUri = item.uri;
        if (itemUri != null && itemUri.length() > 0) {
          status = item.uri;
        }
      }
    } // if (item != null)
    return getString (R.string.listening_to, status);
  }

  /**
   * Sets a ringtone, notification or alarm sound once write access to external storage is granted.
   * If it is already granted the service starts at once; otherwise the system prompt is shown,
   * preceded by an explanation dialog when Android advises one, and the result arrives in
   * onRequestPermissionsResult with requestType as the request code.
   */
  private void requestStoragePermissionThenSet (int requestType, int listIndex) {
    // Saved before any prompt because the permission callback only receives the request code, not
    // the list index.
    pendingStorageRequestType = requestType;
    pendingStorageRequestPosition = listIndex;
    boolean requestPermission = false;
    String [] requestStrings =
        {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    int result = ContextCompat.checkSelfPermission (this, requestStrings [0]);
    if (result != PackageManager.PERMISSION_GRANTED) {
      requestPermission = true;
      if (ActivityCompat.shouldShowRequestPermissionRationale (this, requestStrings [0])) {
        showConfirmDialog (getString (R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() { // listener for callback result
              public final void onClick (DialogInterface dialog, int result) {
                switch (result) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the saved pending type as request code, so onRequestPermissionsResult
                    // can route to the matching sound type.
                    ActivityCompat.requestPermissions (
                        Audio316482.this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingStorageRequestType);
                    break;
                  // Declining clears the pending request so a later settings or permission result
                  // cannot act on it.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingStorageRequestType = -1;
                    pendingStorageRequestPosition = -1;
                    break;
                } // switch (result)
              }
            },
            new DialogInterface.OnCancelListener() { // deals with Android back button
              public final void onCancel (DialogInterface dialog) {
                pendingStorageRequestType = -1;
                pendingStorageRequestPosition = -1;
              }
            });
      }
      else { // ask for permission without explanation
        ActivityCompat.requestPermissions (this, requestStrings, requestType);
      }
    } // if (result != PackageManager.PERMISSION_GRANTED)
    // Only reached with permission in hand; the pending fields are cleared here because no
    // callback will follow.
    if (!requestPermission) {
      switch (requestType) {
        case menu_context_ringtone:
          startSetRingtoneService (listIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case menu_context_notification:
          startSetRingtoneService (listIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case menu_context_alarm:
          startSetRingtoneService (listIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingStorageRequestType = -1;
      pendingStorageRequestPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file; tracks older than
   * maxTrackAgeMillisecs are its concern, and 0 is passed when a fresh list is wanted. The outcome
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void startPlaylistLoad (long maxTrackAgeMillisecs) {
    Intent intent = new Intent (
        "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.LOAD",
        null, this, Audio316482_PlaylistManager.class);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
        audio_playlist_filename);
    intent.putExtra (
        "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAgeMillisecs);
    startService (intent);
  }

  /**
   * Fills the info fields from a track and its stream metadata, then shows the info dialog; the
   * fields are read back in onPrepareDialog. Clearing metadataTask and trackInfoItem first marks
   * the fetch as finished, so a recreated activity does not start it again.
   */
  void showTrackInfo (final AudioItem item, final MetadataInfo metadata) {
    metadataTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // The work is posted to the activity's handler so the dialog calls run on that handler's
      // thread even when this method is called from elsewhere.
      handler.post (new Runnable() {
        public final void run() {
          removeDialog (dialog_track_getting_info);
          String crlf = System.getProperty ("line.separator");
          // Empty or missing metadata leaves only the track title and hides the stream statistics
          // section by making its text empty.
          if (metadata == MetadataInfo.empty() || metadata == null) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            // A non-empty song title from the stream is shown below the track title, separated by
            // a blank line.
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Builds the statistics text one item per line: online or offline from a non-zero
            // status, current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                (metadata.status != 0 ? getString (R.string.metadata_status_online) : getString (R.string.metadata_status_offline))
                    + crlf + getString (R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + crlf + getString (R.string.metadata_peak_listeners, metadata.peakListeners)
                    + crlf + getString (R.string.metadata_max_listeners, metadata.maxListeners)
                    + crlf + getString (R.string.metadata_bitrate, metadata.bitrate);
          }
          // Artist, album and year are emptied so onPrepareDialog hides those sections for this
          // track.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog (dialog_track_info);
          isNewBadHtml (item.uri);
        } // run ()
      });
    }
  }

  /**
   * Shows sequential mode in the secondary tint and shuffle mode in the main icon tint; any
   * unexpected mode is drawn as sequential.
   */
  private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator =
        (ImageButton) Audio316482.this.findViewById (R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter (
              tintColorSecondary, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter (
              iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        default: // same as sequential
          shuffleIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter (
              tintColorSecondary, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
   * indicator, stores the mode and shows an optional toast.
   */
  private void setPlaylistMode (Playlist.ShuffleMode mode, String messageToUser) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist =
        audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When the service list already has the same order as the local list it is left alone, so
      // both keep one sequence; only a conflicting order is reshuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean refresh = true;
        if (null != playlist) {
          refresh = !servicePlaylist.hasSameOrder (playlist); // sequences conflict
        }
        if (refresh) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator (mode);
    SharedPreferences prefs =
        Audio316482.this.getSharedPreferences (pref_name, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // Stores the enum constant name, the only form loadShuffleMode can parse; commit writes
        // synchronously so the next read sees it.
        prefsEditor.putString (indicator_prefname_shuffle, mode.name());
        prefsEditor.commit();
      }
    }
    if (messageToUser != null && messageToUser.length() > 0) {
      showToast (messageToUser);
    }
  }

  /**
   * Repeat off uses the plain repeat icon in the secondary tint; repeat one uses the repeat-one
   * icon and all tracks the plain icon, both in the main icon tint.
   */
  private void updateRepeatIndicator (Playlist.RepeatMode mode) {
    ImageView repeatIndicator =
        (ImageView) Audio316482.this.findViewById (R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int primaryColor;
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter (
              tintColorSecondary, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter (
              iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
          primaryColor =
              ThemeAttrs.resolveColor (this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter (primaryColor);
          repeatIndicator.setColorFilter (
              iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
        default: // same as OFF
          repeatIndicator.setImageDrawable (
              getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter (
              tintColorSecondary, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the indicator and the preferences
   * file, in that order, then shows an optional toast.
   */
  private void setRepeatMode (Playlist.RepeatMode mode, String messageToUser) {
    if (audioService != null) {
      audioService.setRepeatMode (mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator (mode);
    SharedPreferences prefs =
        Audio316482.this.getSharedPreferences (pref_name, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString (indicator_prefname_repeat, mode.name());
        prefsEditor.commit();
      }
    }
    if (messageToUser != null && messageToUser.length() > 0) {
      showToast (messageToUser);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant it
   * receives; the cancel listener covers dismissal with the back button.
   */
  private void showConfirmDialog (
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder (Audio316482.this)
        .setMessage (message)
        .setPositiveButton (android.R.string.ok, clickListener)
        .setNegativeButton (android.R.string.cancel, clickListener)
        .setOnCancelListener (cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button is shown only when the service is playing and its tracks match this screen's
   * list; otherwise the play button is shown. The buttons are looked up lazily and kept in fields.
   */
  private void updatePlayPauseButtons (boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById (R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility (View.GONE);
      }
      else {
        playButton.setVisibility (View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById (R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility (View.VISIBLE);
      }
      else { // stopped
        pauseButton.setVisibility (View.GONE);
      }
    }
  }

  /**
   * False when the cache service is not connected or the URI is empty; otherwise it checks the
   * file at the cache service's path for that URI.
   */
  private boolean cachedFileExists (String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File (audioCacheService.getPath (uri)).exists();
  }

  /**
   * True when the URL differs from the last one recorded as returning bad HTML; a null URL gives
   * false, and a null lastBadHtml makes any non-null URL new.
   */
  private boolean isNewBadHtml (String url) {
    boolean newHtml = false;
    if (url != null) {
      if (!url.equals (lastBadHtml)) {
        newHtml = true;
      }
    }
    return newHtml;
  }

  /**
   * Asks the user to grant the write-settings permission, which needs the system settings screen
   * rather than a runtime prompt. On confirmation the screen opens for this package and its result
   * returns to onActivityResult under REQUEST_CAN_WRITE_SETTINGS, which resumes with the storage
   * permission step using the saved pending values.
   */
  private void requestWriteSettingsThenSet (final int requestType, final int listIndex) {
    pendingStorageRequestType = requestType;
    pendingStorageRequestPosition = listIndex;
    showConfirmDialog (getString (R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() { // listener for callback result
          public final void onClick (DialogInterface dialog, int result) {
            switch (result) {
              case DialogInterface.BUTTON_POSITIVE:
                // ask for permission
                Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData (Uri.parse ("package:com.albelia.dragonballsuper.tonesoffline"));
                startActivityForResult (intent, REQUEST_CAN_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingStorageRequestType = -1;
                pendingStorageRequestPosition = -1;
                break;
            } // switch (result)
          }
        },
        new DialogInterface.OnCancelListener() { // deals with Android back button
          public final void onCancel (DialogInterface dialog) {
            pendingStorageRequestType = -1;
            pendingStorageRequestPosition = -1;
          }
        });
  }

  // merges the playlist into the service's playlist, keeping the service's current track
  private void syncServicePlaylist (Playlist newList) {
    // When the service holds no playlist the new list is handed over directly; when it holds a
    // different track set the method returns without touching the service.
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        // A service list identical to the screen's playlist needs no index repair, only the player
        // state and handover below.
        if (!servicePlaylist.isSameAs (playlist)) {
          if (!servicePlaylist.hasSameTracks (newList)) {
            return;
          }
          // The service's current index is kept when it still points at the item the service
          // reports as current; otherwise that item is looked up in the new list by item and then
          // by URI, and -1 means it was not found.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 ||
              !AudioItem.areSame (servicePlaylist.getItem (trackIndex), audioService.getCurrentItem())) {
            AudioItem serviceAudioItem = audioService.getCurrentItem();
            if (serviceAudioItem != null) {
              trackIndex = newList.indexOf (serviceAudioItem);
              if (trackIndex == -1) { // fall back to matching by URI
                trackIndex = newList.indexOfUri (serviceAudioItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // An index not found leaves the new list's own current index unchanged.
          if (newList.isValidIndex (trackIndex)) {
            newList.setCurrentIndex (trackIndex);
          }
        }
        // Copies the service's playback state so the list rows show the same state as the player.
        newList.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist (newList);
      audioService.playAttempts = 0;
    }
  }

  /**
   * Reuses a single Toast so a new message replaces the one on screen instead of queueing behind
   * it; null and empty messages are ignored.
   */
  private void showToast (String message) {
    if (message != null) {
      if (message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText (Audio316482.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText (message);
          toast.show();
        }
      }
    }
  }

  /**
   * Resolves the main and secondary tints and applies them to the control bar. An argument of -1
   * means take the main tint from the toolbar theme, keeping the current value if no theme is set;
   * the secondary tint is derived from the same theme, with the main tint passed as its fallback.
   */
  private void applyThemeColors (int newIconTintColor) {
    if (newIconTintColor == -1) {
      int resolvedTheme =
          ThemeAttrs.resolveResourceId (this, R.attr.toolbar_theme);
      if (resolvedTheme != 0) {
        iconTintColor =
            ThemeAttrs.getPrimaryColor (ThemeAttrs.obtainTheme (this, resolvedTheme));
      }
    }
    else {
      iconTintColor = newIconTintColor;
    }
    tintColorSecondary = iconTintColor;
    int resolvedTheme =
        ThemeAttrs.resolveResourceId (this, R.attr.toolbar_theme);
    if (resolvedTheme != 0) {
      tintColorSecondary =
          ThemeAttrs.getSecondaryColor (ThemeAttrs.obtainTheme (this, resolvedTheme), iconTintColor);
    } // if (resolvedTheme != 0)
    // Play, pause, previous, next and the text labels use the main tint; shuffle and repeat
    // indicators use the secondary tint, which their update methods also use for the inactive
    // state.
    ImageView playPauseButton =
        (ImageView) findViewById (R.id.play);
    if (playPauseButton != null) {
      playPauseButton.setColorFilter (
          iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    playPauseButton =
        (ImageView) findViewById (R.id.pause);
    if (playPauseButton != null) {
      playPauseButton.setColorFilter (
          iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle =
        (TextView) findViewById (R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor (iconTintColor);
    }
    TextView currentTimeTextView =
        (TextView) findViewById (R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor (iconTintColor);
    }
    ImageView buttonView =
        (ImageView) findViewById (R.id.prev);
    if (buttonView != null) {
      buttonView.setColorFilter (
          iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    buttonView =
        (ImageView) findViewById (R.id.next);
    if (buttonView != null) {
      buttonView.setColorFilter (
          iconTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleRepeatView =
        (ImageView) findViewById (R.id.indicator_shuffle);
    if (shuffleRepeatView != null) {
      shuffleRepeatView.setColorFilter (
          tintColorSecondary, PorterDuff.Mode.SRC_IN);
    }
    shuffleRepeatView =
        (ImageView) findViewById (R.id.indicator_repeat);
    if (shuffleRepeatView != null) {
      shuffleRepeatView.setColorFilter (
          tintColorSecondary, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeTextView =
        (TextView) findViewById (R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor (iconTintColor);
    }
  }

  /**
   * Starts SetRingtoneService for the track at listIndex after checking in turn that external
   * storage is mounted, a playlist exists, the index is valid, the track is not a live stream,
   * and, for ringtones only, that the device has telephony; each failed check shows its own long
   * toast instead.
   */
  private void startSetRingtoneService (int listIndex, int ringtoneType) {
    String storageState =
        Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals (storageState)) {
      if (playlist != null) {
        AudioItem audioItem =
            playlist.isValidIndex (listIndex) ? playlist.getItem (listIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) { // live stream
            Toast.makeText (
                Audio316482.this, getString (R.string.unable_to_set_live_stream, getTypeName (ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText (
                Audio316482.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            // The service receives the item itself, the playlist folder it lives under and the
            // RingtoneManager type to set.
            Intent intent =
                new Intent (Audio316482.this, SetRingtoneService.class);
            intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService (intent);
          }
        }
        else {
          Toast.makeText (Audio316482.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } // if (playlist != null)
      else {
        Toast.makeText (Audio316482.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } // if (Environment.MEDIA_MOUNTED.equals (storageState))
    else {
      Toast.makeText (
          Audio316482.this, getString (R.string.unable_to_set_no_external_storage, getTypeName (ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the total-time label once and caches it in a field.
   */
  private void setTotalTimeText (String time) {
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById (R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText (time);
    }
  }

  /**
   * Makes listIndex the current track and asks the service to play it. Nothing is sent when the
   * adapter has no item at that index or the service is not yet known, though the local current
   * index has already moved.
   */
  private void playTrackAt (int listIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex (listIndex);
    }
    PlaylistAdapter listAdapter =
        (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem playItem =
        listAdapter != null ? listAdapter.getItem (listIndex) : null;
    if (playItem != null) {
      if (audioService != null) {
        audioService.setPlaylist (playlist);
        audioService.playAttempts = 0;
        audioService.setAutoPlay (false);
        // The play request goes through startService so the service keeps running after unbinding;
        // the index is passed as an extra.
        Intent startActivityIntent = new Intent (
            audioService.getPlayAction(), null, Audio316482.this, audioService.getClass());
        startActivityIntent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX", listIndex);
        startService (startActivityIntent);
        // Clearing the cached title view makes refreshPlaybackUi fetch and show the new
        // now-playing text, because it only sets the title when this field is null.
        trackTitleView = null;
        // If the binding is not active the play intent doubles as the bind intent, and the
        // controls refresh when the connection arrives.
        if (!serviceBound) {
          serviceStartRequested = true;
          bindService (startActivityIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      } // if (audioService != null)
    } // if (playItem != null)
  }

  private void setCurrentTimeText (String time) {
    if (currentTimeView == null) {
      currentTimeView =
          (TextView) findViewById (R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText (time);
    }
  }

  /**
   * Returns the fixed string "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws, so
   * callers pass only the ringtone, notification or alarm type.
   */
  private String getTypeName (int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString (R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString (R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString (R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException ("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Also keeps the text in statusText, which is saved in onSaveInstanceState and compared against
   * no_track by the broadcast receiver.
   */
  private void setTrackTitle (String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView =
          (TextView) findViewById (R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText (status);
    }
  }

  /**
   * Rebuilds the playlist from its resource arrays through the playlist manager service. The new
   * playlist descriptor is handed over through a static setter before the service starts, the
   * service is told to save after expanding, and the refresh spinner runs until PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent (
        "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio316482_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder (Audio316482.this);
    builder.path = "Audio316482/playlist_797497_245788_316482";
    builder.type = Playlist.PlaylistType.AUTOMATIC;
    // The stored modes are applied to the descriptor so the expanded list keeps the user's shuffle
    // and repeat choices.
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio316482_PlaylistManager.setCurrentPlaylist (builder.build());
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio316482_track_files);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio316482_track_titles);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio316482_track_descriptions);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio316482_track_types);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
        audio_playlist_filename);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService (intent);
    showRefreshAction();
  }

  /**
   * Attaches the current playlist to the list, creating the adapter on the first call and swapping
   * the playlist afterwards, restores the scroll position and starts a pending first-track play if
   * one was requested.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter (
            new PlaylistAdapter (
                Audio316482.this, Audio316482.this, Audio316482.this, playlist, R.layout.audio_list_row_audio316482));
      }
      else {
        PlaylistAdapter listAdapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.setPlaylist (playlist);
        }
      }
      // Restores the first fully visible row stored by savePlaybackState; 0 when nothing was
      // stored.
      SharedPreferences prefs = getPreferences (MODE_PRIVATE);
      if (prefs != null) {
        int listIndex =
            prefs.getInt (saved_state_prefname_list_index, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition (listIndex);
        }
      }
      if (startProgressPending && playlist != null && audioService != null) {
        boolean sameSequence = playlist.hasSameTracks (audioService.getPlaylist());
        // Starts playback only when the service is stopped, or paused on a different track set, so
        // a track paused in this same list is not restarted.
        if (audioService.isStopped() ||
            audioService.isPaused() && !sameSequence) {
          playTrackAt (0);
        }
        startProgressPending = false;
      }
    } // if (recyclerView != null)
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF when none is stored. The fallback chain
   * through the playlist and the service is reached only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs =
        getSharedPreferences (pref_name, MODE_PRIVATE);
    if (prefs != null) {
      String savedValue =
          prefs.getString (indicator_prefname_repeat, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf (savedValue);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored; as with repeat,
   * the playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs =
        getSharedPreferences (pref_name, MODE_PRIVATE);
    if (prefs != null) {
      String savedValue =
          prefs.getString (
              indicator_prefname_shuffle,
              Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf (savedValue);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } // if (playlist != null)
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    } // if (shuffleMode == null)
    return shuffleMode;
  }

  /**
   * Records the first fully visible row, using 0 when none is fully visible, plus the player state
   * name and current index of the playlist; nothing is written without a layout manager.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listPosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == RecyclerView.NO_POSITION) {
        listPosition = 0;
      }
      SharedPreferences pref = getPreferences (MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor prefEdit =
            pref.edit();
        if (prefEdit != null) {
          prefEdit.putInt (saved_state_prefname_list_index, listPosition);
          if (playlist != null) {
            prefEdit.putString (saved_state_prefname_player_state, playlist.playerState.name());
            prefEdit.putInt (saved_state_prefname_current_track, playlist.getCurrentIndex());
          }
          prefEdit.commit();
        }
      } // if (pref != null)
    }
  }

  /**
   * Compares track sets, not instances, so the service can hold its own copy of the same list and
   * still count as playing this screen's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.hasSameTracks (audioService.getPlaylist());
  }

  /**
   * Below Android M there is no write-settings permission, so the answer is always true there.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite (this);
    }
    return result;
  }

  /**
   * Treats a missing telephony manager as phone-capable and reports false only for
   * PHONE_TYPE_NONE, which gates the ringtone entry and action.
   */
  private boolean isPhoneCapable() {
    boolean result = true;
    TelephonyManager tm =
        (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Puts a progress view in place of the refresh item; when the menu has not been created yet the
   * request is remembered and onCreateOptionsMenu starts it.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else { // animate when menu handler called
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request.
   */
  void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView (refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Brings the seek bar, time labels, title and play/pause buttons up to date with the service.
   * The seek bar is found again on every call because onStop clears it, and it stays disabled
   * unless the service is playing this screen's tracks.
   */
  void refreshPlaybackUi() {
    seekBar =
        (SeekBar) findViewById (R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled (true);
        if (audioService.isPrepared()) {
          // The maximum is the track duration, so progress and position share the service's units
          // and can be passed to seekTo unchanged.
          seekBar.setMax (audioService.getDuration());
          // The title is taken from the service only when no title view is cached, which
          // playTrackAt forces by clearing it.
          if (trackTitleView == null) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle (trackTitle);
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress (position);
            setCurrentTimeText (TimeFormat.format (position));
          }
          else {
            seekBar.setProgress (0);
            setCurrentTimeText ("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText (TimeFormat.format (duration));
          }
          else
          {
            setTotalTimeText ("0:00");
          }
          // Starts the polling loop only while playing; progressUpdater then reposts itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed (progressUpdater, 1000);
          }
        }
        else { // not prepared yet
          seekBar.setProgress (0);
        }
        seekBar.setOnSeekBarChangeListener (
            new SeekBar.OnSeekBarChangeListener() {
              // Only user drags seek, and only when this screen's list is playing; the time label
              // follows the drag either way.
              public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo (progress);
                  }
                  setCurrentTimeText (TimeFormat.format (progress));
                }
              }
              public final void onStartTrackingTouch (SeekBar sb) {}
              public final void onStopTrackingTouch (SeekBar sb) {}
            });
        updatePlayPauseButtons (audioService.isPlaying());
      } // if (audioService != null && isPlayingCurrentPlaylist())
      else {
        seekBar.setEnabled (false);
      }
    } // if (seekBar != null)
  }

  /**
   * Hands the current playlist to the playlist manager through its static setter and then asks the
   * service to write it to the playlist file; the setter must run before the service reads the
   * list.
   */
  private void savePlaylist() {
    Intent intent = new Intent (
        "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.SAVE",
        null, this, Audio316482_PlaylistManager.class);
    intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
        audio_playlist_filename);
    Audio316482_PlaylistManager.setCurrentPlaylist (playlist);
    startService (intent);
  }

  @Override
  public final void onItemClick (int listIndex) {
    // A negative index, such as a row no longer in the list, is ignored.
    if (listIndex >= 0) {
      playTrackAt (listIndex);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry uses its action id as group id and the row
   * index as item id, which onContextItemSelected reads back; the ringtone entry appears only on
   * devices with telephony.
   */
  @Override
  public final void onCreateItemContextMenu (ContextMenu menu, int listIndex) {
    if (playlist != null &&
        playlist.isValidIndex (listIndex)) {
      AudioItem audioItem =
          playlist.getItem (listIndex);
      if (audioItem != null) {
        menu.setHeaderTitle (audioItem.title);
        menu.add (menu_context_track_info, listIndex, 0,
            R.string.audio_context_menu_track_info);
      } // if (audioItem != null)
      else {
        menu.setHeaderTitle (R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add (menu_context_ringtone,
            listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add (menu_context_notification,
            listIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add (menu_context_alarm,
            listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add (menu_context_share,
            listIndex, 0, R.string.audio_context_menu_share);
      }
    } // if (playlist != null)
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString (R.string.Audio316482_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() {
    String [] currentClassNamesArray = null;
    currentClassNamesArray =
        getResources().getStringArray (R.array.activity_000_classes);
    return currentClassNamesArray;
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * Delegates to the shared static checker with this activity and a fixed style name.
   */
  @Override
  protected boolean isParentReachable() {
    boolean parentReachable =
        parentChecker.isReachable (Audio316482.this, "material");
    return parentReachable;
  }

  // regular toolbar
  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * Handles the return from the write-settings screen: if writing is now allowed and a request is
   * still pending, the storage permission step resumes with the saved type and index; otherwise
   * the pending request is dropped.
   */
  @Override
  protected void onActivityResult (int requestCode, int result, Intent intent) {
    switch (requestCode) {
      case REQUEST_CAN_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingStorageRequestType != -1 &&
              pendingStorageRequestPosition != -1) {
            requestStoragePermissionThenSet (
                pendingStorageRequestType, pendingStorageRequestPosition);
          }
        }
        else {
          pendingStorageRequestType = -1;
          pendingStorageRequestPosition = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult (requestCode, result, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes control-bar clicks by view id. Play resends this screen's playlist to the service with
   * the current index, or 0 without a playlist; pause and stop are sent as intents to the service.
   */
  @Override
  public void onClick (View v) {
    if (v != null) {
      int viewId =
          v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist (playlist);
          audioService.playAttempts = 0;
          Intent startIntent = new Intent (
              audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX",
              (playlist != null ? playlist.getCurrentIndex() : 0));
          startIntent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
          startService (startIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent (
              audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService (pauseIntent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent (
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService (stopIntent);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service is playing this list, previous and next go to the service; otherwise
        // only the local cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          startService (new Intent (
              audioService.getPreviousAction(), null,
              this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter recyclerViewAdapter =
                recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
              recyclerViewAdapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService (new Intent (audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next (Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter recyclerViewAdapter =
                recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
              recyclerViewAdapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes based on the stored value, not on either playlist.
        if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles repeat off, then one track, then all tracks, then off again, each with its own
        // toast.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches a context-menu choice by group id, taking the row index from the item id; -1 and
   * unknown groups are left to the superclass. Handled cases return true.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    boolean callbackHandled = false;
    int listIndex =
        item.getItemId();
    if (listIndex != -1) {
      switch (item.getGroupId()) {
        case menu_context_ringtone:
          if (ringtoneEnabled) {
            // When write-settings access is missing, the settings prompt runs first and the
            // storage step follows from onActivityResult.
            if (canWriteSettings()) {
              requestStoragePermissionThenSet (menu_context_ringtone, listIndex);
            }
            else {
              requestWriteSettingsThenSet (menu_context_ringtone, listIndex);
            }
          }
          break;
        case menu_context_notification:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet (menu_context_notification, listIndex);
            }
            else {
              requestWriteSettingsThenSet (menu_context_notification, listIndex);
            }
          }
          break;
        case menu_context_alarm:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet (menu_context_alarm, listIndex);
            }
            else {
              requestWriteSettingsThenSet (menu_context_alarm, listIndex);
            }
          }
          break;
        case menu_context_share:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem =
                  playlist.getItem (listIndex);
              if (audioItem != null) {
                // Builds the text from the chosen row; the app-name text is used instead only if
                // that result is empty.
                String described =
                    describeItem (audioItem);
                if (described.length() == 0) {
                  described =
                      getString (R.string.listening_to, AppFormatter.formatAppName (Audio316482.this, themeColorIndex));
                }
                intent = new Intent (android.content.Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (android.content.Intent.EXTRA_TEXT, described);
              }
              else {
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } // if (playlist != null)
            else {
              Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity (intent);
            }
          }
          break;
        case menu_context_track_info:
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem (listIndex);
            if (audioItem != null) {
              // Storing the item before showDialog lets onPrepareDialog start the fetch for it.
              trackInfoItem = audioItem;
              showDialog (dialog_track_getting_info);
            }
          } // if (playlist != null)
          break;
        case menu_context_download:
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem (listIndex);
            if (audioItem != null &&
                audioItem.isCacheable() &&
                !audioItem.type.isLiveStream()) {
              // A connected cache service downloads directly; otherwise an intent starts it with
              // the URI and the autoplay flag, true here and false for a queued download.
              if (audioCacheService != null) {
                audioCacheService.download (audioItem.uri, false, true);
              }
              else {
                Intent intent =
                    new Intent (
                        "com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", true);
                startService (intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          } // if (playlist != null)
          break;
        case menu_context_queue_download:
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem (listIndex);
            if (audioItem != null &&
                audioItem.isCacheable() &&
                !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download (audioItem.uri, false, false);
              }
              else {
                Intent intent =
                    new Intent (
                        "com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
                startService (intent);
              }
            }
          }
          break;
        case menu_context_cancel:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem =
                playlist.getItem (listIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload (audioItem.uri);
            }
          }
          break;
        case menu_context_play:
          playTrackAt (listIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case menu_context_restart:
          playTrackAt (listIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case menu_context_pause:
          // Pause and stop apply only when the row is the current track of the list the service is
          // playing.
          if (audioService != null && playlist != null &&
              playlist.hasSameTracks (audioService.getPlaylist()) && playlist.isCurrentIndex (listIndex)) {
            audioService.playAttempts = 0;
            audioService.setAutoPlay (false);
            startService (new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case menu_context_stop:
          if (audioService != null && playlist != null &&
              playlist.hasSameTracks (audioService.getPlaylist()) && playlist.isCurrentIndex (listIndex)) {
            audioService.playAttempts = 0;
            audioService.setAutoPlay (false);
            startService (new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case menu_context_rewind:
          if (audioService != null && playlist != null) {
            boolean refreshList;
            // For the track being played, playback seeks to the start and its stored cache
            // progress is reset; any other row only has its cache progress reset, and without a
            // cache service nothing changes and the list is not redrawn.
            if (playlist.hasSameTracks (audioService.getPlaylist()) && playlist.isCurrentIndex (listIndex)) {
              audioService.playAttempts = 0;
              audioService.setAutoPlay (false);
              audioService.seekTo (0);
              if (audioCacheService != null) {
                audioCacheService.setProgress (playlist.getUri (listIndex), 0);
              }
              refreshList = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress (playlist.getUri (listIndex), 0);
              refreshList = true;
            }
            else {
              refreshList = false;
            }
            if (refreshList) {
              RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
              if (recyclerViewAdapter != null) {
                recyclerViewAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case menu_context_delete_from_cache:
          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem (listIndex);
            if (audioItem != null) {
              // Deletes the cached file through the connected cache service, or through a DELETE
              // intent carrying the URI when not connected.
              if (audioCacheService != null) {
                audioCacheService.deleteFile (audioItem.uri);
              }
              else {
                Intent intent =
                    new Intent (
                        "com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
                startService (intent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected (item);
      } // switch (item.getGroupId())
      callbackHandled = true;
    } // if (listIndex != -1)
    else {
      callbackHandled = super.onContextItemSelected (item);
    }
    return callbackHandled;
  }

  /**
   * Sets up the screen: inflates the control bar, wires the buttons, prepares the list, restores
   * saved state and either builds the playlist at once or starts or awaits the playlist manager.
   * The layout must contain the recycler view, since it is used without a null check.
   */
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);

    setToolbarTitle (R.string.Audio316482_activity_title);
    // The control bar is inflated from a stub; if inflation returns nothing the stub is hidden.
    ViewStub controlBarStub =
        (ViewStub) findViewById (R.id.music_controls);
    if (controlBarStub != null) {
      controlBarStub.setLayoutResource (R.layout.music_controls);
      controlBarStub.setInflatedId (View.NO_ID);
      if (controlBarStub.inflate() == null) {
        controlBarStub.setVisibility (View.GONE);
      }
    }
    if (playButton == null) {
      playButton =
          (ImageButton) findViewById (R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener (this);
    }
    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById (R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener (this);
    }
    ImageButton prevButton =
        (ImageButton) findViewById (R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener (this);
    }
    ImageButton nextButton =
        (ImageButton) findViewById (R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener (this);
    }
    ImageButton shuffleButton =
        (ImageButton) findViewById (R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener (this);
    }
    ImageButton repeatButton =
        (ImageButton) findViewById (R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener (this);
    }
    recyclerView =
        (RecyclerView) findViewById (R.id.recycler);
    recyclerView.setHasFixedSize (true);
    layoutManager =
        new LinearLayoutManager (Audio316482.this);
    recyclerView.setLayoutManager (layoutManager);
    if (themeColorIndex == -1) {
      themeColorIndex = AppFormatter.getRandomSwatchIndex (Audio316482.this);
    }
    // Restores the info dialog fields, the title, the deferred spinner flag and the playlist flags
    // saved in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean ("ShowingTrackInfo");
      lastBadHtml =
          savedInstanceState.getString (last_bad_html_key);
      trackInfoItem =
          savedInstanceState.getParcelable (track_getting_info_key);
      trackInfoTitle =
          savedInstanceState.getString ("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString ("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString ("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString ("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString ("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString ("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt ("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString ("StatusText");
      if (statusText != null) {
        setTrackTitle (statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean ("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean ("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean ("PlaylistIsExpandable");
    }
    startProgressPending = false;
    // When the manager is idle, an expandable list is loaded from its saved file and a fixed list
    // is built here; when the manager is already busy, its broadcast will deliver the list
    // instead.
    if (!Audio316482_PlaylistManager.isLoading (Audio316482.this)) {
      playlistExpandable =
          Playlist.isExpandable (Audio316482.this, R.array.Audio316482_track_types, R.array.Audio316482_track_files);
      if (playlistExpandable) {
        // Saved tracks up to one day old are accepted: 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is
        // passed while track info is pending or shown.
        long expiryIntervalMillisecs = 0;
        if (showingTrackInfo || trackInfoItem != null) {
          // don't use cache if showing track info
        }
        else {
          expiryIntervalMillisecs = 24 * 60 * 60 * 1000;
        }
        needRefreshAction = true;
        startPlaylistLoad (expiryIntervalMillisecs);
      }
      else { // fixed playlist; load straight away
        Playlist.Builder builder =
            new Playlist.Builder (Audio316482.this);
        builder.path = "Audio316482/playlist_797497_245788_316482";
        Playlist.Builder resourceBuilder =
            builder.fromResources (Audio316482.this, R.array.Audio316482_track_files,
                R.array.Audio316482_track_titles, R.array.Audio316482_track_descriptions,
                R.array.Audio316482_track_types);
        resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        resourceBuilder.shuffleMode = loadShuffleMode();
        resourceBuilder.repeatMode = loadRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        // A fixed playlist is ready immediately, so the adapter is attached without waiting for
        // any broadcast.
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    } // if (!Audio316482_PlaylistManager.isLoading (this))
    else {
      // After recreation the restored flags are kept; a first launch works them out from the
      // resource arrays.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable (Audio316482.this, R.array.Audio316482_track_types, R.array.Audio316482_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio316482_PlaylistManager.isExpanding (Audio316482.this)) {
        showRefreshAction();
      }
    } // if (Audio316482_PlaylistManager.isLoading (Audio316482.this))
    // Hardware volume keys then change the music stream while this screen is in front.
    setVolumeControlStream (AudioManager.STREAM_MUSIC);
    LinearLayout adLayout =
        (LinearLayout) findViewById (R.id.contentAdLayout);
    AdHelper.loadAd (Audio316482.this, adLayout);
    Display display =
        ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastDisplayRotation = display.getRotation();
    }
    // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
    applyThemeColors (-1);
  }

  /**
   * Creates the two dialogs by id. The info dialog keeps its inflated view in trackInfoView for
   * onPrepareDialog, and closing it by OK or back clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog (int id) {
    Dialog dialog = null;
    switch (id) {
      case dialog_track_info:
        trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder (Audio316482.this)
            .setCancelable (true)
            .setView (trackInfoView)
            .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() { // listener for callback result
              public final void onClick (DialogInterface dialog, int result) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener (new DialogInterface.OnCancelListener() { // deals with Android back button
              public final void onCancel (DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case dialog_track_getting_info:
        ProgressDialog progressDialog = new ProgressDialog (Audio316482.this);
        dialog = progressDialog;
        progressDialog.setMessage (getString (R.string.getting_track_info));
        progressDialog.setIndeterminate (true);
        // Cancelling the spinner cancels a running fetch and clears the pending item so it is not
        // restarted; with no task running the cancel does nothing more.
        progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
          public final void onCancel (DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel (true);
              metadataTask = null;
              trackInfoItem = null;
              removeDialog (dialog_track_getting_info);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog (id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, keeps the share action always visible when enabled, and keeps the
   * refresh item only for reloadable playlists, starting a spinner requested before the menu
   * existed.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate (R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem (R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon (R.drawable.ic_share_black_24dp);
        } // if (shareMenuItem != null)
      }
    } // if (shareMenuVisible)
    else {
      menu.removeItem (R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem (R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem (R.id.refresh);
    }
    return super.onCreateOptionsMenu (inflater, menu, false);
  }

  /**
   * Cancels a running metadata fetch, drops the pending item and the service reference, and stops
   * the blink timer.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (metadataTask != null) {
      metadataTask.cancel (true);
      metadataTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    // A paused track leaves the blink timer running; its ticks would hold this activity.
    blinkTimer.stop();
  }

  /**
   * Handles the options menu. Refresh saves the scroll position first and then rebuilds the
   * playlist from resources. The shuffle items leave actionHandled false, so the superclass also
   * receives them.
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    boolean actionHandled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        actionHandled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        actionHandled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
          actionHandled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.OFF, null);
          actionHandled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
          actionHandled = true;
        }
        break;
      case R.id.share: {
        String described = "";
        // Sharing prefers the service's now-playing text, skipped when it is the no_track text,
        // plus the current item's URI if it should be shared; without a prepared service the
        // current row is described, and the app name is the last fallback.
        if (audioService != null && audioService.isPrepared()) {
          String trackName =
              audioService.getNowPlayingText();
          if (trackName != null &&
              trackName.length() > 0 &&
              !trackName.equals (getString (R.string.no_track))) {
            described = getString (R.string.listening_to, trackName);
          }
          AudioItem listenItem =
              audioService.getCurrentItem();
          if (listenItem != null && listenItem.shouldShareUri()) {
            if (described.length() > 0) {
              described += " ";
            }
            described = described + listenItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          described =
              describeItem (playlist.getCurrentItem());
        }
        if (described.length() == 0) {
          described =
              getString (R.string.listening_to, AppFormatter.formatAppName (Audio316482.this, themeColorIndex));
        }
        Intent shareIntent = new Intent (Intent.ACTION_SEND);
        shareIntent.setType ("text/plain");
        shareIntent.putExtra (Intent.EXTRA_TEXT, described);
        startActivity (shareIntent);
        actionHandled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent (
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService (intent);
        }
        actionHandled = true;
        break;
      default:
        break;
    }
    return actionHandled || super.onOptionsItemSelected (item);
  }

  /**
   * Saves scroll position and player state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Fills the info dialog from the stored fields each time it is shown, or, for the spinner
   * dialog, starts fetching the info for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog (id, dialog);
    if (id == dialog_track_info) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText (trackInfoTitle);
          }
          else {
            titleText.setText (getString (R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
        View artistLine = trackInfoView.findViewById (R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
        // Each section (artist, album, year, statistics, description) is shown with its heading
        // and divider only when its text is non-empty, and hidden as a group otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility (View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility (View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText (trackInfoArtist);
            artistText.setVisibility (View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility (View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility (View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility (View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById (R.id.album_heading);
        View albumLine = trackInfoView.findViewById (R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility (View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility (View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText (trackInfoAlbum);
            albumText.setVisibility (View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility (View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility (View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility (View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById (R.id.year_heading);
        View yearLine = trackInfoView.findViewById (R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility (View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility (View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText (trackInfoYear);
            yearText.setVisibility (View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility (View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility (View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility (View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility (View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility (View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText (trackInfoShoutcast);
            shoutcastText.setVisibility (View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility (View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility (View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility (View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById (R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility (View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility (View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText (trackInfoDescription);
            descriptionText.setVisibility (View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
              // restore the scroll position once the layout is done
              scrollView.post (new Runnable() {
                public final void run() {
                  scrollView.scrollTo (0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility (View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility (View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility (View.GONE);
          }
        }
      }
    }
    else if (id == dialog_track_getting_info) {
      // The fetch kind follows the track: live streams query the stream remotely, assets are read
      // through an asset file descriptor, and other tracks are read from their URI; each task
      // reports back through its listener.
      final AudioItem infoItem = trackInfoItem;
      if (infoItem != null) {
        if (infoItem.type.isLiveStream()) {
          // A stream URI already recorded as bad is not queried again; the dialog opens with empty
          // metadata instead.
          if (isNewBadHtml (infoItem.uri)) {
            trackInfoItem = infoItem;
            RemoteInfoTask task = new RemoteInfoTask (new MetadataLoadListener (this, infoItem));
            metadataTask = task;
            task.execute (new String [] {infoItem.uri});
          }
          else {
            showTrackInfo (infoItem, MetadataInfo.empty());
          }
        }
        else {
          trackInfoItem = infoItem;
          InfoCallback listener = new TrackInfoCallback (this, infoItem);
          if (infoItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask (listener);
            metadataTask = task;
            try {
              String itemUri = infoItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Assets live under the playlist folder when one is set: folder f and URI a.mp3 give
              // f/a.mp3; an empty or missing folder uses the URI as is.
              String assetPath = folder != null && !"".equals (folder) ? folder + "/" + itemUri : itemUri;
              task.execute (new AssetFileDescriptor [] {getAssets().openFd (assetPath)});
            }
            catch (IOException ex) {
              ex.printStackTrace();
              metadataTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post (new ShowTrackInfoRunnable (this, infoItem));
              }
            }
          }
          else {
            LocalInfoTask task = new LocalInfoTask (listener);
            metadataTask = task;
            task.execute (new String [] {infoItem.uri});
          }
        }
      }
      else if (handler != null) {
        handler.post (new TrackInfoErrorRunnable (this));
      }
    }
  }

  /**
   * Checks the radio item matching each stored mode before the menu opens, so the menu always
   * reflects the preferences file; an unexpected repeat mode shows as off.
   */
  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    MenuItem menuItem =
        menu.findItem (R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu playlistModeSubMenu =
          menuItem.getSubMenu();
      if (playlistModeSubMenu != null) {
        Playlist.ShuffleMode mode = loadShuffleMode();
        MenuItem modeItem =
            playlistModeSubMenu.findItem (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked (true);
        }
      }
    }
    menuItem =
        menu.findItem (R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu repeatModeSubMenu =
          menuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode mode = loadRepeatMode();
        int modeId;
        switch (mode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            modeId = R.id.repeat_mode_off;
            break;
        } // switch (mode)
        MenuItem modeItem = repeatModeSubMenu.findItem (modeId);
        if (modeItem != null) {
          modeItem.setChecked (true);
        }
      }
    }
    return super.onPrepareOptionsMenu (menu);
  }

  /**
   * The request code is the context-menu group id, so it selects the sound type, and the row comes
   * from the saved pending index. Pending values are cleared for every outcome, including denial
   * and codes handled by the superclass.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode, String [] permissions, int [] grantResults) {
    switch (requestCode) {
      case menu_context_ringtone:
        if (grantResults.length > 0 &&
            grantResults [0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService (pendingStorageRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case menu_context_notification:
        if (grantResults.length > 0 &&
            grantResults [0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService (pendingStorageRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case menu_context_alarm:
        if (grantResults.length > 0 &&
            grantResults [0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService (pendingStorageRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        break;
    }
    pendingStorageRequestType = -1;
    pendingStorageRequestPosition = -1;
  }

  /**
   * On return from the background, an expandable list is refreshed according to the manager's
   * status: an expanded list is expanded again, a saved one is reloaded with the one-day age
   * limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status =
          Audio316482_PlaylistManager.getStatus (Audio316482.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad (24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState (savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated with retained state; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog contents and flags so onCreate can rebuild them; the dialog's scroll
   * offset is read only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState (outState);
    if (trackInfoItem != null) {
      outState.putParcelable (track_getting_info_key, trackInfoItem);
    }
    outState.putString (last_bad_html_key, lastBadHtml);
    outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
          trackInfoView.findViewById (R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString ("TrackInfoTitle", trackInfoTitle);
    outState.putString ("TrackInfoAlbum", trackInfoAlbum);
    outState.putString ("TrackInfoArtist", trackInfoArtist);
    outState.putString ("TrackInfoYear", trackInfoYear);
    outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString ("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean ("NeedRefreshAction", needRefreshAction);
    outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
    outState.putString ("StatusText", statusText);
  }

  /**
   * Binds the audio service once, registers the three receivers, and refreshes the controls.
   * serviceStartRequested blocks a second bind while the first connection is still pending.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerMode (Audio316482.this);
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent =
          new Intent ("com.albelia.dragonballsuper.tonesoffline.audio.action.START", null, this, AudioService.class);
      // Player type 0 is sent with the bind intent, the same value the play button sends.
      intent.putExtra ("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
      bindService (intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only if absent; onStop unregisters it and nulls the
    // field, so start and stop stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter ("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR");
      intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver (audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR");
      intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver (setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver (playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync,
   * releases the service binding and all receivers, and drops cached views so the next start looks
   * them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio316482_PlaylistManager.isSaving (Audio316482.this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel (true);
      cacheSyncTask = null;
    }
    // A bind still waiting for its connection, or one whose service disconnected, is released
    // too.
    if (serviceBound || serviceStartRequested) {
      unbindService (audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver (audioServiceReceiver);
      audioServiceReceiver = null;
    } // if (audioServiceReceiver != null)
    if (setRingtoneReceiver != null) {
      unregisterReceiver (setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver (playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The title view and seek bar are cleared because refreshPlaybackUi and playTrackAt rely on
    // finding them afresh.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Receives the toolbar colours: a swatch colour other than -1 paints the control bar background,
   * and the icon colour goes to applyThemeColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady (final int swatchColor, int iconColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout controlBarLayout =
          (LinearLayout) findViewById (R.id.music_controls);
      if (controlBarLayout != null) {
        controlBarLayout.setBackgroundColor (toolbarSwatchColor);
      }
    } // if (swatchColor != -1)
    applyThemeColors (iconColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView (R.layout.audio_main);
  }

  /**
   * Listens for the result of setting a sound; both the success and the error action are accepted
   * without further handling.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive (Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET".equals (intentAction)) {
      }
      else if ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR".equals (intentAction)) {
      }
    }
  }

  /**
   * Takes in the playlist manager's results. A loaded or expanded list replaces `playlist`, gets
   * the stored modes, is synced to the service and shown; a list that could not be loaded is
   * rebuilt from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive (Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals (intentAction)) {
        // Computed before `playlist` is replaced, so it compares the service's list with the list
        // the screen showed until now.
        boolean matchContinuePlaying =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameTracks (playlist));
        Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
        Playlist updatedList =
            Audio316482_PlaylistManager.getCurrentPlaylist();
        if (updatedList != null) {
          // The stored modes override those carried in the loaded file, so the user's latest
          // choice wins.
          playlist = updatedList;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist (playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator (loadShuffleMode());
          updateRepeatIndicator (loadRepeatMode());
          // Writes the list back to its file after loading so the saved copy matches what is
          // shown.
          savePlaylist();
          if (matchContinuePlaying) {
            audioService.setPlaylist (playlist);
            audioService.playAttempts = 0;
          }
          refreshPlaybackUi();
          // A service paused on this list gets the blinking time, as after a Paused broadcast.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        } // if (updatedList != null)
      }
      else if ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals (intentAction)) {
        // With no usable saved list, the playlist is built again from the resource arrays.
        expandPlaylist();
      }
      else if ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals (intentAction)) {
        boolean matchContinuePlaying =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameTracks (playlist));
        Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
        Playlist updatedList =
            Audio316482_PlaylistManager.getCurrentPlaylist();
        if (updatedList != null) {
          playlist = updatedList;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist (playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator (loadShuffleMode());
          updateRepeatIndicator (loadRepeatMode());
          // No save is requested here because the expand request already asked the service to save
          // after expanding.
          if (matchContinuePlaying) {
            audioService.setPlaylist (playlist);
            audioService.playAttempts = 0;
          }
        } // if (updatedList != null)
        hideRefreshAction();
      }
      else if ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals (intentAction)) {
      }
      else if ("com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.ERROR"
          .equals (intentAction)) {
        // The status extra must be a PlaylistStatus constant name; only an expansion error changes
        // the screen, by stopping the refresh spinner.
        String statusStrVal =
            intent.getStringExtra ("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS");
        if (statusStrVal != null) {
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf (statusStrVal);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          } // switch (playlistStatus)
        } // if (statusStrVal != null)
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive (Context context, Intent intent) {
    }
  }

  /**
   * Applies the service's broadcasts to the controls, but only while the service is playing this
   * screen's tracks; broadcasts about another list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive (Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED".equals (intentAction)) {
          // The state extra must name an AudioService.PlaybackState constant, since valueOf parses
          // it.
          String playbackStateName =
              intent.getStringExtra ("com.albelia.dragonballsuper.tonesoffline.extra.STATE");
          int playerType =
              intent.getIntExtra ("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState playbackState =
              AudioService.PlaybackState.valueOf (playbackStateName);
          switch (playbackState) {
            // Stopped resets the seek bar and time, shows the play button, stops the blinking with
            // the time left visible, and clears the title unless it already shows no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) Audio316482.this.findViewById (R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress (0);
              }
              setCurrentTimeText ("0:00");
              updatePlayPauseButtons (false);  // stopped
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility (View.VISIBLE);
                }
              }
              if (statusText != null &&
                  !statusText.equals (getString (R.string.no_track))) {
                String text = "";
                setTrackTitle (text);
              }
              break;
            // Preparing shows the new title and the pause button and resets the position to zero
            // before playback begins.
            case Preparing:
              if (audioService != null) {
                String trackTitle =
                    audioService.getNowPlayingText();
                setTrackTitle (trackTitle);
              }
              updatePlayPauseButtons (true); // play on
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility (View.VISIBLE);
                }
              }
              if (seekBar != null) {
                seekBar.setProgress (0);
              }
              setCurrentTimeText ("0:00");
              break;
            case Playing:
              refreshPlaybackUi();
              updatePlayPauseButtons (true); // play on
              if (blinkTimer != null) {
                if (currentTimeView != null) {
                  blinkTimer.stop();
                  currentTimeView.setVisibility (View.VISIBLE);
                }
              }
              break;
            // Paused starts the blinking time; the other states stop it and leave the label
            // visible.
            case Paused:
              updatePlayPauseButtons (false);  // paused
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            default:
              break;
          }
          // Redraws the rows so each one reflects the new playback state.
          RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
          if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
          }
        }
        else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED".equals (intentAction)) {
          if (seekBar != null) {
            int position =
                intent.getIntExtra ("com.albelia.dragonballsuper.tonesoffline.extra.SEEK_POSITION", 0);
            seekBar.setProgress (position);
            setCurrentTimeText (TimeFormat.format (position));
          }
        }
        else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (intentAction)) {
          // An empty text becomes no_track; when the service is stopped and the title shows
          // something else, the title is cleared instead, matching the Stopped handling.
          String nowPlayingStatus =
              intent
                  .getStringExtra (
                      "com.albelia.dragonballsuper.tonesoffline.extra.NOW_PLAYING_TEXT");
          if (nowPlayingStatus == null ||
              nowPlayingStatus.length() == 0) {
            nowPlayingStatus =
                getString (R.string.no_track);
          }
          else {
            if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null &&
                  !statusText.equals (getString (R.string.no_track))) {
                nowPlayingStatus = "";
              }
            }
          }
          setTrackTitle (nowPlayingStatus);
        }
        else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED".equals (intentAction)) {
        }
        else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR".equals (intentAction)) {
          String errorMessage =
              intent
                  .getStringExtra (
                      "com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle (errorMessage);
          }
        }
      } // if (isPlayingCurrentPlaylist()
    }
  }

  /**
   * Reconciles cache entries with the playlist and playback in the background, then redraws the
   * list in onPostExecute only if anything changed; doInBackground always returns a Boolean. The
   * task reads the activity's fields through `activity`, which must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask <Object, Object, Object> {
    Audio316482 activity;

    @Override
    protected final Object doInBackground (Object... objects) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean keepDownloadedFiles =
            CacheSettings.isCachingEnabled();
        boolean autoDownload =
            CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean foundCurrent =
              activity.playlist.hasSameTracks (activity.audioService.getPlaylist());
          AudioItem currentAudioItem =
              foundCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int listSize = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every step, so onStop's cancel ends it between items.
          for (int i = 0; i < listSize && !isCancelled(); i++) {
            AudioItem audioItem =
                activity.playlist.getItem (i);
            if (audioItem != null) {
              String audioItemUri = audioItem.uri;
              boolean isCurrentItem = audioItem.matches (currentAudioItem);
              if (activity.audioCacheService.hasItem (audioItemUri)) {
                CacheItem cacheItem =
                    activity.audioCacheService.getItem (audioItemUri);
                // A flagged entry is unflagged unless caching is enabled and its file still exists
                // on disk.
                if (cacheItem.flagged &&
                    !(keepDownloadedFiles && activity.cachedFileExists (audioItemUri))) {
                  activity.audioCacheService.setFlagged (audioItemUri, false);
                  changed = true;
                }
                CacheItem.CacheState status =
                    cacheItem.state;
                // With auto download on, queued entries for cacheable, non-live tracks are
                // downloaded; otherwise an entry marked playing or streaming that is not the
                // service's current track is set back to stopped.
                if (autoDownload &&
                    status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() &&
                      !audioItem.type.isLiveStream()) { // not live stream
                    activity.audioCacheService.download (audioItem.uri, false, false);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.STREAMING) &&
                    (!foundCurrent || !isCurrentItem)) {
                  activity.audioCacheService.setStatus (audioItemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              } // if (hasItem)
              // The current track gets streaming or playing depending on whether the service
              // streams it, or paused when the service is paused.
              if (foundCurrent && isCurrentItem) { // matched current track
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus (audioItemUri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else { // local file
                    activity.audioCacheService.setStatus (audioItemUri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus (audioItemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            } // if (audioItem != null)
          } // for loop
        }
        else {
          // Without a service only the flag cleanup is done, as no track can be current.
          int itemCount = activity.playlist.size();
          changed = false;
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem =
                activity.playlist.getItem (i);
            if (audioItem != null) {
              String audioItemUri = audioItem.uri;
              if (activity.audioCacheService.hasItem (audioItemUri) &&
                  activity.audioCacheService.getItem (audioItemUri).flagged &&
                  !(keepDownloadedFiles && activity.cachedFileExists (audioItemUri))) {
                activity.audioCacheService.setFlagged (audioItemUri, false);
                changed = true;
              }
            } // if (audioItem != null)
          } // for loop
        }
      } // if (playlist != null && audioCacheService != null)
      else {
        changed = false;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute (Object result) {
      // A cancelled task leaves the list as it is even if entries were changed.
      Boolean changed = (Boolean) result;
      if (!isCancelled()) {
        if (changed && activity.recyclerView != null) {
          RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
          if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
          }
        }
      } // if (!isCancelled())
    }
  }

}
