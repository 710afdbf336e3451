/*
 * Tests the helpers the podcast screens rely on, without any screen. It covers TimeFormatter's
 * time, duration, progress and byte-size text, and DateParser on feed dates, ISO dates and bare
 * years. It also covers MetadataTask reading a stream status page from a small local HTTP server.
 * Dates are read back through a UTC calendar, so hour checks do not depend on the machine's zone.
 */
package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The rules that the podcast screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timesReadAsMinutesAndSecondsAndHoursFromOneHourOn() {
        // formatTime takes milliseconds and drops the remainder: 999 reads 0:00 and 65000 reads
        // 1:05. formatDuration takes seconds and adds an hour field only from 3600 on, so 3599 is
        // 59:59 and 3607 is 1:00:07.
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:07", TimeFormatter.formatDuration(3607));
        // toProgress turns a byte count into the unit the progress bars use; 3071 gives 2.
        assertEquals(2, TimeFormatter.toProgress(3071));
        // With a total, the format string gets both sizes at two decimals; without one, only the
        // current size.
        assertEquals("Downloading 1.00 kB of 2.00 kB", TimeFormatter.formatProgress(context, 1000, 2000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 1.00 kB", TimeFormatter.formatProgress(context, 1000,
                context.getString(R.string.downloading_x_bytesize)));
    }

    @Test
    public void feedDatesTagYearsAndIsoDatesParseAndOtherTextDoesNot() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A numeric zone of +0000 leaves the hour unchanged, so 09:30 reads as hour 9 in UTC.
        date.setTime(DateParser.parse("Mon, 10 Mar 2025 09:30:00 +0000"));
        assertEquals(2025, date.get(Calendar.YEAR));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        // A single-digit day and the GMT zone name parse too.
        date.setTime(DateParser.parse("Tue, 4 Mar 2025 08:00:00 GMT"));
        assertEquals(4, date.get(Calendar.DAY_OF_MONTH));
        // An ISO time with an offset is moved to UTC: 10:00 at +01:00 reads as hour 9.
        date.setTime(DateParser.parse("2025-03-04T10:00:00+01:00"));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        // A bare four-digit year parses as that year; the same year followed by more text does
        // not, and neither does free text or null.
        date.setTime(DateParser.parse("2016"));
        assertEquals(2016, date.get(Calendar.YEAR));
        assertNull(DateParser.parse("last week"));
        assertNull(DateParser.parse("2016 and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void streamStatusPageReadsWithCommasInItsTitleAndBrokenPagesReadAsNone() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Like Shoutcast: the status line to browsers only, at <stream>/7.html
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // The status line goes out only for /live/7.html and only when the User-Agent starts
            // with Mozilla, so the first check passes only if MetadataTask asks for that page with
            // such an agent. Paths starting with /gone answer 404.
            byte[] body = (path.equals("/live/7.html") && browser ? "<html><body>3,0,5,32,2,128,Song, with commas</body></html>"
                    : "<html><body>no status</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 let the system pick a free port; the base address is built from the one it bound.
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // Calling doInBackground directly runs the fetch on the test thread and returns its
            // result without any callback.
            StreamInfo info = (StreamInfo) new MetadataTask(null).doInBackground(base + "/live/");
            // As the assertions show, the comma fields map to current listeners 3, status 0,
            // unique listeners 2 and bitrate 128, and everything from the seventh field on is the
            // title, so its own commas survive.
            assertEquals("Song, with commas", info.getTitle());
            assertEquals(0, info.status);
            assertEquals("3", info.currentListeners);
            assertEquals("2", info.uniqueListeners);
            assertEquals("128", info.bitrate);
            // /other serves a page without the status line and /gone a 404; both read as null.
            assertNull(new MetadataTask(null).doInBackground(base + "/other"));
            assertNull(new MetadataTask(null).doInBackground(base + "/gone"));
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
