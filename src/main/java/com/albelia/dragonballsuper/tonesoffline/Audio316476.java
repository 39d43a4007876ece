/*
 * Shows one fixed playlist of audio tracks and lets the user play them, change shuffle and repeat
 * modes, share a track, view its details, or set it as a ringtone, notification or alarm sound.
 * Playback runs in a bound AudioService: the activity sends it commands with startService intents,
 * and it mirrors the service's broadcasts in the play and pause buttons, seek bar, time labels and
 * title. The playlist is built straight from resource arrays, or, when it can be expanded, by a
 * playlist manager service that loads, expands and saves it as a JSON file and reports back
 * through broadcasts. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the local and the service playlist. Setting a sound may first need the write-settings
 * screen and then the storage permission, with the pending request held in two fields across those
 * steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio316476 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist  playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    private boolean retainingConfig;
    private TextView trackTitleView;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart, before the
     * service is bound.
     */
    private PlayerMode streamType    = PlayerMode.STREAM;
    private Toast toast               = null;
    /**
     * Both tints start equal until applyThemeColors derives them from the toolbar theme; the
     * shuffle and repeat icons take activeTint when their mode is on and inactiveTint when it is
     * off.
     */
    private int activeTint            = 0xDFFFFFFF;
    private int inactiveTint          = 0xDFFFFFFF;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected and onStop, so it tracks
     * a live connection rather than a bind request.
     */
    private boolean serviceBound        = false;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart never issues a second
     * bind while the first is pending or connected.
     */
    private boolean serviceStarting     = false;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    /**
     * Each flag gates whether its entry is added to a row's context menu and whether
     * onContextItemSelected acts on it; allowShareMenu gates the toolbar share action instead.
     */
    private boolean allowRingtone       = true;
    private boolean allowNotification   = true;
    private boolean allowAlarm          = true;
    private boolean allowShare          = true;
    private boolean allowShareMenu      = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Content of the track info dialog (id 2), filled by showTrackInfo, read by onPrepareDialog
     * and kept in the saved instance state so the dialog can be rebuilt after recreation.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoDescription;
    String  trackInfoShoutcast;
    int     trackInfoScrollY;
    /**
     * -1 means no swatch picked yet; onCreate then picks a random one, and the share fallbacks
     * pass it to AppFormatter when formatting the app name.
     */
    int themeColorIndex                 = -1;
    /**
     * -1 means no pending request; the code holds type 1, 2 or 3 and the position holds the
     * playlist position.
     */
    private int pendingRequestCode      = -1;
    /**
     * Every completion path resets both fields together, and onActivityResult only resumes a
     * request when neither is -1.
     */
    private int pendingRequestPosition  = -1;
    /**
     * When set, the next refreshTrackList with a service available, or the next service
     * connection, starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Compared by isNewHtml against a live stream's uri; a match skips the remote metadata fetch
     * and shows empty metadata. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int displayRotation         = -1;
    /**
     * The refresh menu item found in onCreateOptionsMenu; it stays null when that item is removed,
     * and showRefreshAction then only records the request.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible        = false;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
     * reads it back to choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, recorded even when the title view is missing; the
     * Stopped handling compares it with the no_track string before blanking the title.
     */
    private String  statusText;
    private int toolbarColor;

    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) instead of
     * straight from resources; it drives onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * May be null; every use checks it, and the context-menu download and delete actions fall back
     * to an intent for AudioCacheService when it is absent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    /**
     * The running track info fetch; cancelled from the progress dialog and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    MetadataTask metadataTask;
    private CacheHandle cacheHandle;
    /**
     * The item whose details are being fetched for the progress dialog; saved as a parcelable so a
     * recreated activity can fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;

    /**
     * Created with the activity on its thread, so runnables posted here run on the UI thread,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible; from blinkVisible
     * false the first tick hides the label and sets the flag, and the next shows it. It runs while
     * playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. With a title it appends, in brackets and
     * comma-separated, whichever of artist, album and year are non-empty; for example title
     * "Intro", empty artist, album "Vol 1", year "1999" gives "Intro (Vol 1, 1999)". Without a
     * title it falls back to the uri or to an empty string. The result is always passed through
     * the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if(haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if(haveArtist) {
                        result += artist;
                        if(haveAlbum) {
                            result += ", " + album;
                        }
                        if(haveYear) {
                            result += ", " + year;
                        }
                    } else if(haveAlbum) {
                        result += album;
                        if(haveYear) {
                            result += ", " + year;
                        }
                    } else if(haveYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Only items that report shouldShareUri get their uri appended, separated from the
                // text by one space.
                if(item.shouldShareUri()) {
                    if( result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    result = uri;
                } else {
                    result = "";
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound: the first argument is 1 for ringtone, 2 for notification and
     * 3 for alarm. It stores the request, then either acts at once when storage writes are allowed
     * or asks for the permission, carrying the type as the request code so
     * onRequestPermissionsResult can finish the job.
     */
    private void requestStorageThenSet(int type, int position) {
        pendingRequestCode = type;
        pendingRequestPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that the user has refused before, so an explanation dialog is
            // shown first and the permission is requested only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives one listener to both buttons, so the button id
                        // decides: only OK continues, and anything else clears the pending
                        // request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, 1 to 3, which matches the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio316476.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                    }
                });
            } else {
                // The pending fields stay set here; onRequestPermissionsResult reads the position
                // and then clears both.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type to its RingtoneManager constant; for example type 2 becomes
            // TYPE_NOTIFICATION.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // The request code is invalid so do nothing.
                    break;
            }
            // The direct path never reaches onRequestPermissionsResult, so the pending request is
            // cleared here.
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.LOAD",
                null, this, Audio316476_PlaylistManager.class);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
                "Audio316476_playlist.json");
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives fetched metadata for an item and shows the info dialog. The task and pending item
     * are cleared at once, while the dialog work is posted to the handler so it runs on the UI
     * thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty marker is compared by identity, so only that exact instance, or
                    // null, counts as no metadata.
                    if(info != null && info != MetadataInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Radio" then an empty line then "Song A".
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder b = new StringBuilder();
                        // A non-zero status reads as online; the block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        if(info.status != 0) {
                            b.append(getString(R.string.metadata_status_online));
                        } else {
                            b.append(getString(R.string.metadata_status_offline));
                        }
                        b.append(sep)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = b.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their rows, and
                    // the scroll offset is reset for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog already created for id 2 and calls
                    // onPrepareDialog each time, which copies these fields into the views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable, while SEQUENTIAL and any other
     * value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(v != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service playlist, refreshes the icon,
     * stores the mode under PLAYLIST_MODE and shows the toast if one is given; an empty or null
     * message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // After onServiceConnected both fields can point at one Playlist object; then hasSameOrder
        // holds after the local shuffle and the list is not shuffled a second time.
        Playlist svcPlaylist = null;
        if(audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if(playlist != null) {
                    reshuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                if(reshuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getShuffleMode on the next tap already reads the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; ALL_TRACKS uses the plain repeat
     * drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if(v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, refreshes the icon and stores
     * the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when the caller allows it and the service holds this
     * activity's playlist; otherwise play is shown. Both buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean allowStartStop) {
        boolean playlistPlaying = false;
        if(allowStartStop && isPlayingPlaylist()) {
            playlistPlaying = true;
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist: it clears flags whose file
     * is gone, queues automatic downloads and sets each entry's play state from the service.
     * onPostExecute redraws the list only when a change happened.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Every step reads the activity through this field, so it has to be set before execute.
         */
        Audio316476 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so this unboxing does not meet null.
            Boolean itemsChanged = (Boolean)result;

            // A cancelled task skips the redraw, for example when onStop cancels it.
            if(isCancelled()) {
                return;
            }

            if(itemsChanged)
            {
                if(owner.recyclerView != null) {
                    RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Needs both the playlist and a bound cache service; without either, nothing changes
            // and false is returned.
            boolean itemsChanged = false;
            if(owner.playlist != null && owner.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled();
                if(owner.audioService != null) {
                    // When the service plays another list, current is the empty item, so no track
                    // here counts as current.
                    boolean playlistPlaying = owner.playlist.hasSameTracks(owner.audioService.getPlaylist());
                    AudioItem current;
                    if(playlistPlaying) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int numTracks = owner.playlist.size();
                    for(int track = 0; track < numTracks; ++track) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(track);
                        if(item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(current);
                            // Only tracks that already have a cache entry have their flag and
                            // state checked.
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A flagged entry is unflagged when caching is turned off, its key
                                // is empty or its file no longer exists on disk.
                                if (cacheItem.flagged) {
                                    if ((!cachingEnabled) || owner.cacheService == null
                                            || key == null || key.length() == 0
                                            || !(new File(owner.cacheService.getPath(key))).exists()) {
                                        owner.cacheService.setFlagged(key, false);
                                        itemsChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, a queued entry starts downloading,
                                // but only for cacheable items that are not live streams.
                                if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry is reset to STOPPED unless it
                                    // is the track the service is playing from this list.
                                    if (!playlistPlaying || !isCurrent) {
                                        owner.cacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry unchanged.
                            if(playlistPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if(owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the flag cleanup runs.
                    int numItems = owner.playlist.size();
                    for(int track = 0; track < numItems; ++track) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(track);
                        if(item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.flagged) {
                                    if ((!cachingEnabled) || owner.cacheService == null
                                            || key == null || key.length() == 0
                                            || !(new File(owner.cacheService.getPath(key))).exists()) {
                                        owner.cacheService.setFlagged(key, false);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; null gives false, so a
     * missing uri is never fetched.
     */
    private boolean isNewHtml(String html) {
        if(html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the service exists, a playlist exists and the service's playlist has the same
     * tracks as this activity's.
     */
    private boolean isPlayingPlaylist() {
        if(audioService == null || playlist == null || !playlist.hasSameTracks(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * First step of setting a sound when the app may not change system settings: after OK it opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * then carries on to requestStorageThenSet.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRequestPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final String packageUri = "package:com.albelia.dragonballsuper.tonesoffline";
                        final Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse(packageUri));
                        // The pending fields stay set while the settings screen is open;
                        // onActivityResult reads them when the user returns.
                        startActivityForResult(requestIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestPosition = -1;
            }
        });
    }

    /**
     * One Toast is made on first use and reused, with only its text replaced; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints and applies them. A themeColor of -1 takes the primary color of
     * the toolbar theme; any other value is used as given. The inactive tint starts equal to the
     * active one and is replaced by the theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int themeColor) {
        // If the theme cannot be resolved as well, activeTint keeps whatever value it had before.
        if(themeColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                activeTint = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, themeId));
            }
        } else {
        activeTint = themeColor;
        }
        inactiveTint = activeTint;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            inactiveTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, themeId), activeTint);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if(v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if(v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(activeTint);
        }
        v = (ImageView) findViewById(R.id.prev);
        if(v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if(v != null) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here; updateShuffleIcon and updateRepeatIcon later
        // switch them to the active tint when their mode is on.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if(v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if(v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(activeTint);
        }
    }

    /**
     * Final step of setting a sound: after the checks it hands the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService. Each failed check shows a long toast
     * instead: no mounted external storage, no playlist, an invalid index, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setAsSound(int which, int type) {
        // Checked first, before the playlist and item, so without mounted storage the toast names
        // only the sound type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(Audio316476.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {

                        // Only ringtones need telephony; notification and alarm sounds are still
                        // allowed on such devices.
                        Toast.makeText(Audio316476.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    }
                    else {
                        // The item goes to the service as an extra, so AudioItem must be
                        // parcelable or serializable.
                        Intent intent = new Intent(Audio316476.this, SetRingtoneService.class);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio316476.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio316476.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; without the view the text is dropped.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null)
        totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track from this playlist through the service. The local index is moved first, and
     * the item comes from the adapter, so refreshTrackList must have set the adapter. Without a
     * bound service only the index changes.
     */
    private void playTrack(int number) {
        if(playlist != null) {
            playlist.setCurrentIndex(number);
        }
        AudioItem item = null;
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if(a != null) {
            item = a.getItem(number);
        }
        if(item != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playAttempts = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX", number);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar reload the
                // now-playing text.
                trackTitleView = null;
                // While not yet bound, the play intent doubles as the bind intent; once the
                // connection is up updateSeekBar runs there instead.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it; the blinker and the Stopped state change its
     * visibility through the same field.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the label used in error toasts; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        String soundLabel = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundLabel;
    }

    /**
     * The text is stored before the view lookup, so it is saved and restored even when the title
     * view does not exist.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. It publishes a
     * descriptor with the path, type, modes and owner class, sends the resource ids with
     * SAVE_AFTER_EXPANDING set, and shows refresh progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio316476_PlaylistManager.class);
        // No tracks are added here; the manager fills the playlist from the resource ids in the
        // intent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio316476/playlist_797497_245788_316476";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio316476_PlaylistManager.setCurrentPlaylist(
                builder.build());
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316476_track_files);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316476_track_titles);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316476_track_descriptions);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316476_track_types);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
                "Audio316476_playlist.json");
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Gives the list the current playlist, creating the adapter on first use and swapping the
     * playlist afterwards, then scrolls back to the row saved by savePlaybackState.
     */
    private void refreshTrackList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio316476));
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if(a != null) {
                    a.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity, unlike the named file that holds the
            // shuffle and repeat modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another list; it is cleared in both cases.
            if(pendingRefresh && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.hasSameTracks(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist and service fallbacks apply only when no preferences object is returned.
        if(result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, and, with a playlist, its
     * player state and current index.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, where the group id names the action and the item id carries the
     * row position. For example, a long press on row 4 with everything allowed adds items (6,4),
     * (1,4), (2,4), (3,4) and (4,4); onContextItemSelected reads both ids back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, as returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettings. When
     * writing is now allowed and a request is pending, the storage step follows; otherwise the
     * request is dropped. Every result still goes to super.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        switch(request) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRequestPosition != -1) {
                        requestStorageThenSet(pendingRequestCode,
                                pendingRequestPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play gives the service this playlist and starts at its current
     * index, 0 without a playlist. Pause and stop only send intents. Previous and next go through
     * the service when it plays this list and otherwise just move the local cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playAttempts = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Without a service playing this list, the highlighted track moves but nothing
                // starts playing.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio316476.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if(a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio316476.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode,
                // not the playlist field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set up in
     * onCreateItemContextMenu. Any handled group returns true; an id of -1 or an unknown group
     * goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        boolean result = false;
        if(position != -1) {
            result = true;
            int group = menuItem.getGroupId();
            switch (group) {
                case 1:
                    if (allowRingtone) {
                        // Without the right to change system settings, requestWriteSettings opens
                        // that screen first and resumes with the same type and position through
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                // describeTrack always goes through the listening_to format, so
                                // this fallback to the app name applies only when that result is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppFormatter.formatAppName(this, this.themeColorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio316476.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio316476.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 reads
                // pendingItem and starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if(item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay on and group 12 with it off, through the bound
                // cache service or, without one, an intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the row is the current track of
                // the list the service plays.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.hasSameTracks(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playAttempts = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.hasSameTracks(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playAttempts = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // Rewind: for the current track of the playing list it seeks to 0 and resets the
                // cached progress; for any other row it resets only the cached progress, which
                // needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modified = false;
                        if (playlist.hasSameTracks(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playAttempts = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(position), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Positions from other menus reach super through this default.
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Sets up the controls, list and playlist, restores transient state, loads the ad and applies
     * the tints. The playlist is built here directly, requested from the manager, or left for a
     * manager job already running to deliver by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio316476_activity_title);
        // The controls come from a ViewStub, so they exist only after inflate; if inflating gives
        // no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id instead of replacing it with the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if(v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The click listeners are set once here; onClick tells the buttons apart by view id.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        {
            ImageButton v = (ImageButton) findViewById(R.id.prev);
            if(v != null) {
                v.setOnClickListener(this);
            }
        }
        {
            ImageButton v = (ImageButton) findViewById(R.id.next);
            if(v != null) {
                v.setOnClickListener(this);
            }
        }
        {
            ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
            if(v != null) {
                v.setOnClickListener(this);
            }
        }
        {
            ImageButton v = (ImageButton) findViewById(R.id.indicator_repeat);
            if(v != null) {
                v.setOnClickListener(this);
            }
        }

        // The recycler view must exist in audio_main, since it is used without a null check here
        // and in playTrack.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(this.themeColorIndex == -1) {
            this.themeColorIndex = AppFormatter.getRandomSwatchIndex(this);
        }

        boolean allowLoadFromCache = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restore with an open info dialog or a pending fetch sets this, and that forces a
            // zero max age for the playlist load below.
            allowLoadFromCache = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back through setTrackTitle restores both the view and
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When no load or expand is already running, this decides the source: an expandable
        // playlist is loaded from its saved JSON, and any other playlist is built from resources
        // at once.
        if(!Audio316476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio316476_track_types,
                            R.array.Audio316476_track_files);
            // An expandable playlist arrives later by broadcast; the refresh action is enabled for
            // it.
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long interval = 0L;
                // The max age is 0 during a restore with the info dialog involved, otherwise one
                // day.
                if(!showingTrackInfo && !allowLoadFromCache)
                {
                    interval = AlarmManager.INTERVAL_DAY;
                }
                loadPlaylist(interval);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously and shows it at once,
                // using the stored shuffle and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio316476/playlist_797497_245788_316476";
                builder = builder.fromResources(this,
                        R.array.Audio316476_track_files,
                        R.array.Audio316476_track_titles,
                        R.array.Audio316476_track_descriptions,
                        R.array.Audio316476_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // A manager job is already running and will broadcast its result; only a fresh start
            // recomputes expandability, while a restore keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio316476_track_types,
                        R.array.Audio316476_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand in progress shows the refresh progress again, or records it for the menu
            // if the menu does not exist yet.
            if(Audio316476_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may apply them again
        // later with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate
     * progress shown while fetching info. They are built once and filled in onPrepareDialog on
     * each show; removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int type) {
        Dialog dialog = null;
        switch(type) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save does not mark the
                // dialog as open.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running fetch and clears pendingItem so
                // it is not saved and fetched again.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(type);
                break;
        }
        return dialog;
    }

    /**
     * The share action is shown in the toolbar when allowed and removed otherwise; the refresh
     * item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(allowShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed is shown now that refreshItem is known.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the fetch stops its callbacks from reaching a destroyed activity; clearing
        // audioService drops the reference to the service.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A paused track leaves the blinker running; its ticks would hold this activity.
        blinker.stop();
    }

    /**
     * Handles the toolbar and overflow items; any item left with result false also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the expand, so refreshTrackList can scroll
                // back when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The shuffle items leave result false, so super also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Share prefers the service's now-playing text and ignores the no_track placeholder;
            // it adds the uri when the item allows it, falls back to the local current track and
            // finally to the app name.
            case R.id.share:
                String shareText = "";
                // Used only once the service has a prepared track; otherwise the local playlist's
                // current item is described.
                if(audioService != null && audioService.isPrepared()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.shouldShareUri()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppFormatter.formatAppName(this, this.themeColorIndex));
                }
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intentShare);
                result = true;
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        return result ? result : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here covers every way of leaving the activity; retainingConfig is reset because
     * onRetainCustomNonConfigurationInstance sets it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 it copies the trackInfo fields into
     * the views and hides every section whose text is empty. For id 3 it starts the matching fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dlg) {
        super.onPrepareDialog(type, dlg);
        // The info views are filled only while showingTrackInfo is set and the dialog view exists.
        if(type == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if(tv != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                    // Artist, album, year, stream status and description follow one pattern:
                    // heading, divider and text are shown together when the text is non-empty and
                    // hidden together when it is not.
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if(hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the new
                            // description text has a height to scroll within.
                            final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
            }
        } else if(type == 3) {
            // Picks the fetch by item kind: remote metadata for live streams, asset metadata for
            // bundled files and local metadata for others. Each task reports back through a
            // callback that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if(item != null) {
                // A stream uri equal to lastBadHtml is not fetched again and shows empty metadata
                // at once.
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.LoadListener l = new Audio316476_MetadataLoadListener(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(l);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, MetadataInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoCallback l = new Audio316476_TrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(l);
                        metadataTask = task;
                        try {
                            String assetPath = item.uri;
                            // Assets live under the playlist folder when one is set; for example
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String startDir = playlist != null ? playlist.folder : null;
                            if(startDir != null && !"".equals(startDir)) {
                                assetPath = startDir + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Audio316476_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(l);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // A missing pendingItem, for example after a restore without one, removes the
                // progress dialog, shows a toast and starts no fetch.
                if(handler != null) {
                    handler.post(new Audio316476_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if(shuffleSub != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleSub.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if(repeatSub != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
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
                }
                modeItem = repeatSub.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStorageThenSet and choose the sound type; the stored
     * position picks the track. A denial sets nothing and shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int request,
            String[] permissions, int[] result) {
        switch (request) {
            case 1:
                if (result.length > 0
                        && result[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (result.length > 0
                        && result[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (result.length > 0
                        && result[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, result);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Coming back to the activity, an expandable playlist is refreshed according to the manager's
     * last status: re-expanded after EXPANDED, reloaded with a one-day max age after SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus loadStatus = Audio316476_PlaylistManager.getStatus(this);
            if(loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state read back in onCreate; the key names must match there,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the open dialog, so reopening restores the
        // same position.
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service and registers the three receivers; onStop releases each of
     * them, so they are active only between start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is read again on each start, so changes made elsewhere take effect.
        streamType = PodcastPreferences.getPlayerMode(this);

        // Guarded so a bind still in progress from playTrack or an earlier start is not repeated.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so registrations stay paired.
        if(audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Syncs the seek bar at once; before the service connects it is just disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio316476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too.
        if(serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so later calls look them up again, and the progress updater
        // stops because it needs seekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the tints are applied again
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if(swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout playerControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if(playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base activity sets; audio_main must contain the recycler and
     * music_controls views used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Playback connection shared by onStart and playTrack; onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef; the code assumes a ServiceBinder
            // whose reference is not empty.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity connects starts the blinking time label.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds the same tracks, this activity adopts the
                // service's Playlist object so both share one index and mode state.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.hasSameTracks(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playAttempts = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if(a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no or an empty playlist is given this one, without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playAttempts = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once the service is connected.
                if(pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons are refreshed from the stored modes, not from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it makes the cache service use this activity's cache file, Audio316476_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio316476_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Mirrors playback broadcasts in the UI, but only while the service holds this activity's
     * playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio316476.this.isPlayingPlaylist()) return;
            if ("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.STATE");
                intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, since valueOf throws
                // for anything else.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if(blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and the time, shows play and stops blinking; the
                    // title is blanked unless it already shows the no_track text or is null.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if(blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        {
                            String defaultText =
                                    getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(defaultText)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if(blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time label, which keeps running
                    // until another state or onDestroy stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar is found, which updateSeekBar or
                // the Stopped case do.
                if(seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.albelia.dragonballsuper.tonesoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String nowReadable = TimeFormat.format(pos);
                    setCurrentTime(nowReadable);
                }
            } else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent
                            .getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String defaultText =
                                getString(R.string.no_track);
                        if(statusText != null && !statusText.equals(defaultText)) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                String message = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the local one,
     * take the stored modes, go to the service and the list, and a loaded one is saved again. A
     * missing saved playlist starts an expand, and ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list when it has no playlist or one with the old list's tracks.
                boolean playlistPlaying = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().hasSameTracks(playlist))) {
                    playlistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the new playlist over through a static field, not the intent.
                Playlist p = Audio316476_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Callers assign the playlist field first, so syncServicePlaylist compares the
                    // service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load rewrites the JSON file with the stored modes
                    // applied.
                    savePlaylistFile();
                    // The service is given the playlist a second time here so that playAttempts is
                    // reset for this list.
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playAttempts = 0;
                    }
                    updateSeekBar();
                    if(audioService != null
                            && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources through
                // expandPlaylist.
                expandPlaylist();
            } else if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, minus saving, since SAVE_AFTER_EXPANDING
                // already asked the manager to save, and it also ends the refresh progress.
                boolean playlistPlaying = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().hasSameTracks(playlist))) {
                    playlistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio316476_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playAttempts = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if(!"com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS");
                if(stateText != null) {
                    // The STATUS extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus error = PlaylistStatus.valueOf(stateText);
                    switch(error) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping its current track where the service still plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers have already set the playlist field to newPlaylist, so this branch runs
                // when the service's list is a different object or content.
                if(!servicePlaylist.isSameAs(playlist)) {
                    // A service playing a list with other tracks keeps its own list and is not
                    // given the new one.
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or its item is not what the
                    // service is playing; then the playing item is searched in the new list by
                    // identity and then by uri. For example, a playing item found at 5 in the new
                    // list makes 5 current there.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playAttempts = 0;
        }
    }

    /**
     * Puts a spinner in place of the refresh item's action view; without the menu the request is
     * stored in startProgress and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Removes the spinner if the item exists and drops any stored request.
     */
    void hideRefreshAction() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgress = false;
    }

    /**
     * Publishes the current playlist through the manager's static field, then asks the manager to
     * write it to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.SAVE",
                null, this, Audio316476_PlaylistManager.class);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME",
                "Audio316476_playlist.json");
        Audio316476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before Android M no runtime check exists, so writing settings is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as lacking telephony only when a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service and starts the one-second
     * progress updates while a track plays. The bar is disabled when the service does not play
     * this playlist.
     */
    void updateSeekBar() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when the cached view was dropped, as playTrack
                    // and onStop do.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position or duration of -1 shows as "0:00".
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Only a playing track starts the updater; it reschedules itself while the
                    // track keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only when it plays this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String nowReadable = TimeFormat.format(progress);
                            setCurrentTime(nowReadable);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow whether the service is actually playing, not just whether it
                // holds this playlist.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second to move the seek bar and time label; the chain ends when the
     * track stops playing or the seek bar field is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int newPos = audioService.getCurrentPosition();
                    if(newPos != -1) {
                        seekBar.setProgress(newPos);
                        String nowReadable =
                                TimeFormat.format(newPos);
                        setCurrentTime(nowReadable);
                    } else {
                        // A -1 position is passed to the bar as is, and the label shows "0:00".
                        seekBar.setProgress(newPos);
                        setCurrentTime("0:00");
                    }
                    // Keep updating once a second while the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

}
