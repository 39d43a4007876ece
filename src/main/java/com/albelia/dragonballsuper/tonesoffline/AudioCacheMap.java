/*
 * Keeps per-URL cache entries (path, state, progress, flag) in a LinkedHashMap, so entries keep
 * their insertion order, also through a parcel. Setters create an entry on first use, while
 * getters return CacheItem.empty() for an unknown key and add nothing. Map access is synchronized
 * on the instance, and listener calls happen outside that lock. The parcel form is a count
 * followed by five fields per entry, and CREATOR reads them back in the same order.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CacheStore held in memory and sent between the cache services as a Parcelable. Its files go
 * to the "audio" folder of the app's cache directory, which is java.io.tmpdir on Android.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * One listener at most; setListener replaces it, and null stops notifications.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key adds a fresh entry
     * for it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // Copied to a local so the null check and the call see the same listener even if
        // setListener runs meanwhile.
        CacheListener l = listener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        // The entry is updated under the lock, but the listener is called after the lock is
        // released.
        notifyStatus(key, state);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    @Override
    public synchronized void setPath(String key, String value) {
        item(key).path = value;
    }

    @Override
    public synchronized void setFlagged(String key, boolean value) {
        item(key).flagged = value;
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        // Only a flagged entry counts as cached; an entry that merely exists, for example one
        // still downloading, does not.
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public synchronized String getFileName(String key) {
        String path = getPath(key);
        // Example: "/cache/audio/ab12.mp3" gives "ab12.mp3"; a path with no slash is returned
        // whole, since lastIndexOf gives -1 and substring starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file is named from the MD5 of the URL and keeps the URL's extension; a number is added
     * while that name is taken on disk.
     */
    @Override
    public String createTargetPath(String key) {
        // A null or empty key gets the empty string rather than a path in the cache folder.
        if (key == null || key.length() == 0) {
            return "";
        }
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String last = key.substring(key.lastIndexOf('/') + 1);
        int query = last.indexOf('?');
        last = query >= 0 ? last.substring(0, query) : last;
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        File target = new File(getCacheDirPath(), name + extension);
        // Only the disk is checked: if "<md5>.mp3" exists, "<md5>-1.mp3" is tried, then
        // "<md5>-2.mp3", and so on.
        for (int n = 1; target.exists(); n++) {
            target = new File(getCacheDirPath(), name + "-" + n + extension);
        }
        return target.getAbsolutePath();
    }

    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first so CREATOR knows how many entries follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // The state is stored by its enum name, so renaming a CacheState constant makes
            // earlier saved files fail in valueOf when loaded.
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.flagged ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // Going through item() means a key that appears twice ends up as one entry, with
                // the later fields winning.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.flagged = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
