/*
 * Checks how a playlist is built, expanded and stored. expander() lists three sources of different
 * types, one of them a podcast feed served from a local HTTP server on a free port. build()
 * fetches and expands that feed in place. The built playlist is copied through a Parcel, then
 * written to and read back from an app-private JSON file with PlaylistLoader. The second test
 * covers a feed that cannot be fetched, a cancelled expansion, and missing or truncated JSON
 * files.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A playlist built from track arrays, its podcast feed expanded from an HTTP server on this
 * machine, and saved to and loaded from its JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Of the four items, only the two with enclosure URLs become tracks. The item with no
     * enclosure and the one whose enclosure has no URL are dropped, so one asset, two episodes and
     * one stream make four tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
            + "<title>The Show</title><description>All episodes</description>\n"
            + "<item><title>Episode 2</title><description><![CDATA[The <b>second</b> one]]></description>\n"
            + "<enclosure url=\"http://localhost/ep2.mp3\" length=\"100\" type=\"audio/mpeg\"/>\n"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:author>Ann</itunes:author>\n"
            + "<itunes:duration>1:02:03</itunes:duration></item>\n"
            + "<item><title>Episode 1</title><enclosure url=\"http://localhost/ep1.mp3\"/>\n"
            + "<itunes:duration>95</itunes:duration></item>\n"
            + "<item><title>News</title><description>No audio this week</description></item>\n"
            + "<item><title>Broken</title><enclosure type=\"audio/mpeg\"/></item>\n"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String feedUrl;

    @Before
    public void startServer() throws Exception {
        // Binds to a free port on the loopback address; feedUrl is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Playlist.PlaylistExpander expander(String feed) {
        // The folder is the part of the id before the slash. The activity name fragment is the
        // last segment of detailActivityClassName.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast2838/podcast_playlist_33", "Show");
        expander.detailActivityClassName = "com.mivorio.dev22397.app218710.Podcast2838_Episode";
        // Three parallel arrays give the URI, title, description and type of each source; the
        // feed's own description is left empty.
        return expander.addTracks(new String[] { "intro.mp3", feed, "http://localhost/live" },
                new String[] { "Intro", "Feed", "Live" }, new String[] { "Hello", "", "On air" },
                new String[] { "asset", "podcast", "stream" });
    }

    @Test
    public void buildsExpandsSavesAndLoads() throws Exception {
        Playlist.PlaylistExpander expander = expander(feedUrl);
        // Expansion is pending until build(), which finishes it before returning, so afterwards it
        // is neither pending nor running.
        assertTrue(expander.isPending());
        Playlist playlist = expander.build();
        assertFalse(expander.isPending() || expander.isRunning());

        assertEquals(4, playlist.size());
        assertEquals("Podcast2838", playlist.folder);
        assertEquals("Podcast2838_Episode", playlist.activityNameFragment);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Hello", playlist.getItem(0).description);
        AudioItem episode = playlist.getItem(1);
        assertEquals("http://localhost/ep2.mp3", episode.uri);
        assertEquals("Episode 2", episode.title);
        // The CDATA description keeps its markup as plain text.
        assertEquals("The <b>second</b> one", episode.description);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", episode.date);
        assertEquals("Ann", episode.author);
        assertEquals(3723, episode.duration);
        assertTrue(episode.isDownloadable());
        assertEquals(95, playlist.getItem(2).duration);
        assertTrue(playlist.getItem(3).isLiveStream());
        // The first episode sits at index 2, after the intro at 0 and the second episode at 1.
        assertEquals(2, playlist.indexOf("http://localhost/ep1.mp3"));

        Parcel parcel = Parcel.obtain();
        episode.writeToParcel(parcel, 0);
        // Rewinds the parcel so it is read back from the start.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(episode));
        assertEquals("Ann", copy.author);

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.album = "Horns";
        new Playlist.PlaylistLoader(playlist).write(app, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "test_playlist.json");
        assertFalse(loader.hasError());
        // The loader's timestamp is within the last minute, so the file was just written.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist loaded = loader.readPlaylist(app);
        // After the round trip through the file, the playlist keeps its current index, repeat
        // mode, album, folder and the type and date of each track.
        assertTrue(loaded.matches(playlist));
        assertEquals(4, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.activityName, loaded.activityName);
        assertEquals("Horns", loaded.album);
        assertEquals("Podcast2838", loaded.folder);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", loaded.getItem(1).date);
        assertEquals(3723, loaded.getItem(1).duration);
        assertTrue(loaded.getItem(3).isLiveStream());
    }

    @Test
    public void missingOrBrokenFilesAndFeedsFail() throws Exception {
        // The server has no context for gone.xml and answers 404, so build() returns null.
        assertNull(expander(feedUrl.replace("feed.xml", "gone.xml")).build());
        Playlist.PlaylistExpander cancelled = expander(feedUrl);
        // Cancelled before build(), so no playlist is produced.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());

        try {
            // A missing file makes open() throw FileNotFoundException rather than flag an error.
            new Playlist.PlaylistLoader().open(app, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath("broken_playlist.json"))) {
            // Writes a truncated JSON object. open() succeeds, but hasError() is set and
            // readPlaylist() returns null.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "broken_playlist.json");
        assertTrue(loader.hasError());
        assertNull(loader.readPlaylist(app));
    }
}
