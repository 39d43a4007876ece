/*
 * Loads the saved audio cache on the IntentService worker thread: the internal file's raw bytes
 * are read into memory, unmarshalled into a Parcel and rebuilt with AudioCacheMap.CREATOR. Every
 * request ends in one broadcast in the default category that carries the file name, so a receiver
 * can match it to its request; the map is attached only when reading succeeds.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved by AudioCacheSaver from FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.albelia.dragonballsuper.tonesoffline.";
    public static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_LOADED);
        try {
            result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, read(filename));
        } catch (IOException | RuntimeException e) {
            // When read throws, putExtra never runs, so the ERROR intent carries only the file
            // name.
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }

    private AudioCacheMap read(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream in = openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file means nothing was saved yet, so it loads as an empty map instead of
            // an error.
            return new AudioCacheMap();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is moved back to 0
            // before CREATOR reads.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
