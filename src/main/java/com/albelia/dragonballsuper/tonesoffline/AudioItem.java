package com.albelia.dragonballsuper.tonesoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A bundled asset's uri is relative to the playlist folder, a local
 * file's uri is its path, and a web URL or live stream's uri is its address.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the R.array.*_track_types arrays, by their text there.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        LIVE_STREAM("stream");

        final String text;

        TrackType(String text) {
            this.text = text;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String text) {
            for (TrackType type : values()) {
                if (type.text.equalsIgnoreCase(text == null ? "" : text.trim())) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + text);
        }
    }

    // This way we won't ever match: its uri is null.
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public final String title;
    public final String description;
    public final String uri;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean shouldShareUri() {
        return type == TrackType.URL;
    }

    /**
     * Two items match when they have the same type and the same uri. Null and the empty item match
     * nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
