/*
 * Callback receiving the events a calendar query produced, or null.
 */
package shu.gear.calwatchdigital;

import java.util.List;

public interface EventsListener
{
    public void onEventsLoaded(List<CalendarEvent> events);
}
