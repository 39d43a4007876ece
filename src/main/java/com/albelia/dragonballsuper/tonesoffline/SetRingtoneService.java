/*
 * An IntentService handles each request on a worker thread, one at a time. save chooses the
 * folder, builds the MediaStore values and opens the source as an asset or a file. insert
 * registers the entry and copy writes the bytes. The returned content URI becomes the new default.
 * Any IOException or RuntimeException along the way turns the reply into ERROR.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the audio is copied into the
 * public Ringtones, Notifications or Alarms folder of external storage through the MediaStore, as
 * that kind of sound, and set as the default. RINGTONE_SET or ERROR is broadcast; on an error the default stays.
 */
public class SetRingtoneService extends IntentService {
    /**
     * This prefix namespaces both the extras and the broadcast actions.
     */
    private static final String PREFIX = "com.albelia.dragonballsuper.tonesoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_RINGTONE_SET;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent done = new Intent(result);
        // Intent-filter matching requires a receiver's filter to list every category of the
        // broadcast, so receivers must declare the default category.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /**
     * From Android 10 the MediaStore places the file in the folder given as RELATIVE_PATH; before
     * it the file is written there and registered by its path.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Every type other than alarm or notification, TYPE_ALL included, is stored in Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name is the text after the last '/', or the whole uri when it has none:
        // "tones/intro.ogg" gives "intro.ogg".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For each of the three types exactly one flag is true. For any other type int all three
        // flags are false, though the file still goes to Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Assets are opened relative to the asset folder, so folder "sounds" with uri "a.ogg"
        // opens "sounds/a.ogg". A null or empty folder uses the uri as it is, and other items are
        // read as a file path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : new FileInputStream(item.uri);
        try {
            // From Android 10 the entry is inserted first and the bytes are written through the
            // resolver's stream for that URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder can't be made, FileOutputStream
            // throws and the request ends as ERROR.
            dir.mkdirs();
            File target = new File(dir, name);
            // Before Android 10 the file is fully written before it is registered, so DATA names a
            // complete file.
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            return insert(values);
        } finally {
            // The input stream is closed here on every path, while copy closes only the output.
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI is turned into an IOException, so a failed insert becomes ERROR and is never
        // set as the default.
        if (uri == null) {
            throw new IOException("The MediaStore refused " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when a read or write throws. The input is left to the
            // caller.
            out.close();
        }
    }
}
