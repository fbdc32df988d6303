/*
 * Checks how HistoryDataProvider and VideoClipDataProvider turn event and clip lists into rows
 * that carry header ids. The helpers build items at noon a given number of days back, and setUp
 * pins the default zone to UTC. The expected header text comes from the same date pattern that the
 * rows use for older days. setUp also makes sure RGSystem exists before any provider is built.
 */
package com.fendavel.irisco.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fendavel.irisco.R;
import com.fendavel.irisco.cloud.model.ControlPanelEvent;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.model.VideoClipRowItemData;
import com.fendavel.irisco.system.RGSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The history and clip lists group their rows under Today, Yesterday and date headers, in runs,
 * and end with one row without data (load more / end of list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryDataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Restored in tearDown, so later tests see the zone they started with.
     */
    private TimeZone savedTimeZone;

    @Before
    public void setUp() {
        // Event times are read as UTC; with UTC as the device zone they keep their day.
        savedTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // RGSystem keeps a static instance that tests share, so it is only initialized when none
        // exists yet.
        if (RGSystem.getInstance() == null) {
            RGSystem.initialize(context, "http://localhost", "112");
        }
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedTimeZone);
    }

    /**
     * Noon stays twelve hours from either midnight, so a small clock offset cannot move the item
     * to the next or the previous day; for example, days 1 gives yesterday at 12:00:00.
     */
    private static Calendar noonDaysAgo(int days) {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * logTime is written without a zone suffix, using the default zone, which setUp pins to UTC,
     * so the parsed time lands on the same day.
     */
    private static ControlPanelEvent event(String name, Calendar time) throws JSONException {
        ControlPanelEvent event = new ControlPanelEvent();
        event.fromJson(new JSONObject()
                .put("eventName", name)
                .put("logTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(time.getTime())));
        return event;
    }

    /**
     * The "MMM dd, yyyy" pattern is compared with the header of any day older than yesterday.
     */
    private static String dateHeader(Calendar time) {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(time.getTime());
    }

    @Test
    public void groupsEventsByDayAndEndsWithTheLoadMoreRow() throws JSONException {
        // Forty days back is past yesterday, so this event gets a date header rather than Today or
        // Yesterday.
        Calendar old = noonDaysAgo(40);
        ArrayList<ControlPanelEvent> events = new ArrayList<>();
        events.add(event("Armed", noonDaysAgo(0)));
        events.add(event("Disarmed", noonDaysAgo(0)));
        events.add(event("Alarm", noonDaysAgo(1)));
        events.add(event("Alarm", noonDaysAgo(1)));
        events.add(event("Trouble", old));

        HistoryDataProvider provider = HistoryDataProvider.getInstance(context, events);

        // The repeated event is shown once.
        ArrayList<HistoryItemViewModel> items = provider.getItems();
        // The two Alarm events share a name and a time. The rows are then Armed and Disarmed
        // (header 0), one Alarm (1), Trouble (2), and the load-more row, which makes five.
        assertEquals(5, items.size());
        int[] headerIds = {0, 0, 1, 2, 2};
        for (int i = 0; i < headerIds.length; i++) {
            assertEquals(headerIds[i], items.get(i).getHeaderId());
        }
        assertEquals(context.getString(R.string.today), provider.getHeaders().get(0).getHeader());
        assertEquals(context.getString(R.string.yesterday), provider.getHeaders().get(1).getHeader());
        assertEquals(dateHeader(old), provider.getHeaders().get(2).getHeader());

        // The load-more row carries no event and takes the header id of the row before it.
        HistoryItemViewModel last = items.get(4);
        assertTrue(last.isLast());
        assertNull(last.getItem());
        assertEquals("Trouble", items.get(3).getItem().getEventName());
    }

    private static VideoClipRowItemData clip(String name, Calendar time) {
        VideoClipRowItemData clip = new VideoClipRowItemData();
        clip.setFileName(name);
        clip.setCreateTimestamp(time.getTimeInMillis());
        return clip;
    }

    @Test
    public void startsANewClipHeaderWhenTheDayChangesAgain() {
        // The clips run today, three days ago, then today again.
        ArrayList<VideoClipRowItemData> clips = new ArrayList<>();
        clips.add(clip("a.mp4", noonDaysAgo(0)));
        clips.add(clip("b.mp4", noonDaysAgo(3)));
        clips.add(clip("c.mp4", noonDaysAgo(0)));

        VideoClipDataProvider provider = VideoClipDataProvider.getInstance(context, clips);

        ArrayList<VideoClipItemViewModel> items = provider.getItems();
        // Three clips plus the last row make four. Ids 0, 1 and 2 show that a day change starts a
        // new header even when the day returns to one already seen, so headers 0 and 2 both stand
        // for today.
        assertEquals(4, items.size());
        assertEquals(0, items.get(0).getHeaderId());
        assertEquals(1, items.get(1).getHeaderId());
        assertEquals(2, items.get(2).getHeaderId());
        assertEquals(context.getString(R.string.today), provider.getHeaders().get(2).getHeader());
        assertEquals(dateHeader(noonDaysAgo(3)), provider.getHeaders().get(1).getHeader());
        assertTrue(items.get(3).isLast());
        // The end-of-list row shares the id of the final header.
        assertEquals(2, items.get(3).getHeaderId());
    }
}
