/*
 * A Parcelable value for one playable track, passed between the service and screens in intents and
 * broadcasts. Its type decides where the player reads it from. isSameAs compares tracks by uri
 * alone and never treats the shared empty placeholder as equal to anything. Parcel fields are
 * written and read back in one fixed order.
 */
package com.mivorio.dev5592.app130677;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an episode of a feed, a station's live stream, an asset or a local
 * file. uri is its address (and its key in the audio cache); duration is in seconds (0 unknown);
 * date is the feed's publication date as written there.
 */
public class AudioItem implements Parcelable {
    /** The kinds of entry in a family's _track_types array. */
    public enum TrackType {
        /** An RSS feed; the playlist manager expands it into its episodes. */
        PODCAST,
        /** A remote audio file. */
        FILE,
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        LOCAL,
        /** A station's endless stream: played, never downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Trims and upper-cases in Locale.ROOT, so " live_stream " parses. Anything unknown, or a
         * null name (through the caught exception), becomes FILE.
         */
        static TrackType parse(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    /**
     * One shared instance, so callers can test for empty() with ==.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public int duration;
    /**
     * The optional fields start empty rather than null.
     */
    public String date = "";
    public String artist = "";
    public String album = "";

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // empty() is never the same as anything, itself included, so a service with nothing played
        // never matches a playlist entry. A null uri matches nothing either.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    /** A remote address that can be streamed or downloaded. */
    public boolean isRemote() {
        // A LOCAL or ASSET item is never remote, even with an http uri. The scheme check is
        // case-sensitive.
        return (type == TrackType.FILE || type == TrackType.PODCAST || type == TrackType.LIVE_STREAM)
                && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE_STREAM;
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
        // The type travels by name and comes back through valueOf, so renaming an enum constant
        // changes the parcel format.
        out.writeString(type.name());
        out.writeInt(duration);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read in exactly the order writeToParcel wrote. Java evaluates the arguments left to
            // right, so they come back as uri, title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.duration = in.readInt();
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
