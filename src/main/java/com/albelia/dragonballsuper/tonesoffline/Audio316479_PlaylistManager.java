/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and keeps the
 * resulting playlist in a static field that later expand and save requests start from. Each step
 * records a PlaylistStatus in an instance field and under the STATUS key of a private preferences
 * file, so the static query methods can report progress from any context without a service
 * instance. Results go out as default-category broadcasts: loaded, not loaded, expanded, saved, or
 * an error that carries the status name. A cancel request is handled in onStartCommand on the main
 * thread, where it sets a flag and cancels any fetcher or expander in use; the worker checks these
 * afterwards and reports a cancelled status. An expand request can also save the new playlist when
 * asked.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.albelia.dragonballsuper.tonesoffline.Playlist.PlaylistExpander;
import com.albelia.dragonballsuper.tonesoffline.Playlist.PlaylistFetcher;
import com.albelia.dragonballsuper.tonesoffline.Playlist.PlaylistFetcher.FetchMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents on one worker thread, so LOAD, EXPAND and SAVE
 * never run at the same time.
 */
public class Audio316479_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with other code through the
	 * accessors; here it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later intent this instance handles
	 * also sees it.
	 */
	private volatile boolean            cancelled = false;
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile PlaylistFetcher    fetcher   = null;
	private volatile PlaylistExpander   expander  = null;
	/**
	 * Mirrors the value setStatus writes to preferences; broadcasts read this copy for their
	 * status extra.
	 */
	private volatile PlaylistStatus     status    = PlaylistStatus.UNKNOWN;
	
	/**
	 * Name of the private preferences file that holds the STATUS key.
	 */
	static final String SETTINGS_FILE_NAME = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager";

	static final String ACTION_LOAD       = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE       = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND     = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL     = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.CANCEL";

	static final String BCAST_PLAYLIST_LOADED     = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BCAST_PLAYLIST_SAVED      = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BCAST_PLAYLIST_EXPANDED   = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BCAST_PLAYLIST_ERROR      = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.ERROR";
	static final String BCAST_PLAYLIST_NOT_LOADED = "com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BCAST_EXTRA_STATUS                      = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS";
	public static final String BCAST_EXTRA_FILENAME                    = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME";
	public static final String BCAST_EXTRA_PLAYLIST_ID                 = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Same key string as BCAST_EXTRA_FILENAME, so requests and broadcasts carry the filename under
	 * one extra name.
	 */
	public static final String ACTION_EXTRA_FILENAME                   = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME";
	public static final String ACTION_EXTRA_FILES_RES_ID               = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String ACTION_EXTRA_TITLES_RES_ID              = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID        = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String ACTION_EXTRA_TRACK_TYPES_RES_ID         = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String ACTION_EXTRA_MAX_AGE_MILLISECS          = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING		     = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio316479_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio316479_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded and is fresh enough. A maxAgeMillisecs of zero or less
	 * turns the age check off. With the default of one day, a file saved two days earlier gives
	 * STALE and no playlist. A failed fetch gives ERROR_LOADING; if the fetcher was cancelled, the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in the field so a cancel or onDestroy can reach the running fetcher.
		fetcher = new PlaylistFetcher();
		if (fetcher != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				fetcher.load(this, filename);
				if (!fetcher.isCancelled() && !fetcher.hasFailed()) {
					long fileAgeMillisecs = now - fetcher.timestamp;
					// A negative age means the timestamp is in the future, and it is also treated
					// as stale.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fetcher.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fetcher.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Works from any context and keeps reporting the last stored status after the service stops;
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(SETTINGS_FILE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist or a null or empty name, nothing is written and ERROR_SAVING is
		// reported with the name as given.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced so a cancel can reach the saver, while onDestroy leaves it
			// running because the status is SAVING.
			fetcher = new PlaylistFetcher(playlist);
			if (fetcher != null) {
				try {
					fetcher.save(this, filename);
					// Set before the broadcast, so a receiver that calls getStatus sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent bcast = new Intent();
					bcast.setAction(Audio316479_PlaylistManager.BCAST_PLAYLIST_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(Audio316479_PlaylistManager.BCAST_EXTRA_FILENAME, filename);
					sendBroadcast(bcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new value is already stored when a broadcast sent next
	 * is handled.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(SETTINGS_FILE_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BCAST_PLAYLIST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, which tells receivers which failure
		// happened.
		bcast.putExtra(BCAST_EXTRA_STATUS, status.name());
		
		if (filename != null) {
			bcast.putExtra(BCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(bcast);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING && fetcher != null && (fetcher.isRunning() || fetcher.isPending())) {
			fetcher.mode = FetchMode.CANCEL;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while the worker may still be
		// busy with an earlier intent, so a cancel must act here to reach that work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fetcher != null) {
					fetcher.mode = FetchMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent, including a cancel, which the handler then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
				// The default is one day.
				final long maxMillis = intent.getLongExtra(ACTION_EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxMillis);
					
					// Checked before the result, so a cancelled load never publishes a playlist
					// even if one was returned.
					if (cancelled || (fetcher != null && fetcher.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist == null) {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(BCAST_EXTRA_STATUS, status.name());
						bcast.putExtra(BCAST_EXTRA_FILENAME, filename);
						sendBroadcast(bcast);
						
					} else if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						setCurrentPlaylist(playlist);
						bcast.putExtra(BCAST_EXTRA_FILENAME, filename);
						sendBroadcast(bcast);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if the static field is replaced during
				// the expansion.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					final int    filesResId                = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
					final int    titlesResId               = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
					final int    descriptionsResId         = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int    trackTypesResId           = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename				           = intent.getStringExtra(ACTION_EXTRA_FILENAME);
					// A null filename passes this test; with the flag true, savePlaylist then
					// rejects the name and reports ERROR_SAVING.
					final boolean saveAfterExpanding       = (!"".equals(filename) && intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel that arrived before this intent was handled stops the work before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						
					} else {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							// A cancel that came before the expander was set could not reach it.
							if (cancelled) {
								expander.cancel();
							}
							if (expander != null) {
								final String[] filenames    = res.getStringArray(filesResId);
								final String[] titles       = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes   = res.getStringArray(trackTypesResId);
								
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.category = originalPlaylist.category;
								expander.artwork = originalPlaylist.artwork;
								
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a cancel during the build wins over a finished
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent bcast;
						bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers read the expanded playlist.
						setCurrentPlaylist(playlist);
						bcast.putExtra(BCAST_EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(bcast);

						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before the work began was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// An invalid filename takes this straight to ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
}
