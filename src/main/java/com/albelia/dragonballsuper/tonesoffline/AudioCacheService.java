/*
 * Runs an Android service that keeps an audio download cache, keyed by source URI, in which each
 * item has a status, a path, progress and a flag. Every CacheStore call is forwarded to the
 * current map. The map's listener turns status changes into STATUS_CHANGE broadcasts and also
 * passes them to an optional outside listener. Downloads, cache saves and cache loads are handed
 * to FileDownloader, AudioCacheSaver and AudioCacheLoader through startService. Their result
 * broadcasts come back through three receivers registered in onCreate, which update the map and
 * rebroadcast under this service's own actions. switchCache orders a save of the loaded file
 * before a load of another file, holding the load in pendingFilename until the saver reports back.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.albelia.dragonballsuper.tonesoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore{

	/**
	 * Names the cache file whose contents are in the map now. It is set only when a LOADED
	 * broadcast matches loadingFilename. While it is empty, switchCache loads directly without
	 * saving first, and onDestroy starts no final save.
	 */
	private String loadedFilename = "";
	
	/**
	 * Holds a load that waits behind a save. switchCache sets it, and the saver receiver starts it
	 * on SAVED, CANCELLED or ERROR and then clears it.
	 */
	private String pendingFilename = "";
	
	/**
	 * Names the save in progress. Saver broadcasts for any other filename are ignored, and
	 * startSave skips a second save of the same name while this is set. It is null until onCreate
	 * sets it to an empty string.
	 */
	private String savingFilename;

	/**
	 * Names the load in progress, with the same matching and skipping rules as savingFilename but
	 * for loader broadcasts and startLoad.
	 */
	private String loadingFilename;
	
	/**
	 * Set true when startLoad sends a load request, and set false when the loader receiver sees a
	 * matching outcome or when onDestroy runs.
	 */
	private boolean loading;
	
	/**
	 * Set true when startSave sends a save request, and set false when the saver receiver sees a
	 * matching outcome or when onDestroy runs.
	 */
	private boolean saving;
	
    /**
     * Every CacheStore call goes to this map. A successful load replaces the whole object, and
     * onDestroy sets it to null, which is why each delegate below checks for null.
     */
    private CacheStore cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	/**
	 * Each of the three receivers is created and registered once in onCreate, and is unregistered
	 * and set to null in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;
	
    /**
     * The outside listener gets each status change after the STATUS_CHANGE broadcast has been sent
     * for it. It may be null.
     */
    private CacheListener listener;
    	
	/**
	 * Each setter below forwards to the current map and does nothing once onDestroy has cleared
	 * it. Any status callback the map makes reaches the listener installed in onCreate or after a
	 * load.
	 */
	@Override
	public final void setProgress(String key, int progress){
        if (cache != null){
                cache.setProgress(key, progress);
        }
	}

	@Override
	public final void setProgressStatus(String key, int progress, CacheState state){
        if (cache != null){
                cache.setProgressStatus(key, progress, state);
        }
	}

	@Override
	public final void setStatus(String key, CacheState state){
        if (cache != null){
                cache.setStatus(key, state);
        }
	}

	@Override
	public final void setPath(String key, String value){
        if (cache != null){
                cache.setPath(key, value);
        }
	}

	@Override
	public final void setFlagged(String key, boolean value){
        if (cache != null){
                cache.setFlagged(key, value);
        }
	}

	/**
	 * Sends the state as its enum name string, so receivers must turn it back with valueOf. The
	 * key goes in the FILE extra. This is called from the map listener for each status change.
	 */
	final void broadcastStatus(String key, CacheState state){
		Intent i = new Intent();
		i.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.STATUS", state.name());
        i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILE", key);
		sendBroadcast(i);
    }

	/**
	 * The queries below return fixed defaults when there is no map: false, NONE, an empty string
	 * or CacheItem.empty(). Callers after onDestroy get these values instead of a
	 * NullPointerException.
	 */
	@Override
	public final boolean hasItem(String key){
        return cache != null ? cache.hasItem(key) : false;
	}

	@Override
	public final boolean isCached(String key){
        return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String key){
        return cache != null ? cache.getStatus(key) : CacheState.NONE;
	}

	@Override
	public final String getPath(String key){
        return cache != null ? cache.getPath(key) : "";
	}

	@Override
	public final String getFileName(String key){
        return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final String createTargetPath(String key){
        return cache != null ? cache.createTargetPath(key) : "";
	}

	@Override
	public final String getCacheDirPath(){
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

	
	
	/**
	 * Download the specified file to its set path and position
	 * @param key uri of the file to fetch
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay){
		// A missing map or an empty key returns false, and no status changes and no broadcast is
		// sent.
		if (cache == null || key == null || key.length() == 0){
			return false;
		}

		// first check if item is in cache
		if (!overwrite && cache.isCached(key)) {
			// The shortcut needs three things: overwrite is false, the map reports the key as
			// cached, and the file at the recorded path still exists. Then the status becomes
			// READY and ALREADY_IN_CACHE carries the autoplay flag. If the file is gone, the code
			// falls through to a fresh download into a newly created target path.
			String path = cache.getPath(key);
			File f = new File(path);
			if (f.exists()) {
				// inform listeners we already have this and exit out
				cache.setStatus(key, CacheState.READY);
				Intent i = new Intent();
				i.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", key);
				i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH", path);
				i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
				return true;
			}
		}

		// This check comes after the cache check, so cached files are still answered when
		// downloading is not allowed. In that case it returns false and the status is left as it
		// was.
		if (!CacheSettings.canDownload()){
			return false; // abort if not allowed to download
		}
		
        // set file status to queued
		cache.setStatus(key, CacheState.QUEUED);
        
        // make sure the cache directory exists,
        // generate the target path and set it into the cached item
        File cachedir = new File(cache.getCacheDirPath());
        // The result of mkdirs is not checked, and a directory that already exists is fine.
        cachedir.mkdirs();
		// The target path is stored in the item before the intent is built, so the TO_PATH extra
		// read back through getPath matches what the map records.
		String target = cache.createTargetPath(key);
        cache.setPath(key, target);
                			
		// init download intent building
		final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);	                
	    
		// set our from uri
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", key);
	    // path for file placement
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH", cache.getPath(key));
        // accept only audio
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.ACCEPT_HEADER", "audio/*");
        // is autoplay intent
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", autoplay);
        // downloader never overwrites
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.OVERWRITE", false);
        // unacceptable types
        ArrayList<String> bad_types = new ArrayList<String>();
        bad_types.add("text/html");
		intent.putStringArrayListExtra("com.albelia.dragonballsuper.tonesoffline.extra.UNACCEPTABLE_MIME_TYPES", bad_types);
		
		// start downloading
		startService(intent);

        // True means a download was requested, not that it finished. Progress and the result
        // arrive later through FileDownloaderReceiver.
        return true;

	}
	
	/**
	 * An empty name is ignored. Example: with "a.dat" loaded, switchCache("b.dat") stores "b.dat"
	 * as pending and saves "a.dat", and the SAVED broadcast for "a.dat" then starts the load of
	 * "b.dat". If a save of "a.dat" is already running, startSave skips the new save, and that
	 * running save's outcome starts the pending load.
	 */
	public final void switchCache(String filename){
		if (filename.length() > 0){
			if (loadedFilename == null || loadedFilename.length() == 0){
				// nothing loaded yet, load directly
				startLoad(filename);
			}
			else{
				 if (!filename.equals(loadedFilename)){
				 	// switch, do a save first as loaded cache is not of argument file
					pendingFilename = filename;
					startSave(loadedFilename);
				}
				else{
					// don't queue up pending load, we already have the correct file loaded
					pendingFilename = "";
				}				
			}
		}
	}
	
	/**
	 * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE extra. Save errors, load errors
	 * and downloader errors that have no message all use it.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILE", "");
		sendBroadcast(i);
	}
	
    /**
     * Only a DOWNLOADING item gets a cancel request. QUEUED and every other state are left alone.
     * The item turns CANCELLED only when FileDownloader's CANCELLED broadcast comes back to
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String arg_url){
    	if (cache == null || arg_url == null || arg_url.length() == 0){
    		return;
    	}

    	CacheState state = cache.getStatus(arg_url);
    	if (state == CacheState.QUEUED){
        	// queued downloads are not cancelled
        }
        else if (state == CacheState.DOWNLOADING){
            // An explicit intent to FileDownloader with the CANCEL action. FROM_URI tells it which
            // transfer to stop.
            Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", arg_url);
            startService(intent);
        }	    	
            
    }

    /**
     * Used for saver and loader cancellations, so the filename here is a cache file name, not a
     * download URI.
     */
    final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

    /**
     * Delete the file at the supplied path
     * if successful, send DELETED broadcast, otherwise send ERROR broadcast
     * 
     * @param key Url of the file to delete
     * @return true if the item is cached and downloading is allowed, false otherwise
     */
	public final boolean deleteFile(final String key){
		
		// Returns false when downloading is not allowed, even if the item is cached and its file
		// exists.
		if (cache == null || key == null || key.length() == 0 || !CacheSettings.canDownload() || !cache.isCached(key)){
			// if item isn't in cache, just return false to indicate we cant delete            		
			return false;
		}

		// check if file really is there
		final String path = cache.getPath(key);
		// When no path is recorded, it reports true and changes nothing.
		if (path == null || path.length() == 0){
			return true;
		}
		File f = new File(path);
		// The file is deleted in the background by FileDeleter, so true is returned before the
		// result is known. The DELETED broadcast carries the key and the path captured here.
		if (f.exists()){
			// The callback runs later and reads the cache field at that time, through the service's
			// setters, which do nothing once onDestroy has cleared it. If a load finishes in
			// between, the flag and status are written to the newly loaded map.
			new FileDeleter(new DeleteCallback() {
				@Override
				public void onDeleteFinished(boolean success) {
					if (success){
						// if deleted successfully, set cache item not flagged and its status to ready
						setFlagged(key, false);
						setStatus(key, CacheState.READY);
						broadcastDeleted(key, path);
					}
					else{
						// if error, put out an error broadcast
						broadcastError(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		}
		else{
			// The file is already gone, so the flag and the status are reset right away and no
			// DELETED broadcast is sent.
			cache.setFlagged(key, false);
			cache.setStatus(key, CacheState.READY);
		}
		return true;
	}

	/**
	 * Sent only from the FileDeleter callback after a delete succeeds, with the key as FROM_URI
	 * and the deleted file's path as TO_PATH.
	 */
	void broadcastDeleted(String arg_url, String path) {
		Intent i = new Intent();
		i.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", arg_url);
		i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH", path);
		sendBroadcast(i);
	}

	/**
	 * Unlike broadcastError(), this carries a message and the file or key that failed.
	 */
	void broadcastError(String fileName, String errormessage) {
		Intent intent = new Intent();
		intent.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE", errormessage);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	/**
	 * Sent when the saver reports SAVED for the save being tracked.
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through ServiceBinder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate(){
	    
        // The field initializer already creates a map, so this replaces it only when it is null or
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY){
        	cache = new AudioCacheMap();
        }
		
		// This listener is tied to the map object, so the loader receiver must install an equal
		// one on each newly loaded map.
		cache.setListener(new CacheListener(){
		
			public void onStatusChanged(final String url, final CacheState state){
				broadcastStatus(url, state);
				if (listener != null){
					listener.onStatusChanged(url, state);
				}
			}
		
		});
		     
        
        // set up the downloader broadcast receiver
	    if (downloaderReceiver == null){
			// Covers the four FileDownloader results that FileDownloaderReceiver handles.
			IntentFilter dlfilt = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.DOWNLOADED");
			dlfilt.addAction("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.DOWNLOADING");
			dlfilt.addAction("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.CANCELLED");
			dlfilt.addAction("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.ERROR");
			dlfilt.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null){
				registerAppReceiver(downloaderReceiver, dlfilt);
		    }
	    }

	    if (saverReceiver == null){
			IntentFilter d = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.SAVED");
			d.addAction("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.CANCELLED");
			d.addAction("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.ERROR");
			d.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null){
				registerAppReceiver(saverReceiver, d);
				// Save tracking is reset only when the saver receiver is newly registered.
				saving = false;
				savingFilename = "";
		    }
	    }

	    if (loaderReceiver == null){
			IntentFilter d = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.LOADED");
			d.addAction("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.CANCELLED");
			d.addAction("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.ERROR");
			d.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null){
				registerAppReceiver(loaderReceiver, d);
				// Load tracking is reset only when the loader receiver is newly registered.
				loading = false;
				loadingFilename = "";
		    }
	    }

	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		// On API 33 and later the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them. Earlier versions use the plain call, which has no such
		// flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Does nothing for an empty name or a missing map. This is why onDestroy must call it before
	 * it clears the map.
	 */
	private void startSave(String filename){
		if (filename != null && filename.length() > 0){
			if (cache != null){
				// A save with the same name as the one in flight is skipped. A different name
				// replaces savingFilename, so broadcasts for the earlier save are then ignored.
				if (!filename.equals(savingFilename)){
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The whole current map travels as an extra. This requires the store to be an
                    // AudioCacheMap, or the cast throws.
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME", filename);
					saving = true;
					savingFilename = filename;
                    startService(intent);				    
				}
	        }                    
	    }
	}

	final void startLoad(String filename){
		if (filename != null && filename.length() > 0){
			if (cache != null){
				// A load of the file already loading is skipped. A different name replaces
				// loadingFilename, so results for the earlier load are then ignored.
				if (!filename.equals(loadingFilename)){
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME", filename);
					loading = true;
					loadingFilename = filename;
                    startService(intent);				    
					// Clears pending when it names this file, so the saver receiver does not start
					// the same load a second time.
					if (filename.equals(pendingFilename)){
						pendingFilename = "";
					}
				}
	        }                    
	    }
	}

	/**
	 * SAVED, CANCELLED and ERROR are handled alike. A broadcast whose filename is not
	 * savingFilename is ignored. A matching one sends this service's own result broadcast, clears
	 * the save state and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)){
					// succcessful save, broadcast saved
					broadcastSaved(filename);
					saving = false;
					savingFilename = "";						
					if (pendingFilename != null && pendingFilename.length() > 0){
						// do any pending queued up load					
						startLoad(pendingFilename);
						// startLoad already clears pending when it names the same file, and this
						// clears it in every case.
						pendingFilename = "";
					}
				}
			}
			else if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)){
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";						
					if (pendingFilename != null && pendingFilename.length() > 0){
						// do any pending queued up load
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)){
					// The generic error carries neither the file name nor a message.
					broadcastError();
					saving = false;
					savingFilename = "";						
					if (pendingFilename != null && pendingFilename.length() > 0){
						// do any pending queued up load
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}			
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				// A loaded map for a file other than the one being loaded is ignored. A loaded map
				// replaces the current one entirely. switchCache saves first, but a LOAD_CACHE
				// command goes straight to startLoad with no save.
				if (filename != null && filename.equals(loadingFilename)){
					loadedFilename = filename;
					// successful load, set cache to returned cache and send loaded command
					cache = (AudioCacheMap) intent.getParcelableExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUDIO_CACHE"); 

					// ensure pendingFilename no longer set to our just loaded file
					if (filename.equals(pendingFilename)){
						pendingFilename = "";
					}
					
					// switch the cache listener to the new cache
					cache.setListener(new CacheListener(){					
						// Re-creates the status bridge on the new map, because the listener
						// installed in onCreate stayed on the map that was replaced.
						public void onStatusChanged(final String url, final CacheState state){
							broadcastStatus(url, state);
							if (listener != null){
								listener.onStatusChanged(url, state);
							}
						}					
					});
					
					// finally broadcast loaded message
					Intent i = new Intent();
					// LOADED is sent only after the new map and its listener are in place, so
					// receivers that query the service see the loaded contents.
					i.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME", filename);
					sendBroadcast(i);

					loading = false;
					loadingFilename = "";						
				}
			}
			else if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				// A cancelled or failed load leaves the previous map and loadedFilename as they
				// were.
				if (filename != null && filename.equals(loadingFilename)){
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";						
				}
			}
			else if ("com.albelia.dragonballsuper.tonesoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)){
					broadcastError();
					loading = false;
					loadingFilename = "";						
				}
			}
		}			
	}
	
	/**
	 * Each action is acted on only when the key is known to the current map. Results for items
	 * that a load has dropped are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				// on receiving downloading broadcast, update the status and forward the broadcast
                final String arg_url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
                // Sets DOWNLOADING and forwards the path under this service's own DOWNLOADING
                // action.
                if (arg_url != null && arg_url.length() > 0 && cache.hasItem(arg_url)){
					final String path = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH");
					cache.setStatus(arg_url, CacheState.DOWNLOADING);
					broadcastDownloading(arg_url, path);
				}
			}
			if ("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// first check if we have reference to this item and only broadcast result if we did
                final String arg_url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
                if (arg_url != null && arg_url.length() > 0 && cache.hasItem(arg_url)){
					final String path = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH");
					// A finished download is flagged and marked DOWNLOADED. The autoplay flag
					// defaults to false when the extra is missing.
					cache.setFlagged(arg_url, true);
                        // mark item as downloaded
					cache.setStatus(arg_url, CacheState.DOWNLOADED);
                        // check if this was an autoplay request so we can pass this info on
                    final boolean autoplay = intent.getBooleanExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
					// broadcast downloaded
					broadcastDownloaded(arg_url, path, autoplay);
                }
			} 
			else if ("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String arg_url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
                if (arg_url != null && arg_url.length() > 0 && cache.hasItem(arg_url)){
					// A cancelled download only gets its status set, and no dedicated cancel
					// broadcast is sent for it.
					cache.setStatus(arg_url, CacheState.CANCELLED);
				}
			} 
			else if ("com.albelia.dragonballsuper.tonesoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				// on error, set the item status to error and broadcast the error
				final String arg_url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
                if (arg_url != null && arg_url.length() > 0 && cache.hasItem(arg_url)){
					cache.setStatus(arg_url, CacheState.ERROR);
					final String errormessage = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE");
					// An error with a message names the URI, and one without a message falls back
					// to the generic error with an empty FILE extra.
					if (errormessage != null && errormessage.length() > 0){
						broadcastError(arg_url, errormessage);
					}
					else{
						broadcastError();
					}
				}
			}
		}        		          						
	}
    
	/**
	 * Forwards a DOWNLOADING report from the downloader with the URI and the target path.
	 */
	void broadcastDownloading(String file, String path){
		Intent intent = new Intent();
		intent.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", file);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Tells listeners the file is on disk at path. The autoplay flag is passed through as the
	 * download request carried it.
	 */
	void broadcastDownloaded(String url, String path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.albelia.dragonballsuper.tonesoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", url);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.TO_PATH", path);
		intent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
        
        // unset downloader receiver
        if (downloaderReceiver != null) {
			// The receivers are unregistered before the final save starts, so that save's result
			// never reaches this instance.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename here lets the final save run even when a save of the same
			// name was still in flight.
			saving = false;
			savingFilename = "";						
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";						
		}

		// initiate save
		startSave(loadedFilename);
        
        // clear listener
		if (cache != null){
	        // The map already travels inside the final save intent. Detaching its listener stops
	        // later status changes from broadcasting.
	        cache.setListener(null);
		}
		
		// This must follow the final save, because startSave does nothing without a map. From here
		// on every delegate returns its default.
		cache = null;
		
        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
        // START and SET_ITEM take no action beyond the service being started.
        final String action = intent.getAction();
		if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.START")){
			   
		}
		else if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.SAVE_CACHE")){
			String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME"); 
			if (filename == null || filename.length() == 0 ){
				// A missing or empty FILENAME extra falls back to one default cache file name,
				// used for both save and load.
				filename = "com.albelia.dragonballsuper.tonesoffline_cache.dat";
			}
			startSave(filename);
		}
		else if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.LOAD_CACHE")){
			String filename = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FILENAME"); 
			if (filename == null || filename.length() == 0 ){
				filename = "com.albelia.dragonballsuper.tonesoffline_cache.dat";
			}
			startLoad(filename);
		}
		else if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.SET_ITEM")){
		
		}
		else if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD")){
			final String url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.albelia.dragonballsuper.tonesoffline.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
			// The boolean result is dropped, so a refused download gets no reply from this
			// command.
			download(url, overwrite, autoplay);			
		}
		else if (action.equals("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DELETE")){
			final String url = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI");
			// As with DOWNLOAD, the return value is dropped. A refused delete sends nothing.
			deleteFile(url);		
		}
			
		// With START_NOT_STICKY, the system does not restart the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;		                                  
        
	}

	@Override
	public boolean onUnbind (Intent intent){
		// Returning true makes the system call onRebind when clients bind again.
		return true;	
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
}
