/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The playlist produced is kept in a static field that
 * callers read through getPlaylist, so an expand works on whatever an earlier load or setPlaylist
 * left there. Progress is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through the static helpers without a service
 * instance. Cancel requests are acted on in onStartCommand on the main thread and reach the worker
 * through volatile fields.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.albelia.dragonballsuper.tonesoffline.Playlist.PlaylistExpander;
import com.albelia.dragonballsuper.tonesoffline.Playlist.PlaylistFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Expands, loads and saves playlists. The results of requested actions are
 * sent back using Android's broadcast mechanism.
 */
public class Audio316474_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager";

	private static final String ACTION_PREFIX = "com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.action.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	private static final String BROADCAST_PREFIX = "com.albelia.dragonballsuper.tonesoffline.Audio316474.PlaylistManager.broadcast.";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

	private static final String FILENAME_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_ID_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_STATUS_EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared across service instances and stays after the service stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFetcher playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request; nothing in this class resets it.
	 */
	private volatile boolean cancelled;

	public Audio316474_PlaylistManager() {
		super("Audio316474_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Reads the preference rather than the field, so any ContextWrapper can call it without a
	 * service instance. A missing key yields UNKNOWN, and valueOf throws if the stored name is not
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default max age is one day, 24*60*60*1000 = 86,400,000 ms. A value of zero
				// or less turns off the age check in loadPlaylist.
				final long maxAgeMilliSeconds = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);

				// A missing or empty filename fails before any file access, and the error
				// broadcast carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMilliSeconds);
					// A cancel is checked after loading, because the fetcher can stop early when
					// cancelled, and it takes priority over any result.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast goes out, so receivers
							// can read it through getPlaylist.
							setPlaylist(p);
							localIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
						localIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				int filesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				// Expansion needs a playlist left by an earlier load or setPlaylist. Without one
				// the request ends in ERROR_EXPANDING with neither a filename nor an id.
				Playlist p = getPlaylist();
				if (p != null) {
					playlistId = p.id;

					// All four array resource ids must be supplied. A missing one defaults to 0,
					// which is not a valid resource id, so getStringArray would throw.
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);

					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {

						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while addTracks runs.
							playlistExpander = new PlaylistExpander(p.id, p.title);
							// A cancel that came before the expander was set could not reach it.
							if (cancelled) {
								playlistExpander.cancel();
							}
							if (playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] typesArray = res.getStringArray(trackTypesResId);
								PlaylistExpander expander = playlistExpander;
								// Carries the source playlist's metadata over so that the built
								// playlist keeps it alongside the new tracks.
								expander.description = p.description;
								expander.author = p.author;
								expander.version = p.version;
								expander.extras = p.extras;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					// A cancel during expansion is reported even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							// A save that follows runs after this broadcast, so a save failure
							// arrives as a separate error broadcast.
							setPlaylist(expandedPlaylist);
							localIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before the work began was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. savePlaylist sets SAVING again itself and
				// handles a null playlist or filename.
				savePlaylist(getPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent would see a
		// cancel only after the queued work before it. It flags the fetcher and expander, then
		// calls stopSelf, and the intent is still passed to super and queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.mode = PlaylistFetcher.FetchMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Stop a running storage task unless a save is in progress
			if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
				playlistStorage.mode = PlaylistFetcher.FetchMode.CANCEL;
			}
		}

		// The expander is cancelled whatever the current status.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made right after sees
	 * the new value. The field copy is what broadcastError and the not-loaded broadcast report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so setStatus has to come first. The filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_BROADCAST);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null) {
			localIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(localIntent);
	}

	/**
	 * Returns the fetcher's playlist only when the load was neither cancelled nor failed and the
	 * data is fresh. Every other path returns null and records the reason in status, except a
	 * cancel, which sets nothing here and is reported by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;

		// Stored in the field before load so that a cancel from onStartCommand can switch its mode
		// while it loads.
		playlistStorage = new PlaylistFetcher();
		if (playlistStorage != null) {
			try {
				// now is taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					// Loading was cancelled or failed, nothing to return. A cancel is reported by
					// the caller.
					if (playlistStorage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistStorage.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: with a max age of 86,400,000, data saved 90,000,000 ms before now
					// is STALE, while data saved 3,600,000 ms before now is FRESH.
					if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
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
	 * On success this sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any fetcher from an earlier load, so a later cancel switches this saving
			// fetcher's mode instead.
			playlistStorage = new PlaylistFetcher(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
