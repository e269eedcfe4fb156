/*
 * Each test stores events and settings, then connect builds ProviderService, waits until billing
 * has saved its flags, and attaches a Watch; ask sends one request and idles the main looper so
 * the reply arrives. The replies checked are "4" plus the premium flag, "3" plus the sync period,
 * and "2" plus one record per shown event, all-day events first and then by start. The default
 * time zone is restored in tearDown.
 */
package shu.gear.calwatchdigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.providers.calendar.CalendarProvider;
import com.samsung.android.sdk.accessory.Watch;

import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The watch's request from the provider service to the three messages, with the settings and
 * billing state that shape them.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncTest
{
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private CalendarProvider calendar;
    private ServiceController<ProviderService> service;
    /** Local midnight of today; the zone is chosen so that now is noon. */
    private long midnight;

    @Before
    public void setUp()
    {
        long now = System.currentTimeMillis();
        // The offset is 12 h minus the UTC time of day, so local time is exactly noon: at 03:00
        // UTC the offset is +9 h, at 20:00 UTC it is -8 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % DateUtils.DAY_IN_MILLIS), "Noon"));
        // With local noon at now, local midnight is twelve hours earlier.
        midnight = now - 12 * HOUR;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // A 24-hour clock makes start times read "13:00"; the twelve-hour test sets "12" instead.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @After
    public void tearDown()
    {
        if (service != null)
            service.destroy();
        TimeZone.setDefault(zone);
        BillingClient.addPurchaseForTest(null, null);
    }

    /** Adds a visible instance of calendar 1 or 2; the caller may put more columns into it. */
    private ContentValues add(long calendarId, String title, long start, long end)
    {
        ContentValues row = AppRun.event(calendarId, title, start, end, 0);
        calendar.add(row);
        return row;
    }

    private static String record(int allDay, long start, String text, String color, long last)
    {
        // Example: record(0, s, "13:00 Lunch", "#3366CC", s) gives "0^^s^^13:00
        // Lunch^^#3366CC^^s%%"; the last field is the start, the end when sendEndTime is on, or
        // midnight for an all-day event.
        return allDay + "^^" + start + "^^" + text + "^^" + color + "^^" + last + "%%";
    }

    /** Starts the provider service, waits for the store's answer, and connects a watch. */
    private Watch connect() throws InterruptedException
    {
        service = Robolectric.buildService(ProviderService.class).create();
        // In the shown code only Billing's record writes "premium", so once it appears the first
        // reply reflects the purchases; the wait gives up after about five seconds.
        for (int i = 0; i < 500 && !app.getSharedPreferences("AppState", 0).contains("premium"); i++)
            Thread.sleep(10);
        Watch watch = new Watch(ServiceConnection.CHANNEL_ID);
        watch.connect(service.get());
        return watch;
    }

    private static List<String> ask(Watch watch, String message)
    {
        watch.send(message);
        shadowOf(Looper.getMainLooper()).idle();
        // received grows over the whole test, so later calls see earlier replies too.
        return watch.received;
    }

    @Test
    public void watchGetsTodaysEventsInThreeMessages() throws Exception
    {
        // All-day times are in UTC, so the holiday starts at UTC midnight of today's date, yet its
        // record shows local midnight.
        long holiday = midnight + TimeZone.getDefault().getRawOffset();
        calendar.add(AppRun.event(2, "Holiday", holiday, holiday + DateUtils.DAY_IN_MILLIS, 1));
        // The instance colour overrides calendar 1's, giving "#FF0000" below.
        add(1, "Dentist", midnight + 16 * HOUR, midnight + 17 * HOUR).put(Instances.EVENT_COLOR, 0xFFFF0000);
        add(1, "Lunch", midnight + 13 * HOUR, midnight + 14 * HOUR);
        // Declined, cancelled, deleted, hidden and tomorrow's events must all be left out; only
        // Holiday, Lunch and Dentist remain.
        add(1, "Declined", midnight + 14 * HOUR, midnight + 15 * HOUR)
                .put(Instances.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_DECLINED);
        add(1, "Cancelled", midnight + 14 * HOUR, midnight + 15 * HOUR).put(Instances.STATUS, Events.STATUS_CANCELED);
        add(1, "Deleted", midnight + 14 * HOUR, midnight + 15 * HOUR).put(Events.DELETED, 1);
        add(1, "Hidden", midnight + 14 * HOUR, midnight + 15 * HOUR).put(Instances.VISIBLE, 0);
        add(1, "Tomorrow", midnight + 25 * HOUR, midnight + 26 * HOUR);

        // With no purchase the first message is "4false" and the default sync period gives "3180".
        // The records come all-day first, then Lunch at 13:00 before Dentist at 16:00, although
        // Dentist was added first.
        assertEquals(Arrays.asList("4false", "3180", "2"
                + record(1, midnight, "All day  Holiday", "#00AA00", midnight)
                + record(0, midnight + 13 * HOUR, "13:00 Lunch", "#3366CC", midnight + 13 * HOUR)
                + record(0, midnight + 16 * HOUR, "16:00 Dentist", "#FF0000", midnight + 16 * HOUR)),
                ask(connect(), "1"));
    }

    @Test
    public void otherMessagesAndMissingPermissionSendNothing() throws Exception
    {
        add(1, "Lunch", midnight + 13 * HOUR, midnight + 14 * HOUR);
        Watch watch = connect();
        assertEquals(0, ask(watch, "2").size());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // Without calendar permission "1" gets no reply either; since received is cumulative, a
        // size of zero covers both requests.
        assertEquals(0, ask(watch, "1").size());
    }

    @Test
    public void twelveHourEndTimesHiddenAllDayAndRecurringStart() throws Exception
    {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showEndTime", true)
                .putBoolean("showAllDay", false).putBoolean("sendEndTime", true).putString("syncPeriod", "60").commit();
        add(1, "Holiday", midnight, midnight + DateUtils.DAY_IN_MILLIS).put(Instances.ALL_DAY, 1);
        // Review began before noon but still runs to 13:30, so it is sent; in 12-hour form its end
        // reads "1:30pm".
        add(1, "Review", midnight + 11 * HOUR, midnight + 13 * HOUR + HOUR / 2);
        // A daily event that began three days ago, as its instance of today from 15:00 for 1 h.
        ContentValues gym = add(1, "Gym", midnight + 15 * HOUR, midnight + 16 * HOUR);
        // DTSTART moves three days back and DTEND is cleared, yet the expected record starts at
        // today's 15:00 and ends at 16:00 rather than on DTSTART's date.
        gym.put(Instances.DTSTART, midnight - 3 * DateUtils.DAY_IN_MILLIS + 15 * HOUR);
        gym.putNull(Instances.DTEND);
        gym.put(Instances.RRULE, "FREQ=DAILY");
        gym.put(Instances.DURATION, "PT1H");

        assertEquals(Arrays.asList("4false", "360", "2"
                + record(0, midnight + 11 * HOUR, "11:00-1:30pm Review", "#3366CC", midnight + 13 * HOUR + HOUR / 2)
                + record(0, midnight + 15 * HOUR, "3:00-4:00pm Gym", "#3366CC", midnight + 16 * HOUR)),
                ask(connect(), "1"));
    }

    @Test
    public void calendarChoiceAppliesOnlyWhenPremium() throws Exception
    {
        // Only calendar 2 is chosen, but without a purchase the choice is ignored and both events
        // are sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("calendarsList", "2").commit();
        add(1, "Lunch", midnight + 13 * HOUR, midnight + 14 * HOUR);
        add(2, "Match", midnight + 15 * HOUR, midnight + 16 * HOUR);
        List<String> unpaid = ask(connect(), "1");
        assertEquals("4false", unpaid.get(0));
        assertTrue(unpaid.get(2).contains("Lunch") && unpaid.get(2).contains("Match"));
        service.destroy();
        // Clearing the stored state makes the next connect wait for billing to write "premium"
        // again.
        app.getSharedPreferences("AppState", 0).edit().clear().commit();

        // An owned one-time product makes the state premium, so "4true" is sent and only calendar
        // 2's Match is kept.
        BillingClient.addPurchaseForTest(BillingClient.ProductType.INAPP, new Purchase("GPA.1234-5678", "premium"));
        assertEquals(Arrays.asList("4true", "3180",
                "2" + record(0, midnight + 15 * HOUR, "15:00 Match", "#00AA00", midnight + 15 * HOUR)),
                ask(connect(), "1"));
        String subject = SettingsActivityTest.reportMailSubject();
        // When premium, the subject is expected to start with the bullet and to end with the
        // purchase's order id without its "GPA." prefix.
        assertTrue(subject, subject.startsWith("\u2022 Calendar Watch Digital") && subject.endsWith(" \u2022 1234-5678"));
    }
}
