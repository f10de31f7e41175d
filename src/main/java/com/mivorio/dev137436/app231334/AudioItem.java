package com.mivorio.dev137436.app231334;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a playlist: a live stream, an asset file inside the APK, or a remote audio file.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. Each constant is named after the string that the screens' *_track_types
     * arrays use for it, upper-cased.
     */
    public enum TrackType {
        /** "stream": a live stream (Shoutcast/Icecast URL). */
        STREAM,
        /** "asset": a file inside the APK assets folder, relative to the playlist's folder. */
        ASSET,
        /** "file": an http URL of an audio file, which may be downloaded and cached. */
        FILE,
        /** "playlist": a .pls or .m3u file fetched over HTTP and expanded into its streams. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Maps a *_track_types string ("stream", "asset", "file", "playlist") to its type. */
        static TrackType fromString(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        /** The string a *_track_types array uses for this type. */
        String toTypeString() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.STREAM, "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public TrackType trackType;

    AudioItem(TrackType trackType, String url, String title, String description) {
        this.trackType = trackType;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** The one shared "no item" value. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the URL is a web address, which can be shared along with the title. */
    public boolean hasWebUrl() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7)
                || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a remote audio file, which may be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Same kind of track with the same URL and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    /** Like isSameAs, for two items that may each be null. */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackType.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(TrackType.valueOf(source.readString()), source.readString(),
                    source.readString(), source.readString());
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
