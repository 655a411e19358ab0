package casino.wizardo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.customer.sdk.CustomerIO;

/**
 * CDP device token registration: регистрирует актуальный FCM push token в
 * CustomerIO. Минимальный жизненный цикл:
 *
 *   1) onIdentify() — при каждом CIO identify сбрасываем retryIndex и сразу
 *      планируем попытку регистрации.
 *   2) onFcmToken() — FCM отдал новый токен: запоминаем его и тоже планируем
 *      попытку.
 *   3) Попытка выполняется только при pushReady, залогиненном пользователе и
 *      известном токене; если CIO уже хранит этот же токен — ничего не делаем.
 *      Иначе регистрируем и повторяем с backoff 5с/15с/45с/2мин.
 *   4) ensure() — вызывается из CioDelivery после подтверждения identify.
 *   5) clear() — сбрасывает запланированные попытки.
 */
public final class CioDeviceReg {

    private static final String TAG = "CIO_DEV";
    private static final long[] RETRY_DELAYS_MS = {5_000L, 15_000L, 45_000L, 120_000L};

    /**
     * Retries and their scheduling flag run on the main thread through this handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile String fcmToken = null;
    private static volatile int retryIndex = 0;
    private static volatile boolean scheduled = false;

    private CioDeviceReg() {}

    public static void onFcmToken(String token) {
        if (token == null || token.isEmpty()) return;
        fcmToken = token;
        retryIndex = 0;
        // If an attempt is already pending this does not reschedule, and the new token is used
        // when that pending attempt fires.
        schedule(0);
    }

    public static void onIdentify(Context ctx) {
        retryIndex = 0;
        schedule(0);
    }

    public static void ensure(Context ctx) {
        if (!MainApplication.pushReady || CioWebBridge.currentUser() == null) return;
        if (fcmToken == null || isRegistered()) return;
        register();
    }

    private static void schedule(long delayMs) {
        // At most one callback is pending at a time.
        if (scheduled) return;
        scheduled = true;
        handler.postDelayed(() -> {
            // Cleared before attempt() so that attempt() can queue the next retry.
            scheduled = false;
            attempt();
        }, delayMs);
    }

    private static void attempt() {
        if (!MainApplication.pushReady || CioWebBridge.currentUser() == null) return;
        if (fcmToken == null) return;
        if (isRegistered()) return;
        // Registration is followed by a delayed check; that check returns early once CIO reports
        // the same token.
        register();
        // After the four delays (5 s, 15 s, 45 s, 2 min) are used up, retries stop until
        // onFcmToken() or onIdentify() resets retryIndex.
        if (retryIndex < RETRY_DELAYS_MS.length) {
            long delay = RETRY_DELAYS_MS[retryIndex++];
            if (BuildFlags.DEBUG_LOGS) {
                L.trace(TAG, "token not registered yet, retry in " + (delay / 1000) + "s");
            }
            schedule(delay);
        }
    }

    private static boolean isRegistered() {
        try {
            String registered = CustomerIO.instance().getRegisteredDeviceToken();
            // False when there is no token or the SDK throws, so either case leads to another
            // registration.
            return fcmToken != null && fcmToken.equals(registered);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void clear() {
        // Drops every pending callback on this class's handler. The stored token is kept.
        handler.removeCallbacksAndMessages(null);
        scheduled = false;
        retryIndex = 0;
    }

    private static void register() {
        if (!MainApplication.pushReady || CioWebBridge.currentUser() == null) return;
        try {
            CustomerIO.instance().registerDeviceToken(fcmToken);
            if (BuildFlags.DEBUG_LOGS) {
                L.trace(TAG, "registerDeviceToken called, len=" + fcmToken.length()
                        + ", registered=" + isRegistered());
            }
        } catch (Exception e) {
            L.e(TAG, "registerDeviceToken failed", e);
        }
    }
}
