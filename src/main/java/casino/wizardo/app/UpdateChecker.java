/*
 * Fetches a version manifest on a background thread and, when its versionCode is higher than the
 * installed one, shows a dialog on the UI thread whose Update button passes apkUrl to
 * InAppUpdater.downloadAndInstall. checkThrottled allows a network check only if four hours have
 * passed since the last one started, measured by lastCheckAt. An empty UPDATE_URL disables
 * checking entirely, and any failure is logged with no dialog.
 */
package casino.wizardo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sürüm kontrolü: barındırılan manifesti (version.json) indirir, sunucudaki
 * versionCode yüklü olandan büyükse güncelleme diyaloğu gösterir.
 */
public class UpdateChecker {

    static final String VERSION_URL = BuildConfig.UPDATE_URL;

    // En fazla 4 saatte bir kontrol.
    private static final long CHECK_INTERVAL_MS = 4L * 60 * 60 * 1000;
    private static volatile long lastCheckAt = 0;

    /** Son kontrolden beri CHECK_INTERVAL_MS geçmediyse atlar. */
    public static void checkThrottled(Activity activity) {
        // lastCheckAt starts at 0, so the first call always goes through. If the last check was 3
        // hours ago, the difference is 10,800,000 ms, which is below 14,400,000, so the call is
        // skipped.
        if (System.currentTimeMillis() - lastCheckAt < CHECK_INTERVAL_MS) return;
        check(activity);
    }

    /** Her çağrıda ağdan kontrol eder. */
    public static void check(Activity activity) {
        if (VERSION_URL.isEmpty()) return;
        // Stamped before the request starts, so a check still in flight or one that failed also
        // counts toward the throttle.
        lastCheckAt = System.currentTimeMillis();

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(VERSION_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                // Önbelleğe alınmış yanıt istenmez.
                conn.setRequestProperty("Cache-Control", "no-cache");

                // Lines are joined without separators, so the body is parsed as one string.
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }

                JSONObject manifest = new JSONObject(sb.toString());
                // versionCode and apkUrl are required: getInt and getString throw JSONException if
                // they are missing, which the catch below turns into a log line with no dialog.
                int serverCode = manifest.getInt("versionCode");
                L.i("UPDATE", "server=" + serverCode + " installed=" + getInstalledVersionCode(activity) + " url=" + VERSION_URL);
                String versionName = manifest.optString("versionName", "");
                // APK yalnızca HTTPS üzerinden kabul edilir.
                String apkUrl = manifest.getString("apkUrl");
                // A non-https apkUrl ends the check silently, with no log and no dialog.
                if (!AppDomains.isHttps(apkUrl)) return;
                String changelog = manifest.optString("changelog", "");
                boolean force = manifest.optBoolean("force", false);

                // If the server sends 42, an installed 41 shows the dialog, while 42 or higher
                // returns. When package info cannot be read, the installed code is Long.MAX_VALUE,
                // so no update is ever offered.
                if (serverCode <= getInstalledVersionCode(activity)) {
                    L.i("UPDATE", "up to date, no dialog");
                    return; // Güncelleme yok.
                }
                L.i("UPDATE", "update available -> dialog");
                activity.runOnUiThread(() -> showDialog(activity, versionName, apkUrl, changelog, force));
            } catch (Exception e) {
                L.w("UPDATE", "check failed: " + e); // Hata: sessizce geç.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private static long getInstalledVersionCode(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is read; on older devices the int versionCode
            // field is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE; // Package-info okunamaz; güncelleme isteme.
        }
    }

    private static void showDialog(Activity activity, String versionName,
                                   String apkUrl, String changelog, boolean force) {
        // Skips the dialog if the activity began finishing while the request was running.
        if (activity.isFinishing()) return;

        // For example, versionName "2.1" with an empty changelog gives "A new version is
        // available: 2.1".
        String message = "A new version is available"
                + (versionName.isEmpty() ? "" : ": " + versionName)
                + (changelog.isEmpty() ? "" : "\n\n" + changelog);

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Update")
                .setMessage(message)
                .setPositiveButton("Update", (d, w) -> {
                    InAppUpdater.downloadAndInstall(activity, apkUrl);
                    if (force) activity.finish(); // Zorunlu güncellemede uygulamayı kapat.
                });
        // A forced update cannot be dismissed and has no Later button; pressing Update starts the
        // download and then finishes the activity.
        if (force) {
            b.setCancelable(false); // Zorunlu: iptal ve 'sonra' yok.
        } else {
            b.setNegativeButton("Later", null);
        }
        b.show();
    }
}
