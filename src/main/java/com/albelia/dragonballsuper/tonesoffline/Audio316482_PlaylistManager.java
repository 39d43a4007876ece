package com.albelia.dragonballsuper.tonesoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOADS AN EXISTING PLAYLIST FROM LOCAL INTERNAL STORAGE
 * EXPANDS A PLAYLIST, POPULATING IT WITH TRACKS CREATED
 * FROM TRACK METADATA IN THE APP RES FILES
 * SAVES A PLAYLIST TO LOCAL INTERNAL STORAGE
 *
 */
public class Audio316482_PlaylistManager extends IntentService {

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    public static final String ACTION_LOAD =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.action.EXPAND";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PREFS_PLAYLIST_MANAGER =
            "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    // stores current playlist for access by app components
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFetcher loader;
    private volatile Playlist.PlaylistExpander expander;
    // set if cancel command is received  by onStartCommand
    private volatile boolean cancelled;

    public Audio316482_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio316482_PlaylistManager");
        // Only the in-memory status is set; the stored preference is untouched until setStatus
        // runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns current status of the playlist. Current
     * status is stored in shared preferences. Status for a playlist
     * provides information about the current state of a given
     * playlist, e.g. LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED, CANCELLED_*, ERROR_*, UNKNOWN
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            state = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    /**
     * Tests whether service is LOADING a playlist
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * Tests whether service is EXPANDING a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Tests whether service is SAVING a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expand may save the playlist when it finishes.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    /**
     * Returns the playlist held in memory.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist is shared across the process and outlives any one service
        // instance.
        return currentPlaylist;
    }

    /**
     * Updates current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time on the worker thread, so a cancel handled there would only run after the work
        // it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistFetcher.FetchMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();

            }
        }
        // The cancel intent is still queued after stopSelf(); onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone here; only a loader that is loading gets marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())
                ) {
            loader.mode = Playlist.PlaylistFetcher.FetchMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Error should be broadcast after a load, expand or save
     * fails or is cancelled
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field's current value, so callers must call setStatus before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);

    }

    /**
     * Stores playlist status
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus already returns the new value by the
                // time the following broadcast goes out.
                ed.commit();
            }
        }
    }

    /**
     * Saves a playlist to a file in local storage
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel in onStartCommand can reach it; onDestroy skips
            // it while status is SAVING.
            loader = new Playlist.PlaylistFetcher(playlist);
            if (loader != null) {
                try {

                    loader.save(this, filename);

                    // Status is SAVED before the broadcast, so receivers calling getStatus see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        } else {
            // Null or empty filename, or null playlist, ends with ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Loads a playlist from local internal storage if its data is
     * not older than maxage
     *
     * @param filename  - name of file to load data from
     * @param maxage    max acceptable age for data. If data on device is older, status is set to STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxage) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFetcher();
        if (loader != null) {
            try {

                // Taken before load, so the time spent reading the file does not count toward the
                // data's age.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // When cancelled, status is left as it was and null is returned; a failed load is
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long localage = timestamp - loader.timestamp;
                    // maxage of zero or less turns off the age check. With the one-day default of
                    // 86,400,000 ms, a file stamped 25 hours earlier gives localage 90,000,000, so
                    // it is STALE and null is returned.
                    if (maxage > 0 && (localage < 0 || localage > maxage)) {
                        // time since file was loaded (localage) was either negative (something is off either with or time change on local device or the local timestamp metadata)
                        // or longer than maxage so file is stale.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // DATA IS FRESH

                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is NOT_FOUND rather than ERROR_LOADING, so receivers can tell an
                // absent playlist from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // error loading local file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // AlarmManager.INTERVAL_DAY is the default age limit when the intent gives none.
                long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxage_millisecs);
                    // Cancellation from the flag, the loader or the expander all report
                    // CANCELLED_LOADING instead of a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast playlist loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // broadcast playlist not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist already in memory, so a load must have succeeded
                // first.
                playlist = currentPlaylist;
                String playlistId;
                boolean savePlaylistAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four resource ids must name a string-array resource; the default
                    // 0 is passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a requested save then ends with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylistAfterExpanding = true;
                    }

                    // Checked before reading resources so a cancel received earlier skips the
                    // expand work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // A cancel that came before the expander was set could not reach it.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expander.image = playlist.image;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                // error creating expander
                                playlist = null;
                            }
                        } else {
                            // error retrieving app resources
                            playlist = null;
                        }
                    } else {
                        // null playlist
                        playlist = null;
                    }
                    // Cancellation is checked before success, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED OK
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the in-memory playlist before the broadcast, so receivers
                            // read the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            // Saving happens after the expanded broadcast, so status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }


                    } else if (!cancelled) {
                        // expanding error; a cancel seen before the work began was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // null playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is available because nothing was loaded.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; both writes leave the same value.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
}
