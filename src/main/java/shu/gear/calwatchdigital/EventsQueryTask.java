/*
 * Queries the calendar provider in the background for event instances between now and a cutoff,
 * then filters and normalizes the rows into CalendarEvent objects. The listener receives them
 * sorted. The cutoff is either 24 hours ahead or the next local midnight, depending on a setting.
 * A partial wake lock is held from the query's start until onPostExecute or onCancelled releases
 * it. Rows are read by the ordinal of the Column enum, which must match PROJECTION's order.
 * Recurring events have their start moved into the current period, and eventKeyCounts spreads
 * identical instances over successive days.
 */
package shu.gear.calwatchdigital;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import shu.gear.billing.Billing;

class EventsQueryTask extends AsyncTask<Void, Void, List<CalendarEvent>>
{
    private Context context;
    private EventsListener listener;
    /**
     * The Column enum mirrors this order; adding or moving an entry needs the same change there.
     */
    private static final String[] PROJECTION = {
            Instances.CALENDAR_ID,
            Instances.CALENDAR_DISPLAY_NAME,
            Instances.CALENDAR_COLOR,
            Instances._ID,
            Instances.TITLE,
            Instances.DESCRIPTION,
            Instances.DTSTART,
            Instances.DTEND,
            Instances.RRULE,
            Instances.EXRULE,
            Instances.ALL_DAY,
            Instances.CALENDAR_TIME_ZONE,
            Instances.EVENT_TIMEZONE,
            Instances.EVENT_END_TIMEZONE,
            Instances.DURATION,
            Instances.EVENT_LOCATION,
            Instances.EVENT_COLOR,
            Instances.SELF_ATTENDEE_STATUS,
            Instances.STATUS,
            Instances.VISIBLE,
            Events.DELETED,
    };
    private PowerManager.WakeLock wakeLock;
    /**
     * Keyed by calendar id, start, end, title and rrule; counts identical recurring rows seen
     * during this query.
     */
    private HashMap<String, Integer> eventKeyCounts = new HashMap<String, Integer>();

