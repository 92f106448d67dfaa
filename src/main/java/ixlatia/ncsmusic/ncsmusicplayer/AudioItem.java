package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String uri;
    public String description;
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

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote tracks that are not live streams can be downloaded. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** A link others can open: any web URI, not an asset path. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A sentinel that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** The same track: the same URI. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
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
