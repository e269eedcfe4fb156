/*
 * Keeps one process-wide map of string settings, backed by the "AppState" preferences file.
 * Callers pair acquire with release; the first acquire loads the stored values, every get and set
 * works on the in-memory map, and save copies the map back. Once the holder count returns to zero
 * the instance is dropped, so values set but never saved are lost.
 */
package gear.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * One state for the whole process, shared by every holder between acquire and release. Values are
 * strings kept in memory; refresh reads the stored ones and save writes them back.
 */
public class AppState
{
    private static AppState instance;

    private final SharedPreferences preferences;
    private final Map<String, String> values = new HashMap<String, String>();
    /**
     * Guarded by the AppState.class lock, the same one acquire takes, not by the instance lock.
     */
    private int holders;

    private AppState(Context context)
    {
        preferences = context.getSharedPreferences("AppState", Context.MODE_PRIVATE);
        refresh();
    }

    /**
     * The first holder creates the state from the stored values; later ones share it.
     */
    public static synchronized AppState acquire(Context context)
    {
        if (instance == null)
            instance = new AppState(context.getApplicationContext());

        instance.holders++;
        return instance;
    }

    /**
     * The last release drops the state, so the next acquire reads the stored values again.
     */
    public void release()
    {
        synchronized (AppState.class)
        {
            if (--holders == 0 && instance == this)
                instance = null;
        }
    }

    /**
     * True while at least one holder has not released the state.
     */
    public boolean isEnabled()
    {
        synchronized (AppState.class)
        {
            return holders > 0;
        }
    }

    public synchronized void refresh()
    {
        // Clearing first drops unsaved sets and any keys removed from storage; String.valueOf
        // turns a stored boolean true into "true".
        values.clear();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    /**
     * Example: an unset "userId" gives "".
     */
    public synchronized String get(String key)
    {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public synchronized void set(String key, String value)
    {
        values.put(key, value);
    }

    public synchronized void save()
    {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : values.entrySet())
            editor.putString(entry.getKey(), entry.getValue());
        editor.apply();
    }
}
