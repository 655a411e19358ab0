/*
 * Holds the latest FCM token in a volatile static and copies it to private SharedPreferences so it
 * survives process restarts; getToken reloads it from there on first read. Both paths need
 * MainApplication.appContext; until that is set, setToken keeps the token only in memory and
 * getToken returns whatever is cached.
 */
package casino.wizardo.app;

import android.content.Context;

/**
 * FCM token'ını bellekte ve SharedPreferences'ta tutan köprü.
 */
public class TokenBridge {
    private static final String PREFS = "fcm_token";
    private static final String KEY = "token";
    private static volatile String cachedToken;

    public static void setToken(String token) {
        // Null or empty tokens are ignored, so a stored token is never cleared.
        if (token == null || token.isEmpty()) return;
        cachedToken = token;
        try {
            Context ctx = MainApplication.appContext;
            if (ctx != null) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, token).apply();
            }
        } catch (Exception ignored) {}
    }

    public static String getToken() {
        if (cachedToken != null) return cachedToken;
        try {
            Context ctx = MainApplication.appContext;
            if (ctx != null) {
                // A missing stored value leaves the cache null, so later calls read the
                // preferences again.
                cachedToken = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, null);
            }
        } catch (Exception ignored) {}
        return cachedToken;
    }
}
