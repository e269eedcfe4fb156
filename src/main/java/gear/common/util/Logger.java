/*
 * Thin static wrappers over android.util.Log; debug and verbose use the fixed tag, while error
 * takes its tag from the caller and logs the stack trace.
 */
package gear.common.util;

import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class Logger
{
    private static final String TAG = "gearCalDigital";

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void verbose(String message)
    {
        Log.v(TAG, message);
    }

    public static void error(String tag, Throwable t)
    {
        Log.e(tag, t.toString(), t);
    }
}
