package com.mivorio.dev710560.app822050;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a {@link Playlist}: where it is, how it is played, and the text shown for it. An
 * item does not change once made; the screens keep one in their saved state as a Parcelable.
 * Several names stand for the same value: the location is {@link #uri}, the player type
 * {@link #type}.
 */
public class AudioItem implements Parcelable {
    /** Where the track is: a file name in the playlist's asset folder, or an http(s) address. */
    public final String uri;
    public final String url;
    public final String source;
    public final String fileName;

    public final PlayerType type;
    public final PlayerType playerType;
    public final PlayerType stream;
    public final PlayerType streamType;

    public final String title;
    public final String description;

    public final String artist;
    public final String subtitle;

    public final String album;
    public final String extra1;
    public final String owner;

    public final String year;
    public final String extra2;
    public final String performer;

    public AudioItem(String uri, PlayerType type, String title, String description) {
        this(uri, type, title, description, "", "", "");
    }

    public AudioItem(String uri, PlayerType type, String title, String description,
            String artist, String album, String year) {
        this.uri = uri;
        this.url = uri;
        this.source = uri;
        this.fileName = uri;
        this.type = type;
        this.playerType = type;
        this.stream = type;
        this.streamType = type;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.subtitle = artist;
        this.album = album;
        this.extra1 = album;
        this.owner = album;
        this.year = year;
        this.extra2 = year;
        this.performer = year;
    }

    /** An item with no location, which matches no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", PlayerType.FILE, "", "");
    }

    public static AudioItem createEmpty() {
        return empty();
    }

    public static AudioItem emptyItem() {
        return empty();
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    /** True when the location is an http(s) address, which can be shared and downloaded. */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean hasLink() {
        return isRemote();
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    public boolean hasUrl() {
        return isRemote();
    }

    public boolean isShareableUrl() {
        return isRemote();
    }

    public boolean showsUri() {
        return isRemote();
    }

    public boolean showsUrl() {
        return isRemote();
    }

    /** A remote track can be kept in the download cache; an asset is already on the device. */
    public boolean isDownloadable() {
        return !isAsset() && isRemote();
    }

    public boolean isCacheable() {
        return isDownloadable();
    }

    /** The same track: same location and same player type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isSameAs(AudioItem other) {
        return matches(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return matches(other);
    }

    public boolean isSameItem(AudioItem other) {
        return matches(other);
    }

    /** Like {@link #matches}, where two missing items are the same too. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    /** The item as an entry of the saved playlist file (see {@link Playlist}). */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("type", type.word).put("title", title)
                .put("description", description).put("artist", artist).put("album", album)
                .put("year", year);
    }

    /** Reads an entry of the saved playlist file; an unknown type word is an error. */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        PlayerType type = PlayerType.fromWord(json.getString("type"));
        if (type == null) {
            throw new JSONException("Unknown track type: " + json.getString("type"));
        }
        return new AudioItem(json.getString("uri"), type, json.optString("title"),
                json.optString("description"), json.optString("artist"), json.optString("album"),
                json.optString("year"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), PlayerType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
