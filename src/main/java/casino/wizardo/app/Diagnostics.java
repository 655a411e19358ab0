/*
 * Builds a plain-text report on the app build, device, WebView and signed-in player, and shows it
 * in an AlertDialog whose Copy button puts the same text on the clipboard. show debounces repeat
 * opens and collect assembles the text. Two helpers read the WebView version from the user agent
 * and the player id from the app_pixel preferences, where CioWebBridge.logoutStatic removes the
 * same key. Each lookup is wrapped so that a failure becomes "?" or a failure line instead of an
 * exception.
 */
package casino.wizardo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Диагностическое окно: версия apk, версия WebView, player id.
 */
public class Diagnostics {

    /**
     * Wall-clock time of the last dialog shown. It is static, so the debounce holds across
     * activities. It starts at zero, so the first call always passes.
     */
    private static long lastShown;

    public static void show(final Activity activity, final WebView webView) {
        // A second call 1500 ms after a shown dialog is dropped; one at 2000 ms or later opens a
        // new dialog.
        if (System.currentTimeMillis() - lastShown < 2000) return; // debounce
        lastShown = System.currentTimeMillis();

        // Collected once and captured by the Copy lambda, so the clipboard gets exactly the text
        // the dialog shows, not a fresh snapshot.
        final String info = collect(activity, webView);
        new AlertDialog.Builder(activity)
                .setTitle("Diagnostics")
                .setMessage(info)
                .setPositiveButton("Copy", (d, w) -> {
                    // Clipboard errors are swallowed; the dialog stays open without a toast.
                    try {
                        ClipboardManager cb = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cb.setPrimaryClip(ClipData.newPlainText("diagnostics", info));
                        Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Close", null)
                .show();
    }

    private static String collect(Activity a, WebView webView) {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases read the int field instead.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;

            // Время сборки = время последнего изменения apk.
            String built = "?";
            try {
                long t = new java.io.File(a.getApplicationInfo().sourceDir).lastModified();
                // Formatted with a US locale so the digits stay ASCII, in the device's default
                // time zone.
                built = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date(t));
            } catch (Exception ignored) {}

            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            // Labels are padded to ten characters so the values form a column in the copied text.
            sb.append("App:      ").append(pi.versionName).append(" (").append(versionCode).append(")\n");
            sb.append("Built:    ").append(built).append("\n");
            sb.append("Package:  ").append(a.getPackageName()).append("\n");
            sb.append("Debug:    ").append(BuildFlags.DEBUG_LOGS ? "logs ON" : "logs OFF")
                    .append("\n\n");

            sb.append("Device:   ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("DeviceId: ").append(AppPixel.deviceId(a)).append("\n");
            sb.append("InstallId:").append(AppPixel.installId(a)).append("\n");
            sb.append("Android:  ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            sb.append("Screen:   ").append(dm.widthPixels).append("x").append(dm.heightPixels)
                    .append(" @").append(dm.densityDpi).append("dpi\n");
            sb.append("Locale:   ").append(Locale.getDefault().toLanguageTag())
                    .append("  TZ ").append(TimeZone.getDefault().getID()).append("\n\n");

            sb.append("WebView:  ").append(webViewVersion(webView)).append("\n");
            // Prints "-" when there is no WebView or no page has been loaded yet.
            sb.append("URL:      ").append(webView != null && webView.getUrl() != null
                    ? webView.getUrl() : "-").append("\n\n");
            sb.append("Player:   ").append(playerId(a)).append("\n");
            sb.append("Update:   ").append(BuildConfig.UPDATE_URL).append("\n");

            sb.append("Time:     ").append(new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n");
        } catch (Exception e) {
            // An exception stops the report at that point; the lines already appended are kept,
            // followed by the exception text.
            sb.append("collect failed: ").append(e);
        }
        return sb.toString();
    }

    /** Версия WebView (Chrome/XX.0...) — из User-Agent. */
    private static String webViewVersion(WebView webView) {
        try {
            if (webView == null) return "-";
            String ua = webView.getSettings().getUserAgentString();
            // A user agent containing "Chrome/120.0.6099.43 Mobile" yields "120.0.6099.43"; with
            // no match the result is "?".
            Matcher m = Pattern.compile("Chrome/([0-9.]+)").matcher(ua);
            return m.find() ? m.group(1) : "?";
        } catch (Exception e) { return "?"; }
    }

    /** Player id из кеша AppPixel. */
    private static String playerId(Context ctx) {
        try {
            String cid = ctx.getSharedPreferences("app_pixel", Context.MODE_PRIVATE)
                    .getString("cid", null);
            return cid != null ? cid : "(not logged in)";
        } catch (Exception e) { return "?"; }
    }
}
