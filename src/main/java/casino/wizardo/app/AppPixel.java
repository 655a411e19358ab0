package casino.wizardo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Как настоящий трекинг-пиксель: отправляет события (app_install, app_launch,
 * app_login, app_upgrade, …) на трекинг-сервер через GET-запрос.
 *
 * device_id = ANDROID_ID, а если он недоступен или некорректен — install_id.
 * ed (extra data) = JSON с деталями устройства (модель, Android, язык и т.д.)
 *
 * cid (userId) привязывается при app_login и сохраняется в SharedPreferences —
 * при повторном запуске автоматически подмешивается во все последующие события.
 */
public class AppPixel {

    private static final String PIXEL_URL   = "https://tracker.example/pixel2/logo7.gif";
    private static final String PROJECT     = "YOUR_PROJECT_ID";
    private static final String PREFS       = "app_pixel";

    /** Некорректное значение ANDROID_ID, вместо которого берётся install_id. */
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /** Кэш device ID в памяти на время сессии. */
    private static volatile String cachedDeviceId = null;

    /** Кэш install_id — генерируется один раз и хранится в SharedPreferences. */
    private static volatile String cachedInstallId = null;

    /** Флаг: инициировали загрузку FCM токена для events (избегаем double-fetch). */
    private static volatile boolean fcmFetchStarted = false;

    // ── Публичный API ─────────────────────────────────────────────────────

