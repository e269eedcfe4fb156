/*
 * Order matters here: AsyncTask work runs inline, the screen is built first and lists whatever
 * calendars exist, the events go in afterwards, and only then is the service created and the
 * watch's request sent. Idling the main looper after the send runs the posted reply, so
 * watch.received is complete when printed. WatchSyncTest builds its rows with the event helper
 * too.
 */
package shu.gear.calwatchdigital;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;

import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.Watch;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, not a test: runs the app on its host here, Robolectric, doing the host's part and no
 * more. It opens the launcher screen and prints its items, puts three events of today into the
 * calendar stand-in, starts the provider service, connects the watch stand-in, which sends "1",
 * and prints each message that the watch receives. Run: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun
{
    /** One visible instance row for the calendar stand-in; tests use it too. */
    static ContentValues event(long calendarId, String title, long start, long end, int allDay)
    {
        ContentValues row = new ContentValues();
        row.put(Instances.CALENDAR_ID, calendarId);
        // Calendar 1 gets one colour and every other id another; the tests expect them sent
        // without the alpha byte, as "#3366CC" and "#00AA00".
        row.put(Instances.CALENDAR_COLOR, calendarId == 1 ? 0xFF3366CC : 0xFF00AA00);
        row.put(Instances.TITLE, title);
        row.put(Instances.DTSTART, start);
        row.put(Instances.DTEND, end);
        // BEGIN and END repeat DTSTART and DTEND, so each row is its own single instance.
        row.put(Instances.BEGIN, start);
        row.put(Instances.END, end);
        row.put(Instances.ALL_DAY, allDay);
        // All-day rows carry UTC times, hence the UTC zone; timed rows leave it null.
        row.put(Instances.EVENT_TIMEZONE, allDay == 1 ? "UTC" : null);
        row.put(Instances.VISIBLE, 1);
        return row;
    }

    @Test
    public void run()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Makes AsyncTask work run at once on the calling thread, so background tasks finish
        // inside the call that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceScreen items = screen.get().getPreferenceScreen();
        for (int i = 0; i < items.getPreferenceCount(); i++)
        {
            Preference item = items.getPreference(i);
            // Items with nothing stored print their title alone.
            Object value = item.getSharedPreferences().getAll().get(item.getKey());
            System.out.println("Screen item: " + item.getTitle() + (value == null ? "" : ": " + value));
        }

        long now = System.currentTimeMillis();
        GregorianCalendar day = new GregorianCalendar();
        day.set(day.get(GregorianCalendar.YEAR), day.get(GregorianCalendar.MONTH), day.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
        // set leaves the current milliseconds in place; dividing and multiplying by 1000 drops
        // them.
        long midnight = day.getTimeInMillis() / 1000 * 1000;
        // Adding the raw offset turns local midnight into UTC midnight of the same date: at UTC+9,
        // local midnight is 15:00 UTC the day before, and adding 9 h gives 00:00 UTC.
        long utcMidnight = midnight + TimeZone.getDefault().getRawOffset();
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        calendar.add(event(2, "Holiday", utcMidnight, utcMidnight + DateUtils.DAY_IN_MILLIS, 1));
        // Both timed events start partway between midnight and now and end an hour from now, so
        // they are under way: at 09:00 they start at 03:00 and 06:00.
        calendar.add(event(1, "Team meeting", midnight + (now - midnight) / 3, now + DateUtils.HOUR_IN_MILLIS, 0));
        calendar.add(event(1, "Lunch", midnight + (now - midnight) * 2 / 3, now + DateUtils.HOUR_IN_MILLIS, 0));

        ServiceController<ProviderService> service = Robolectric.buildService(ProviderService.class).create();
        Watch watch = new Watch(ServiceConnection.CHANNEL_ID);
        watch.connect(service.get());
        watch.send("1");
        shadowOf(Looper.getMainLooper()).idle();
        for (String message : watch.received)
            System.out.println("Watch received: " + message);

        service.destroy();
        screen.destroy();
    }
}
