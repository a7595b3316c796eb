/*
 * Describes one playable track and works out from its stream type and uri prefix how the track is
 * reached: as an asset, a local file, a raw resource, or a web address that can be shared and,
 * unless live, cached. Two items count as the same when uri and title match, so items that count
 * as the same may still differ in artist, duration and other metadata. Items travel as
 * Parcelables, written and read back in one fixed field order.
 */
package com.mivorio.dev455392.app656479;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is a path under the playlist's asset folder for an asset, an
 * http URL for a file or a live stream, a file path or file: URI for a local file, or an
 * android.resource: URI for a raw resource.
 */
public class AudioItem implements Parcelable {
    /** Where the track comes from; only LIVE is a stream without an end. */
    public enum StreamType {
        ASSET,
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every call to empty() returns this single instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * Stays FILE for items made with the no-argument constructor.
     */
    public StreamType streamType = StreamType.FILE;
    public String artist;
    public String album;
    public String year;
    /** Podcast fields. */
    public String pubDate;
    public String author;
    public String subtitle;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The item that stands for no track; it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean isLiveStream() {
        return streamType.isLive();
    }

    public boolean isLocalFile() {
        return !isAsset() && uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isResource() {
        return !isAsset() && uri != null && uri.startsWith("android.resource:");
    }

    /** True for a track at a web address, which can be shared as a link. */
    public boolean isShareable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a web file that the audio cache can download; live streams never end, so are not. */
    public boolean isCacheable() {
        // Example: an https FILE item is cacheable; the same uri as LIVE is shareable but not
        // cacheable; an ASSET never is either.
        return isShareable() && !streamType.isLive();
    }

    /** Same uri and title. */
    public boolean isSameItem(AudioItem other) {
        // Example: two items with the same uri but titles "A" and "B" differ, while equal uris
        // with both titles null are the same.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same, but a null and an item are not; the empty item matches itself
        // through ==.
        return a == b || (a != null && a.isSameItem(b));
    }

    static boolean equal(Object a, Object b) {
        // Null-tolerant equals for the fields compared above.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written by name and read back with valueOf. Each write here must stay in the
        // order that CREATOR reads.
        out.writeString(streamType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three strings are read as
            // uri, title and description, the order they were written in.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
