/*
 * Checks the update flow and the diagnostics dialog. A version document served by StubNetwork
 * decides whether a dialog appears. Its buttons either start a DownloadManager download or close
 * the app, and a completed download leads to an install intent. The diagnostics test checks the
 * dialog text, that the text is copied to the clipboard, and that the dialog is not opened twice.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.StubNetwork;

public class UpdateTest extends AppTestBase {
    /**
     * Template for the version document, filled with the version code, the APK URL scheme and
     * whether the update is forced; versionName and changelog are fixed.
     */
    private static final String VERSION = "{\"versionCode\":%d,\"versionName\":\"2.0\",\"changelog\":\"Fixes\","
        + "\"apkUrl\":\"%s://links.example/app/w.apk\",\"force\":%b}";

    private AlertDialog updateDialog(int code, String scheme, boolean force) {
        StubNetwork.versionJson = String.format(VERSION, code, scheme, force);
        start();
        // Waits for the version request and any follow-up requests, then returns the latest alert
        // dialog only if it is still showing.
        waitFor("version check", () -> StubNetwork.received().contains("links.example/app/version.json"));
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void newerVersionOffersUpdateThatDownloadsAndInstalls() {
        // Code 4 is newer than the app's 3, so an optional update is offered with a Later button.
        AlertDialog dialog = updateDialog(4, "https", false);
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("A new version is available: 2.0\n\nFixes", shadowOf(dialog).getMessage());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = ((ShadowDownloadManager) Shadow.extract(dm)).getRequest(0);
        assertEquals("https://links.example/app/w.apk", ((ShadowDownloadManager.ShadowRequest) Shadow.extract(req)).getUri().toString());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(req)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marks the download as done and broadcasts completion for id 0, the first request, which
        // must start an installer intent with the APK type.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(activity.isFinishing());

        // Resuming again must not fetch version.json a second time.
        controller.pause().resume();
        settle();
        assertEquals(1, StubNetwork.received().stream().filter(r -> r.endsWith("version.json")).count());
    }

    @Test
    public void forcedUpdateHasNoLaterAndClosesTheApp() {
        AlertDialog dialog = updateDialog(4, "https", true);
        // A forced update shows no negative button, and accepting it finishes the activity.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionOrHttpApkShowsNoDialog() {
        // Code 3 equals the app's version, and code 9 comes with an http APK URL; neither shows a
        // dialog.
        assertNull(updateDialog(3, "https", false));
        assertNull(updateDialog(9, "http", false));
    }

    @Test
    public void diagnosticsShowsTheStateAndCopiesIt() {
        start();
        settle();
        bridge().identify("player@example.com");
        assertTrue(activity.handleUrl("wizardo://diagnostics"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        // Labels are padded to a fixed width, and InstallId is followed directly by its value.
        assertTrue(text, text.contains("App:      1.0.2 (3)") && text.contains("URL:      https://casino-site.example/"));
        assertTrue(text, text.contains("Player:   player@example.com") && text.contains("Update:   " + BuildConfig.UPDATE_URL));
        assertTrue(text, text.contains("InstallId:" + AppPixel.installId(activity)));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cb.getPrimaryClip().getItemAt(0).getText().toString());

        activity.handleUrl("wizardo://diagnostics");
        // A second request while the dialog is showing opens no new dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
