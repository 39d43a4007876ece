/*
 * Runs four screen activities, each loaded by name from this package, through the same jobs under
 * Robolectric. setUp fakes media lengths, mounts storage and builds a screen next to an
 * AudioService taken from LauncherScreens. After each tap, menu pick or click,
 * deliverStartedServices drains the queued service intents into that service or into fresh
 * IntentServices. The test then checks service state, shared preferences, toasts, dialogs and
 * MediaStore rows. Nothing queued runs until a test delivers intents and idles the main looper, so
 * each check follows the order act, deliver, idle.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Every job of a screen, run through the screen as the app joins it. The test plays Android's part:
 * it hands the real AudioService's binder to bindService, runs started intents on the real
 * services, answers permission requests and sets telephony and storage state.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * The name pattern labels each run with its screen's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name must be a class in this package; its simple name also prefixes the array
        // resources read through getArray and names the asset folder used by the track info test.
        return Arrays.asList(new Object[][] {{"Audio316482"}, {"Audio316474"}, {"Audio316476"}, {"Audio316479"}});
    }

    private final Class<? extends Activity> screen;
    private Application app;
    /**
     * Replaced on every start, so after restart the assertions read the new service, not the old
     * one.
     */
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * Class.forName throws ClassNotFoundException for an unknown name, and asSubclass throws
     * ClassCastException if the class is not an Activity.
     */
    public ScreenJobsTest(String name) throws ClassNotFoundException {
        screen = Class.forName(ScreenJobsTest.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 5000 ms length and a 10 ms preparation delay; the seek bar test
        // expects its maximum to be exactly this 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Storage starts mounted; only the failure test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
    }

    private void start() {
        // Obtained before setup() takes the screen through create, start and resume.
        service = LauncherScreens.bindAudioService();
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Runs the work the screen posted during setup before any test inspects its views.
        idle();
    }

    /**
     * Both the screen and the service are rebuilt, so only persisted state such as shared
     * preferences carries over.
     */
    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private static void idle() {
        // Moves the paused main looper's clock ahead 200 ms and runs every task due by then,
        // including delayed ones inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs every intent the screen started on the real service, as Android would; gives their targets. */
    private java.util.List<String> deliverStartedServices() throws Exception {
        // Holds short names such as ".SetRingtoneService", which callers test with contains.
        java.util.List<String> started = new java.util.ArrayList<String>();
        // Serves as the start id: the first delivered intent gets 1, the second 2, and
        // IntentService runs also bump it so ids stay distinct within one call.
        int count = 0;
        Intent intent;
        // Each call removes the intent from the queue, so a later call sees only newly started
        // services; intents started while one is being handled are picked up by this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            started.add(intent.getComponent().getShortClassName());
            if (name.equals(AudioService.class.getName())) {
                // Delivered straight to the instance the test holds, with flags 0, so the screen
                // and the assertions share one service state.
                service.onStartCommand(intent, 0, ++count);
            } else {
                // Any target other than AudioService has to be an IntentService, or asSubclass
                // throws.
                Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                IntentService worker = Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected, hence the reflection; calling it here does the work
                // synchronously on the test thread instead of on the IntentService's worker
                // thread.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
                count++;
            }
            // Lets results the service posts reach the screen before the next intent runs.
            idle();
        }
        return started;
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // positions beyond the visible rows would throw here; the tests use only rows 0 to 2.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        deliverStartedServices();
    }

    /** Long-press menu of a row, filled by the screen, and the entry of one action group in it. */
    private MenuItem contextEntry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's registered context-menu listener fills the menu exactly as a long press would.
        row(position).createContextMenu(menu);
        // Returns the first item of the group, or null when the screen left that group out; the
        // telephony check relies on that null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private Intent sharedText() {
        // Consumes the started activity, so consecutive shares are checked one by one in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The right to write system settings is an app-op keyed by this process's uid and package;
        // MODE_ERRORED marks it refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void startListsTheTonesInOrderWithTheControls() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // With screen Audio316482 this reads the array Audio316482_track_titles, and row i must
        // show titles[i].
        String[] titles = app.getResources().getStringArray(getArray("_track_titles"));
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Nothing plays at start, so play is shown and pause hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(activity.findViewById(R.id.seekbar));
    }

    private int getArray(String suffix) {
        // getIdentifier returns 0 for a missing resource, and getStringArray(0) then throws
        // Resources.NotFoundException, so every screen needs each array suffix the tests use.
        return app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName());
    }

    @Test
    public void aTapPlaysAndTheControlsDriveTheService() throws Exception {
        // Row 1 holds the second title, "Tone 2": list positions count from 0 while the titles
        // count from 1.
        row(1).performClick();
        deliverStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // click also delivers the intents the button started, so the service has acted before the
        // assertion.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // Moving from index 1, next gives 2 and prev returns to 1; no shuffle is switched on in
        // this test.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // 5000 is the length faked in setUp.
        assertEquals(5000, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag to 2000 of 5000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        idle();
        // Checked with at least rather than equals, because playback keeps advancing while the
        // looper idles.
        assertTrue(service.getCurrentPosition() >= 2000);

        // Stop is an options item here; RoboMenuItem carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliverStartedServices();
        assertTrue(service.isStopped());
        // A stop blanks the title.
        assertEquals("", text(R.id.track_title));
    }

    /** Audio316474 leaves its menu's radio items unchecked: it has no onPrepareOptionsMenu. */
    private boolean declaresPrepareOptionsMenu() {
        try {
            // getDeclaredMethod sees only methods declared on the screen class itself, so an
            // override inherited from a parent counts as absent.
            screen.getDeclaredMethod("onPrepareOptionsMenu", Menu.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Test
    public void shuffleAndRepeatToggleCycleAndPersist() throws Exception {
        // The file name is the same for every screen, so all four screens read and write one mode
        // setting.
        SharedPreferences prefs = app.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline.AudioActivity", Context.MODE_PRIVATE);
        // Each click flips between SHUFFLE and SEQUENTIAL; the third click leaves shuffle on,
        // which the menu check below expects.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);

        // Starting from OFF the cycle is ONE_TRACK, ALL_TRACKS, OFF, so four clicks end on
        // ONE_TRACK.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK"};
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
        // The click reaches the service as well as the preferences.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        restart();
        // The restarted screen hands its playlist, with the saved mode, to a new service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId shows that the rebuilt screen picked the one-track icon from the
        // saved mode.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The PopupMenu only supplies an empty real Menu to inflate the options into.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Only screens declaring their own onPrepareOptionsMenu mark the radio items, so only they
        // are checked.
        if (declaresPrepareOptionsMenu()) {
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        }
        // The menu's repeat entry writes the same preference key as the indicator.
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void setAsAlarmSoundMakesTheToneTheDefault() throws Exception {
        allowWriteSettings(true);
        // Both grants are given so neither check stops the flow before the service runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is "Tone 3"; group 3 is the entry whose result is read back below as the default
        // alarm.
        activity.onContextItemSelected(contextEntry(2, 3));
        assertTrue(deliverStartedServices().contains(".SetRingtoneService"));
        // The default alarm must now point at a media row whose title is the chosen tone's.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (Cursor entry = app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Tone 3", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    @Test
    public void theSoundStepsStopWhereAndroidSaysNo() throws Exception {
        // Without settings-write the confirm dialog leads to this package's settings screen.
        allowWriteSettings(false);
        // Without the settings grant, this entry opens a confirm dialog before anything else
        // happens.
        activity.onContextItemSelected(contextEntry(0, 3));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Started for a result, so the screen hears when the user comes back from settings.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The "package:" data narrows the settings page to this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Storage denied: nothing is set.
        allowWriteSettings(true);
        // Storage is not granted in this test, so the notification-sound entry (group 2) asks for
        // it first.
        activity.onContextItemSelected(contextEntry(0, 2));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial no SetRingtoneService intent is queued.
        assertTrue(!deliverStartedServices().contains(".SetRingtoneService"));

        // A device without telephony offers no ringtone, and refuses one asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Taken while telephony is still present, so the stale entry can be chosen after the
        // screen stops offering it.
        MenuItem ringtone = contextEntry(0, 1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is how the test models a device with no telephony.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextEntry(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the group 2 entry refuses with a toast naming the notification
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(contextEntry(0, 2));
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(!deliverStartedServices().contains(".SetRingtoneService"));
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // Group 4 shares the long-pressed row, "Tone 1".
        activity.onContextItemSelected(contextEntry(0, 4));
        assertEquals(app.getString(R.string.listening_to, "Tone 1"), sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the toolbar share names the app instead of a tone.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 plays, the same share names "Tone 2".
        row(1).performClick();
        deliverStartedServices();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, "Tone 2"), sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    private TextView dialogText(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // Sleeping gives work off the main looper real time, and idle then runs what it posts
        // back; 300 rounds of 10 ms give up after about 3 seconds.
        for (int i = 0; i < 300; i++) {
            Dialog shown = ShadowDialog.getLatestDialog();
            // The progress dialog is not a support AlertDialog, so this skips it and keeps waiting
            // for the info dialog.
            if (shown instanceof android.support.v7.app.AlertDialog && shown.isShowing()) {
                return shown;
            }
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void trackInfoShowsTheTagsOrTheItemAlone() throws Exception {
        String folder = screen.getSimpleName();
        // Keying data sources by offset alone lets the source built here match the one the screen
        // builds from the same asset descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each screen's assets sit in a folder named after the screen.
        AssetFileDescriptor afd = app.getAssets().openFd(folder + "/tone1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only artist and album get tags, so the year row stays hidden further down.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones Offline");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, folder);

        activity.onContextItemSelected(contextEntry(0, 6));
        // A progress dialog appears first, while the info is still being read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        Dialog info = awaitInfoDialog();
        assertEquals("Tone 1", dialogText(info, R.id.title_text).getText().toString());
        assertEquals("Tones Offline", dialogText(info, R.id.artist_text).getText().toString());
        assertEquals(folder, dialogText(info, R.id.album_text).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        String[] descriptions = app.getResources().getStringArray(getArray("_track_descriptions"));
        assertEquals(descriptions[0], dialogText(info, R.id.description_text).getText().toString());
        info.dismiss();

        // The playlist's folder no longer holds the asset: only the item is shown. A new screen
        // is started, as Robolectric prepares a managed dialog only when it creates it.
        restart();
        // The screen's private playlist field is swapped by reflection, since the test has no
        // other way to set it.
        Field field = screen.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist shown = (Playlist) field.get(activity);
        // Rebuilds the same items from the screen's own arrays, so only the path differs from the
        // real playlist.
        Playlist.Builder moved = new Playlist.Builder(app).fromResources(app, getArray("_track_files"),
                getArray("_track_titles"), getArray("_track_descriptions"), getArray("_track_types"));
        // Under "Missing/" the playlist's folder no longer holds the asset.
        moved.path = "Missing/" + shown.id;
        field.set(activity, moved.build());
        activity.onContextItemSelected(contextEntry(1, 6));
        Dialog itemOnly = awaitInfoDialog();
        assertEquals("Tone 2", dialogText(itemOnly, R.id.title_text).getText().toString());
        // Without tags the artist row is hidden and only the item's own title and description
        // show.
        assertEquals(View.GONE, itemOnly.findViewById(R.id.artist_text).getVisibility());
        assertEquals(descriptions[1], dialogText(itemOnly, R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoPendingOverARotationWhileTheListLoads() throws Exception {
        // Opens the progress dialog for row 0 before the screen is turned.
        activity.onContextItemSelected(contextEntry(0, 6));
        // The manager is loading the list as the screen turns, so the new screen has no list yet.
        app.getSharedPreferences("com.albelia.dragonballsuper.tonesoffline." + screen.getSimpleName() + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // recreate destroys the screen and builds a new instance, so the field must be read again.
        controller.recreate();
        activity = controller.get();
        // Android then restores the open progress dialog; Robolectric leaves that to the test.
        activity.showDialog(3);
        // The pending request finishes on the new screen and opens the info dialog there.
        Dialog info = awaitInfoDialog();
        assertEquals("Tone 1", dialogText(info, R.id.title_text).getText().toString());
    }
}
