/*
 * Checks CalendarEvent's parcel round trip, the comparator's all-day-first order, how a duration
 * string overrides the end, and the duration parser on good and bad input.
 */
package shu.gear.calwatchdigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarEventTest
{
    @Test
    public void parcelRoundTripKeepsEveryField()
    {
        CalendarEvent event = new CalendarEvent();
        event.calendarId = 3;
        event.eventId = 9;
        event.start = 1000;
        event.end = 2000;
        event.allDay = 1;
        event.color = 0xFF3366CC;
        event.title = "Lunch";
        event.rrule = "FREQ=DAILY";
        event.timeZone = "UTC";
        event.location = "Canteen";
        // Set after start, so the expected end is 1000 + 3,600,000 ms even though end was 2000.
        event.setDuration("PT1H");

        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CalendarEvent copy = CalendarEvent.CREATOR.createFromParcel(parcel);

        assertEquals(1000 + 3_600_000, copy.getEnd());
        // Equal toString output is taken to mean every field survived the copy.
        assertEquals(event.toString(), copy.toString());
    }

    @Test
    public void allDayEventsSortFirstAndKeepTheirOrder()
    {
        List<CalendarEvent> events = new ArrayList<>();
        // A timed event comes first, then two all-day ones. The expected order puts the all-day
        // pair first with ids 1 then 2, which holds because Collections.sort is stable, as long as
        // the comparator ranks the two equal.
        for (int allDay : new int[] { 0, 1, 1 })
        {
            CalendarEvent event = new CalendarEvent();
            event.eventId = events.size();
            event.allDay = allDay;
            events.add(event);
        }
        List<CalendarEvent> expected = Arrays.asList(events.get(1), events.get(2), events.get(0));
        Collections.sort(events, new EventStartComparator());
        assertEquals(expected, events);
    }

    @Test
    public void durationSetsTheEnd()
    {
        CalendarEvent event = new CalendarEvent();
        event.start = 1000;
        event.end = 7;
        event.setDuration("PT1H30M");
        assertEquals(1000 + 5_400_000, event.getEnd());
        event.setDuration("P1D");
        assertEquals(1000 + 86_400_000, event.getEnd());
        // An unparsable duration makes getEnd fall back to the end field, 7, showing the earlier
        // durations never overwrote it.
        event.setDuration("-");
        assertEquals(7, event.getEnd());
    }

    @Test
    public void parserRejectsMalformedDurations()
    {
        // DurationParser is an inner class, so it needs an enclosing CalendarEvent.
        CalendarEvent.DurationParser parser = new CalendarEvent().new DurationParser();
        for (String bad : new String[] { "-", "+", "X1H", "P1X" })
            assertFalse(bad, parser.parse(bad));

        assertTrue(parser.parse("-P1W2DT3H4M5S"));
        // 1W2DT3H4M5S is 604,800 + 172,800 + 10,800 + 240 + 5 = 788,645 s, so the leading minus
        // gives -788,645,000 ms.
        assertEquals(-(7 * 86400 + 2 * 86400 + 3 * 3600 + 4 * 60 + 5) * 1000L, parser.toMillis());
    }
}
