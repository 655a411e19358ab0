/*
 * Forwards each call unchanged to android.util.Log at the matching level, so tags and messages
 * reach logcat exactly as given. The private constructor keeps the class from ever being
 * instantiated.
 */
package casino.wizardo.app;

import android.util.Log;

/** Uygulamanın log kapısı; trace yalnızca BuildFlags.DEBUG_LOGS açıkken yazar. */
public final class L {
    private L() {}

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void trace(String tag, String msg) {
        if (BuildFlags.DEBUG_LOGS) Log.d(tag, msg);
    }
}
