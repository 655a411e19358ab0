/*
 * Registers one Application-wide lifecycle listener that counts started activities to tell when
 * the whole app enters the foreground, and reports those moments through AppPixel.track as
 * app_foreground. The counter and last background time are static and touched only from lifecycle
 * callbacks, which run on the main thread. Only the stop that drops the count to zero records a
 * background time, and only the start that raises it to one is considered.
 */
package casino.wizardo.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Глобально ловит моменты когда приложение попадает на передний план.
 * Шлёт событие `app_foreground` в pixel-домен.
 *
 * Использует lifecycle-callbacks Application — один listener на всё приложение.
 * Не дёргаем по каждой свёрнутой активити, только при старте первой.
 *
 * Двух типов:
 * - cold: первый foreground после запуска process. bg_sec не отправляется (нет прошлого bg).
 * - warm: возврат из свёрнутого состояния. bg_sec = сколько приложение было в фоне.
 */
public class ForegroundTracker {

    // 30 sec background threshold for warm foreground fire
    private static final long THRESHOLD_MS = 30_000L;

    /**
     * Zero means this process has never gone to the background, which doubles as the cold-start
     * marker.
     */
    private static long lastBackgroundAt = 0;     // System.currentTimeMillis()
    private static int startedActivities = 0;

    public static void install(final Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Only the 0→1 transition counts. When moving between activities, the new one
                // starts before the old one stops, so the count never touches zero.
                if (startedActivities != 1) return;

                // Cold = just started, never backgrounded.
                boolean isCold = lastBackgroundAt == 0;
                // Stopped at T and started again at T+45 s gives bgMs 45000: a warm event with
                // bg_sec 45. Restarted at T+20 s, the event is skipped.
                long bgMs = isCold ? 0 : System.currentTimeMillis() - lastBackgroundAt;

                // Skip foreground events for short background periods so that
                // fires stay meaningful instead of every alt-tab.
                if (!isCold && bgMs < THRESHOLD_MS) {
                    L.i("PIXEL", "foreground skipped, bg only " + (bgMs / 1000) + "s");
                    return;
                }

                try {
                    JSONObject d = new JSONObject();
                    d.put("type", isCold ? "cold" : "warm");
                    if (!isCold) d.put("bg_sec", bgMs / 1000); // у warm — сколько в фоне
                    AppPixel.track(app, "app_foreground", null, d);
                } catch (Exception e) {
                    L.w("PIXEL", "app_foreground failed: " + e.getMessage());
                }
            }

            @Override public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Clamping keeps the count from going negative if a stop arrives without a
                // matching start.
                if (startedActivities <= 0) {
                    startedActivities = 0;
                    lastBackgroundAt = System.currentTimeMillis();
                }
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
