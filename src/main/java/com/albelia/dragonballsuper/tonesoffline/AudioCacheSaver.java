/*
 * Saves an AudioCacheMap on the IntentService worker thread: the map is flattened into a Parcel,
 * the Parcel's raw bytes are written to a private file in internal storage, and a broadcast in the
 * default category reports SAVED or ERROR with the file name. AudioCacheLoader reads the same file
 * back and uses the EXTRA_ keys defined here.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's internal storage and broadcasts SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.albelia.dragonballsuper.tonesoffline.";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // A write failure, or a request without a map (map.writeToParcel then throws a
            // NullPointerException), turns the broadcast into ERROR.
            action = BROADCAST_ERROR;
        } finally {
            parcel.recycle();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
