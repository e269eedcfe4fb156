/*
 * Opens SettingsActivity through Robolectric's ActivityController with the battery exemption
 * chosen per test. The tests then drive preferences, change listeners and dialogs directly and
 * read the results from shared preferences and started intents. Each test keeps its controller in
 * the field so tearDown destroys it; reportMailSubject opens and destroys its own screen and is
 * reused by WatchSyncTest.
 */
package shu.gear.calwatchdigital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.provider.Settings;

import com.android.providers.calendar.CalendarProvider;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher screen: its items, the calendar choice, the report mail and the requests made on
 * opening.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;

    @After
    public void tearDown()
    {
        // Null when a test never opened the screen itself.
        if (controller != null)
            controller.destroy();
    }

    /** Opens the screen with the app's own package exempt from battery optimisation or not. */
    private static ActivityController<SettingsActivity> open(boolean exempt)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before setup, because setup runs onCreate, where the battery check is made.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /** Opens the screen, confirms the report item's dialog and gives the mail's subject. */
    static String reportMailSubject()
    {
        ActivityController<SettingsActivity> controller = open(true);
        Preference report = controller.get().findPreference("report");
        report.getOnPreferenceClickListener().onPreferenceClick(report);
        // Confirms the dialog that the report click showed; idling the main looper then runs what
        // the click posted, so the mail intent has been started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        controller.destroy();
        String mail = intent.getDataString();
        assertTrue(mail, mail.startsWith("mailto:feedback@mail.example?subject="));
        // The first '=' is the one after subject, so the rest of the URI is the subject.
        return mail.substring(mail.indexOf('=') + 1);
    }

    @Test
    public void screenShowsItemsAndChangesWhatGettersRead()
    {
        controller = open(true);
        SettingsActivity activity = controller.get();
        assertEquals(7, activity.getPreferenceScreen().getPreferenceCount());
        assertEquals("180", ((ListPreference) activity.findPreference("syncPeriod")).getValue());

        assertFalse(SettingsActivity.isShowEndTime(activity));
        ((CheckBoxPreference) activity.findPreference("showEndTime")).setChecked(true);
        // Checking the box writes to the default preferences at once, which is where isShowEndTime
        // reads, so no save step is needed between the two asserts.
        assertTrue(SettingsActivity.isShowEndTime(activity));
    }

    @Test
    public void chosenCalendarsAreStoredAsCommaSeparatedIds()
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        for (String name : new String[] { "3 Work", "7 Home" })
        {
            ContentValues row = new ContentValues();
            // The first character is the calendar id and the text after the space its name: "3
            // Work" gives 3 and "Work".
            row.put(Instances.CALENDAR_ID, Long.parseLong(name.substring(0, 1)));
            row.put(Instances.CALENDAR_DISPLAY_NAME, name.substring(2));
            calendar.add(row);
        }
        controller = open(true);
        MultiSelectListPreference calendars = (MultiSelectListPreference) controller.get().findPreference("calendarsList");
        // Entries and values follow the provider's row order, with names and ids at the same
        // index.
        assertArrayEquals(new CharSequence[] { "Work", "Home" }, calendars.getEntries());
        assertArrayEquals(new CharSequence[] { "3", "7" }, calendars.getEntryValues());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The listener is called directly, as a click would call it; the stored order of ids is
        // not fixed, so the check compares sets.
        calendars.getOnPreferenceChangeListener().onPreferenceChange(calendars, new HashSet<>(Arrays.asList("3", "7")));
        assertEquals(new HashSet<>(Arrays.asList("3", "7")),
                new HashSet<>(Arrays.asList(preferences.getString("calendarsList", "").split(","))));

        calendars.getOnPreferenceChangeListener().onPreferenceChange(calendars, new HashSet<String>());
        // An empty choice removes the key instead of storing "".
        assertFalse(preferences.contains("calendarsList"));
    }

    @Test
    public void reportMailCarriesAppVersionAndUserId()
    {
        // Written to the AppState file before the screen opens, so the next AppState.acquire loads
        // it from storage.
        app.getSharedPreferences("AppState", 0).edit().putString("userId", "GPA.1111-2222.SUB").commit();
        String subject = reportMailSubject();
        // The subject is expected to hold the app name and version first and to end with the order
        // id's middle part, without its "GPA." prefix and ".SUB" suffix.
        assertTrue(subject, subject.startsWith("Calendar Watch Digital \u2022 1.0 \u2022 ") && subject.endsWith(" \u2022 1111-2222"));
    }

    @Test
    public void openingRequestsCalendarPermissionAndBatteryExemption() throws Exception
    {
        // Not exempt, and the permission is not granted in this test, so opening asks for both.
        controller = open(false);
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(4201, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.READ_CALENDAR }, request.requestedPermissions);

        Intent intent = null;
        // The intent is polled up to 500 times, 10 ms apart, about five seconds, rather than
        // expected as soon as setup returns.
        for (int i = 0; i < 500 && intent == null; i++, Thread.sleep(10))
            intent = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
