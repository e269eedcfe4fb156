/*
 * Orders events by ascending start time; at equal starts, all-day events (allDay == 1) come before
 * timed ones, and otherwise they compare equal.
 */
package shu.gear.calwatchdigital;

import java.util.Comparator;

class EventStartComparator implements Comparator<CalendarEvent>
{
    @Override
    public int compare(CalendarEvent a, CalendarEvent b)
    {
        if (a.start > b.start)
        {
            return 1;
        } else if (a.start < b.start)
        {
            return -1;
        }

        if ((a.allDay == 1) && (b.allDay != 1))
            return -1;

        if ((b.allDay == 1) && (a.allDay != 1))
            return 1;

        return 0;
    }
}
