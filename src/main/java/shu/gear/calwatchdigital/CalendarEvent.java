/*
 * Holds one calendar event instance read from the provider and passes it between components as a
 * Parcelable. The end time comes either from the stored end field or from a DURATION string.
 * setDuration parses that string with the inner DurationParser, and getEnd prefers start plus the
 * duration whenever a valid one was set. The Parcel constructor feeds durationText back through
 * setDuration, so the parser is rebuilt on the receiving side. formatDate and formatColor give
 * readable forms used by toString and by the text sent out.
 */
package shu.gear.calwatchdigital;

import android.os.Parcel;
import android.os.Parcelable;

import gear.common.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarEvent implements Parcelable
{
    public static final Creator<CalendarEvent> CREATOR = new Creator<CalendarEvent>()
    {
        @Override
        public CalendarEvent createFromParcel(Parcel in)
        {
            Logger.verbose("CREATOR.createFromParcel");
            return new CalendarEvent(in);
        }

        @Override
        public CalendarEvent[] newArray(int size)
        {
            return new CalendarEvent[size];
        }
    };
    public long calendarId;
    public long eventId;
    public long start;
    public long end;
    /**
     * 1 marks an all-day event; other code compares against 1 rather than treating the field as a
     * boolean.
     */
    public int allDay;
    /**
     * ARGB value; formatColor drops the alpha byte.
     */
    public int color;
    public String calendarName;
    public String title;
    public String description;
    public String rrule;
    public String exrule;
    public String timeZone;
    public String endTimeZone;
    public String location;

    /**
     * Non-null only while the last setDuration value parsed successfully; getEnd uses the duration
     * only in that case.
     */
    private String durationText;

    private DurationParser durationParser;

    public static String formatDate(long date)
    {
        // Uses the default time zone and locale; for example, 0 on a UTC device gives 01/01/1970
        // 00:00:00.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(date));
    }

    public long getEnd()
    {
        // A valid duration overrides end. For example, start 1000 with PT1H gives 1000 + 3600000 =
        // 3601000.
        if ((durationParser != null) && (durationText != null))
            return start + durationParser.toMillis();

        return end;
    }

    public void setDuration(String value)
    {
        // Null or empty input changes nothing, so any previously parsed duration stays in effect.
        if ((value == null) || value.isEmpty())
            return;

        if (durationParser == null)
            durationParser = new DurationParser();

        // A failed parse clears durationText, so getEnd falls back to end even though the parser
        // object remains.
        if (durationParser.parse(value))
            durationText = value;
        else
            durationText = null;
    }

    public static String formatColor(int color)
    {
        // Masks off alpha and prints six hex digits; for example, 0xFF3366CC becomes #3366CC.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    @Override
    public String toString()
    {
        return calendarId + ", " + eventId + ", " + allDay + ", "
                + start + " = " + formatDate(start) + ", "
                + end + " = " + getEnd() + ", "
                + rrule + ", " + exrule + ", "
                + timeZone + ", " + endTimeZone + ", "
                + durationText + ", "
                + formatColor(color) + ", "
                + calendarName + ", "
                + title + ", "
                + description + ", " + location;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. durationParser itself is
     * not written; the Parcel constructor rebuilds it from durationText.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Logger.verbose("CalendarEvent.writeToParcel(...)");
        dest.writeLong(calendarId);
        dest.writeLong(eventId);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeInt(allDay);
        dest.writeInt(color);
        dest.writeString(calendarName);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(rrule);
        dest.writeString(exrule);
        dest.writeString(timeZone);
        dest.writeString(endTimeZone);
        dest.writeString(durationText);
        dest.writeString(location);
    }

    public CalendarEvent()
    {
    }

    private CalendarEvent(Parcel in)
    {
        calendarId = in.readLong();
        eventId = in.readLong();
        start = in.readLong();
        end = in.readLong();
        allDay = in.readInt();
        color = in.readInt();
        calendarName = in.readString();
        title = in.readString();
        description = in.readString();
        rrule = in.readString();
        exrule = in.readString();
        timeZone = in.readString();
        endTimeZone = in.readString();
        // Goes through setDuration so the parser is rebuilt and the text revalidated; an
        // unparseable value leaves durationText null.
        setDuration(in.readString());
        location = in.readString();
    }

    // Parses durations like "P1W", "PT1H30M" or "-P2D".
    public class DurationParser
    {
        /**
         * Reset by each parse and set to -1 after a leading minus.
         */
        public int sign = 1;
        public int weeks;
        public int days;
        public int hours;
        public int minutes;
        public int seconds;

        public long toMillis()
        {
            // For example, P1W2D gives 604800 + 2 * 86400 = 777600 seconds.
            long totalSecs = weeks * 604800 + days * 86400 + hours * 3600 + minutes * 60 + seconds;

            // P1W2D gives 777600000 ms; -PT30M gives -1800000 ms.
            return 1000 * sign * totalSecs;
        }

        public Boolean parse(String duration)
        {
            sign = 1;
            weeks = 0;
            days = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;

            // Throws on null; setDuration passes only non-empty text.
            int len = duration.length();

            if (len < 1)
                return false;

            int i = 0;

            // An optional sign comes first, then the mandatory P.
            char ch = duration.charAt(i);
            if (ch == '-')
            {
                sign = -1;
                i++;
            } else if (ch == '+')
            {
                i++;
            }

            if (len <= i)
                return false;

            ch = duration.charAt(i);
            if (ch == 'P')
            {
                i++;
            } else
            {
                return false;
            }

            // A T directly after P is skipped here; later T characters are skipped inside the
            // loop.
            ch = duration.charAt(i);
            if (ch == 'T')
                i++;

            int value = 0;

            while (i < len)
            {
                ch = duration.charAt(i);

                // Digits accumulate into value, and a unit letter stores the value and resets it.
                // For PT1H30M, "1" then H sets hours=1, and "30" then M sets minutes=30. M always
                // means minutes, so P1M also sets minutes.
                if ((ch < '0') || (ch > '9'))
                {
                    if (ch == 'W')
                        weeks = value;
                    else if (ch == 'H')
                        hours = value;
                    else if (ch == 'M')
                        minutes = value;
                    else if (ch == 'S')
                        seconds = value;
                    else if (ch == 'D')
                        days = value;
                    else if (ch == 'T')
                    {
                        // 'T' is skipped without clearing the pending number
                        i++;
                        continue;
                    } else
                        return false;

                    // A unit letter with no digits before it stores 0, and trailing digits with no
                    // letter are dropped.
                    value = 0;
                } else
                {
                    int digit = ch - '0';
                    value = value * 10 + digit;
                }

                i++;
            }

            // Any text made only of digits and the known letters is accepted; if a unit repeats,
            // the last value wins.
            return true;
        }
    }
}