    /**
     * Детектирует app_install (первый запуск) и app_upgrade (обновление),
     * всегда отправляет app_launch.
     */
    public static void trackLifecycle(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long currentVc = versionCode(ctx);
            // -1 means no version code has been stored yet for this install.
            long prevVc    = prefs.getLong("vc", -1);

            if (prevVc == -1) {
                track(ctx, "app_install", null);
            } else if (prevVc < currentVc) {
                track(ctx, "app_upgrade", null);
            }
            // The stored code is rewritten only when it changes.
            if (prevVc != currentVc) {
                prefs.edit().putLong("vc", currentVc).apply();
            }
            track(ctx, "app_launch", null);
        } catch (Exception e) {
            // never crash the app from tracking
        }
    }

    /**
     * Вызывать после успешного логина.
     * Сохраняет uid — он автоматически добавится к каждому последующему событию.
     */
    public static void trackLogin(Context ctx, String userId) {
        if (ctx == null || userId == null) return;
        // Stored before sending, so later events without an explicit userId pick it up.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
           .edit().putString("cid", userId).apply();
        track(ctx, "app_login", userId);
    }

    /**
     * Once per install (по install_id), когда есть логин — отправляем app_install_confirmed.
     * При logout → login под другим аккаунтом install_id не меняется → событие не дублируем.
     * При переустановке installId() выдаёт новый UUID → событие снова уходит.
     */
    public static void trackFirstLoginAfterInstall(Context ctx, String userId) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String currentInstallId = installId(ctx);
            String confirmedFor = prefs.getString("confirmed_install_id", null);
            // installId() always returns a non-null value, and a missing confirmed id never
            // matches it.
            if (currentInstallId.equals(confirmedFor)) {
                L.e("PIXEL", "✗ app_install_confirmed already sent for install_id=" + currentInstallId);
                return;
            }
            L.e("PIXEL", "→ Sending app_install_confirmed for install_id=" + currentInstallId);
            org.json.JSONObject extra = new org.json.JSONObject();
            extra.put("source", "android_app");
            extra.put("install_id", currentInstallId);
            track(ctx, "app_install_confirmed", userId, extra, () -> {
                // Сохраняем что подтвердили этот install — чтобы не спамить на каждый логин
                prefs.edit().putString("confirmed_install_id", currentInstallId).apply();
                L.e("PIXEL", "✓ app_install_confirmed sent for install_id=" + currentInstallId);
            });
        } catch (Exception e) {
            L.e("PIXEL", "✗ app_install_confirmed failed: " + e.getMessage());
        }
    }

    /**
     * Универсальный трекинг события.
     * Запускает HTTP GET в фоновом потоке.
     *
     * @param event  имя события, напр. "app_launch"
     * @param userId userId или null (подставится из preferences или не будет добавлен)
     */
    public static void track(Context ctx, String event, String userId) {
        track(ctx, event, userId, null);
    }

    /**
     * Every call starts its own thread. There is no queue and no retry, and failures are only
     * logged.
     */
    public static void track(Context ctx, String event, String userId,
                             org.json.JSONObject extra) {
        track(ctx, event, userId, extra, null);
    }

    /** onSent, when given, runs on the request's thread once the tracker has taken the event. */
    static void track(Context ctx, String event, String userId,
                      org.json.JSONObject extra, Runnable onSent) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String cid = userId;
                // An explicit userId takes precedence over the stored cid.
                if (cid == null) {
                    cid = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                             .getString("cid", null);
                }

                StringBuilder sb = new StringBuilder(PIXEL_URL);
                sb.append("?id=").append(PROJECT);
                sb.append("&ev=").append(enc(event));
                sb.append("&dl=").append(enc("app://casino.wizardo.app"));
                sb.append("&dt=").append(enc("Wizardo Casino App"));
                sb.append("&device_id=").append(enc(deviceId(ctx)));
                sb.append("&ed=").append(enc(deviceInfo(ctx, extra)));
                // A null or empty cid leaves the parameter out entirely.
                if (cid != null && !cid.isEmpty()) {
                    sb.append("&cid=").append(enc(cid));
                }

                conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                // getResponseCode() sends the request. For a 4xx or 5xx status getInputStream()
                // throws, so those end in the failure log.
                int http = conn.getResponseCode();
                conn.getInputStream().close();
                if (onSent != null) onSent.run();

                L.i("PIXEL", event + " http=" + http
                    + " did=" + deviceId(ctx)
                    + (cid != null ? " cid=" + cid : "")
                    + (TokenBridge.getToken() != null ? " fcm=yes" : " fcm=no"));
            } catch (Exception e) {
                L.w("PIXEL", event + " failed: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Возвращает install_id — генерируется один раз при первом обращении
     * и сохраняется в SharedPreferences.
     * Используется для app_install_confirmed — дедупликация по установке.
     */
    public static synchronized String installId(Context ctx) {
        // Synchronized together with the cache so that concurrent first calls cannot generate two
        // different UUIDs in one process.
        if (cachedInstallId != null) return cachedInstallId;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null || id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            // The cached value keeps the id stable within the process even before the asynchronous
            // apply() reaches disk.
            prefs.edit().putString("install_id", id).apply();
        }
        cachedInstallId = id;
        return id;
    }

    /**
     * Возвращает стабильный Device ID.
     *
     * Приоритет:
     * 1. ANDROID_ID, если он есть и не равен BAD_ANDROID_ID.
     * 2. Фоллбек: install_id из app_pixel prefs.
     *
     * Кешируется в памяти на время сессии.
     */
    public static synchronized String deviceId(Context ctx) {
        // ANDROID_ID is read at most once per process; later changes are not seen until restart.
        if (cachedDeviceId != null) return cachedDeviceId;

        // 1. ANDROID_ID
        String androidId = null;
        try {
            androidId = android.provider.Settings.Secure.getString(
                ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}

        String id;
        // A null, empty or BAD_ANDROID_ID value falls back to install_id, so device_id and
        // install_id are then identical.
        if (androidId != null
                && !androidId.isEmpty()
                && !BAD_ANDROID_ID.equals(androidId)) {
            id = androidId;
        } else {
            // 2. install_id из app_pixel prefs — генерируется один раз
            id = installId(ctx);
        }

        cachedDeviceId = id;
        return id;
    }

    /**
     * Возвращает JSON с данными об устройстве для аналитики,
     * включая FCM токен, если он уже известен.
     *
     * Если есть extra (product_id, amount и т.п.) — его ключи добавляются в тот же объект.
     */
    private static String deviceInfo(Context ctx, org.json.JSONObject extra) {
        try {
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            org.json.JSONObject j = new org.json.JSONObject();
            j.put("platform",    "android");
            j.put("device_id",  deviceId(ctx));   // ANDROID_ID или install_id
            j.put("install_id", installId(ctx));  // не меняется — для dedup install_confirmed
            j.put("app_ver",    versionName(ctx));
            j.put("app_code",   versionCode(ctx));
            j.put("os_ver",     android.os.Build.VERSION.RELEASE);
            j.put("api",        android.os.Build.VERSION.SDK_INT);
            j.put("brand",      android.os.Build.MANUFACTURER);
            j.put("model",      android.os.Build.MODEL);
            j.put("sr",         dm.widthPixels + "x" + dm.heightPixels);
            j.put("dpi",        dm.densityDpi);
            j.put("lang",       java.util.Locale.getDefault().toLanguageTag());
            j.put("tz",         java.util.TimeZone.getDefault().getID());
            // FCM токен, если уже известен
            String fcm = TokenBridge.getToken();
            // The token is only requested here, so the current event goes out without it and later
            // events carry it.
            if (fcm == null || fcm.isEmpty()) {
                // ленивая подгрузка токена для следующих событий
                fetchFcmTokenAsync(ctx);
            }
            if (fcm != null && !fcm.isEmpty()) {
                j.put("fcm_token", fcm);
            }
            // мержим extra
            if (extra != null) {
                java.util.Iterator<String> it = extra.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // Extra keys overwrite base keys of the same name, e.g. an extra "install_id"
                    // replaces the generated one.
                    j.put(k, extra.get(k));
                }
            }
            return j.toString();
        } catch (Exception e) {
            // On any failure the event still goes out, with "{}" as ed.
            return "{}";
        }
    }

    /**
     * Async-загрузка FCM-токена в TokenBridge, если его там ещё нет.
     * Запускается один раз за процесс и только при MainApplication.pushReady.
     */
    private static void fetchFcmTokenAsync(Context ctx) {
        // The flag is set only once pushReady is true, so an earlier call leaves a later fetch
        // possible. After that a failed fetch is not retried in this process.
        if (fcmFetchStarted || !MainApplication.pushReady) return;
        fcmFetchStarted = true;
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        TokenBridge.setToken(task.getResult());
                        L.i("PIXEL", "fcm_token fetched for events, len=" + task.getResult().length());
                    }
                });
        } catch (Exception e) {
            L.w("PIXEL", "fcm_token fetch failed: " + e.getMessage());
        }
    }

    private static long versionCode(Context ctx) {
        try {
            PackageInfo pi =
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode() exists from API 28; older releases only have the int field.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? pi.getLongVersionCode()
                : pi.versionCode;
        } catch (Exception e) {
            // -1 when the package lookup fails.
            return -1;
        }
    }

    private static String versionName(Context ctx) {
        try {
            return ctx.getPackageManager()
                      .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // "?" marks an unknown version name in the JSON.
            return "?";
        }
    }

    private static String enc(String s) throws Exception {
        // A null input throws, which track() catches and logs as a failed event.
        return java.net.URLEncoder.encode(s, "UTF-8");
    }
}
