/*
 * Tracks, for the stored uid, whether a network probe to the CDP endpoint has succeeded, retrying
 * with growing delays until it does. onIdentify stores the uid and resets state when it changes.
 * ensure then probes off the main thread and records the outcome on the main looper. A generation
 * counter, bumped by clear, drops results from probes started before a reset.
 */
package casino.wizardo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Проверка доступности CDP после identify: для текущего uid пробует
 * достучаться до cdp-eu.customer.io с backoff. При успехе помечает uid
 * подтверждённым и шлёт cio_identify_ok, после шестой неудачи один раз
 * шлёт cio_blocked.
 */
public final class CioDelivery {

    // 1/2/5/15/30 мин, 1ч (cap) — повторяем «пока не дойдёт».
    private static final long[] BACKOFF = {60_000L, 120_000L, 300_000L, 900_000L, 1_800_000L, 3_600_000L};

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each probe captures this value, so a result that arrives after clear or a uid change is
     * ignored.
     */
    private static int generation = 0;
    /**
     * Keeps ensure from starting a second probe while one is still in flight.
     */
    private static volatile boolean probing = false;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("cio_delivery", Context.MODE_PRIVATE);
    }

    public static void clear(Context ctx) {
        generation++;
        prefs(ctx).edit().clear().apply();
    }

    public static void onIdentify(Context ctx, String uid) {
        String last = prefs(ctx).getString("uid", null);
        // A repeated identify for the same uid keeps attempt, next_at and confirmed; a new uid
        // wipes them before storing itself.
        if (!uid.equals(last)) {
            clear(ctx);
            prefs(ctx).edit().putString("uid", uid).apply();
        }
    }

    public static void ensure(Context ctx) {
        if (!MainApplication.cioReady || probing) return;
        SharedPreferences p = prefs(ctx);
        String uid = p.getString("uid", null);
        if (uid == null || !uid.equals(CioWebBridge.currentUser())) return;
        if (p.getBoolean("confirmed", false)) return;
        long nextAt = p.getLong("next_at", 0);
        // next_at defaults to 0, so the first probe for a uid runs at once.
        if (System.currentTimeMillis() < nextAt) return;

        probing = true;
        final int myGen = generation;
        new Thread(() -> {
            boolean ok = probe();
            handler.post(() -> {
                probing = false;
                if (myGen != generation || !uid.equals(CioWebBridge.currentUser())) return;
                if (ok) {
                    p.edit().putBoolean("confirmed", true).apply();
                    AppPixel.track(ctx, "cio_identify_ok", uid);
                    // После подтверждения — убеждаемся, что push-токен
                    // зарегистрирован (см. CioDeviceReg).
                    CioDeviceReg.ensure(ctx);
                } else {
                    int attempt = p.getInt("attempt", 0);
                    attempt++;
                    SharedPreferences.Editor ed = p.edit()
                        .putInt("attempt", attempt)
                        .putLong("next_at", System.currentTimeMillis()
                            + BACKOFF[Math.min(attempt - 1, BACKOFF.length - 1)]);
                    // Fires on the sixth failure only; blocked_reported stays set through later
                    // failures until clear wipes it.
                    if (attempt == 6 && !p.getBoolean("blocked_reported", false)) {
                        ed.putBoolean("blocked_reported", true);
                        AppPixel.track(ctx, "cio_blocked", uid);
                    }
                    ed.apply();
                }
            });
        }).start();
    }

    private static boolean probe() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://cdp-eu.customer.io/").openConnection();
            c.setConnectTimeout(7000);
            c.setReadTimeout(7000);
            // Any HTTP status, even an error code, counts as reachable; only an exception such as
            // a timeout counts as a failure.
            c.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