    public EventsQueryTask(Context context, EventsListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Splits a comma-separated preference; for example, "3,7" gives [3, 7]. A missing preference
     * gives an empty list, which disables filtering below. An empty or non-numeric entry throws
     * NumberFormatException.
     */
    private List<Long> readCalendarIds()
    {
        List<Long> ids = new ArrayList<Long>();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String calendarsListStr = preferences.getString("calendarsList", null);
        if (calendarsListStr == null)
            return ids;

        final String[] strIds = calendarsListStr.split(",");
        for (String id : strIds)
        {
            ids.add(Long.parseLong(id));
        }

        return ids;
    }

    /**
     * Ordinals index the cursor columns, so the order must match PROJECTION exactly.
     */
    private enum Column
    {
        CALENDAR_ID,
        CALENDAR_DISPLAY_NAME,
        CALENDAR_COLOR,
        _ID,
        TITLE,
        DESCRIPTION,
        DTSTART,
        DTEND,
        RRULE,
        EXRULE,
        ALL_DAY,
        CALENDAR_TIME_ZONE,
        EVENT_TIMEZONE,
        EVENT_END_TIMEZONE,
        DURATION,
        EVENT_LOCATION,
        EVENT_COLOR,
        SELF_ATTENDEE_STATUS,
        STATUS,
        VISIBLE,
        DELETED
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected List<CalendarEvent> doInBackground(Void... params)
    {
        // Without READ_CALENDAR the method returns before taking the wake lock, and the listener
        // receives null.
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return null;

        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Held across the provider query; onPostExecute or onCancelled releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gcd:GearCalendarWakeLock");
        wakeLock.acquire();

        List<Long> calendarIds = readCalendarIds();

        long now = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();

        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin millis and then the end millis as path segments.
        ContentUris.appendId(builder, now);

        final boolean optShowAllEventsInNextDay = SettingsActivity.isNext24Hours(context);
        long nextDayMillis;

        if (optShowAllEventsInNextDay)
            nextDayMillis = now + DateUtils.DAY_IN_MILLIS;
        else
        {
            // Next local midnight. For example, at 22:15 on the 5th this gives 00:00 on the 6th,
            // so only the rest of today is covered.
            GregorianCalendar nextDay = new GregorianCalendar();
            nextDay.set(GregorianCalendar.HOUR_OF_DAY, 0);
            nextDay.set(GregorianCalendar.MINUTE, 0);
            nextDay.set(GregorianCalendar.SECOND, 0);
            nextDay.set(GregorianCalendar.MILLISECOND, 0);
            nextDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
            nextDayMillis = nextDay.getTimeInMillis();
        }

        ContentUris.appendId(builder, nextDayMillis);

        Cursor cur = cr.query(builder.build(), PROJECTION, null, null, null);

        if (cur == null)
        {
            // A null cursor yields an empty list rather than null, so the listener still receives
            // a list.
            return new ArrayList<CalendarEvent>(0);
        }

        List<CalendarEvent> events = new ArrayList<CalendarEvent>(cur.getCount());

        eventKeyCounts.clear();

        // The user's calendar selection applies only for premium; otherwise every calendar is
        // included.
        boolean applyCalendarSelection = Billing.isPremium(context);

        Calendar eventCalendar = null;
        int currentYear = 0, currentMonth = 0, currentDay = 0, currentDayOfWeek = 0;

        while (cur.moveToNext())
        {
            // Skips hidden calendars, deleted events, cancelled events and events the user
            // declined.
            if (cur.getInt(Column.VISIBLE.ordinal()) == 0)
                continue;
            if (cur.getInt(Column.DELETED.ordinal()) == 1)
                continue;
            if (cur.getInt(Column.STATUS.ordinal()) == Events.STATUS_CANCELED)
                continue;
            if (cur.getInt(Column.SELF_ATTENDEE_STATUS.ordinal()) == Attendees.ATTENDEE_STATUS_DECLINED)
                continue;

            long calendarId = cur.getLong(Column.CALENDAR_ID.ordinal());


            if (applyCalendarSelection)
            {
                if (!calendarIds.isEmpty() && !calendarIds.contains(calendarId))
                    continue;
            }

            CalendarEvent event = new CalendarEvent();
            event.calendarId = calendarId;
            event.title = cur.getString(Column.TITLE.ordinal());
            event.calendarName = cur.getString(Column.CALENDAR_DISPLAY_NAME.ordinal());
            event.color = cur.getInt(Column.CALENDAR_COLOR.ordinal());
            event.eventId = cur.getLong(Column._ID.ordinal());
            event.description = cur.getString(Column.DESCRIPTION.ordinal());
            event.start = cur.getLong(Column.DTSTART.ordinal());
            event.end = cur.getLong(Column.DTEND.ordinal());
            event.rrule = cur.getString(Column.RRULE.ordinal());
            event.exrule = cur.getString(Column.EXRULE.ordinal());
            event.allDay = cur.getInt(Column.ALL_DAY.ordinal());

            // The event's own time zone, when present, overrides the calendar's.
            event.timeZone = cur.getString(Column.CALENDAR_TIME_ZONE.ordinal());
            String value = cur.getString(Column.EVENT_TIMEZONE.ordinal());
            if (value != null)
                event.timeZone = value;

            // Only start moves, back by the raw offset without daylight saving; for example, at
            // UTC+2 it moves 7200000 ms earlier.
            if (event.timeZone != null && event.timeZone.equals("UTC"))
                event.start -= TimeZone.getDefault().getRawOffset();

            event.endTimeZone = cur.getString(Column.EVENT_END_TIMEZONE.ordinal());
            event.setDuration(cur.getString(Column.DURATION.ordinal()));
            event.location = cur.getString(Column.EVENT_LOCATION.ordinal());

            int color = cur.getInt(Column.EVENT_COLOR.ordinal());
            if (color != 0)
                event.color = color;

            // Move the start of a recurring event into the current period
            if (event.rrule != null)
            {
                // Today's date fields are read once per run, on the first recurring row.
                if (eventCalendar == null)
                {
                    eventCalendar = Calendar.getInstance();

                    currentYear = eventCalendar.get(Calendar.YEAR);
                    currentMonth = eventCalendar.get(Calendar.MONTH);
                    currentDay = eventCalendar.get(Calendar.DAY_OF_MONTH);
                    currentDayOfWeek = eventCalendar.get(Calendar.DAY_OF_WEEK);
                }

                eventCalendar.setTimeInMillis(event.start);
                int eventMonth = eventCalendar.get(Calendar.MONTH);
                int eventDay = eventCalendar.get(Calendar.DAY_OF_MONTH);
                int eventDayOfWeek = eventCalendar.get(Calendar.DAY_OF_WEEK);


                // Yearly: the start moves to this year and month, keeping day and time, and one
                // month is added when the event's month differs. For example, an event on 10 March
                // seen on 2 March becomes 10 March this year.
                if (event.rrule.startsWith("FREQ=YEARLY"))
                {
                    eventCalendar.set(Calendar.YEAR, currentYear);
                    eventCalendar.set(Calendar.MONTH, currentMonth);
                    if (eventMonth != currentMonth)
                        eventCalendar.add(Calendar.MONTH, 1);

                    event.start = eventCalendar.getTimeInMillis();
                } else if (event.rrule.startsWith("FREQ=MONTHLY"))
                {
                    eventCalendar.set(Calendar.YEAR, currentYear);
                    eventCalendar.set(Calendar.MONTH, currentMonth);
                    // With BYDAY the start takes today's date, advanced one day when the weekday
                    // differs. Without BYDAY the day of month is kept, and a day already passed
                    // moves on; for example, the 3rd seen on the 15th becomes the 3rd of next
                    // month.
                    if (event.rrule.contains("BYDAY"))
                    {
                        eventCalendar.set(Calendar.DAY_OF_MONTH, currentDay);
                        if (eventDayOfWeek != currentDayOfWeek)
                            eventCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else
                    {
                        if (eventDay < currentDay)
                            eventCalendar.add(Calendar.MONTH, 1);
                    }

                    event.start = eventCalendar.getTimeInMillis();
                } else
                {
                    // Any other frequency moves to today at its original time of day, and to
                    // tomorrow if getEnd() is already before now.
                    eventCalendar.set(Calendar.YEAR, currentYear);
                    eventCalendar.set(Calendar.MONTH, currentMonth);
                    eventCalendar.set(Calendar.DAY_OF_MONTH, currentDay);

                    event.start = eventCalendar.getTimeInMillis();
                    if (event.getEnd() < now)
                        event.start += DateUtils.DAY_IN_MILLIS;

                    // Repeated instances of the same event are spread over the following days
                    String eventKey = String.valueOf(event.calendarId) + event.start + event.end + event.title + event.rrule;
                    // put returns the previous count, and the map is rewritten with the next one.
                    // The first occurrence keeps its start, the second moves one day, the third
                    // two days.
                    Integer currentCount = eventKeyCounts.put(eventKey, 1);
                    if (currentCount != null)
                    {
                        event.start += currentCount * DateUtils.DAY_IN_MILLIS;
                        eventKeyCounts.put(eventKey, currentCount + 1);
                    }
                }
            }

            events.add(event);
        }

        cur.close();

        // Ascending by start, with all-day events first on ties.
        Collections.sort(events, new EventStartComparator());

        return events;
    }

    @Override
    protected void onPostExecute(List<CalendarEvent> events)
    {
        // Runs on the main thread after doInBackground; the lock is released before the listener
        // is called.
        releaseWakeLock();
        listener.onEventsLoaded(events);
    }

    @Override
    protected void onCancelled()
    {
        // A cancelled task skips onPostExecute, so the lock is released here too and the listener
        // is not called.
        releaseWakeLock();
    }
}
