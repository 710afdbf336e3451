package com.mivorio.dev22397.app218710;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a podcast screen lists and AudioService plays, with the current track, the repeat and
 * shuffle modes and the state of playback. Built from the track arrays by PlaylistExpander, kept in
 * a JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * When the feeds of a playlist are expanded: on request.
     */
    public enum ExpandMode {
        MANUAL
    }

    /**
     * Who moves to another track: the user, or the end of a track, which follows the repeat mode.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Unique per podcast, for example "Podcast2838/podcast_playlist_33"; the part before the last
     * slash is the asset folder of its bundled tracks.
     */
    public String id = "";
    public String folder = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String imageUrl = "";
    public String link = "";
    public String category = "";
    /**
     * The episode screen that shows this playlist's tracks, and a part of its class name.
     */
    public String activityName = "";
    public String activityNameFragment = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    private static final Random random = new Random();

    public static Playlist empty() {
        return new Playlist();
    }

    void add(AudioItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Moves to the next track, after the last back to the first, or to a random other track when
     * shuffling. At the end of a track repeating one track stays on it.
     */
    public void next(AdvanceMode mode) {
        if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)))
            return;
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? randomIndex() : (currentIndex + 1) % items.size();
    }

    /**
     * Moves to the track before, from the first to the last, or to a random other track when
     * shuffling.
     */
    public void previous() {
        if (items.isEmpty())
            return;
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? randomIndex() : (currentIndex > 0 ? currentIndex : items.size()) - 1;
    }

    private int randomIndex() {
        if (!isValidIndex(currentIndex))
            return random.nextInt(items.size());
        if (items.size() == 1)
            return currentIndex;
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /**
     * The same playlist: a playlist with the same id, whichever object holds it.
     */
    public boolean matches(Object other) {
        return other instanceof Playlist && id.equals(((Playlist) other).id);
    }

    /**
     * Whether the track arrays hold a podcast feed, which PlaylistExpander expands into episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.ItemType.fromName(types[i]) == AudioItem.ItemType.PODCAST && files[i].length() > 0)
                return true;
        return false;
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions and types) and expands
     * each podcast track into the episodes of its RSS feed. Reading a feed takes the network, so a
     * playlist with podcast tracks is built off the main thread.
     */
    public static class PlaylistExpander {
        public String name = "";
        public String title = "";
        public String author = "";
        public String description = "";
        public String imageUrl = "";
        public String link = "";
        public String category = "";
        public String detailActivityClassName = "";
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * A playlist titled as the activity that lists it.
         */
        public PlaylistExpander(Activity activity) {
            this("", String.valueOf(activity.getTitle()));
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(AudioItem.ItemType.fromName(types[i]), files[i], titles[i], descriptions[i]));
            return this;
        }

        /**
         * Null when a feed can't be read or the expansion is cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = name;
                playlist.folder = name.substring(0, Math.max(name.lastIndexOf('/'), 0));
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.category = category;
                playlist.album = album;
                playlist.artist = artist;
                playlist.year = year;
                playlist.artwork = artwork;
                playlist.directory = directory;
                playlist.ownerId = ownerId;
                playlist.rootPath = rootPath;
                playlist.tag = tag;
                playlist.info = info;
                playlist.flags = flags;
                playlist.options = options;
                playlist.extras = extras;
                playlist.activityName = detailActivityClassName;
                playlist.activityNameFragment = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
                playlist.expandMode = expandMode;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                for (AudioItem track : tracks) {
                    if (track.type == AudioItem.ItemType.PODCAST)
                        playlist.items.addAll(readFeed(track.uri));
                    else
                        playlist.add(track);
                    if (cancelled)
                        return null;
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        /**
         * The episodes of an RSS feed, each a remote audio track: its enclosure, title,
         * description, publication date, author and duration.
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // tags by their prefixed names, such as "itunes:author"
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // an item without an enclosure URL, such as a text post, is no episode
                        if (episode.uri != null && episode.uri.length() > 0)
                            episodes.add(episode);
                        episode = null;
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        readEpisodeTag(parser, tag, episode);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        private static void readEpisodeTag(XmlPullParser parser, String tag, AudioItem episode) throws IOException, XmlPullParserException {
            switch (tag) {
                case "enclosure":
                    episode.uri = parser.getAttributeValue(null, "url");
                    break;
                case "title":
                    episode.title = parser.nextText().trim();
                    break;
                case "description":
                    episode.description = parser.nextText().trim();
                    break;
                case "pubDate":
                    episode.date = parser.nextText().trim();
                    break;
                case "itunes:author":
                    episode.author = parser.nextText().trim();
                    break;
                case "author":
                    episode.authorEmail = parser.nextText().trim();
                    break;
                case "itunes:subtitle":
                    episode.subtitle = parser.nextText().trim();
                    break;
                case "category":
                    episode.category = parser.nextText().trim();
                    break;
                case "itunes:duration":
                    episode.duration = parseDuration(parser.nextText());
                    break;
            }
        }

        /**
         * Seconds from "[[h:]m:]s", for example "1:02:03" is 3723; 0 when unreadable.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Album, artist, year and artwork of the playlist built, which Podcast2883's manager
         * carries over from the playlist it expands.
         */
        public String album = "";
        public String artist = "";
        public String year = "";
        public String artwork = "";

        /**
         * Directory, owner id, root path and tag of the playlist built, which Podcast5652's
         * manager carries over from the playlist it expands.
         */
        public String directory = "";
        public String ownerId = "";
        public String rootPath = "";
        public String tag = "";

        /**
         * Info, flags, options and extras of the playlist built, which Podcast5650's manager
         * carries over from the playlist it expands.
         */
        public String info = "";
        public String flags = "";
        public String options = "";
        public String extras = "";
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum CancelState {
            CANCELLED
        }

        /**
         * Set to CANCELLED, from any thread, to stop a read.
         */
        public volatile CancelState state;
        /**
         * When the playlist file was written, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that isn't a playlist
         * leaves hasError() true.
         */
        public void open(Context context, String fileName) throws IOException {
            running = true;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
                    text.write(buffer, 0, count);
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                finished = true;
            }
        }

        /**
         * The playlist that open read.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String fileName) throws IOException {
            running = true;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                running = false;
                finished = true;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !finished && !isCancelled();
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean hasError() {
            return failed;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("album", playlist.album);
            json.put("artist", playlist.artist);
            json.put("year", playlist.year);
            json.put("artwork", playlist.artwork);
            json.put("directory", playlist.directory);
            json.put("ownerId", playlist.ownerId);
            json.put("rootPath", playlist.rootPath);
            json.put("tag", playlist.tag);
            json.put("info", playlist.info);
            json.put("flags", playlist.flags);
            json.put("options", playlist.options);
            json.put("extras", playlist.extras);
            json.put("activityName", playlist.activityName);
            json.put("activityNameFragment", playlist.activityNameFragment);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("expandMode", playlist.expandMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
                items.put(item.toJson());
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.folder = json.optString("folder");
            playlist.title = json.optString("title");
            playlist.author = json.optString("author");
            playlist.description = json.optString("description");
            playlist.imageUrl = json.optString("imageUrl");
            playlist.link = json.optString("link");
            playlist.category = json.optString("category");
            playlist.album = json.optString("album");
            playlist.artist = json.optString("artist");
            playlist.year = json.optString("year");
            playlist.artwork = json.optString("artwork");
            playlist.directory = json.optString("directory");
            playlist.ownerId = json.optString("ownerId");
            playlist.rootPath = json.optString("rootPath");
            playlist.tag = json.optString("tag");
            playlist.info = json.optString("info");
            playlist.flags = json.optString("flags");
            playlist.options = json.optString("options");
            playlist.extras = json.optString("extras");
            playlist.activityName = json.optString("activityName");
            playlist.activityNameFragment = json.optString("activityNameFragment");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++)
                playlist.add(AudioItem.fromJson(items.getJSONObject(i)));
            return playlist;
        }
    }

    /**
     * The playlist's album, artist, year and artwork, kept through an expansion (Podcast2883).
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public String artwork = "";

    /**
     * The playlist's directory, owner id, root path and tag, kept through an expansion
     * (Podcast5652).
     */
    public String directory = "";
    public String ownerId = "";
    public String rootPath = "";
    public String tag = "";

    /**
     * The playlist's info, flags, options and extras, kept through an expansion (Podcast5650).
     */
    public String info = "";
    public String flags = "";
    public String options = "";
    public String extras = "";
}
