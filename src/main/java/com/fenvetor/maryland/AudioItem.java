/*
 * Holds one playlist entry's uri, display text, optional tag fields and TrackType, and travels
 * between components as a Parcelable. Identity is uri plus title, compared null-safely, so two
 * loads of the same station entry count as the same track. The type decides how a track is
 * reached: only ASSET comes from the app's assets, and only STREAM and FILE count as downloadable.
 */
package com.fenvetor.maryland;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track types of the station arrays, written there as plain words (stream, podcast, …). */
    public enum TrackType {
        /** A live stream. */
        STREAM,
        /** A podcast RSS feed, expanded into its episodes. */
        PODCAST,
        /** A remote audio file; episodes are this. */
        FILE,
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET;

        static TrackType fromWord(String word) {
            // Case and surrounding spaces are ignored, so ' Podcast ' gives PODCAST; an unknown
            // word makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        String toWord() {
            // The inverse of fromWord: PODCAST gives 'podcast'.
            return name().toLowerCase(Locale.US);
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /** Track URL, or the asset's name within the playlist's folder. */
    public String uri;
    public String title;
    public String description;
    /** Known only from a file's tags; null otherwise. */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item with no track, for when nothing plays. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote audio (a stream or a file), which can be fetched. */
    public boolean isDownloadable() {
        return type == TrackType.STREAM || type == TrackType.FILE;
    }

    /** The uri is a web address that can be shown or shared. */
    public boolean isShareable() {
        // The empty item has a null type, so it is neither shareable nor downloadable.
        return type != null && !isAsset();
    }

    /** The same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == b || a != null && a.isSameAs(b);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum is written by name, with null kept as null, and createFromParcel must read the
        // fields in exactly this order.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill uri, title and description in the order writeToParcel
            // wrote them, since Java evaluates arguments left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
