package com.mivorio.dev22397.app218710;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals("0:00", TimeFormatter.formatTime(999));
        assertEquals("1:05", TimeFormatter.formatTime(65000));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        assertEquals("1:00:07", TimeFormatter.formatDuration(3607));
        assertEquals(2, TimeFormatter.toProgress(3071));
        assertEquals("Downloading 1.00 kB of 2.00 kB", TimeFormatter.formatProgress(context, 1000, 2000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 1.00 kB", TimeFormatter.formatProgress(context, 1000,
                context.getString(R.string.downloading_x_bytesize)));
    }

    @Test
    public void feedDatesTagYearsAndIsoDatesParseAndOtherTextDoesNot() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(DateParser.parse("Mon, 10 Mar 2025 09:30:00 +0000"));
        assertEquals(2025, date.get(Calendar.YEAR));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        date.setTime(DateParser.parse("Tue, 4 Mar 2025 08:00:00 GMT"));
        assertEquals(4, date.get(Calendar.DAY_OF_MONTH));
        date.setTime(DateParser.parse("2025-03-04T10:00:00+01:00"));
        assertEquals(9, date.get(Calendar.HOUR_OF_DAY));
        date.setTime(DateParser.parse("2016"));
        assertEquals(2016, date.get(Calendar.YEAR));
        assertNull(DateParser.parse("last week"));
        assertNull(DateParser.parse("2016 and more"));
        assertNull(DateParser.parse(null));
    }
}
