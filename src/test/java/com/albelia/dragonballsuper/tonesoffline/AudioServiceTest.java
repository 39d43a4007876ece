/*
 * Tests AudioService by sending it start intents the way the system would and reading back the
 * state broadcasts that the shadow application records. setUp binds the service to reach its
 * instance and hands it the three-track resource playlist, which the service also writes its
 * player state into. Robolectric's shadow MediaPlayer gives every source a 3000 ms length and a 10
 * ms preparation delay. As a result, idling the main looper for 100 ms lets a track finish
 * preparing, and idling for 3100 ms carries it past its end. TimeFormat and BlinkTimer are checked
 * here too.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of every action, extra and broadcast name that the service uses.
     */
    private static final String P = "com.albelia.dragonballsuper.tonesoffline.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the create listener in setUp, so the last element is the shadow of the newest
     * MediaPlayer the service made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 3000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The instance comes from the binder that onBind returns, not from the built service.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent(P + "audio.action.START", null, app, AudioService.class))).serviceRef.get();
        // The same three-track playlist that PlaylistTest uses; its second title is "Tone 2".
        playlist = PlaylistManagerTest.resourcePlaylist(app);
        service.setPlaylist(playlist);
    }

    /**
     * An index of -2 leaves the TRACK_INDEX extra out, so the service uses its own choice, while
     * -1 is sent as a real extra. The 100 ms idle lets the 10 ms preparation and any posted
     * broadcasts run before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The shadow keeps every broadcast since the test began, so this returns the STATE values of
     * all STATE_CHANGED broadcasts in sending order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(i.getAction())) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTheTrackAtTheIndex() {
        send(service.getPlayAction(), 1);

        // Exactly two changes are expected, Preparing then Playing; the list is the failure
        // message.
        assertEquals(states().toString(), 2, states().size());
        assertEquals("Preparing", states().get(0));
        assertEquals("Playing", states().get(1));
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        // The service mirrors its state into the playlist's playerState field.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void controlsPauseStopMoveAndSeek() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        // Play with -1 after a pause resumes the paused track, so the index stays 0.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.seekTo(1500);
        // POSITION_CHANGED is already the latest broadcast before the looper runs, while the
        // player position is only read after the idle below.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(1500, last.getIntExtra(P + "extra.SEEK_POSITION", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());

        send(service.getNextAction(), -2);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        send(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());

        // Stop resets the text to the no_track string and the position to -1.
        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the 3100 ms idle passes the 3000 ms end of track 2, and completion
        // replays the same index.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps on completion from the last index, 2, to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, completing track 0 still advances to 1; only the last track, reached by the
        // manual next below, stops playback and keeps index 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatFailsBroadcastsErrorAndStops() {
        service.setAutoPlay(false);
        // A negative preparation delay keeps preparation from finishing by itself, so the error
        // raised on the newest player arrives before playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        send(service.getPlayAction(), 0);
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        Intent error = null;
        // The loop keeps the last ERROR broadcast seen.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.ERROR").equals(i.getAction())) {
                error = i;
            }
        }
        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void timeFormatAndBlinkTimer() {
        // Milliseconds become m:ss with seconds cut off: 65_400 ms is 65 s, shown as "1:05", and
        // 720_000 ms gives "12:00", with no hour part.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("1:05", TimeFormat.format(65_400));
        assertEquals("12:00", TimeFormat.format(720_000));

        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // Starting twice must not add a second chain of ticks; the count stays 2 after 1000 ms and
        // does not rise after stop.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
