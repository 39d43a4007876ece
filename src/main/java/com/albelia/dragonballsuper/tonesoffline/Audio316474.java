/*
 * Runs the audio player screen. It lists tracks in a RecyclerView with transport controls, a seek
 * bar and time labels, and drives playback by sending action intents to a bound AudioService. A
 * non-expandable playlist is built straight from resource arrays; an expandable one is loaded,
 * expanded and saved by the Audio316474_PlaylistManager service, whose broadcasts hand the result
 * back. Shuffle and repeat modes live in shared preferences, and the playlist object is shared
 * with the service when their tracks match. Binding and the three broadcast receivers are set up
 * in onStart and torn down in onStop. A long-press menu sets a track as a ringtone, notification
 * or alarm sound after permission steps, shares it, manages its cache entry or opens a track-info
 * dialog filled by background metadata tasks.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.Manifest;
import android.app.AlarmManager;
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

public class Audio316474 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The playlist this screen shows. The field is replaced outright when the service already
     * holds one with the same tracks, and when the manager broadcasts a loaded or expanded list;
     * the adapter and the service are then pointed at the new object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Both flags are cleared together in onStop. playTrack also sets serviceStartRequested when it
     * has to bind because no connection exists yet, and serviceBound turns true only inside
     * onServiceConnected.
     */
    private boolean serviceStartRequested = false;
    private boolean serviceBound = false;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Each of these four private flags gates one context-menu entry, both when the menu is built
     * and again when the entry is selected. All start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, track 0 is started once the service connects or once updatePlaylistAdapter runs
     * with a service present, and the flag is then cleared; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    boolean showingTrackInfo;
    /**
     * The refresh item captured in onCreateOptionsMenu. It is null before the menu is built and
     * when the refresh entry was removed; showRefreshAction and hideRefreshAction swap its action
     * view.
     */
    private MenuItem refreshMenuItem;
    private boolean showShareAction = true;
    private AudioService audioService;
    /**
     * Tints for the controls: the active colour goes on play, pause, prev, next and the text, and
     * the inactive one on the shuffle and repeat indicators in their off state. applyThemeColors
     * overwrites both.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * -1 means no ringtone request is pending. permissionRequestCode holds the request code 1 to
     * 3, and permissionRequestPosition holds the playlist position.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    private View trackInfoView;
    private Toast toast = null;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it later. It is saved and restored across recreation and cleared by hideRefreshAction.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is set only when the playlist is expandable
     * and is carried through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The last text written to the title line. It is kept even when the view is missing, written
     * back in onCreate from the saved state, and compared with the no-track string when playback
     * stops.
     */
    private String statusText;
    /**
     * The running metadata lookup, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed. pendingTrackInfoItem names the track the lookup is for and is
     * parcelled into the saved state.
     */
    MetadataTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * The vertical scroll offset of the info dialog's text. onSaveInstanceState reads it from the
     * open dialog, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Picked once per instance, because onCreate replaces it only while it is still -1. It is
     * passed to AppFormatter when the app name is put into share text.
     */
    int themeColorIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Dialog
     * and info results are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Compared with a live stream's uri by hasNewHtml: a different value makes the info dialog
     * fetch remote metadata. It is written to and read from the saved state under its bundle key.
     */
    volatile String lastHtml;
    private int toolbarColor;
    private int lastRotation = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object. Once the field is set, the
            // seek bar, the blink state and the playlists are brought in line with the player.
            Audio316474.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio316474.this.serviceBound = true;
            Audio316474.this.updateSeekBar();
            if (Audio316474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio316474.this.startBlinking();
            }

            // The playlists are reconciled. If the service holds the same tracks, the activity
            // adopts the service's object, so both share one current index and state. If the
            // service holds no playlist or an empty one, it receives the activity's playlist. A
            // service playlist with different tracks is left alone.
            if (Audio316474.this.playlist != null && Audio316474.this.audioService != null) {
                Playlist servicePlaylist = Audio316474.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio316474.this.playlist.hasSameTracks(servicePlaylist)) {
                        Audio316474.this.playlist = servicePlaylist;
                        // playAttempts is reset and autoplay is switched off, as at the other
                        // points in this class that hand a playlist to the service.
                        Audio316474.this.audioService.playAttempts = 0;
                        Audio316474.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio316474.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio316474.this.audioService.setPlaylist(Audio316474.this.playlist);
                    Audio316474.this.audioService.playAttempts = 0;
                    Audio316474.this.audioService.setAutoPlay(false);
                }

                // A refresh requested before the connection existed is carried out now by starting
                // the first track.
                if (Audio316474.this.pendingRefresh) {
                    Audio316474.this.playTrack(0);
                    Audio316474.this.pendingRefresh = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored modes once the service is
            // known.
            Audio316474.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy sets it to null.
            Audio316474.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHandle cacheHolder;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As soon as the cache service connects, it is switched to the cache file named for
            // this screen.
            Audio316474.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio316474.this.cacheServiceBound = true;
            Audio316474.this.audioCacheService.switchCache("Audio316474_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio316474.this.cacheServiceBound = false;
            Audio316474.this.cacheHolder = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio316474.this.currentTimeView != null) {
                if (Audio316474.this.blinkVisible) {
                    Audio316474.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio316474.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after each tick, so the label alternates between VISIBLE and
                // INVISIBLE. INVISIBLE keeps the label's space, so the row does not shift.
                Audio316474.this.blinkVisible = !Audio316474.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service about once a second while it plays. Each run writes the position to the
     * seek bar and the time label, then reposts itself on the seek bar only if playback continues,
     * so a pause or a stop ends the loop. The runnable does nothing once the service reference or
     * the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio316474.this.audioService != null) {
                if (Audio316474.this.seekBar != null) {
                    int position = Audio316474.this.audioService.getCurrentPosition();
                    // A position of -1 means the player has none. SeekBar clamps the value to its
                    // minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio316474.this.seekBar.setProgress(position);
                        Audio316474.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio316474.this.seekBar.setProgress(position);
                        Audio316474.this.setCurrentTimeText("0:00");
                    }

                    if (Audio316474.this.audioService.isPlaying()) {
                        Audio316474.this.seekBar.postDelayed(Audio316474.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns audio_event: the type name lower-cased with an _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio316474_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Overridden with an empty body, so the base class's handling of this hint never runs for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio316474_activity_title);
        // The controls are inflated from a ViewStub. With View.NO_ID the inflated root keeps the
        // id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold views, so each view is looked up only while its field
        // is null. Every control routes its click to onClick on this activity.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager. The same manager is read later to save the
        // first visible row and to scroll back to it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1, so only the first onCreate of this instance picks a swatch.
        if (this.themeColorIndex == -1) {
            this.themeColorIndex = AppFormatter.getRandomSwatchIndex(this);
        }

        boolean trackInfoPending;
        // The track-info state is restored from the bundle. trackInfoPending becomes true when a
        // lookup was in flight or the info dialog was open, and a true value makes loadPlaylist
        // accept a saved copy of any age.
        if (bundle != null) {
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text goes straight back into the title view, before the service
            // reports anything.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.pendingRefresh = false;
        // When the manager is neither loading nor expanding, the playlist source is chosen here.
        // An expandable playlist is requested from the manager service and arrives later by
        // broadcast. Otherwise one is built at once from four parallel resource arrays.
        if (!Audio316474_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio316474_track_types, R.array.Audio316474_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist younger than one day is reused unless track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // The non-expandable list takes its shuffle and repeat modes from the stored
                // preferences and names this class as its owner. updatePlaylistAdapter then
                // attaches it to the list view.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio316474/playlist_797497_245788_316474";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio316474_track_files,
                        R.array.Audio316474_track_titles, R.array.Audio316474_track_descriptions,
                        R.array.Audio316474_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistAdapter();
            }
        } else {
            // While the manager is busy, nothing is loaded here; its broadcast supplies the
            // playlist later. Without saved state, the expandable and refresh flags are
            // recomputed, and a running expansion brings up the spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio316474_track_types, R.array.Audio316474_track_files);
            }

            if (Audio316474_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch colour is known yet, so the icon colour comes from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the control bar's colour unchanged. The foreground is passed
        // on, where -1 again means the colour comes from the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    /**
     * Sets the tints for the transport controls and text. A color of -1 takes the primary colour
     * of the toolbar theme, and the previous value is kept when that attribute resolves to 0; any
     * other value is used directly. The shuffle and repeat indicators get a secondary colour
     * computed from the theme and the active colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeIconColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, themeId));
            }
        } else {
            this.activeIconColor = color;
        }

        // The inactive tint starts equal to the active one, so without a toolbar theme the
        // indicators match the other controls.
        this.inactiveIconColor = this.activeIconColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveIconColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, themeId), this.activeIconColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeIconColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeIconColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created by id: 2 is the track-info sheet and 3 the indeterminate
        // progress shown while metadata is fetched. Any other id goes to the base class.
        switch (id) {
            case 2:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing the sheet clear showingTrackInfo, so the saved
                        // state no longer reports the dialog as open.
                        Audio316474.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio316474.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and forgets which track it was for.
                        // removeDialog also drops the cached dialog, so the next showDialog(3)
                        // builds a new one.
                        if (Audio316474.this.trackInfoTask != null) {
                            Audio316474.this.trackInfoTask.cancel(true);
                            Audio316474.this.trackInfoTask = null;
                            Audio316474.this.pendingTrackInfoItem = null;
                            Audio316474.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field hides its heading, divider and text together (GONE) when it is
        // null or empty, so no heading appears without a value. The title row instead falls back
        // to a no-title string.
        if (id == 2) {
            // The views are filled only while showingTrackInfo is set and the inflated view
            // exists; otherwise the sheet keeps whatever it showed before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after layout has
                        // measured the text; before that, the scroll view has no content height to
                        // scroll into.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio316474.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup itself, so each showDialog(3) begins a new one
            // for pendingTrackInfoItem. With no pending item, an error runnable is posted instead.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, remote metadata is fetched only when hasNewHtml reports that
                // the uri differs from lastHtml. Otherwise the sheet opens at once with the empty
                // metadata marker.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio316474_MetadataLoadListener(this, item));
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, MetadataInfo.empty());
                    }
                } else {
                    // File tracks use a callback task. Assets are opened as a file descriptor
                    // under the playlist folder when one is set: folder tones and uri a.mp3 give
                    // tones/a.mp3. Any other uri goes to LocalInfoTask.
                    this.pendingTrackInfoItem = item;
                    InfoCallback callback = new Audio316474_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable built with the item is posted instead of running the task.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio316474_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        this.trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio316474_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts it with a play
                // action that carries the current index (0 without a playlist) and player type 0.
                // Nothing happens until the service reference exists.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playAttempts = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop only send the matching action intent to the service; the
                    // buttons and the seek bar change later, when the state broadcast arrives.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it holds this same track list.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback; with no playlist, a toast appears.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles on the stored preference rather than on the playlist object, and
                // each press persists the new mode and toasts it.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each press stores the
                // next mode, updates the icon and toasts it.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other position goes to playTrack, which also checks
        // that the adapter has an item there.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu items carry the entry kind in the group id and the playlist position in the item
        // id, and onContextItemSelected decodes both. Track info (group 6) appears only when an
        // item exists at the position. Ringtone (1) also needs telephony, and groups 2, 3 and 4
        // add notification sound, alarm sound and share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Dispatches on the group id and uses the item id as the playlist position. An item id of
        // -1 or an unlisted group goes to the base class. Every listed group counts as handled,
        // even when its own checks fail.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Groups 1 to 3 need system-settings write access first. Without it, the
                        // code and position are parked and the user is sent to the settings page,
                        // and onActivityResult resumes the request from there.
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(1, itemId);
                            break;
                        }
                        this.handleWriteSettingsRequest(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(2, itemId);
                            break;
                        }
                        this.handleWriteSettingsRequest(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleRingtoneRequest(3, itemId);
                            break;
                        }
                        this.handleWriteSettingsRequest(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        // Sharing a row sends the row's label through a plain-text ACTION_SEND
                        // intent. A missing playlist or item shows an error toast and sends
                        // nothing.
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String label = this.getTrackLabel(item);
                                String text = label.length() == 0
                                        ? this.getString(R.string.listening_to, AppFormatter.formatAppName(this, this.themeColorIndex))
                                        : label;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info only remembers the item and shows the progress dialog; the
                    // dialog's preparation starts the lookup.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Groups 11 and 12 download a cacheable track that is not a live stream. The
                    // download goes through the bound cache service when there is one, or else
                    // through a DOWNLOAD intent. Group 11 asks for autoplay and group 12 does not.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", item.uri);
                            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the selected track, exactly like a row tap.
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the service holds the same tracks and
                    // this row is the current index, so another row's menu cannot stop the track
                    // that is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playAttempts = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playAttempts = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Group 18 rewinds. For the current row of the shared list, the player seeks
                    // to 0 and the cache's stored progress for the uri is zeroed. For other rows,
                    // only the cache progress is zeroed, which needs the cache service. The list
                    // is redrawn only when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playAttempts = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the track's cached file, directly through the cache service
                    // or through a DELETE intent when the service is not bound.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction false, the share entry is removed from the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists. Its reference is kept for the
        // spinner, and a spinner requested before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The metadata task is cancelled after the base teardown, and the pending item and the
        // service reference are dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        // A paused track leaves the blinker running; its ticks would hold this activity.
        this.blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves the scroll row and playback state, then asks the manager to
            // rebuild the playlist and shows the spinner.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they are left unhandled and go
                // to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // Share builds its text from the service when the service has a prepared track:
                // the listening-to string around the now-playing text, which is skipped when empty
                // or equal to the no-track string, plus the uri when the item allows sharing it.
                // Without a prepared player, the local current item's label is used. Empty text
                // falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getTrackLabel(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppFormatter.formatAppName(this, this.themeColorIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode without a toast and leave handled false, so
                // the base class also receives the item.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private String getTrackLabel(AudioItem item) {
        // Builds a label with only the non-empty parts: title Intro, artist Band and year 1999
        // give Intro (Band, 1999), and with no parts the title stands alone. A space and the uri
        // follow when the item allows sharing it. Without a title the uri alone is used, and a
        // null item gives an empty label. The result is always formatted through the listening-to
        // string.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    label = details + ")";
                }

                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        return this.getString(R.string.listening_to, label);
    }

    @Override
    protected void onPause() {
        // The scroll row and playback state are saved every time the screen leaves the foreground.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from handleRingtoneRequest and map to the RingtoneManager
        // types ringtone, notification and alarm. permissionRequestPosition holds the playlist
        // position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared whatever the outcome, also for codes handed to the base
        // class.
        this.permissionRequestCode = -1;
        this.permissionRequestPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back from being stopped, an expandable playlist is refreshed
        // according to the manager's status. EXPANDED starts a new expansion, and SAVED reloads
        // the saved copy if it is under a day old; other states leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio316474_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves every key onCreate reads back. The scroll offset is read from the dialog and
        // written only while the sheet is showing; otherwise onCreate falls back to 0.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // serviceStartRequested blocks a second bind between bindService and onServiceConnected.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers listen for service state, ringtone results and playlist manager
        // results. Each is created and registered only while its field is null, and onStop
        // unregisters it and sets the field to null, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed at once. It is disabled when there is no service or when the
        // service holds another track list.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio316474_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too.
        if (this.serviceBound || this.serviceStartRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped, so they are looked up again after a restart. Hiding the
        // spinner also clears progressPending.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON playlist and accept a copy no older than
        // maxAgeMillis; 0 is passed while track info is being restored. PlaylistManagerReceiver
        // handles the loaded and not-loaded broadcasts, the latter by expanding.
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.action.LOAD", null, this, Audio316474_PlaylistManager.class);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", "Audio316474_playlist.json");
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        // Called with lookup results. The task state is cleared at once; the rest runs on the main
        // thread, where it closes the progress dialog, fills the fields for dialog 2 and shows it.
        // Artist, album and year are always blanked here, and the description comes from the item.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio316474.this.removeDialog(3);
                    // Metadata is checked against the empty marker by reference. Real metadata
                    // gives the item title with the live song title two lines below it, when there
                    // is one, and five status lines.
                    if (info != null && info != MetadataInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio316474.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio316474.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline string and any other value the online
                        // one; the listener, peak, maximum and bitrate figures follow, each on its
                        // own line.
                        Audio316474.this.trackInfoShoutcast = new StringBuilder()
                                .append(info.status != 0
                                        ? Audio316474.this.getString(R.string.metadata_status_online)
                                        : Audio316474.this.getString(R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(Audio316474.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(lineSeparator)
                                .append(Audio316474.this.getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(lineSeparator)
                                .append(Audio316474.this.getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(lineSeparator)
                                .append(Audio316474.this.getString(R.string.metadata_bitrate,
                                        info.bitrate))
                                .toString();
                    } else {
                        Audio316474.this.trackInfoTitle = item.title;
                        Audio316474.this.trackInfoShoutcast = "";
                    }

                    Audio316474.this.trackInfoArtist = "";
                    Audio316474.this.trackInfoAlbum = "";
                    Audio316474.this.trackInfoYear = "";
                    Audio316474.this.trackInfoDescription = item.description;
                    Audio316474.this.trackInfoScrollY = 0;
                    Audio316474.this.showingTrackInfo = true;
                    Audio316474.this.showDialog(2);
                    Audio316474.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String uri) {
        // True for a non-null uri that differs from lastHtml. A null uri gives false, so no remote
        // lookup starts for it.
        return uri != null && !uri.equals(this.lastHtml);
    }

    private static boolean isCachedFileOnDisk(Audio316474 activity, String uri) {
        // True only when the cache service is bound, the uri is non-empty and the path the service
        // maps it to exists as a file.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    private void handleRingtoneRequest(int requestCode, int position) {
        // Parks the request, then checks the external-storage write permission. If it is granted,
        // the sound is set at once and the request is cleared. If not, the user either gets an
        // explanation first (when Android reports a rationale should be shown) and the request on
        // OK, or the request straight away; the answer returns to onRequestPermissionsResult under
        // the same code.
        this.permissionRequestCode = requestCode;
        this.permissionRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Declining or cancelling clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio316474.this.permissionRequestCode = -1;
                                Audio316474.this.permissionRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio316474.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio316474.this.permissionRequestCode);
                                break;
                            default:
                                Audio316474.this.permissionRequestCode = -1;
                                Audio316474.this.permissionRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio316474.this.permissionRequestCode = -1;
                        Audio316474.this.permissionRequestPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestPosition = -1;
        }
    }

    private void handleWriteSettingsRequest(int requestCode, int position) {
        // Explains why system-settings write access is needed. On OK, the system page for this
        // package opens with request code 50, and onActivityResult resumes the parked request. The
        // negative button, any other button and cancelling all clear it.
        this.permissionRequestCode = requestCode;
        this.permissionRequestPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio316474.this.permissionRequestCode = -1;
                        Audio316474.this.permissionRequestPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.albelia.dragonballsuper.tonesoffline"));
                        Audio316474.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio316474.this.permissionRequestCode = -1;
                        Audio316474.this.permissionRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio316474.this.permissionRequestCode = -1;
                Audio316474.this.permissionRequestPosition = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant.
        // Dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings page. If the access is now held and a request
        // is parked, it goes on to the storage-permission step; if not, the parked request is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestPosition != -1) {
                    this.handleRingtoneRequest(this.permissionRequestCode, this.permissionRequestPosition);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitle(String text) {
        // The text is stored in statusText even when the view is missing, so it still reaches the
        // saved state.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is found lazily; when the layout has no such view, the call does nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup for the total-time label as for the current-time one.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrack(int position) {
        // The playlist's current index moves first. Playback starts only if the adapter has an
        // item at the position and the service reference exists. The same play intent starts the
        // service and, when there is no connection yet, is reused to bind it; with a connection,
        // the seek bar is refreshed straight away.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playAttempts = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the title view makes updateSeekBar look it up again and write the
            // now-playing text, once the player is prepared.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Hands the manager a template playlist with this screen's path, modes and owner through
        // its static setter, plus the four resource array ids. The manager is asked to expand the
        // list and save it to the JSON file. The spinner stays until PLAYLIST_EXPANDED or an
        // expansion error arrives.
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio316474_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio316474/playlist_797497_245788_316474";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio316474_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316474_track_files);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316474_track_titles);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316474_track_descriptions);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316474_track_types);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", "Audio316474_playlist.json");
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    void updateSeekBar() {
        // The seek bar is always looked up again. When the service holds this list, the bar is
        // enabled. For a prepared player, the maximum becomes the duration, both times are written
        // (-1 shows as 0:00), and the once-a-second updater is posted if playing. A seek listener
        // is installed and the play and pause buttons are updated. Otherwise the bar is disabled.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Changes made from code are ignored. A drag seeks only while the service
                        // holds this list, but the time label follows the drag either way.
                        if (fromUser && Audio316474.this.audioService != null) {
                            if (Audio316474.this.isPlayingCurrentPlaylist()) {
                                Audio316474.this.audioService.seekTo(progress);
                            }

                            Audio316474.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible, so a stop during an off phase of the blink does not leave
        // it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshAction() {
        // Swaps the refresh item's view for a progress layout. Before the menu exists, the request
        // is only recorded in progressPending, for onCreateOptionsMenu to act on.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    void hideRefreshAction() {
        // Restores the plain refresh icon by clearing the action view, and drops any recorded
        // request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressPending = false;
    }

    private boolean hasTelephony() {
        // A phone type of PHONE_TYPE_NONE marks a device with no voice radio; for such a device
        // the ringtone entry is hidden and setRingtoneFromTrack refuses TYPE_RINGTONE.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromTrack(int position, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid position. Live streams are
        // refused, and TYPE_RINGTONE also needs telephony. SetRingtoneService reports back
        // with RINGTONE_SET or ERROR.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        // Only these three types are valid, and every caller passes one of them; anything else
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the
        // check passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showToast(String text) {
        // One Toast is reused, so rapid mode changes replace its message instead of queuing new
        // toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this list's tracks.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and holds a playlist with the same tracks, whatever its
        // playback state.
        return this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the mode on the local playlist and reshuffles it on SHUFFLE. The service's playlist
        // is reshuffled only when its order differs from the local one, so a single shared object
        // is not shuffled twice. The mode is stored under PLAYLIST_MODE with commit, which writes
        // synchronously, and a non-empty message is toasted.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat reaches the service through its setter and the local list through its field. The
        // mode is stored under REPEAT_MODE, and a non-empty message is toasted.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference decides, with SEQUENTIAL when nothing is stored. valueOf never
        // returns null, so the fallbacks below apply only when no preferences object comes back.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it active. Every other mode resets the
        // plain shuffle icon and tints it inactive.
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
        // the repeat icon active. In ALL_TRACKS, the second setColorFilter replaces the first, so
        // the active tint is what shows.
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as for shuffle: the stored REPEAT_MODE decides, with OFF when nothing is
        // stored.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void savePlaylist() {
        // Passes the current playlist to the manager through its static setter and asks it to
        // write the JSON file. The PLAYLIST_SAVED reply needs no handling here.
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.action.SAVE", null, this, Audio316474_PlaylistManager.class);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", "Audio316474_playlist.json");
        Audio316474_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaylistState() {
        // Written to this activity's own preferences: the first fully visible row, or 0 when the
        // layout manager reports -1 because no row is fully visible. With a playlist, its
        // playerState name and current index are written too. updatePlaylistAdapter scrolls back
        // to listIndex.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service holds a different object, the new list is handed over only if
                // its tracks match the service's; with a different track list, the method returns
                // without touching the service.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // player reports. Otherwise that item is looked up in the new list, first by
                    // equality and then by uri, giving -1 when it is not found. An invalid index
                    // leaves the new list's own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state before the service switches to it.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist yet, which then simply receives the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playAttempts = 0;
        }
    }

    private void updatePlaylistAdapter() {
        // The adapter is created on first use, with this activity as the click and context-menu
        // listener; later calls only swap its playlist. The saved scroll row is restored
        // afterwards. A pending refresh starts track 0 if the player is stopped, or paused on
        // another list, and is then cleared.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio316474));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.hasSameTracks(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager service. LOADED and EXPANDED both adopt the manager's playlist,
         * reapply the stored repeat and shuffle modes, sync it with the service and refresh the
         * list and icons. LOADED also saves the list back and resumes the blink for a paused
         * track. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING removes
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the field is replaced. It turns false when there
                // is no service, or when the service holds tracks different from the previous
                // list.
                if (Audio316474.this.audioService == null
                        || Audio316474.this.audioService.getPlaylist() != null
                        && !Audio316474.this.audioService.getPlaylist().hasSameTracks(Audio316474.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio316474.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio316474.this.getShuffleMode();
                Playlist loaded = Audio316474_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio316474.this.playlist = loaded;
                    Audio316474.this.playlist.repeatMode = repeatMode;
                    Audio316474.this.playlist.shuffleMode = shuffleMode;
                    Audio316474.this.syncServicePlaylist(Audio316474.this.playlist);
                    Audio316474.this.updatePlaylistAdapter();
                    Audio316474.this.updateIndicators();
                    Audio316474.this.savePlaylist();
                    // When true, the service is pointed at the new list again after
                    // syncServicePlaylist. This also covers a service whose tracks matched the
                    // previous list but not the new one, which the sync step skips.
                    if (updateService) {
                        Audio316474.this.audioService.setPlaylist(Audio316474.this.playlist);
                        Audio316474.this.audioService.playAttempts = 0;
                    }

                    Audio316474.this.updateSeekBar();
                    if (Audio316474.this.audioService != null && Audio316474.this.isPlayingCurrentPlaylist()
                            && Audio316474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio316474.this.startBlinking();
                    }
                }
            } else if ("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio316474.this.expandPlaylist();
            } else if ("com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio316474.this.audioService == null
                        || Audio316474.this.audioService.getPlaylist() != null
                        && !Audio316474.this.audioService.getPlaylist().hasSameTracks(Audio316474.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio316474.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio316474.this.getShuffleMode();
                Playlist expanded = Audio316474_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio316474.this.playlist = expanded;
                    Audio316474.this.playlist.repeatMode = repeatMode;
                    Audio316474.this.playlist.shuffleMode = shuffleMode;
                    Audio316474.this.syncServicePlaylist(Audio316474.this.playlist);
                    Audio316474.this.updatePlaylistAdapter();
                    Audio316474.this.updateIndicators();
                    if (updateService) {
                        Audio316474.this.audioService.setPlaylist(Audio316474.this.playlist);
                        Audio316474.this.audioService.playAttempts = 0;
                    }
                }

                // The spinner is cleared even when the manager returned no playlist.
                Audio316474.this.hideRefreshAction();
            } else if (!"com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast carrying a status is inspected, and of its statuses only
                // ERROR_EXPANDING changes anything.
                String status = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio316474.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list's tracks, so a player
            // running another playlist leaves these controls alone.
            if (Audio316474.this.isPlayingCurrentPlaylist()) {
                if ("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.STATE");
                    intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
                    // Preparing writes the now-playing title, shows pause, stops the blink and
                    // resets the time to 0:00. Stopped resets the bar, shows play and blanks the
                    // title unless it is the no-track text. Playing reloads the seek bar, and
                    // Paused shows play and starts the blinking time. Every state change redraws
                    // the list.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio316474.this.audioService != null) {
                                Audio316474.this.setTrackTitle(Audio316474.this.audioService.getNowPlayingText());
                            }
                            Audio316474.this.updatePlayPauseButtons(true);
                            Audio316474.this.stopBlinking();
                            if (Audio316474.this.seekBar != null) {
                                Audio316474.this.seekBar.setProgress(0);
                            }
                            Audio316474.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio316474.this.resetSeekBar();
                            Audio316474.this.updatePlayPauseButtons(false);
                            Audio316474.this.stopBlinking();
                            if (Audio316474.this.statusText != null
                                    && !Audio316474.this.statusText.equals(Audio316474.this.getString(R.string.no_track))) {
                                Audio316474.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio316474.this.updateSeekBar();
                            Audio316474.this.updatePlayPauseButtons(true);
                            Audio316474.this.stopBlinking();
                            break;
                        case Paused:
                            Audio316474.this.updatePlayPauseButtons(false);
                            Audio316474.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio316474.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The reported position moves the bar and the label directly; it is read with
                    // a default of 0 when the extra is missing.
                    if (Audio316474.this.seekBar != null) {
                        int position = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.extra.SEEK_POSITION", 0);
                        Audio316474.this.seekBar.setProgress(position);
                        Audio316474.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty one is
                    // blanked while the player is stopped, unless the title already shows the
                    // no-track string.
                    if (text != null && text.length() != 0) {
                        if (Audio316474.this.audioService != null
                                && Audio316474.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio316474.this.statusText != null
                                && !Audio316474.this.statusText.equals(Audio316474.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio316474.this.getString(R.string.no_track);
                    }
                    Audio316474.this.setTrackTitle(text);
                } else if (!"com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs nothing here; ERROR writes its message, when there is
                    // one, into the title line.
                    String errorMessage = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio316474.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio316474 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.hasSameTracks(this.activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty(); the
                    // status writes below also require isCurrent, so they do not depend on that
                    // match alone.
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged && !(cacheEnabled && isCachedFileOnDisk(this.activity, uri))) {
                                    this.activity.audioCacheService.setFlagged(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the track the player is on gets a live status: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and none in other
                            // states.
                            if (isCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flags are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).flagged
                                    && !(cacheEnabled && isCachedFileOnDisk(this.activity, uri))) {
                                this.activity.audioCacheService.setFlagged(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the scan. The list is redrawn only when the task was
            // not cancelled, something changed and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
