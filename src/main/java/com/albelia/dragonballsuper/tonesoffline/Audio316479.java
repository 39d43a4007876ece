/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound playback
 * service, and lets each track be shared, inspected, cached or set as a ringtone, notification or
 * alarm sound. The playlist comes either straight from resource arrays or from a playlist manager
 * service that loads a saved copy or expands the resources. The manager's PLAYLIST_* broadcasts
 * reach PlaylistManagerReceiver, which adopts the result, hands it to the playback service and
 * refreshes the list adapter. The playback service reports state, position, text and errors
 * through broadcasts that AudioServiceReceiver turns into seek bar, title and button updates, but
 * only while that service plays this screen's tracks. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcasts reach the
 * screen only between those two calls.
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

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener the PlaylistAdapter calls back, so taps on rows and their menus arrive in the methods
 * below carrying an adapter position.
 */
public class Audio316479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private static final String ANALYTICS_EVENT = "Audio";
    /**
     * Prefix for the saved playlist file, the cache file and the playlist path: with the suffixes
     * appended below it yields Audio316479_playlist.json, Audio316479_cache.dat and
     * Audio316479/playlist_797497_245788_316479.
     */
    private static final String PLAYLIST_FOLDER = "Audio316479";
    /**
     * Equals PLAYLIST_FOLDER + "_playlist.json", so the expand request names the same file as the
     * load and save requests.
     */
    private static final String PLAYLIST_ASSET_NAME = "Audio316479_playlist.json";
    private static final String PLAYLIST_UNIQUE_ID = "797497_245788_316479";
    /**
     * Shared preferences file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds the list scroll position, player state and current track index.
     */
    private static final String PREFERENCE_FILE = "com.albelia.dragonballsuper.tonesoffline.AudioActivity";
    /**
     * Codes 1 to 3 serve as the context-menu branch, the runtime permission request code and the
     * pending code replayed after the write-settings screen; each maps to one RingtoneManager
     * type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request code for the system write-settings screen; onActivityResult continues a pending
     * ringtone request only for a result carrying this code.
     */
    private static final int REQUEST_RESULT = 50;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle; they belong
     * to a different numbering space from the permission codes, so sharing the value 2 with
     * PERMISSION_NOTIFICATION does not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    private static boolean firstLaunch = true;
    
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Variable used to hold audio item when getting track info
    AudioItem gettingTrackInfoItem;
    /**
     * Metadata lookup started in onPrepareDialog; cancelled from the progress dialog's cancel
     * listener and in onDestroy, and cleared by showTrackInfo once a result is shown.
     */
    MetadataTask currentTask;
    /**
     * Compared with a stream's uri by isNewStatus to decide whether a remote lookup is needed; it
     * survives recreation through the saved state, and volatile makes a write from another thread
     * visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending = false;

    /**
     * True when the track resources must be turned into a playlist by the playlist manager; it
     * gates the refresh menu item, the reload in onRestart and the save in onStop, and is kept
     * across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it together with
     * playlistIsExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-spinner request made before the menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;

    private boolean retainingInstance = false;

    /**
     * Whether we are bound to the AudioService.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not issue a
     * second bind while the first one is still connecting.
     */
    private boolean serviceBinding = false;
    
    /**
     * Null until the menu is created, and null again when the refresh item is removed, which is
     * why both refresh animation methods test it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; the receivers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Last swatch background applied to the music controls bar.
     */
    private int toolbarColor;

    // Flag if track info dialog is showing
    boolean showingTrackInfo;
	/**
	 * Text for the track-info dialog: written by showTrackInfo, read by onPrepareDialog and stored
	 * in the saved state so an open dialog shows the same content after recreation; an empty or
	 * null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    
    /**
     * Define saved state keys
     */
    private static final String SAVE_LIST_INDEX = "listIndex";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";

    /**
     * -1 means no swatch index has been picked; onCreate picks one at random, and the share text
     * passes it to AppFormatter.formatAppName.
     */
    private int themeColorIndex = -1;
    
    /**
     * Vertical scroll of the track-info description: read from the live view in
     * onSaveInstanceState, applied in onPrepareDialog, and reset to 0 by showTrackInfo for each
     * new lookup.
     */
    int trackInfoScrollY;
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be spelt the same in both
     * places, or the value comes back as the type's default.
     */
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Extras read by the playback service: the index of the track to play and a player type, which
     * this screen sets to 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.albelia.dragonballsuper.tonesoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.albelia.dragonballsuper.tonesoffline.extra.PLAYER_TYPE";
    
    /**
     * Preference keys whose values are enum constant names; getShuffleMode and getRepeatMode parse
     * them back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * -1 in both means no ringtone request is waiting; they carry the menu choice and the playlist
     * position across the confirm dialogs, the settings screen and the permission prompt, all of
     * which answer asynchronously.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestPosition = -1;

    /**
     * Assigned from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    // Keep one toast instance so it doesn't queue up messages if the user presses a key in very quick succession
    private Toast toast = null;
    /**
     * toolbarIconColor marks the controls and an active shuffle or repeat mode, toolbarTint marks
     * an inactive mode; applyToolbarColors recomputes both.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * The screen's playlist; when onServiceConnected finds the same tracks in the service it is
     * replaced by the service's own instance, so changes to the current index and player state are
     * shared by both.
     */
    private Playlist playlist;
    private TextView trackTitleView;

    /**
     * Seekbar slider
     */
    private SeekBar seekBar;

    /**
     * The current time displayed on the play/seek bar
     */
    private TextView timeCurrentView;

    /**
     * The total time displayed on the play/seek bar
     */
    private TextView timeTotalView;

    private ImageButton playButton, pauseButton;
    /**
     * Switches for the context-menu entries and the share action; each menu builder and handler
     * checks its flag before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; handlers test it for
     * null because taps and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * When null, the cache actions fall back to starting AudioCacheService with an intent instead
     * of calling it directly.
     */
    private AudioCacheService audioCacheService;
    
    private boolean cacheServiceBound;
    
    private CacheHandle audioCacheConnectionInfo;
    /**
     * Visibility phase of the blinking current-time text, flipped on each timer tick.
     */
    private boolean blinkOn = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted by showTrackInfo and onPrepareDialog run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles this screen with the playback service each time the bind completes, since the
     * service may already hold and play a playlist of its own.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The service is now known, so the seek bar can be enabled and filled in.
            updateSeekBar();
            
            // Resumes the blinking time when the screen rebinds to a service that is paused;
            // otherwise the time would stay steady until the next Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null)
            {
            	Playlist currentPlaylist = audioService.getPlaylist();
            	// Three cases: the service holds the same tracks, so its instance and current
            	// index are adopted; it holds other tracks, so both sides are left alone; it holds
            	// nothing, so this screen's playlist is handed over.
            	if (currentPlaylist != null && currentPlaylist.size() != 0)
            	{
            		if (playlist.hasSameTracks(currentPlaylist))
            		{
            			playlist = currentPlaylist;
            			audioService.playAttempts = 0;
        				audioService.setAutoPlay(false);
                    	
                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                        	adapter.setPlaylist(currentPlaylist);
                        }
            		}
            	}
            	else
            	{
	                audioService.setPlaylist(playlist);
	                audioService.playAttempts = 0;
	                audioService.setAutoPlay(false);
            	}
                // A pending refresh restarts playback from the first track once the service is
                // available.
                if (refreshPending)
                {
                	playTrackAt(0);
                	refreshPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // serviceBinding stays true here, so onStart does not bind again until onStop has
            // unbound and cleared both flags.
            serviceBound = false;
        }
    };
    
    /**
     * Connection for the cache service; on connect it points the service at this screen's cache
     * file, Audio316479_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache(PLAYLIST_FOLDER + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			audioCacheConnectionInfo = null;
		}
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // Each tick flips blinkOn, so consecutive ticks alternately show and hide the time; the
        // timer may stop on either phase, which is why callers set the view visible after stopping
        // it.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    
    /**
     * Builds the share line for a track: the title, then any of artist, album and year in
     * parentheses joined by commas, then the uri when the item asks for it. Example: title
     * "Intro", artist "X", no album and year "2001" give "Intro (X, 2001)".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
    	boolean haveArtist;
    	boolean haveAlbum;
    	boolean haveYear;
    	
    	String nowPlaying = "";
        if (audioItem != null)
        {
        	nowPlaying = audioItem.title;
        	if (nowPlaying != null && nowPlaying.length() > 0)
        	{
        		String artist = audioItem.artist;
        		String album = audioItem.album;
        		String year = audioItem.year;
        		
            	haveArtist = (artist != null && artist.length() > 0);
            	haveAlbum = (album != null && album.length() > 0);
            	haveYear = (year != null && year.length() > 0);
            	// Parentheses are added only when at least one of the three parts is non-empty, so
            	// a bare title stays bare.
            	if (haveArtist || haveAlbum || haveYear)
            	{
            		nowPlaying += " (";
            		if (haveArtist)
            		{
            			nowPlaying += artist;
            			if (haveAlbum)
            			{
            				nowPlaying += ", " + album;
            			}
            			if (haveYear)
            			{
            				nowPlaying += ", " + year;
            			}
            		}
            		else if (haveAlbum)
            		{
            			nowPlaying += album;
            			if (haveYear)
            			{
            				nowPlaying += ", " + year;
            			}
            		}
            		else if (haveYear)
            		{
        				nowPlaying += year;
            		}
            		nowPlaying += ")";
            	}

            	// Add the streaming url if requested
            	if (audioItem.shouldShareUri())
            	{
            		// A space separates the uri from any text before it.
            		if (nowPlaying.length() > 0)
            		{
            			nowPlaying += " ";
            		}
            		nowPlaying += audioItem.uri;
            	}
        	}
        	else
        	{
        		// Without a title the uri stands alone, or the inserted text is empty when there
        		// is no uri either.
        		String url = audioItem.uri;
        		if (url == null || url.length() <= 0)
        		{
        			nowPlaying = "";
        		}
        		else
        		{
        			nowPlaying = audioItem.uri;
        		}
        	}
        }
        else
        {
        	nowPlaying = "";
        }
		// The text, even when empty, goes through the listening_to format string, so the result
		// holds that string's fixed wording as well.
		return getString(R.string.listening_to, nowPlaying);
    }

    private void requestStoragePermission(int requestCode, int position)
    {
        // Stored first because both the rationale dialog and the permission prompt answer
        // asynchronously. position is the playlist position of the chosen track.
        pendingRequestCode = requestCode;
        pendingRequestPosition = position;
    	// Storage permission is the last step before setRingtone; both callers reach here only
    	// after canWriteSettings has returned true.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    	{
    	    // Should we show an explanation?
    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    	    {
    	    	// The rationale dialog uses one listener for OK and Cancel, so the listener tells
    	    	// them apart by which; only OK goes on to the system prompt.
    	    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					switch (which)
    					{
    						case DialogInterface.BUTTON_POSITIVE:
    							// pendingRequestCode equals requestCode here, since it was stored
    							// at the top; the answer arrives in onRequestPermissionsResult,
    							// which takes the position from pendingRequestPosition.
    							ActivityCompat.requestPermissions(Audio316479.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
    							break;
    							
    						case DialogInterface.BUTTON_NEGATIVE:
    						default:
    			            	pendingRequestCode = -1;
    			            	pendingRequestPosition = -1;
    							break;
    					}
    				}
    			},
    			new DialogInterface.OnCancelListener()
    			{
    				@Override
    				public void onCancel(DialogInterface dialog)
    				{
		            	pendingRequestCode = -1;
		            	pendingRequestPosition = -1;
    				}
    			}
    			);
    	    }
    	    else
    	    {
    	        // No explanation needed, we can request the permission.
    	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    	    }
    	}
    	else
    	{
    		// Permission is already held, so the chosen action runs at once; a code other than the
    		// three known ones does nothing.
    		switch (requestCode)
    		{
    			default:
    				break;
    				
    			case PERMISSION_RINGTONE:
    		    	setRingtone(position, RingtoneManager.TYPE_RINGTONE);
    				break;
    			
    			case PERMISSION_NOTIFICATION:
    		    	setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			
    			case PERMISSION_ALARM:
    				setRingtone(position, RingtoneManager.TYPE_ALARM);
    		}
        	// Nothing waits on a dialog in this branch, so the pending pair is cleared straight
        	// away.
        	pendingRequestCode = -1;
        	pendingRequestPosition = -1;
    	}
    }


    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest age in
     * milliseconds it may accept; onCreate passes one day, or 0 when track info was pending. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long milliseconds)
    {
		Intent managerIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.LOAD", null, this, Audio316479_PlaylistManager.class);
		managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FOLDER + "_playlist.json");
		managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(managerIntent);    
    }


    /**
     * Shows the result of a metadata lookup. The work is posted to the handler so the dialog calls
     * run on its thread whichever thread delivered the result, and the task fields are cleared
     * first so onDestroy and the progress dialog no longer try to cancel a finished task.
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo metadata)
    {
    	currentTask = null;
        gettingTrackInfoItem = null;
    	if (handler != null)
    	{
    		handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next lookup
					// gets a newly created one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
    		        String newLine = System.getProperty("line.separator");
    		        
    		        // Build track info strings
    		        if (metadata != null && metadata != MetadataInfo.empty())
    		        {
	    		        // A non-empty song title goes under the item title after a blank line, for
	    		        // example "Station", an empty line, then "Song".
	    		        String description = metadata.getSongTitle();
	    		        if (description.length() > 0)
	    		        {
	    		        	trackInfoTitle = item.title + newLine + newLine + description;
	    		        }
	    		        else
	    		        {
	    		        	trackInfoTitle = item.title;
	    		        }
	    		        // The status text has five lines: online or offline, current and unique
	    		        // listeners, peak, maximum and bitrate; a non-zero status counts as
	    		        // online.
	    		        String status = metadata.status != 0 ?
	    		        		getString(R.string.metadata_status_online) :
	    		        		getString(R.string.metadata_status_offline);
	    		        status += newLine;
	    		        status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
	    		        status += newLine;
	    		        status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
	    		        status += newLine;
	    		        status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
	    		        status += newLine;
	    		        status += getString(R.string.metadata_bitrate, metadata.bitrate);
	    		        trackInfoShoutcast = status;
    		        }
    		        else
    		        {
    		        	trackInfoTitle = item.title;
    		        	trackInfoShoutcast = "";
    		        }
    		        // Artist, album and year are blanked so onPrepareDialog hides those sections;
    		        // after a lookup the dialog shows the title, the streaming status and the
    		        // description.
    		        trackInfoArtist = "";
    		        trackInfoAlbum = "";
    		        trackInfoYear = "";
    		        trackInfoDescription = item.description;
    	        	trackInfoScrollY = 0;
    	        	
    		        showingTrackInfo = true;
    		        
			        // showDialog reuses the managed dialog and runs onPrepareDialog, which copies
			        // these fields into its views.
			        showDialog(DIALOG_TRACK_INFO);
			        isNewStatus(item.uri);
				}
			});
    	}
    }


    /**
     * In SHUFFLE mode only the color filter changes, to the icon color; any other mode also resets
     * the drawable and uses the inactive toolbarTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
	        switch (shuffle)
	        {
	            case SHUFFLE:
	            	shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            
	            case SEQUENTIAL:
	            default:
	            	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            	shuffleIndicator.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	        }
        }
    }


    /**
     * Applies a shuffle mode to this screen's playlist and the service's, stores it and shows the
     * message when one is given. The service list is shuffled only when its order differs from the
     * one just produced here, which covers both fields pointing at one instance, where a second
     * shuffle would reorder it again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String displayMessage)
    {
    	if (playlist != null)
    	{
    		playlist.shuffleMode = shuffle;
    		if (shuffle == Playlist.ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}
    	Playlist serviceList;
    	if (audioService != null)
    	{
    		serviceList = audioService.getPlaylist();
    	}
    	else
    	{
    		serviceList = null;
    	}
    	if (serviceList != null)
    	{
    		serviceList.shuffleMode = shuffle;
    		if (shuffle == Playlist.ShuffleMode.SHUFFLE)
    		{
    			boolean shuffled;
    			if (playlist != null)
    			{
    				shuffled = serviceList.hasSameOrder(playlist);
    			}
    			else
    			{
    				shuffled = false;
    			}
    			if (!shuffled)
    			{
    				serviceList.shuffle();
    			}
    		}
    	}
        
    	updateShuffleIndicator(shuffle);
        
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
	    {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	            // Stored as the enum name, which getShuffleMode parses back with valueOf.
	            editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
	            editor.commit();
	        }
        }
        if (displayMessage != null && displayMessage.length() > 0)
        {
        	showToast(displayMessage);
        }
    }

    
    /**
     * OFF and any other unlisted value show the plain repeat icon in toolbarTint; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in toolbarIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
	        switch (repeat)
	        {
	            case OFF:
	            default:
	            	repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	repeatImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	                break;
	
	            case ONE_TRACK:
	            	repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                repeatImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	            
	            case ALL_TRACKS:
	            	repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	
	            	int colorPrimary = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
	            	repeatImage.setColorFilter(colorPrimary);
	            	
	            	repeatImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	                break;
	        }
        }
    }
    
    
	/**
	 * Pushes the repeat mode to the service and to this screen's playlist, redraws the indicator,
	 * stores the enum name and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String displayMessage)
	{
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(repeat);
    	}
    	if (playlist != null)
    	{
    		playlist.repeatMode = repeat;
    	}
        updateRepeatIndicator(repeat);

        SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
	    {
	        SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null)
	        {
	            editor.putString(PREF_REPEAT_MODE, repeat.name());
	            editor.commit();
	        }
        }
        if (displayMessage != null && displayMessage.length() > 0)
        {
        	showToast(displayMessage);
        }
	}

	
	/**
	 * The positive and negative buttons share one listener, which must switch on which; dismissing
	 * by back or an outside touch reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio316479.this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
    
    
    /**
     * Shows pause only when the service is playing and it plays this screen's tracks; otherwise
     * play is shown, so playback of another list leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	boolean show;		// Use show instead of playing so other states of the player can be handled properly

    	show = playing && isPlayingCurrentPlaylist();
   		if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	if (show)
        	{
        		playButton.setVisibility(View.GONE);
        	}
        	else
        	{
        		playButton.setVisibility(View.VISIBLE);
        	}
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	if (show)
        	{
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    /**
     * A null uri counts as not new. Otherwise a uri is new unless it equals lastBadHtml; with
     * lastBadHtml null, any non-null uri is new.
     */
    private boolean isNewStatus(String currentStatus)
    {
		if (currentStatus == null)
		{
			return false;
		}
    	return !currentStatus.equals(lastBadHtml);
    }


    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the cache
     * service gives for that uri; CacheSyncTask.doInBackground calls it, so it touches the file
     * system off the UI thread.
     */
    private boolean hasCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }


	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
	        if (toast == null)
			{
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	        if (toast != null)
	        {
	        	toast.setText(message);
		        toast.show();
	        }
		}
	}
	
	
    /**
     * First step of a ringtone request when the write-settings grant is missing: confirm, then
     * open the system settings page for this package. The return lands in onActivityResult with
     * REQUEST_RESULT, which checks the grant and moves on to requestStoragePermission with the
     * stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
    	pendingRequestCode = requestCode;
    	pendingRequestPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Any answer other than OK drops the pending request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:" + "com.albelia.dragonballsuper.tonesoffline"));
						        startActivityForResult(intent, REQUEST_RESULT);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
				            	pendingRequestCode = -1;
				            	pendingRequestPosition = -1;
								break;
							
							default:
				            	pendingRequestCode = -1;
				            	pendingRequestPosition = -1;
								break;
						}
					}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
	            	pendingRequestCode = -1;
	            	pendingRequestPosition = -1;
				}
			}
		);
    }


    /**
     * Hand a newly loaded playlist to the service, keeping the current track where possible
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Callers assign playlist before calling, so isSameAs compares the service's running
            // list with the new one. When the service runs a different instance with the same
            // tracks, the new list takes over the running position so playback stays on the same
            // track.
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null)
            {
                Playlist.validate();
                if (!runningPlaylist.isSameAs(playlist))
                {
                    // Different tracks: the service keeps its own list and the new one is not
                    // handed over at all.
                    if (!runningPlaylist.hasSameTracks(newPlaylist))
                    {
                        return;
                    }
                    int position = runningPlaylist.getCurrentIndex();
                    // The running index is trusted only when it points at the item the service is
                    // playing; otherwise the current item is searched for in the new list, first
                    // as an item and then by its uri.
                    if (position == -1 || !AudioItem.areSame(runningPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        // Search the new playlist for the current track by item, then by url
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            position = newPlaylist.indexOf(currentAudioItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so the rows show what is really
                // playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playAttempts = 0;
        }
    }


    /**
     * Looks the view up on first use and keeps the reference.
     */
    private void setTimeTotal(String time)
    {
    	if (timeTotalView == null)
        {
        	timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
    		timeTotalView.setText(time);
        }
    }
    
    
    /**
     * Colors the music controls. -1 takes the icon color from the primary color of the toolbar
     * theme; any other value is the swatch foreground. The inactive tint is derived from the same
     * theme and stays equal to the icon color when no toolbar theme is set.
     */
    private void applyToolbarColors(int foregroundColor)
    {
    	// This is the color of the text and icons on the toolbar
    	if (foregroundColor == -1)
    	{
    		// With no toolbar_theme attribute the previous icon color is kept.
    		int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarIconColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainTheme(this, theme));
			}
    	}
    	else
    	{
    		toolbarIconColor = foregroundColor;
    	}
    	toolbarTint = toolbarIconColor;
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
	        toolbarTint = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, theme), toolbarIconColor);
        }
        
    	// Fix the colors of the controls
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
        	playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
        	pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
        	trackTitle.setTextColor(toolbarIconColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
        	timeCurrent.setTextColor(toolbarIconColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
        	prevImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
        	nextImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the icon color.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
        	indicatorShuffle.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
        	indicatorRepeat.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
        	timeTotal.setTextColor(toolbarIconColor);
        }
    }
    
    
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid position and a retrieved
	 * item, then refuses live streams and, for the ringtone type, devices without a phone; only
	 * then is the work handed to SetRingtoneService, whose outcome comes back as a broadcast. Each
	 * refusal shows a long toast.
	 */
	private void setRingtone(int position, int type)
	{
		// The calling code has already made sure we have permissions.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
		    if (playlist != null)
		    {
		    	AudioItem audioItem;
		        if (playlist.isValidIndex(position))
		        {
		        	audioItem = playlist.getItem(position);
		        }
		        else
		        {
		        	audioItem = null;
		        }
		        if (audioItem != null)
		        {
		        	// Live streams are refused for all three sound types.
		        	if (audioItem.type.isLiveStream())
		        	{
		        		Toast.makeText(
		        		        Audio316479.this,
		        		        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
		        		        Toast.LENGTH_LONG
		        		    ).show();
		        	}
		        	else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony())
		    		{
	    				Toast.makeText(
	    				        Audio316479.this,
	    				        R.string.unable_to_set_ringtone_on_wifi,
	    				        Toast.LENGTH_LONG
	    				    ).show();
		    		}
		        	else
		        	{
			            // The service receives the item, the playlist folder and the
			            // RingtoneManager type.
			            Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
			            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            intent.putExtra("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_TYPE", type);
			            startService(intent);
		        	}
		        }
		        else
		        {
	        		Toast.makeText(
	        		        Audio316479.this,
	        		        R.string.error_could_not_get_selected_item,
	        		        Toast.LENGTH_LONG
	        		    ).show();
		        }
		    }
		    else
		    {
	    		Toast.makeText(
	    		        Audio316479.this,
	    		        R.string.error_no_playlist,
	    		        Toast.LENGTH_LONG
	    		    ).show();
		    }
    	}
    	else
    	{
    		Toast.makeText(
    		        Audio316479.this,
    		        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
    		        Toast.LENGTH_LONG
    		    ).show();
    	}
	}


	private void setTimeCurrent(String time)
    {
    	if (timeCurrentView == null)
        {
        	timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
    		timeCurrentView.setText(time);
        }
    }

	
	/**
	 * Makes position current, hands the playlist to the service and asks it to play that index;
	 * nothing starts while the adapter or the service is missing. Clearing trackTitleView makes
	 * the next updateSeekBar take the title from the service, since it writes the title only while
	 * that reference is null.
	 */
	private void playTrackAt(int position)
	{
    	if (playlist != null)
    	{
	    	playlist.setCurrentIndex(position);		// Set this is as the current position
    	}
        
        // recyclerView must exist, which onCreate ensures before any tap or service callback can
        // reach here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null)
        {
        	audioItem = adapter.getItem(position);
        }
        else
        {
        	audioItem = null;
        }
		if (audioItem != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.playAttempts = 0;
            audioService.setAutoPlay(false);

    		// The intent carries the service's play action and the track index; the same intent
    		// doubles as the bind intent below when the screen is not yet bound.
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra(EXTRA_TRACK_INDEX, position);
    		startService(intent);
    		
    		trackTitleView = null;
    		if (!serviceBound)
            {
            	serviceBinding = true;
            	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        	}
    		else
    		{
    			updateSeekBar();
			}
		}
	}


	/**
	 * Gives "audio_event": ANALYTICS_EVENT lower-cased plus "_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ANALYTICS_EVENT.toLowerCase() + "_event";
	}
    
    
    /**
     * Maps a RingtoneManager type to its display name; the callers in this screen pass only the
     * three types it offers, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
	{
    	String name;
		switch (type)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
	    		name = getString(R.string.ringtone);
	    		break;
	    		
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		name = getString(R.string.notification_sound);
	    		break;
	    		
	    	case RingtoneManager.TYPE_ALARM:
	    		name = getString(R.string.alarm_sound);
	    		break;
	    		
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
    	}
		return name;
	}


    /**
     * statusText is updated first so the text is saved even when the view is not found.
     */
    private void setTrackTitle(String title)
    {
    	statusText = title;
        if (trackTitleView == null)
        {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
        	trackTitleView.setText(title);
        }
    }
	
	
   /**
     * Start the intent service to expand the playlist
     */
    private void startPlaylistExpand()
    {
        // The intent uses the application context and asks the manager to build the playlist from
        // the four track resource arrays and save it afterwards.
        Intent managerIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio316479_PlaylistManager.class);
        
        // Builds an empty playlist carrying the path, type, stored modes and owner class,
        // published through the static setCurrentPlaylist holder before the service starts; the
        // expanded result is read back with getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = PLAYLIST_FOLDER + "/playlist_" + PLAYLIST_UNIQUE_ID;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
		Audio316479_PlaylistManager.setCurrentPlaylist(playlist);

        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio316479_track_files);
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio316479_track_titles);
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio316479_track_descriptions);
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio316479_track_types);
        
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_ASSET_NAME);
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Add the refresh progress button to the menu
		startRefreshAnimation();
    }
    
    
    /**
     * Creates the adapter on the first call, with this screen as all three listeners and the
     * audio_list_row_audio316479 row layout, and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaylistPosition and serves a pending refresh.
     */
    private void refreshAdapter()
    {
    	if (recyclerView != null)
    	{
	        if (recyclerView.getAdapter() == null)
	        {
		        // Set adapter
	        	recyclerView.setAdapter(new PlaylistAdapter(
		                	this,
		                	this,
		                	this,
		                	playlist,
			    			R.layout.audio_list_row_audio316479
			    		)
		        );	
	        }
	        else
	        {
	            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	            if (adapter != null)
	            {
	            	adapter.setPlaylist(playlist);
	            }
	        }
	        
		    // Restore the recycler view scroll position
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		// Defaults to the top row when nothing was saved.
	    		int listIndex = prefs.getInt(SAVE_LIST_INDEX, 0);
		    	if (layoutManager != null)
		    	{
		    		layoutManager.scrollToPosition(listIndex);
		    	}
	    	}
	        
	        if (refreshPending && playlist != null && audioService != null)
	        {
	        	boolean sameAsPlaying = playlist.hasSameTracks(audioService.getPlaylist());
	        	// Playback from track 0 starts only when the service is stopped, or paused on a
	        	// different set of tracks, so a track that is playing is not interrupted.
	        	if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying))
	        	{
					playTrackAt(0);
	        	}
	        	refreshPending = false;
	        }
    	}
    }

	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf throws if the stored name is not a
	 * RepeatMode constant. The fallbacks to the playlist, the service and OFF apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
    	Playlist.RepeatMode mode = null;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
	    {
	    	mode = Playlist.RepeatMode.valueOf(
	    			preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
	    		);
	    }
    	if (mode == null)
    	{
    		if (playlist != null)
    		{
    			mode = playlist.repeatMode;
    		}
    		else if (audioService != null)
    		{
    			mode = audioService.getRepeatMode();
    		}
    		else
    		{
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
	}

	
    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null)
	    {
	    	mode = Playlist.ShuffleMode.valueOf(
	    			preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
	    		);
	    }
    	if (mode == null)
    	{
    		if (playlist != null)
    		{
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null)
    		{
    			mode = audioService.getShuffleMode();
    		}
    		else
    		{
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
    }
    
    
    /**
     * Stores the first fully visible row, or 0 when none is (an empty list, or a row taller than
     * the screen), plus the playlist's player state and current index; nothing is written without
     * a layout manager.
     */
    private void savePlaylistPosition()
    {
        // Save the recycler view scroll position
        if (layoutManager != null)
        {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
            {
                scrollIndex = 0;
            }
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null)
        	{
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null)
	            {
	                editor.putInt(SAVE_LIST_INDEX, scrollIndex);

	            	if (playlist != null)
	            	{
	                	editor.putString(SAVE_PLAYER_STATE, playlist.playerState.name());
	                	editor.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
	            	}
	                editor.commit();
	            }
        	}
        }
    }
    
    
    /**
     * Uses hasSameTracks rather than instance identity, so a service holding an equal playlist
     * instance still counts as playing this screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return (audioService != null && playlist != null && playlist.hasSameTracks(audioService.getPlaylist()));
    }
    
    
    /**
     * Below VERSION_CODES.M, Settings.System.canWrite does not exist and the grant comes with
     * installation, so true is returned.
     */
    private boolean canWriteSettings()
    {
		boolean canWrite;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
            canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
    	
    	return canWrite;
    }


    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    
	/**
     * Begin the refresh rotation
     */
    private void startRefreshAnimation()
    {
    	// Without a menu item the request is remembered in startProgressWhenReady and replayed by
    	// onCreateOptionsMenu.
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    		startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }
    
    
    /**
     * Stop the refresh rotation
     */
    void stopRefreshAnimation()
    {
    	// The pending flag is cleared too, so a later menu creation does not restart the spinner.
    	if (refreshMenuItem != null)
    	{
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    	}
    	startProgressWhenReady = false;
    }



    /**
     * Update the seek bar to indicate track play time
     */
    void updateSeekBar()
    {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
	        // Set seekBar progress
	        if (audioService != null && isPlayingCurrentPlaylist())
	        {
	        	// Enabled only while the service plays this screen's tracks; otherwise the bar is
	        	// disabled and its progress left as it was.
	        	seekBar.setEnabled(true);
	        	if (audioService.isPrepared())
	        	{
	    	        // Maximum and progress use the service's units, and TimeFormat turns them into
	    	        // the displayed times; -1 from the service shows as 0:00.
	    	        seekBar.setMax(audioService.getDuration());
	    	        // The title is taken from the service only after the cached view reference has
	    	        // been cleared, as playTrackAt and onStop do.
	    	        if (trackTitleView == null)
		            {
	    	        	setTrackTitle(audioService.getNowPlayingText());
	    	        }
			        int currentPosition = audioService.getCurrentPosition();
			        if (currentPosition != -1)
			        {
			        	seekBar.setProgress(currentPosition);
				        setTimeCurrent(TimeFormat.format(currentPosition));
			        }
			        else
			        {
			        	seekBar.setProgress(0);
			        	setTimeCurrent("0:00");		// don't localize
			        }
	
			        int totalTime = audioService.getDuration();
			        if (totalTime != -1)
			        {
			        	setTimeTotal(TimeFormat.format(totalTime));
			        }
			        else
			        {
			        	setTimeTotal("0:00");		// don't localize
			        }
	    	        
	    	        // Update progress if we're playing
	    	        if (audioService.isPlaying())
	    	        {
	        			// Starts the once-a-second progressUpdater chain while playing; a paused
	        			// or stopped track gets no updates.
	        			seekBar.postDelayed(progressUpdater, 1000);
	    	        }
				}
	        	else
	        	{
	        		seekBar.setProgress(0);
	        	}
		        // The listener is replaced on every call; only user drags seek, and only on this
		        // screen's playlist, though the time text follows the thumb whenever a service
		        // exists.
		        seekBar.setOnSeekBarChangeListener(
		                new SeekBar.OnSeekBarChangeListener()
		                {
		                    @Override
		                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		                    {
		                        if (fromUser)
		                        {
		                        	if (audioService != null)
		                        	{
		                        		if (isPlayingCurrentPlaylist())
		                        		{
		                        			audioService.seekTo(progress);
		                        		}
	        			            	setTimeCurrent(TimeFormat.format(progress));
		                        	}
		                        }
		                    }

		                    @Override
		                    public void onStartTrackingTouch(SeekBar seekBar)
		                    {
		                    }

		                    @Override
		                    public void onStopTrackingTouch(SeekBar arg0)
		                    {
		                    }
		                }
		        );
		        // audioService is non-null here because the enclosing branch tested it.
		        updatePlayPauseButtons(audioService.isPlaying());     
	        }
	        else
	        {
	        	seekBar.setEnabled(false);
	        }
        }
    }

    /**
     * Moves the bar and time once a second and reposts itself while the service reports playing,
     * so the chain ends by itself on pause or stop, and also once onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			if (audioService != null)
        	{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeCurrent("0:00");		// don't localize
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
        	}
		}
    	
    };
    
    
    /**
     * Save the playlist to intent service
     */
    private void savePlaylist()
    {
		// Uses the same file name as loadPlaylist; the playlist travels through the static
		// setCurrentPlaylist holder, set before the service starts. The PLAYLIST_SAVED answer
		// needs no action.
		Intent managerIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.action.SAVE", null, this, Audio316479_PlaylistManager.class);
        managerIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FOLDER + "_playlist.json");
		Audio316479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }


	/**
	 * Turns playback service broadcasts into UI updates. Every broadcast is ignored unless the
	 * service plays this screen's tracks, so playback of another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
        	if (isPlayingCurrentPlaylist())
        	{
				if ("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED".equals(action))
				{
					String playerStateString = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.STATE");
			        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other string, null included.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
					
					switch (playerState)
					{
						// Preparing already shows the pause button, stops any blinking and zeroes
						// the bar and the time for the new track.
						case Preparing:
			            	if (audioService != null)
			            	{
	                            setTrackTitle(audioService.getNowPlayingText());
			            	}
				            updatePlayPauseButtons(true);
				            
				    		if (blinkHelper != null && timeCurrentView != null)
				    		{
			                    blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
	        	        	}
				    		
				    		if (seekBar != null)
				    		{
				    			seekBar.setProgress(0);
				    		}
			    			setTimeCurrent("0:00");		// don't localize
						   break;
						   
						// Stopped resets the bar and time, shows play, makes the time steady and
						// blanks the title unless it shows the no_track text.
						case Stopped:
							if (seekBar == null)
					    	{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
					    	}
					    	if (seekBar != null)
					    	{
					    		seekBar.setProgress(0);
					    	}
				    		setTimeCurrent("0:00");		// don't localize
				    		updatePlayPauseButtons(false);
				    	
				    		if (blinkHelper != null && timeCurrentView != null)
				    		{
			                    blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
				    		}
							
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
		                    	setTrackTitle("");
							}
							break;
							
						// Playing refills the bar, which also restarts the progress chain.
						case Playing:
				            updateSeekBar();
	
							updatePlayPauseButtons(true);
				            
							if (blinkHelper != null && timeCurrentView != null)
				    		{
			                    blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
				    		}
							break;
							
						// Paused shows play and blinks the time until the next state change stops
						// it.
						case Paused:
							updatePlayPauseButtons(false);
		                    if (blinkHelper != null)
		                    {
		                    	blinkHelper.start();
		                    }
							break;
							
						default:
							break;
					}
					
					// Rows show per-track state, so each state broadcast redraws them.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED".equals(action))
				{
					// A seek reported by the service moves the bar and time; the position defaults
					// to 0 when the extra is missing.
					if (seekBar != null)
					{
				        int seekPosition = intent.getIntExtra("com.albelia.dragonballsuper.tonesoffline.extra.SEEK_POSITION", 0);
				        seekBar.setProgress(seekPosition);
				        setTimeCurrent(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.NOW_PLAYING_TEXT");
		            // Empty text becomes the no_track string. Non-empty text that arrives while
		            // the service is stopped is blanked, unless the title already shows no_track,
		            // in which case the new text is kept.
		            if (nowPlaying == null || nowPlaying.length() == 0)
		            {
		    			nowPlaying = getString(R.string.no_track);
		            }
		            else
		            {
		            	if (audioService != null)
		            	{
		        			if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
		        			{
		    	    			if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
		    	    			{
		    	                	nowPlaying = "";
		    	    			}
		        			}
		            	}
		            }
		            setTrackTitle(nowPlaying);
				}
				else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR".equals(action))
				{
					// An error replaces the title with the service's message when one is supplied.
					String message = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
        	}
		}
	}
	

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	
	/**
	 * Capture broadcasts from intent services
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the manager's answers: LOADED and EXPANDED adopt the manager's current playlist
		 * with the stored modes, NOT_LOADED falls back to expanding the resources, and EXPANDED
		 * and ERROR_EXPANDING stop the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();
		    if ("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		    {
	        	// Decided against the previous playlist before it is replaced: the service is
	        	// refilled when it has no list or when it holds the same tracks as the old one.
	        	boolean updateService;
		    	if (audioService != null)
		    	{
		    		updateService = (audioService.getPlaylist() == null);
		    		if (updateService == false)
		            {
		    			updateService = audioService.getPlaylist().hasSameTracks(playlist);
		            }
		    	}
		    	else
		    	{
		    		updateService = false;
		    	}
        		// Stored modes take precedence over whatever the loaded playlist carried.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Audio316479_PlaylistManager.getCurrentPlaylist();
    			if (loadedPlaylist != null)
    			{
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				// playlist already refers to the loaded list, so applyPlaylistToService
    				// compares the service's list with it.
    				applyPlaylistToService(playlist);
        			refreshAdapter();
				    updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
		            
		            // The adopted list, with its modes, is written back through savePlaylist.
		            savePlaylist();
		            
            		if (updateService)
            		{
            			// updateService is false whenever audioService is null, so the service is
            			// non-null here.
            			audioService.setPlaylist(playlist);
            			audioService.playAttempts = 0;
            		}
    	            // Bar and buttons are refreshed for the new list, and blinking resumes when
    	            // the service was left paused on it.
    	            updateSeekBar();
        			
                	if (isPlayingCurrentPlaylist())
                	{
	                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	                    {
	                        if (blinkHelper != null)
	                        {
	                        	blinkHelper.start();
	                        }
	                    }
	                }
                }
		    }
		    else if ("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		    {
        		// No usable saved file, so the playlist is rebuilt from the resources, which ends
        		// in PLAYLIST_EXPANDED or ERROR.
        		startPlaylistExpand();
		    }
		    else if ("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    {
	        	// Same adoption as for PLAYLIST_LOADED without the save, because the expand
	        	// request already asked the manager to save after expanding.
	        	boolean updateService;
		    	if (audioService != null)
		    	{
		    		updateService = (audioService.getPlaylist() == null);
		    		if (updateService == false)
		            {
		    			updateService = audioService.getPlaylist().hasSameTracks(playlist);
		            }
		    	}
		    	else
		    	{
		    		updateService = false;
		    	}
        		Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			// The expanded list is read from the static holder; the spinner is stopped below
    			// whether or not one is returned.
    			Playlist expandedPlaylist = Audio316479_PlaylistManager.getCurrentPlaylist();
    			if (expandedPlaylist != null)
    			{
    				playlist = expandedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				applyPlaylistToService(playlist);
        			refreshAdapter();
				    updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

            		if (updateService)
            		{
            			audioService.setPlaylist(playlist);
            			audioService.playAttempts = 0;
            		}
                }

    			// Stop the refresh rotation
    			stopRefreshAnimation();
		    }
		    else if ("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    {
		    }
		    else if ("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.ERROR".equals(action))
		    {
        		String statusValue = intent.getStringExtra("com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.STATUS");
        		if (statusValue != null)
				{
        			// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING needs
        			// handling here, to stop the spinner started by startPlaylistExpand.
        			PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
        			switch (status)
        			{
        				case ERROR_EXPANDING:
			    			// Stop the refresh rotation
			    			stopRefreshAnimation();
			    			break;
        				
        				default:
        					break;
        			}
				}
		    }
		}
	}


    /**
     * Group ids tell onContextItemSelected which action was chosen and item ids carry the adapter
     * position: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for a
     * position outside the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(
                        6,
                        adapterPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
            } else {
                // A missing item still gets the sound and share entries under a generic header,
                // but no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone, matching the check in setRingtone.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(
                        1,
                        adapterPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (showNotificationMenu) {
                menu.add(
                        2,
                        adapterPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (showAlarmMenu) {
                menu.add(
                        3,
                        adapterPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (showShareMenu) {
                menu.add(
                        4,
                        adapterPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

        
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316479_activity_title);
    }
    

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT;
    }

    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



	/**
	 * Returns from the write-settings page. If the grant is now held and a request is waiting, the
	 * flow continues with the storage permission for the same code and position; otherwise the
	 * request is dropped. super runs for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_RESULT)
		{
		    if (canWriteSettings())
		    {
		        if (pendingRequestCode != -1 && pendingRequestPosition != -1)
				{
		        	requestStoragePermission(pendingRequestCode, pendingRequestPosition);
				}
		    }
		    else
		    {
            	pendingRequestCode = -1;
            	pendingRequestPosition = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }


	/**
	 * Dispatches the control buttons by view id. Play hands over this screen's playlist and plays
	 * its current index, or 0 without a playlist; pause and stop go straight to the service;
	 * previous and next drive the service only when it plays this list, and otherwise only move
	 * the local index.
	 */
	@Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
            	if (audioService != null)
            	{
	                audioService.setPlaylist(playlist);
		            audioService.playAttempts = 0;
		
		            // Start the service
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
		    		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		            startService(intent);

	    			getAnalyticsEventName();
    				getActivityTitleForAnalytics();
            	}
            }
            else if (id == R.id.pause)
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            }
            else if (id == R.id.stop)
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            }
            else if (id == R.id.prev)
            {
            	if (isPlayingCurrentPlaylist())
            	{
            		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	else
            	{
            		if (playlist != null)
            		{
            			// Moving the local index does not start playback; the rows are redrawn to
            			// show the new current track.
            			playlist.previous();
    			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			        if (adapter != null)
    			        {
    			        	adapter.notifyDataSetChanged();
    			        }
            		}
            		else
            		{
	            		Toast.makeText(Audio316479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            }
            else if (id == R.id.next)
            {
            	if (isPlayingCurrentPlaylist())
            	{
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	else
            	{
            		if (playlist != null)
            		{
	            		playlist.next(Playlist.AdvanceReason.MANUAL);
			        	// Refresh the current adapter to update each item with the new status
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null)
				        {
				        	adapter.notifyDataSetChanged();
				        }
            		}
            		else
            		{
	            		Toast.makeText(Audio316479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            }
            else if (id == R.id.indicator_shuffle)
            {
            	// Toggles between sequential and shuffle, starting from the stored mode.
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            	{
            		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else
            	{
            		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (id == R.id.indicator_repeat)
            {
            	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            	// step.
            	Playlist.RepeatMode oldRepeat = getRepeatMode();
        		switch (oldRepeat)
            	{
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
	 * Runs a context-menu action: the group id picks the action and the item id is the playlist
	 * position, while position -1 and unknown groups go to super. Each known group reports the
	 * item as handled even when its checks stop it from acting.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:	// Ringtone
                    if (showRingtoneMenu) {
                        // Ringtone, notification and alarm follow the same chain: write-settings
                        // grant, then storage permission, then setRingtone. Each step may wait on
                        // a dialog, which is why the code and position are stored in the pending
                        // fields.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;

                case 2:	// Notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    result = true;
                    break;

                case 3:	// Alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                    }
                    result = true;
                    break;

                case 4:	// Share
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                // Builds the share text for the chosen row, using the app-name
                                // text when the built text is empty.
                                String tracksFormat = buildNowPlayingText(item1);
                                if (tracksFormat.length() == 0)
                                {
                                    tracksFormat = getString(R.string.listening_to, AppFormatter.formatAppName(this, themeColorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, tracksFormat);
                            } else {
                                Toast.makeText(Audio316479.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio316479.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the lookup itself.
                case 6:	// Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            gettingTrackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Cache and play: live streams and items that are not cacheable are skipped. With
                // the cache service bound the download is requested directly, otherwise through a
                // DOWNLOAD intent with AUTOPLAY true; the third download argument is true here and
                // false for the plain cache entry, matching that extra.
                case 11:	// Cache and play
                	if (playlist != null)
                	{
                    	AudioItem audioItem = playlist.getItem(position);
                    	if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    	{
	                    	if (audioCacheService != null)
	                    	{
	                    		audioCacheService.download(audioItem.uri, false, true);
	                    	}
	                    	else
	            			{
	                            Intent downloadIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
	                            downloadIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", true);
	                            startService(downloadIntent);
	            			}
	    	                getAnalyticsEventName();
		                    getActivityTitleForAnalytics();
                    	}
                	}
                    result = true;
                	break;

                // Plain cache: same path as cache-and-play, with auto play off.
                case 12:	// Cache
                	if (playlist != null)
                	{
                    	AudioItem audioItem = playlist.getItem(position);
                    	if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    	{
	                    	if (audioCacheService != null)
	                    	{
	                    		audioCacheService.download(audioItem.uri, false, false);
	                    	}
	                    	else
	            			{
	                            Intent downloadIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            downloadIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
	                            downloadIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.AUTOPLAY", false);
	                            startService(downloadIntent);
	            			}
                    	}
                	}
                    result = true;
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:	// Cancel download
                	if (playlist != null && audioCacheService != null)
                	{
                    	AudioItem audioItem = playlist.getItem(position);
                    	if (audioItem != null)
                    	{
                    		audioCacheService.cancelDownload(audioItem.uri);
                    	}
                	}
                    result = true;
                	break;

                // Groups 14 and 15 both play the row.
                case 14:	// Play
                	playTrackAt(position);
                	getAnalyticsEventName();
                	getActivityTitleForAnalytics();
                    result = true;
                	break;

                case 15:	// Play
                	playTrackAt(position);
                	getAnalyticsEventName();
                	getActivityTitleForAnalytics();
                    result = true;
                	break;
                	
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:	// Pause
                	if (audioService != null && playlist != null
                			&& playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    			{
    		            audioService.playAttempts = 0;
    		            audioService.setAutoPlay(false);
    		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            	startService(intent);
	    			}
                    result = true;
                	break;
                	
                case 17:	// Stop
                	if (audioService != null && playlist != null
                			&& playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
	    			{
    		            audioService.playAttempts = 0;
    		            audioService.setAutoPlay(false);
    		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            	startService(intent);
	    			}
                    result = true;
                	break;

                // Rewind: for the current track the service seeks to 0 and the cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                case 18:	// Rewind to the start of the track
                	if (audioService != null && playlist != null)
	    			{
                		boolean changed;
	    				boolean isCurrent = playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		    			if (isCurrent)
		    			{
	    		            audioService.playAttempts = 0;
	    		            audioService.setAutoPlay(false);
	    		            audioService.seekTo(0);
	    		    		if (audioCacheService != null)
	    		    		{
                        		audioCacheService.setProgress(playlist.getUri(position), 0);
	    		    		}
	    		    		changed = true;
		    			}
			    		else if (audioCacheService != null)
			    		{
                    		audioCacheService.setProgress(playlist.getUri(position), 0);
                    		changed = true;
			    		}
			    		else
			    		{
			    			changed = false;
			    		}
			    		if (changed)
			    		{
	    			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			        if (adapter != null)
	    			        {
	    			        	adapter.notifyDataSetChanged();
	    			        }
			    		}
	    			}
                    result = true;
                	break;
                	
                // Deletes the cached file directly, or through a DELETE intent to the cache
                // service.
                case 19:	// Delete cached file
                	if (playlist != null)
                	{
                    	AudioItem audioItem = playlist.getItem(position);
                    	if (audioItem != null)
                    	{
		                	if (audioCacheService != null)
		                	{
		                		audioCacheService.deleteFile(audioItem.uri);
		                	}
		    	            else
		            		{
		                        Intent deleteIntent = new Intent("com.albelia.dragonballsuper.tonesoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        deleteIntent.putExtra("com.albelia.dragonballsuper.tonesoffline.extra.FROM_URI", audioItem.uri);
		                        startService(deleteIntent);
		            		}
                    	}
                	}
                    result = true;
                	break;
                    
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    
	/**
	 * Builds the screen: inflates the music controls, wires the buttons to onClick, sets up the
	 * list, restores the saved state and then obtains the playlist. With expandable resources and
	 * an idle manager the saved file is loaded; without them the playlist is built here; a busy
	 * manager is left to finish and broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio316479_activity_title);
        
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
		{
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated root keeps the id given in its own layout.
        	musicControls.setInflatedId(View.NO_ID);
        	if (musicControls.inflate() == null)
        	{
        		musicControls.setVisibility(View.GONE);
        	}
		}

		if (playButton == null)
        {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

    	// The layout must contain the recycler view; later code dereferences it directly.
    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        
	     // The list's own size does not change with its contents, which lets RecyclerView skip
	     // measuring itself again when items change.
	     recyclerView.setHasFixedSize(true);
	        
	     // use a linear layout manager
	     layoutManager = new LinearLayoutManager(this);
	     recyclerView.setLayoutManager(layoutManager);
        
		 // Picks a random swatch index for the app-name share text.
		 if (themeColorIndex == -1)
	     {
			themeColorIndex = AppFormatter.getRandomSwatchIndex(this);
	     }
		
        // Restore saved state
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            // A lookup in progress or an open dialog at save time marks track info as pending,
            // which makes the load below pass 0 as the largest accepted age.
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL, 0);
            
            // The restored title is shown at once; later service broadcasts may replace it.
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null)
            {
            	setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
        	trackInfoPending = false;
        }
        // A recreated screen does not inherit a pending refresh.
        refreshPending = false;

    	// When the manager is idle, this screen decides how to obtain its playlist; while it is
    	// still loading or expanding, its answer is left to reach PlaylistManagerReceiver.
    	if (!Audio316479_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable resources go through the manager and get the refresh action; otherwise
			// the list is built synchronously.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio316479_track_types, R.array.Audio316479_track_files);
	        if (playlistIsExpandable)
	        {
	            needRefreshAction = true;
	            // Reload immediately if track info is being shown, otherwise accept a day old playlist
	            loadPlaylist(
            		!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L
            	);
	        }
	        else
	        {
	        	// Asset tracks are embedded directly in the activity
	            Playlist.Builder builder = new Playlist.Builder(this);
		        builder.path = PLAYLIST_FOLDER + "/playlist_" + PLAYLIST_UNIQUE_ID;
		        builder = builder.fromResources(this, R.array.Audio316479_track_files, R.array.Audio316479_track_titles, R.array.Audio316479_track_descriptions, R.array.Audio316479_track_types);
		        builder.type = Playlist.PlaylistType.AUTOMATIC;
		        builder.shuffleMode = getShuffleMode();
		        builder.repeatMode = getRepeatMode();
		        builder.ownerClassName = getClass().getName();
		        // Synchronous path: the stored modes go in through the builder and the adapter is
		        // filled straight away.
		        playlist = builder.build();
	            refreshAdapter();
	        }
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Chained assignment: on a first start both flags take the expandable result,
				// while after recreation they keep the saved values.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio316479_track_types, R.array.Audio316479_track_files);
			}
			// A manager that is still expanding means the spinner should run, deferred until the
			// menu exists if needed.
			if (Audio316479_PlaylistManager.isExpanding(this))
			{
    			// Start the refresh rotation
    			startRefreshAnimation();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Get content ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

    	// Starts with the theme colors; onToolbarSwatchReady recolors once a swatch is known.
    	applyToolbarColors(-1);
	}

	
    /**
     * Creates each managed dialog. The track-info dialog is filled by onPrepareDialog before each
     * display, and its OK and cancel paths clear showingTrackInfo so the saved state no longer
     * marks it open. Cancelling the progress dialog cancels the running lookup and removes the
     * dialog so the next request builds a new one.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
    	Dialog result;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
		    	trackInfoView = LayoutInflater.from(Audio316479.this).inflate(R.layout.audio_track_info, null);
		    	
		    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio316479.this);
		    	result = builder
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();		
		        break;
		        
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled; with no task the cancel just dismisses
						// the dialog.
						if (currentTask != null)
						{
				        	currentTask.cancel(true);
			        		currentTask = null;
			        		gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
		    	break;
		        
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

    
    /**
     * Shows share as an action when there is room, or removes it. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // Set whether to show share option
	    if (showShareOption) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        	if (shareItem != null)
	        	{
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
	    } else {
	        menu.removeItem(R.id.share);
	    }

	    if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	            startRefreshAnimation();
	        }
	    } else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Cancels a running lookup and drops the service reference after the base class has finished
	 * its teardown.
	 */
	@Override
	protected void onDestroy() {
	    super.onDestroy();
        if (currentTask != null)
        {
        	currentTask.cancel(true);
    		currentTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        // A paused track leaves the blinker running; its ticks would hold this activity.
        blinkHelper.stop();
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast and does not scroll.
            case R.id.goto_current_track:
            	Toast.makeText(Audio316479.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            	// The scroll position is saved before expanding again so refreshAdapter can
            	// restore it.
            	savePlaylistPosition();
				startPlaylistExpand();
				
	    		getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            case R.id.repeat_mode_off:
            	// The repeat entries act only when a playlist exists.
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
            	}
            	break;
            case R.id.stop:
            	if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio316479.this, audioService.getClass());
                    startService(intent);
            	}
            	handled = true;
                break;
            // Share: with a prepared service its now-playing text is used unless it is empty or
            // the no_track string, followed by the uri when the current item allows it; otherwise
            // the playlist's current item is described; failing both, the app-name text is used.
            case R.id.share:
            {
            	String nowPlaying = "";
            	if (audioService != null && audioService.isPrepared() == true)
            	{
            		String trackInfo = audioService.getNowPlayingText();
		            if (trackInfo != null && trackInfo.length() > 0 && trackInfo.equals(getString(R.string.no_track)) == false)
		            {
		            	nowPlaying = getString(R.string.listening_to, trackInfo);
		            }
            		AudioItem audioItem = audioService.getCurrentItem();
            		if (audioItem != null && audioItem.shouldShareUri())
            		{
	            		if (nowPlaying.length() > 0)
	            		{
	            			nowPlaying += " ";
	            		}
	            		nowPlaying += audioItem.uri;
            		}
                }
            	else if (playlist != null)
        		{
                	if (playlist.getCurrentIndex() != -1)
                	{
		        		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                	}
        		}
		        if (nowPlaying.length() == 0)
		        {
                    nowPlaying = getString(R.string.listening_to, AppFormatter.formatAppName(this, themeColorIndex));
		        }

		        Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

	
	@Override
    protected void onPause() {
        super.onPause();
    	// Saved on each pause so the scroll position survives leaving the screen.
    	savePlaylistPosition();
        retainingInstance = false;
    }
	

	/**
	 * Fills a managed dialog before each display. For track info it copies the fields into the
	 * views, hiding each heading, divider and text whose value is empty. For the progress dialog
	 * it starts the lookup: remote for a live stream with a new uri, asset or local file
	 * otherwise, and an error runnable when no item is recorded.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
	    	if (showingTrackInfo && trackInfoView != null)
	    	{
		    	TextView tv;
		    	View v;
		    	// Name
		    	tv = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (tv != null)
		    	{
		            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
		            {
		                tv.setText(trackInfoTitle);
		            }
		            else
		            {
		                tv.setText(getString(R.string.track_has_no_title));
		            }
		    	}
		    	
		    	// Artist
		    	v = trackInfoView.findViewById(R.id.artist_heading);
		    	View line = trackInfoView.findViewById(R.id.artist_line);
		    	tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.VISIBLE);
		    		}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
		    		if (tv != null)
		        	{
		        		tv.setText(trackInfoArtist);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		    	}
		    	else
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.GONE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.GONE);
					}
		    		if (tv != null)
		    		{
		    			tv.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	// Album
		    	v = trackInfoView.findViewById(R.id.album_heading);
		    	line = trackInfoView.findViewById(R.id.album_line);
		    	tv = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.VISIBLE);
		    		}
		    		if (line != null)
		    		{
		    			line.setVisibility(View.VISIBLE);
		    		}
		    		if (tv != null)
		        	{
		        		tv.setText(trackInfoAlbum);
		        		tv.setVisibility(View.VISIBLE);
		        	}
		    	}
		    	else
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.GONE);
		    		}
		    		if (line != null)
		    		{
		    			line.setVisibility(View.GONE);
		    		}
		    		if (tv != null)
		    		{
		    			tv.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	// Year
		    	v = trackInfoView.findViewById(R.id.year_heading);
		    	line = trackInfoView.findViewById(R.id.year_line);
		    	tv = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0)
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.VISIBLE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
			    	if (tv != null)
			    	{
			    		tv.setText(trackInfoYear);
			    		tv.setVisibility(View.VISIBLE);
			    	}
		    	}
		    	else
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.GONE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.GONE);
					}
		    		if (tv != null)
		    		{
		    			tv.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	// Streaming data
		    	v = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	line = trackInfoView.findViewById(R.id.shoutcast_line);
		    	tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.VISIBLE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
			    	if (tv != null)
			    	{
			    		tv.setText(trackInfoShoutcast);
			    		tv.setVisibility(View.VISIBLE);
			    	}
		    	}
		    	else
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.GONE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.GONE);
					}
		    		if (tv != null)
		    		{
		    			tv.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	// Description
		    	v = trackInfoView.findViewById(R.id.description_heading);
		    	line = trackInfoView.findViewById(R.id.description_line);
		    	tv = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.VISIBLE);
		    		}
			    	if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
			    	if (tv != null)
		        	{
		        		tv.setText(trackInfoDescription);
		        		tv.setVisibility(View.VISIBLE);
		        		// Posted so the scroll is applied after the new text has been laid out.
		        		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null)
		        		{
							scrollView.post(new Runnable() {
								
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
		        		}
		        	}
		    	}
		    	else
		    	{
		    		if (v != null)
		    		{
		    			v.setVisibility(View.GONE);
		    		}
		    		if (line != null)
					{
						line.setVisibility(View.GONE);
					}
		    		if (tv != null)
		    		{
		    			tv.setVisibility(View.GONE);
		    		}
		    	}
	    	}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfoItem;
	    	if (item != null)
	        {
		    	if (item.type.isLiveStream())
		    	{
		    		// An already-known uri skips the remote call and shows the dialog with empty
		    		// metadata.
		    		if (isNewStatus(item.uri))
					{
		    			gettingTrackInfoItem = item;
                		// The task reports through an Audio316479_MetadataLoadListener built with
                		// this screen and the item.
                		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio316479_MetadataLoadListener(this, item));
                		currentTask = remoteInfoTask;
                		remoteInfoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, MetadataInfo.empty());
					}
		    	}
	    		else
	    		{
	    			gettingTrackInfoItem = item;
                    InfoCallback fileListener = new Audio316479_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
	            		AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
	            		currentTask = assetInfoTask; 
	            		try
	            		{
	            			String file = item.uri;
	            			String folder = playlist != null ? playlist.folder : null;
	            			// Joins a non-empty folder and the uri with a slash: folder "tones"
	            			// and uri "a.mp3" give "tones/a.mp3"; a null or empty folder leaves
	            			// the uri alone.
	            			String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
		            		// openFd runs on this thread and throws IOException when the asset
		            		// cannot be opened; the catch clears the lookup state and shows the
		            		// info through a posted runnable instead.
		            		assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
		            		currentTask = null;
		        			gettingTrackInfoItem = null;
	                		if (handler != null)
				    		{
					    		handler.post(new Audio316479_ShowTrackInfoRunnable(this, item));
				    		}
						}
                    }
                    else
                    {
                		LocalInfoTask localInfoTask = new LocalInfoTask(fileListener);
                		currentTask = localInfoTask;
                		localInfoTask.execute(item.uri);
                    }
	    		}
	        }
	        else if (handler != null)
	    	{
	    		// With no recorded item an error runnable is posted instead of a lookup.
	    		handler.post(new Audio316479_TrackInfoErrorRunnable(this));
	    	}
		}
	}

	
    /**
     * Ticks the submenu entry matching the stored shuffle mode and the one matching the stored
     * repeat mode; an unlisted repeat value ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the correct status for the playlist shuffle mode in the options menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
    			MenuItem item = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
            			? R.id.shuffle_mode_off 
            			: R.id.shuffle_mode_on);
            	if (item != null)
            	{
	            	item.setChecked(true);
            	}
            }
        }

        // Show the correct status for the playlist repeat mode in the options menu
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
	    	SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
	        if (repeatModeSubMenu != null)
	        {
	        	int itemId;
	    		switch (getRepeatMode())
	        	{
		    		case OFF:
		    			itemId = R.id.repeat_mode_off;
		    			break;
		    		
		    		case ONE_TRACK:
		    			itemId = R.id.repeat_mode_single;
		    			break;
		    		
		    		case ALL_TRACKS:
		    			itemId = R.id.repeat_mode_all;
		    			break;
		    			
		    		default:
		    			itemId = R.id.repeat_mode_off;
		    	}
				MenuItem item = repeatModeSubMenu.findItem(itemId);
		        if (item != null)
		        {
		        	item.setChecked(true);
		        }
	        }
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
    
    
	/**
	 * Handles the system prompt's answer: a grant runs setRingtone for the stored position with
	 * the type matching the code, and a refusal or an empty result does nothing. The pending pair
	 * is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case PERMISSION_RINGTONE:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case PERMISSION_NOTIFICATION:
	        {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case PERMISSION_ALARM:
	        {
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
    	pendingRequestCode = -1;
    	pendingRequestPosition = -1;
	}
    

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands the resources
     * again, SAVED reloads the file if it is at most one day old, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistIsExpandable) {
	        AdHelper.refresh();

	        PlaylistStatus status = Audio316479_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	startPlaylistExpand();
	        }
	        else if (status == PlaylistStatus.SAVED)
	        {
	            // A saved playlist up to one day old is reused.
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Save activity state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate reads back: the item of a running lookup, the track-info fields and
        // flags, the refresh flags and the title.
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup runs, so onCreate reads null otherwise.
        if (gettingTrackInfoItem != null)
        {
        	outState.putParcelable(SAVE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVE_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // Binds with the START action, after which the connection callback reconciles the
        // playlists; skipped while a bind is in place or still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
    		Intent intent = new Intent("com.albelia.dragonballsuper.tonesoffline.audio.action.START", null, this, AudioService.class);
    		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        
        // Register receivers for broadcasts from services
        if (audioServiceReceiver == null)
		{
			// Each receiver is registered once per start; onStop unregisters it and nulls the
			// field, so the next onStart registers it again.
			IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.POSITION_CHANGED");			
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
        if (playlistManagerReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.albelia.dragonballsuper.tonesoffline.Audio316479.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

        // Refills the seek bar, whose reference onStop dropped.
        updateSeekBar();
    }

    
	@Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is saved on each stop, except while the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio316479_PlaylistManager.isSavingOrExpanding(this))
        {
    		savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbind service
        if (serviceBound || serviceBinding)
        {
            // A bind still waiting for its connection, or one whose service disconnected, is
            // released too; serviceBinding is cleared only here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers for broadcasts from services
        if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Dropped view references make the next updateSeekBar look the views up again and take the
        // title from the service.
        trackTitleView = null;
        seekBar = null;
        // This also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar swatch: a background other than -1 colors the music controls bar, and
     * the foreground goes to applyToolbarColors, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    	if (backgroundColor != -1)
        {
    		toolbarColor = backgroundColor;
   	        LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (llMusicControls != null)
    		{
		        llMusicControls.setBackgroundColor(toolbarColor);
    		}
    	}

    	applyToolbarColors(foregroundColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
	

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0)
    	{
			playTrackAt(position);

    		getAnalyticsEventName();
			getActivityTitleForAnalytics();
    	}
	}
    
	
    /**
     * Receives both outcomes of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();
		    if ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.RINGTONE_SET".equals(action))
		    {
		    }
		    else if ("com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.ERROR".equals(action))
		    {
		    }
		}
	}
    
    
	/**
	 * Brings the cache service's records in line with playback in the background. Each item loses
	 * its flag when caching is off or its file is missing; a QUEUED item is downloaded when auto
	 * download is on; a PLAYING or STREAMING item that is not the current track becomes STOPPED;
	 * the current track is marked STREAMING, PLAYING or PAUSED. Without a playback service only
	 * flags are cleared.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		
		/**
		 * The screen whose fields the task reads; it must be set before execute.
		 */
		Audio316479 activity;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both settings are read once, so the whole pass uses the same values.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistIsCurrent = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
					AudioItem currentAudioItem;
					if (playlistIsCurrent)
					{
						currentAudioItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentAudioItem = AudioItem.empty();	// This way we won't ever match.
					}
					// The loop checks isCancelled between items, so a cancel from onStop ends the
					// pass early.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String saveKey =  item.uri;
							boolean currentTrack = item.matches(currentAudioItem);
							if (activity.audioCacheService.hasItem(saveKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(saveKey);
								if (cacheItem.flagged && !(cachingEnabled && activity.hasCachedFile(saveKey)))
								{
									activity.audioCacheService.setFlagged(saveKey, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
				        			if (item.isCacheable() && !item.type.isLiveStream())
				        			{
				        				activity.audioCacheService.download(item.uri, false, false);
				        			}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !currentTrack))
								{
									activity.audioCacheService.setStatus(saveKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistIsCurrent && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(saveKey, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(saveKey, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(saveKey, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String saveKey =  item.uri;
							if (activity.audioCacheService.hasItem(saveKey)
									&& activity.audioCacheService.getItem(saveKey).flagged
									&& !(cachingEnabled && activity.hasCachedFile(saveKey)))
							{
								activity.audioCacheService.setFlagged(saveKey, false);
								changed = true;
							}
						}
					}
				}
			}
	        // True when any record changed; onPostExecute then redraws the rows.
	        return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		
		@Override
		protected void onPostExecute(Boolean result)
		{
	        // A cancelled task skips the redraw.
	        if (!isCancelled())
	        {
				boolean changed = result.booleanValue();
				
				if (changed && activity.recyclerView != null)
				{
					// Refresh the active adapter to bring in the state changes
			        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			        if (adapter != null)
			        {
			        	adapter.notifyDataSetChanged();
			        }				
		        }
	        }
		}
	}
}
