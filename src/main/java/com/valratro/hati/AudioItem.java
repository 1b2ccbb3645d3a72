/*
 * Holds one playable source, keyed by URI and TrackType, with a fixed title and description and
 * tag fields filled in later. It is flattened to a Parcel and rebuilt through CREATOR, both in the
 * same field order.
 */
package com.valratro.hati;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is played from, and what is known of it. */
final class AudioItem implements Parcelable {

    /**
     * One instance is shared by every caller of empty(); its tag fields are mutable, so setting
     * them changes it for all of those callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    /**
     * The tags start as empty strings, so readers get "" rather than null until they are set.
     */
    String artist = "";
    String album = "";
    String year = "";
    String date = "";
    int duration;

    AudioItem(String uri, String title, String description, TrackType type) {
        // Null uri, title and description become "", so isSame and the getters can use equals
        // without null checks.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items, either of which may be null, play the same source. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Only URI and type count: the same URI as ASSET and as FILE gives two different items,
        // while two REMOTE items with one URI but different titles are the same.
        return a != null && b != null && a.uri.equals(b.uri) && a.type == b.type;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    TrackType getType() {
        return type;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** The publication date, as the feed gives it. */
    String getDate() {
        return date;
    }

    /** The length in seconds, 0 when unknown. */
    int getDuration() {
        return duration;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /**
     * Any type other than ASSET and FILE counts as remote.
     */
    boolean isRemote() {
        return !isAsset() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel field for field; the type is
        // written as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
