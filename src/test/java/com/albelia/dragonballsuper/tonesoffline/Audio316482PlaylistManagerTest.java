package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio316482PlaylistManagerTest {
    private static final String PM = "com.albelia.dragonballsuper.tonesoffline.Audio316482.PlaylistManager.";
    private static final String EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio316482_playlist.json";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio316482_PlaylistManager.setCurrentPlaylist(null);
    }

    static Playlist resourcePlaylist(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio316482_track_files,
                R.array.Audio316482_track_titles, R.array.Audio316482_track_descriptions, R.array.Audio316482_track_types);
        builder.path = "Audio316482/playlist_797497_245788_316482";
        return builder.build();
    }

    /** Runs the intent on the worker's onHandleIntent, as the IntentService's thread does. */
    private Intent run(Audio316482_PlaylistManager service, String action, Object... extras) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audio316482_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (Integer) value);
        }
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private Audio316482_PlaylistManager service() {
        return Robolectric.buildService(Audio316482_PlaylistManager.class).create().get();
    }

    @Test
    public void loadAfterSaveGivesTheSameTracks() {
        Playlist saved = resourcePlaylist(app);
        Audio316482_PlaylistManager.setCurrentPlaylist(saved);
        Intent answer = run(service(), "SAVE", "FILENAME", FILE);
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", answer.getAction());
        Audio316482_PlaylistManager.setCurrentPlaylist(null);

        answer = run(service(), "LOAD", "FILENAME", FILE);

        assertEquals(PM + "broadcast.PLAYLIST_LOADED", answer.getAction());
        Playlist loaded = Audio316482_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("Audio316482", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio316482_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadFailuresAnswerWithTheirStatus() throws Exception {
        Audio316482_PlaylistManager.setCurrentPlaylist(resourcePlaylist(app));
        run(service(), "SAVE", "FILENAME", FILE);
        Thread.sleep(20);
        Intent stale = run(service(), "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 5L);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(service(), "LOAD", "FILENAME", "none.json");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        app.openFileOutput("bad.json", 0).write("not json".getBytes("UTF-8"));
        Intent bad = run(service(), "LOAD", "FILENAME", "bad.json");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());

        Intent empty = run(service(), "LOAD", "FILENAME", "");
        assertEquals(PM + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() {
        Playlist.Builder template = new Playlist.Builder(app);
        template.path = "Audio316482/playlist_797497_245788_316482";
        Audio316482_PlaylistManager.setCurrentPlaylist(template.build());
        Audio316482_PlaylistManager service = service();
        Intent intent = new Intent(PM + "action.EXPAND", null, app, Audio316482_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio316482_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio316482_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio316482_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio316482_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        service.onHandleIntent(intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = Audio316482_PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getResources().getStringArray(R.array.Audio316482_track_files).length, expanded.size());
        assertEquals("Tone 2", expanded.getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio316482_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelBeforeExpandReportsCancelled() {
        Audio316482_PlaylistManager.setCurrentPlaylist(resourcePlaylist(app));
        Audio316482_PlaylistManager service = service();
        service.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        run(service, "EXPAND", "FILES_RES_ID", R.array.Audio316482_track_files);
        // The cancel is the first answer; the manager then also reports the expand as failed.
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PM + "broadcast.ERROR", answer.getAction());
        assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
    }
}
