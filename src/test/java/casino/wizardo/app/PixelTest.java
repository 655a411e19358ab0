/*
 * Checks the tracker events that AppPixel sends: install, launch and upgrade on lifecycle runs;
 * cold and warm foreground events; and how the cid and the install confirmation are chosen. Events
 * are read back from tracker requests, and the ed parameter is parsed as JSON.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.StubNetwork;

public class PixelTest extends AppTestBase {

    @Test
    public void lifecycleEventsOnInstallLaterRunAndUpgrade() throws Exception {
        start();
        // A first launch sends app_install and app_launch with the project id, the app's dl
        // address and the title; device_id appears both as a query field and inside ed.
        Map<String, String> install = awaitEvent("app_install");
        Map<String, String> launch = awaitEvent("app_launch");
        assertEquals("YOUR_PROJECT_ID", install.get("id"));
        assertEquals("app://casino.wizardo.app", install.get("dl"));
        assertEquals("Wizardo Casino App", install.get("dt"));
        assertNotNull(launch.get("device_id"));
        JSONObject ed = new JSONObject(launch.get("ed"));
        assertEquals(launch.get("device_id"), ed.getString("device_id"));
        assertEquals(3, ed.getInt("app_code"));
        // No player is signed in yet, so the install event has no cid.
        assertFalse(install.containsKey("cid"));

        // Later events carry the push token once it is known.
        AppPixel.track(activity, "later", null);
        // Events sent after the push token is known carry it in ed as fcm_token.
        assertEquals(TokenBridge.getToken(), new JSONObject(awaitEvent("later").get("ed")).getString("fcm_token"));

        SharedPreferences prefs = activity.getSharedPreferences("app_pixel", Context.MODE_PRIVATE);
        // A repeated lifecycle run adds only a launch, so the install count stays at one.
        AppPixel.trackLifecycle(activity);
        waitFor("second launch", () -> events("app_launch").size() == 2);
        // Storing vc 2, below the app code 3, makes the next run count as an upgrade: it sends
        // app_upgrade and stores 3 again.
        prefs.edit().putLong("vc", 2).apply();
        AppPixel.trackLifecycle(activity);
        waitFor("third launch", () -> events("app_launch").size() == 3);
        awaitEvent("app_upgrade");
        settle();
        assertEquals(1, events("app_install").size());
        assertEquals(1, events("app_upgrade").size());
        assertEquals(3, prefs.getLong("vc", 0));
    }

    @Test
    public void foregroundColdThenWarmOnlyAfterThirtySeconds() throws Exception {
        start();
        assertEquals("cold", new JSONObject(awaitEvent("app_foreground").get("ed")).getString("type"));

        controller.pause().stop();
        // An immediate return from the background sends no foreground event, because less than
        // thirty seconds have passed.
        controller.restart().resume();
        settle();
        assertEquals(1, events("app_foreground").size());

        controller.pause().stop();
        // Backdating lastBackgroundAt by 45 s makes the next return warm, with bg_sec of at least
        // 45.
        setStatic(ForegroundTracker.class, "lastBackgroundAt", System.currentTimeMillis() - 45_000);
        controller.restart().resume();
        waitFor("warm foreground", () -> events("app_foreground").size() == 2);
        JSONObject warm = new JSONObject(events("app_foreground").get(1).get("ed"));
        assertEquals("warm", warm.getString("type"));
        assertTrue(warm.getLong("bg_sec") >= 45);
    }

    @Test
    public void explicitUserIdWinsOverStoredCidAndInstallIsConfirmedOnce() throws Exception {
        start();
        AppPixel.trackLogin(activity, "a@example.com");
        assertEquals("a@example.com", awaitEvent("app_login").get("cid"));
        AppPixel.track(activity, "stored", null);
        // A null user id falls back to the cid stored by trackLogin, while an explicit id is used
        // in its place.
        AppPixel.track(activity, "explicit", "b@example.com");
        assertEquals("a@example.com", awaitEvent("stored").get("cid"));
        assertEquals("b@example.com", awaitEvent("explicit").get("cid"));

        // A confirmation that does not reach the tracker goes out again at the next login.
        StubNetwork.unreachable.add("tracker.example");
        AppPixel.trackFirstLoginAfterInstall(activity, "a@example.com");
        // The failure is seen in the PIXEL log entry, since no request reaches the tracker.
        waitFor("failed confirmation", () -> ShadowLog.getLogsForTag("PIXEL").stream().anyMatch(l -> l.msg.startsWith("app_install_confirmed failed")));
        StubNetwork.unreachable.clear();
        AppPixel.trackFirstLoginAfterInstall(activity, "a@example.com");
        JSONObject ed = new JSONObject(awaitEvent("app_install_confirmed").get("ed"));
        assertEquals(AppPixel.installId(activity), ed.getString("install_id"));
        SharedPreferences prefs = activity.getSharedPreferences("app_pixel", Context.MODE_PRIVATE);
        // Success stores confirmed_install_id, after which a login by another player sends no
        // further confirmation.
        waitFor("confirmation stored", () -> prefs.contains("confirmed_install_id"));
        AppPixel.trackFirstLoginAfterInstall(activity, "b@example.com");
        settle();
        assertEquals(1, events("app_install_confirmed").size());
    }
}
