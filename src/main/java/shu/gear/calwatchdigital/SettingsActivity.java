/*
 * Builds the preference screen from the settings resource, fills the calendar choice from the
 * calendar provider and keeps that choice as one comma-joined string in the default preferences.
 * Other classes read the settings through the static getters without opening the screen.
 */
package shu.gear.calwatchdigital;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher screen: what the watch shows, the sync period, the calendars to show and the report
 * mail. The static getters read the same keys, with the same defaults, as res/xml/settings.xml.
 */
public class SettingsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("report").setOnPreferenceClickListener(preference -> showMailReportDialog());

        MultiSelectListPreference calendars = (MultiSelectListPreference) findPreference("calendarsList");
        // The stored string is turned back into the checked set: "3,7" gives {"3", "7"}, while a
        // missing key gives "", which TextUtils.split turns into an empty array, so nothing is
        // checked.
        String chosen = preferences(this).getString("calendarsList", "");
        calendars.setValues(new HashSet<String>(Arrays.asList(TextUtils.split(chosen, ","))));
        calendars.setOnPreferenceChangeListener(this::storeCalendars);

        // The list is filled now only when ensurePermissions returns true; otherwise a later grant
        // under request code 4201 fills it in onRequestPermissionsResult.
        if (ensurePermissions(Manifest.permission.READ_CALENDAR))
            listCalendars();
        checkBatteryOptimization();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single calendar permission.
        if (requestCode == 4201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            listCalendars();
    }

    /**
     * Offers the phone's calendars, by display name, with their ids as values.
     */
    private void listCalendars()
    {
        List<String> ids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        Cursor cur = getContentResolver().query(Calendars.CONTENT_URI,
                new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
        // A null cursor leaves the choice with no entries rather than failing.
        if (cur != null)
        {
            while (cur.moveToNext())
            {
                // Indexes follow the projection, id then display name, and both lists grow
                // together so entry i names value i.
                ids.add(cur.getString(0));
                names.add(cur.getString(1));
            }
            cur.close();
        }

        MultiSelectListPreference calendars = (MultiSelectListPreference) findPreference("calendarsList");
        calendars.setEntries(names.toArray(new String[0]));
        calendars.setEntryValues(ids.toArray(new String[0]));
    }

    /**
     * Stores the chosen ids the way EventsQueryTask reads them. Example: {"3", "7"} gives "3,7".
     * Choosing none removes the key, which means all calendars.
     */
    private boolean storeCalendars(Preference preference, Object newValue)
    {
        @SuppressWarnings("unchecked")
        Set<String> ids = (Set<String>) newValue;
        SharedPreferences.Editor editor = preferences(this).edit();
        if (ids.isEmpty())
            editor.remove("calendarsList");
        else
            editor.putString("calendarsList", TextUtils.join(",", ids));
        editor.apply();
        return true;
    }

    /**
     * The default preferences file is where the preference screen stores its items, so the getters
     * see whatever the screen changed.
     */
    private static SharedPreferences preferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isShowAllDay(Context context)
    {
        // These defaults must agree with the screen's own; the tests expect showEndTime to start
        // false.
        return preferences(context).getBoolean("showAllDay", true);
    }

    public static boolean isShowEndTime(Context context)
    {
        return preferences(context).getBoolean("showEndTime", false);
    }

    public static boolean isSendEndTime(Context context)
    {
        return preferences(context).getBoolean("sendEndTime", false);
    }

    public static boolean isNext24Hours(Context context)
    {
        return preferences(context).getBoolean("next24Hours", false);
    }
}
