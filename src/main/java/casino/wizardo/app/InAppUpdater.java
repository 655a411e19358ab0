/*
 * Downloads an APK through the system DownloadManager into the app's external files directory and,
 * once it finishes, opens it with an ACTION_VIEW intent so the system installer takes over. A
 * receiver on the application context matches the completion broadcast by download id and
 * unregisters itself on the first match. If any setup step throws, the URL is handed to whatever
 * app handles it.
 */
package casino.wizardo.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Скачивание и установка обновления.
 */
public class InAppUpdater {

    /**
     * Скачать APK через системный DownloadManager и (после скачивания) запустить
     * установщик.
     */
    public static void downloadAndInstall(final Activity activity, final String apkUrl) {
        try {
            final DownloadManager dm = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            // The Request constructor throws for non-http(s) URIs, which sends such input to the
            // fallback below.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl))
                    .setTitle("App update")
                    .setDescription("Downloading new version...")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(activity, null, "update.apk");
            final long downloadId = dm.enqueue(req);

            Toast.makeText(activity, "Downloading update...", Toast.LENGTH_SHORT).show();

            // Слушаем завершение скачивания — открываем installer. Receiver живёт на application
            // context: activity может закрыться (force update) до конца скачивания.
            final Context app = activity.getApplicationContext();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // Completion broadcasts arrive for every download. Other ids are ignored, and
                    // the receiver stays registered until its own id arrives.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != downloadId) return;
                    // Unregistering before anything else means a repeated broadcast cannot start a
                    // second install.
                    try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}

                    Uri apkUri = dm.getUriForDownloadedFile(downloadId);
                    // DownloadManager gives null when the download did not complete successfully.
                    if (apkUri == null) {
                        Toast.makeText(ctx, "Update download failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(install);
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // API 33 introduced the export-flag overload; older releases use the two-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // Fallback: открываем URL во внешнем приложении
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))); } catch (Exception ignored) {}
        }
    }
}
