/*
 * Holds one track as public fields plus a Source kind, and derives asset paths and cacheability
 * from that kind. Two items count as the same track when kind and non-empty uri match. It travels
 * through saved state as a Parcel, whose field order the Parcel constructor and writeToParcel must
 * keep in step.
 */
package com.selvario.kou.faouzia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Screens keep one in their saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in a screen's R.array.Audio6174NN_track_types. */
    public enum Source {
        /** A file bundled in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server; it can be downloaded to the cache. */
        REMOTE_FILE,
        /** A live stream: nothing to download, no ringtone. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a track-type name ("ASSET", "REMOTE_FILE", "LIVE_STREAM", any case). */
        public static Source fromName(String name) {
            // Names are trimmed and compared ignoring case, so " remote_file " gives REMOTE_FILE;
            // null or unknown names such as mp3 fall back to ASSET.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // Source travels as its ordinal, so reordering the Source constants changes which kind a
        // stored parcel reads back.
        source = Source.values()[in.readInt()];
    }

    /** A non-null placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        // Its empty uri makes isSameTrack false against any item, even another empty one.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A bundled track's path in the assets: folder/uri, or uri alone without a folder. */
    public String getAssetPath(String folder) {
        // For example, folder songs and uri a.mp3 give songs/a.mp3; a null or empty folder gives
        // a.mp3.
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    /** True when the uri is a web address (remote file or live stream). */
    public boolean isRemote() {
        // Any source other than ASSET counts, including a null source.
        return source != Source.ASSET;
    }

    /** True for remote files, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return source == Source.REMOTE_FILE;
    }

    /** Same kind and same non-empty uri. */
    public boolean isSameTrack(AudioItem other) {
        // Only this item's uri is checked for null; a null other.uri simply fails equals.
        return other != null && source == other.source && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /** Null-safe isSameTrack: false when either item is null. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // source must be non-null here; its ordinal is the index the Parcel constructor reads back
        // into values().
        dest.writeInt(source.ordinal());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
