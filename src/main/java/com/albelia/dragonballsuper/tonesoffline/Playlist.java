/*
 * Holds a copied list of tracks, a current index (-1 for none) and an order array that gives the
 * play sequence when shuffled. next() and previous() turn the current index into a position in
 * play order, step by one, apply the repeat mode at either end, and map the position back to an
 * index. Builder makes a playlist from index-parallel resource arrays; PlaylistExpander is a
 * Builder whose loop a main-thread cancel() can stop. PlaylistFetcher writes a playlist, its order
 * and current index to a private JSON file and rebuilds it from that file.
 */
package com.albelia.dragonballsuper.tonesoffline;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. The screens and AudioService share
 * Playlist objects, so the service's changes to the current index and player state show in the
 * screens' lists.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistType { AUTOMATIC }

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    public final String id;
    // The part of the id before "/": the assets folder of the bundled tracks.
    public final String folder;
    public String title;
    public PlaylistType type;
    public String ownerClassName;
    public String description, author, version, extras, creator, annotation, info, image, category,
            artwork, artist, album, genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the builder's list, so tracks added to a Builder after build() do not appear here.
     */
    private final List<AudioItem> items;
    // order[k] is the index of the k-th item played while shuffled.
    private int[] order;
    /**
     * Volatile so that a change made on one thread is seen by readers on another, such as
     * PlaylistFetcher.save.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // For id "bundle/track" the folder is "bundle"; a null id or one without "/" gives null.
        this.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : null;
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity order 0, 1, 2, …, which is also the play order whenever the
        // playlist is not shuffled.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Tells whether the caller is on the main thread, where the screens and the service share
     * their Playlist objects.
     */
    public static boolean validate() {
        // Compares the calling thread's Looper with the main one, so any other thread, including
        // one without a Looper, gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A playlist whose tracks are not all bundled assets is built by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only entries up to the number of files are checked: files with no matching type entry
        // count as non-asset, extra type entries are ignored, and an empty files array gives
        // false.
        for (int i = 0; i < files.length; i++) {
            if (i >= types.length || AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1 for no current track, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so no index matches when nothing is playing.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that matches(), so with duplicate tracks later copies are
            // never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null URI never match, and a null argument never matches either.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same tracks in the same positions, whatever the current index or order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for this very object.
     */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the raw order arrays even in SEQUENTIAL mode, where they do not affect play.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Puts the tracks in a new random order that starts with the current track.
     */
    public void shuffle() {
        // For 4 tracks with current index 2, the list [0, 1, 3] is shuffled to e.g. [3, 0, 1],
        // then 2 is put in front, giving order [2, 3, 0, 1]. With no current track every index is
        // shuffled. shuffleMode itself is not changed here.
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        for (int k = 0; k < shuffled.size(); k++) {
            order[k] = shuffled.get(k);
        }
    }

    /**
     * Turns a track index into its place in play order; in SEQUENTIAL mode the two are the same,
     * and an index not in order gives -1.
     */
    private int positionInOrder(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Reverse of positionInOrder: in SHUFFLE mode the index is read from order, otherwise the
     * position is the index.
     */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A completed track is repeated under ONE_TRACK; past
     * the last track ALL_TRACKS starts over and otherwise nothing moves. Returns whether a track
     * is current afterwards.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only on completion; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With order [2, 3, 0, 1] in SHUFFLE mode and current index 0, the position is 2 + 1 = 3,
        // so the next index is order[3] = 1. With no current track, play starts at position 0.
        int position = isValidIndex(currentIndex) ? positionInOrder(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // Past the end the current index is left unchanged and false is returned, unless
            // ALL_TRACKS wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS goes to the
     * last one and otherwise nothing moves.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the position is 0, so previous() goes to the first track in play
        // order rather than the last.
        int position = isValidIndex(currentIndex) ? positionInOrder(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Callers set the public fields and then call build(); each field is copied onto the new
     * Playlist.
     */
    public static class Builder {
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        public String path;
        public String title;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, author, version, extras, creator, annotation, info, image,
                category, artwork, artist, album, genre;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds one track per entry of the four parallel string arrays.
         */
        public Builder fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // PlaylistExpander passes a null context to the constructor, so for it ctx must be
            // non-null here.
            Resources res = (ctx != null ? ctx : context).getResources();
            return add(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        Builder add(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancellation is checked before each track, so a cancelled build keeps the tracks
            // added so far. A titles, descriptions or types array shorter than files throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        boolean isCancelled() {
            return false;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, items);
            playlist.title = title;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.extras = extras;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            // The new playlist has current index -1 at this point, so shuffle() randomises every
            // track.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist's tracks from the resource arrays on a playlist manager's worker thread.
     * cancel() may be called from the main thread while it runs.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * These flags are written on the worker thread and read from the main thread, so they are
         * volatile.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistExpander(String id, String title) {
            super(null);
            this.path = id;
            this.title = title;
        }

        /**
         * The four arrays are index-parallel: files, titles, descriptions, track types.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set before the loop and finished in finally, so isRunning() turns false
            // even if add throws.
            started = true;
            try {
                return add(files, titles, descriptions, types);
            } finally {
                finished = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist with its save time to a JSON file in the app's internal storage, and loads
     * it back. Setting mode to CANCEL from another thread stops a load.
     */
    public static class PlaylistFetcher {
        public enum FetchMode { LOAD, SAVE, CANCEL }

        /**
         * Volatile so that a CANCEL set on another thread is seen by the load and toPlaylist
         * loops.
         */
        public volatile FetchMode mode;
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistFetcher() {
            mode = FetchMode.LOAD;
        }

        public PlaylistFetcher(Playlist playlist) {
            mode = FetchMode.SAVE;
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return mode == FetchMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * started and finished bracket the write, and finished is set even if it throws. A
         * JSONException is rethrown as an IOException. MODE_PRIVATE replaces any earlier file of
         * the same name.
         */
        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json removes a key when it is put with a null value, so a null type or title
                // is absent from the file; toPlaylist reads missing keys back as null.
                json.put("type", playlist.type != null ? playlist.type.name() : null);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type.text);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Stores the order entry at position i, not track i's place in play order;
                    // toPlaylist writes it back to the same slot.
                    track.put("order", playlist.order[i]);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist makes hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws before any read when the file is missing; finished is still set
            // by the finally below.
            started = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // After a cancel, failed stays false and no JSON is parsed.
                if (isCancelled()) {
                    return;
                }
                try {
                    loaded = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = loaded.getLong("timestamp");
                    // Read only to check that a tracks array is present; a missing array throws
                    // and marks the load as failed.
                    loaded.getJSONArray("tracks");
                } catch (JSONException e) {
                    failed = true;
                    loaded = null;
                }
            } finally {
                finished = true;
            }
        }

        /**
         * Rebuilds the loaded playlist, or gives null when the load failed or was cancelled.
         */
        public Playlist toPlaylist(Context context) {
            // A cancel after a successful load also makes this give null.
            if (loaded == null || isCancelled()) {
                return null;
            }
            try {
                Builder builder = new Builder(context);
                builder.path = loaded.optString("id", null);
                builder.title = loaded.optString("title", null);
                String type = loaded.optString("type", null);
                // Unknown enum names throw IllegalArgumentException from valueOf, which the catch
                // below turns into a failed load.
                builder.type = type != null ? PlaylistType.valueOf(type) : null;
                builder.ownerClassName = loaded.optString("ownerClassName", null);
                builder.repeatMode = RepeatMode.valueOf(loaded.getString("repeatMode"));
                JSONArray tracks = loaded.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("uri", null), AudioItem.TrackType.parse(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // The builder is left in SEQUENTIAL mode so build() does not reshuffle; the saved
                // shuffle mode and order are set afterwards so the saved sequence comes back
                // unchanged.
                Playlist result = builder.build();
                result.shuffleMode = ShuffleMode.valueOf(loaded.getString("shuffleMode"));
                for (int i = 0; i < tracks.length(); i++) {
                    result.order[i] = tracks.getJSONObject(i).getInt("order");
                }
                // The saved index is restored as stored, without a range check against the track
                // count.
                result.currentIndex = loaded.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }
    }
}
