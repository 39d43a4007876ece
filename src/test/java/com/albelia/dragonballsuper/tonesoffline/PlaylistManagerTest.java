/*
 * Runs the same LOAD, SAVE, EXPAND and CANCEL checks against each screen's own playlist manager,
 * an IntentService subclass found by name. Each manager keeps the current playlist and a status in
 * static members, which the tests reach by reflection. Intents are handled by calling
 * onHandleIntent directly, so each one finishes before the next line, and the answer is the newest
 * broadcast. Actions and broadcasts carry a prefix that depends on the screen, while the extras of
 * all managers share one prefix. Saved playlists are files in the app's private storage.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The playlist manager of each screen, run as Android runs an IntentService's intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each prefix runs the whole class once and names its test cases.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"Audio316482"}, {"Audio316474"}, {"Audio316476"}, {"Audio316479"}});
    }

    private static final String EXTRA = "com.albelia.dragonballsuper.tonesoffline.PlaylistManager.extra.";
    private final String screen;
    /**
     * Prefix of this screen's actions and broadcasts, such as PM + "action.SAVE".
     */
    private final String PM;
    private final String FILE;
    private final Class<? extends IntentService> manager;
    private Application app;

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        PM = "com.albelia.dragonballsuper.tonesoffline." + screen + ".PlaylistManager.";
        FILE = screen + "_playlist.json";
        // A missing manager class fails construction with ClassNotFoundException.
        manager = Class.forName("com.albelia.dragonballsuper.tonesoffline." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static slot so nothing from an earlier test is seen.
        setCurrent(null);
    }

    /** Audio316474's manager names its static slot getPlaylist/setPlaylist. */
    private Method slot(String verb, Class<?>... parameters) throws NoSuchMethodException {
        try {
            // getDeclaredMethod only finds methods the manager class declares itself; the fallback
            // covers the other naming.
            return manager.getDeclaredMethod(verb + "CurrentPlaylist", parameters);
        } catch (NoSuchMethodException e) {
            return manager.getDeclaredMethod(verb + "Playlist", parameters);
        }
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // Invoked with a null target because the slot methods are static.
        slot("set", Playlist.class).invoke(null, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) slot("get").invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, app);
    }

    private int array(String suffix) {
        // Looks up an array resource by name, prefix plus suffix; getIdentifier gives 0 when no
        // such name exists.
        return app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName());
    }

    private Playlist screenPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, array("_track_files"),
                array("_track_titles"), array("_track_descriptions"), array("_track_types"));
        // substring(5) drops the first five characters of the prefix, so "Audio316482" ends the
        // path with "316482".
        builder.path = screen + "/playlist_797497_245788_" + screen.substring(5);
        return builder.build();
    }

    /**
     * Fixed to the first screen's arrays and shared with AudioServiceTest and PlaylistTest.
     */
    static Playlist resourcePlaylist(Application app) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio316482_track_files,
                R.array.Audio316482_track_titles, R.array.Audio316482_track_descriptions, R.array.Audio316482_track_types);
        builder.path = "Audio316482/playlist_797497_245788_316482";
        return builder.build();
    }

    /** Runs the intent on the worker's onHandleIntent, as the IntentService's thread does. */
    private Intent run(IntentService service, String action, Object... extras) throws Exception {
        Intent intent = new Intent(PM + "action." + action, null, app, manager);
        // Extras come in key/value pairs; an odd count throws on the missing value. Any value that
        // is not a String, Long or Boolean is cast to Integer.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (Integer) value);
        }
        handle(service, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Null when nothing was broadcast at all, otherwise the latest broadcast.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it must be made accessible before it is invoked.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private IntentService service() {
        // Only created, never started, so each call gives a fresh instance that has handled no
        // intent yet.
        return Robolectric.buildService(manager).create().get();
    }

    @Test
    public void loadAfterSaveGivesTheSameTracks() throws Exception {
        Playlist saved = screenPlaylist();
        setCurrent(saved);
        Intent answer = run(service(), "SAVE", "FILENAME", FILE);
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", answer.getAction());
        // Cleared so that only the file can fill the slot during the LOAD.
        setCurrent(null);

        answer = run(service(), "LOAD", "FILENAME", FILE);

        assertEquals(PM + "broadcast.PLAYLIST_LOADED", answer.getAction());
        Playlist loaded = current();
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals(screen, loaded.folder);
        // A load of a just-saved file leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailuresAnswerWithTheirStatus() throws Exception {
        setCurrent(screenPlaylist());
        run(service(), "SAVE", "FILENAME", FILE);
        // Sleeping 20 ms makes the file older than the 5 ms maximum age, so the load answers
        // STALE. The age is passed as a Long to pick the long extra.
        Thread.sleep(20);
        Intent stale = run(service(), "LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 5L);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(service(), "LOAD", "FILENAME", "none.json");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is private storage; the text is not JSON, so loading fails with ERROR_LOADING,
        // and the static status records it too.
        app.openFileOutput("bad.json", 0).write("not json".getBytes("UTF-8"));
        Intent bad = run(service(), "LOAD", "FILENAME", "bad.json");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", bad.getAction());
        assertEquals("ERROR_LOADING", bad.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // An empty file name gives a general ERROR broadcast rather than PLAYLIST_NOT_LOADED, with
        // the same status.
        Intent empty = run(service(), "LOAD", "FILENAME", "");
        assertEquals(PM + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysThenSaves() throws Exception {
        // A template with only a path and no tracks; EXPAND fills it from the four arrays named in
        // the intent.
        Playlist.Builder template = new Playlist.Builder(app);
        template.path = screen + "/playlist_797497_245788_" + screen.substring(5);
        setCurrent(template.build());
        Intent intent = new Intent(PM + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(service(), intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // SAVE_AFTER_EXPANDING makes the manager send EXPANDED first and then SAVED.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist expanded = current();
        // One track per entry of the files array.
        assertEquals(app.getResources().getStringArray(array("_track_files")).length, expanded.size());
        assertEquals("Tone 2", expanded.getItem(1).title);
        assertEquals(screen, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelBeforeExpandReportsCancelled() throws Exception {
        setCurrent(screenPlaylist());
        IntentService service = service();
        // CANCEL goes through onStartCommand rather than onHandleIntent, so it reaches the manager
        // before the EXPAND is handled.
        service.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        run(service, "EXPAND", "FILES_RES_ID", array("_track_files"));
        // The cancel is the manager's answer.
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        // Index 0 is the first broadcast, so the cancellation answer comes before anything else.
        assertEquals(PM + "broadcast.ERROR", answer.getAction());
        assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
    }
}
