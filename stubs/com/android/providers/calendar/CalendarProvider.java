package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Android's calendar provider, which Robolectric lacks. Runs and tests register it for
 * CalendarContract.AUTHORITY and add instance rows. An Instances query (begin and end millis in the
 * path) answers the columns asked for from the rows that overlap [begin, end]; a Calendars query
 * answers each calendar that the rows name, once.
 */
public class CalendarProvider extends ContentProvider
{
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    /**
     * A row holds Instances columns; Instances.BEGIN and Instances.END place it in time.
     */
    public void add(ContentValues row)
    {
        rows.add(row);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * Ignores selection, selectionArgs and sortOrder, which Android's provider applies; rows come
     * back in the order they were added.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<String> path = uri.getPathSegments();
        boolean calendars = path.get(0).equals("calendars");
        MatrixCursor cursor = new MatrixCursor(projection);
        Set<Object> calendarIds = new HashSet<Object>();

        for (ContentValues row : rows)
        {
            // A calendar is answered only when some instance row names it, while Android's
            // provider lists every calendar.
            if (calendars)
            {
                if (!calendarIds.add(row.get(Instances.CALENDAR_ID)))
                    continue;
            } else if (row.getAsLong(Instances.BEGIN) > Long.parseLong(path.get(3))
                    || row.getAsLong(Instances.END) < Long.parseLong(path.get(2)))
                continue;

            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : projection)
                out.add(row.get(calendars && column.equals(Calendars._ID) ? Instances.CALENDAR_ID : column));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Insert, delete and update throw here; Android's provider writes through them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
