package com.telderen.djfullbassnonstop2019;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The track type of the resource arrays decides how it is played:
 * "asset" is a file bundled in the playlist's asset folder, "stream" a file at a URL and "live" a
 * live stream at a URL.
 */
public class AudioItem implements Parcelable {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_LIVE = "live";

    private static final AudioItem NONE = new AudioItem("", "", "", "");

    public static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public final String url;
    public final String title;
    public final String description;
    public final String type;
    public final StreamInfo streamInfo;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(type));
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * Streams and live streams are played from their URL.
     */
    public boolean isStream() {
        return TYPE_STREAM.equals(type) || TYPE_LIVE.equals(type);
    }

    /**
     * A link item has a URL worth sharing, as every stream has.
     */
    public boolean isLink() {
        return isStream();
    }

    /**
     * The same track: url, title, description and type all equal.
     */
    public boolean isSameAs(AudioItem item) {
        return (item != null) && TextUtils.equals(url, item.url) && TextUtils.equals(title, item.title) &&
               TextUtils.equals(description, item.description) && TextUtils.equals(type, item.type);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(type);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
