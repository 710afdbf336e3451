package com.mivorio.dev22397.app218710;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: a bundled file, a remote audio file, a live stream or a podcast feed,
 * with the details shown for it. Text fields are never null; duration is in seconds.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named in the playlists' track arrays.
     */
    public enum ItemType {
        ASSET,
        AUDIO,
        STREAM,
        PODCAST;

        /**
         * The type for a track array entry such as "asset" or "podcast".
         */
        static ItemType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public ItemType type = ItemType.AUDIO;
    public String uri = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String authorEmail = "";
    public String date = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String subtitle = "";
    public String category = "";
    public int duration;

    public AudioItem() {
    }

    AudioItem(ItemType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * The same track: the same type and uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean hasUri() {
        return uri.length() > 0;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /**
     * A file on this device, named by a path or a file: uri.
     */
    public boolean isLocalFile() {
        return !isAsset() && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isRemote() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file that the cache can keep; live streams have no end to download.
     */
    public boolean isDownloadable() {
        return isRemote() && !isLiveStream();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("duration", duration);
        String[] values = texts();
        for (int i = 0; i < TEXT_NAMES.length; i++)
            json.put(TEXT_NAMES[i], values[i]);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem();
        item.type = ItemType.valueOf(json.getString("type"));
        item.duration = json.optInt("duration");
        String[] values = new String[TEXT_NAMES.length];
        for (int i = 0; i < TEXT_NAMES.length; i++)
            values[i] = json.optString(TEXT_NAMES[i]);
        item.setTexts(values);
        return item;
    }

    /**
     * The text fields in one order, shared by the JSON and Parcel forms.
     */
    private static final String[] TEXT_NAMES = { "uri", "title", "description", "author", "authorEmail",
            "date", "album", "artist", "year", "subtitle", "category" };

    private String[] texts() {
        return new String[] { uri, title, description, author, authorEmail, date, album, artist, year, subtitle, category };
    }

    private void setTexts(String[] values) {
        uri = values[0];
        title = values[1];
        description = values[2];
        author = values[3];
        authorEmail = values[4];
        date = values[5];
        album = values[6];
        artist = values[7];
        year = values[8];
        subtitle = values[9];
        category = values[10];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeInt(duration);
        dest.writeStringArray(texts());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem();
            item.type = ItemType.valueOf(source.readString());
            item.duration = source.readInt();
            item.setTexts(source.createStringArray());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
