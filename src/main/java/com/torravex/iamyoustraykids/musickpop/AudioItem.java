/*
 * Holds a track's address, texts and kind, and passes between components as a Parcelable. Two
 * items count as the same track by kind, address and title only, so their album, artist, year and
 * description never affect that test.
 */
package com.torravex.iamyoustraykids.musickpop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or a playlist address
 * (.m3u, .pls) that expands into tracks.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() returns this one shared instance each time rather than a new item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Every type but ASSET counts as remote.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE || type == Type.PLAYLIST;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * The same object, or two nulls, count as the same track; a null against a non-null never
     * does, whichever side holds the null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order uri, title, description, type, album, artist, year must match the read
        // order in createFromParcel, because a Parcel keeps no field names.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
