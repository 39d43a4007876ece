/*
 * Runs SetRingtoneService's work directly and checks the broadcast it ends with, the MediaStore
 * row it creates and the default it sets. run builds an intent with the prefixed extras, calls
 * onHandleIntent synchronously on the test thread and returns the action of the latest broadcast.
 * asset and read supply the packaged bytes, so the stored sound can be compared byte for byte.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions all share this prefix.
     */
    private static final String P = "com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The folder is fixed, so items must come from that screen's assets.
     */
    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio316482")
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the last broadcast; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1).getAction();
    }

    static byte[] asset(Application app, String path) throws Exception {
        return read(app.getAssets().open(path));
    }

    static byte[] read(InputStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 4096 bytes at a time until read returns -1, then closes the stream.
        try (InputStream in = stream) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void eachKindOfSoundGoesToItsFolderAndBecomesTheDefault() throws Exception {
        // Only the first three items are used, item i paired with type i.
        Playlist playlist = PlaylistManagerTest.resourcePlaylist(app);
        int[] types = {RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION};
        String[] folders = {Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS};
        for (int i = 0; i < types.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(P + "RINGTONE_SET", run(item, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The "media" authority shows the sound was stored through MediaStore.
            assertEquals("media", uri.getAuthority());
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH is the standard folder with a trailing slash, e.g. "Alarms/".
                assertEquals(folders[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(item.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            }
            assertArrayEquals(asset(app, "Audio316482/" + item.uri), read(app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void aMissingAssetBroadcastsErrorAndKeepsTheDefault() {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // No asset of this name is in the folder, so the copy fails.
        AudioItem missing = new AudioItem("Gone", "", "gone.ogg", AudioItem.TrackType.ASSET);
        assertEquals(P + "ERROR", run(missing, RingtoneManager.TYPE_ALARM));
        // The failure leaves the previous default untouched.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
