/*
 * Runs playlist work as an IntentService: it handles LOAD, EXPAND and SAVE requests one at a time
 * on a worker thread and reports each outcome by broadcast. LOAD reads a saved playlist, keeps it
 * only if it is fresh enough, and stores it in the static currentPlaylist. EXPAND builds a new
 * playlist from that one plus four string-array resources and can save it afterward; SAVE writes
 * currentPlaylist to a file. Every status change is also written to private shared preferences, so
 * the static helpers can query it from other components. A CANCEL is acted on in onStartCommand:
 * it sets a flag and stops the current reader or expander.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316476_PlaylistManager extends IntentService
{

    /**
     * Static, so it is shared by all instances and the static accessors. A successful LOAD or
     * EXPAND sets it, as does setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Both are kept in fields so that onStartCommand and onDestroy can reach the work in progress
     * and cancel it. reader holds the fetcher for a load or for a save.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFetcher reader;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
     * NOT_LOADED broadcast read it from here.
     */
    private volatile PlaylistStatus status;

    public Audio316476_PlaylistManager()
    {
        // The name passed to the superclass labels the IntentService worker thread.
        super("Audio316476_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the saved playlist only when it was read completely and is no older than
     * maxAgeMillis, with status FRESH. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING; a read that failed without an exception is ERROR_LOADING too. A cancelled
     * read returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        reader = new Playlist.PlaylistFetcher();
        if(reader != null)
        {
            try
            {
                // The clock is read before the file, so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                reader.load(this, filename);
                if(!reader.isCancelled() && !reader.hasFailed())
                {
                    // A non-positive maximum age accepts a saved playlist of any age
                    long age = now - reader.timestamp;
                    // With maxAgeMillis = 86,400,000, a playlist saved 90,000,000 ms earlier is STALE.
                    // A timestamp in the future gives a negative age, which is also STALE unless
                    // maxAgeMillis <= 0.
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = reader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(reader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException, its superclass; the reverse
                // order would not compile. A missing file gives NOT_FOUND, and any other read
                // failure gives ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it reflects the latest change by any instance
     * of this service, even from another component. With no stored value it returns UNKNOWN. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preference file name and the STATUS key must match the ones setStatus writes.
        SharedPreferences sharedPreferences = contextwrapper.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean valid = true;
        if(playlist == null || filename == null || "".equals(filename))
            valid = false;
        if(valid)
        {
            setStatus(PlaylistStatus.SAVING);
            // The fetcher is built around the playlist to write. Keeping it in reader lets
            // onDestroy see it, and onDestroy does not cancel it while the status is SAVING.
            reader = new Playlist.PlaylistFetcher(playlist);
            if(reader == null)
                return;
            try
            {
                reader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the error path below, which is reached only by invalid
                // input or an IOException.
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then persists the name with commit, which writes synchronously on this
     * worker thread, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers set the status before
     * calling it. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they need only a context and not
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextwrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextwrapper);
        return PlaylistStatus.SAVING == playlistStatus || PlaylistStatus.EXPANDING == playlistStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * A running or pending read is told to cancel, except while the status is SAVING, when reader
     * holds a save. A pending or running expansion is cancelled as well.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && reader != null && (reader.isRunning() || reader.isPending()))
            reader.mode = Playlist.PlaylistFetcher.FetchMode.CANCEL;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only an EXPAND request can set this; it stays false for every other action.
        boolean saveAfterExpanding = false;
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. A value of 0 or less accepts a playlist of
                // any age.
                long maxAgeMillis = intent.getLongExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                // A missing or empty filename skips the read and reports ERROR_LOADING with an
                // error broadcast.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is dropped if any cancel is seen: the flag, the reader, or the
                    // expander field, which may still hold the expander from an earlier EXPAND
                    // handled by this same instance.
                    if(!cancelled && (reader == null || !reader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so
                                // receivers can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else
                        {
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        // A cancel replaces whatever status loadPlaylist left, and the error
                        // broadcast carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist. With none, it reports ERROR_EXPANDING with neither a
                // filename nor an id.
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;
                    // Each of the four ids defaults to 0, which names no resource, so the caller
                    // must supply all of them.
                    int filesResId = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME");
                    // Saving follows only when requested and the filename is not empty. A missing
                    // filename (null) still sets saveAfterExpanding, and savePlaylist then reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist expanded;
                    // A cancel that arrived before this point stops the work before any resource
                    // is read, and it is reported here.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The new expander replaces any earlier one and starts from the
                            // current playlist's id and title.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // A cancel that came before the expander was set could not reach it.
                            if(cancelled)
                                expander.cancel();
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The header fields are copied from the source playlist so that
                                // the expanded playlist keeps them.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                playlistExpander.image = playlist.image;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // addTracks wins even when a playlist was built.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the playlist is made current before the broadcast goes
                            // out.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding)
                        {
                            // The save uses the EXPAND request's filename. It moves the status
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with
                            // its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else
                    if(!cancelled)
                    {
                        // A cancel seen before the work began was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null; savePlaylist then reports ERROR_SAVING, as it does
                // for a missing or empty filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME"));
            } else
            if("com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent.
     * This lets a CANCEL reach the load or expansion the worker thread is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.albelia.dragonballsuper.tonesoffline.Audio316476.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(reader != null)
                reader.mode = Playlist.PlaylistFetcher.FetchMode.CANCEL;
            if(expander != null)
                expander.cancel();
            // Asks the system to stop the service; onDestroy then runs the same cancel checks
            // again.
            stopSelf();
        }
        // The CANCEL intent is still handed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
