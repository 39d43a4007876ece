/*
 * Plays one Playlist at a time, building a fresh MediaPlayer for each track. Start commands and
 * direct calls from bound screens (setPlaylist, setAutoPlay, setRepeatMode, seekTo) drive it;
 * state changes happen only in setState, which writes the state into the playlist's playerState
 * and broadcasts it. A track is prepared asynchronously, starts in onPrepared, and onCompletion
 * asks the playlist's next for the following one. A failing track is retried once before an ERROR
 * broadcast stops playback.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the Playlist it is given, with MediaPlayer. It is started with the play,
 * pause, stop, next and previous actions and bound by the screens, and it keeps the current index
 * and player state of that very Playlist object up to date. Playback started with startService
 * goes on after the screens unbind.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.albelia.dragonballsuper.tonesoffline.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Play attempts of the current track. A track that fails is tried once more while auto play
     * is on; the screens reset it to 0 whenever they hand over a playlist.
     */
    public int playAttempts;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Stays set after stop, so it is the Stopped state, not a null item, that tells nothing is
     * playing.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept in step with playlist.repeatMode by setPlaylist and setRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True only from onPrepared until the next releasePlayer; getCurrentPosition, getDuration and
     * seekTo check it before touching the player.
     */
    private boolean prepared;
    /**
     * When false, fail reports the first error without a retry.
     */
    private boolean autoPlay = true;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the index is -1, which play takes as the playlist's
            // current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A track is played only when the playlist reports that it moved; otherwise the
            // command does nothing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service takes on the repeat mode that the playlist carries.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The playlist object is updated too, so a screen that reads playlist.repeatMode sees
            // the mode the service uses.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track from the network is loaded.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null
                && (currentItem.type == AudioItem.TrackType.URL || currentItem.type.isLiveStream());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // -1 whenever no player is prepared, for example while Preparing or after stop.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The POSITION_CHANGED broadcast goes out once the seek is requested; MediaPlayer
            // finishes seeking asynchronously.
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (state != PlaybackState.Stopped && currentItem != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * Index -1 plays the playlist's current track, or the first one when none is current. A
     * paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Resumes only when paused on this same index and the playlist still holds an item with
        // the same type and uri as the loaded one. Example: paused on index 2, play(2) resumes,
        // while play(3) builds a new player through playTrack(3).
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        } else if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void pause() {
        // Ignored unless Playing: a track still Preparing cannot be paused, and onPrepared will
        // start it.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Sent after the Stopped state, so the text is the no_track string.
        sendNowPlayingText();
    }

    private void playTrack(int index) {
        // The old player is released first, so prepared stays false until the new one is ready.
        releasePlayer();
        // The playlist's index moves before the item is read, keeping getCurrentIndex and
        // currentItem in step.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Sent before the data source is set, so screens hear of the new track even when it then
        // fails.
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing and the new now-playing text go out before prepareAsync, so screens show
            // the track while it loads.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source takes the same retry path as a player error;
            // without an exception message, its toString is reported.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before the Playing broadcast, so a screen asking for position or
        // duration on that broadcast gets real values.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track follows the playlist's order and repeat mode; past the end with repeat OFF
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_playing_track));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Only the first failure is retried, and only with auto play on and a valid current index;
        // playAttempts is never reset here. Example: at 0 the track is replayed and playAttempts
        // becomes 1, so the next failure is reported.
        if (autoPlay && playAttempts == 0 && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playAttempts++;
            playTrack(playlist.getCurrentIndex());
            return;
        }
        // Reporting order: player freed, ERROR broadcast with the message, then the Stopped state
        // broadcast.
        releasePlayer();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so the position and duration getters return -1
        // after any release.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // A screen holding the same Playlist object can read the state from it without waiting
            // for the broadcast.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Each state broadcast also carries the ordinal of the player mode read from
        // PodcastPreferences.
        intent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerMode(this).ordinal());
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Each broadcast carries the default category, so a receiver's filter must list
        // CATEGORY_DEFAULT to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
