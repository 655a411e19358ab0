/*
 * Checks the Customer.io integration through the page bridge. It covers identify and logout from
 * CioWebBridge, the delivery probe to the CDP host with its backoff and one-time blocked report,
 * and push token registration tied to the signed-in player. Assertions read Customer.io log
 * entries, tracker events and the cio_delivery and app_pixel preferences. idleFor advances the
 * main looper's clock so delayed work fires without real waiting.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.time.Duration;

import org.junit.Test;

import io.customer.sdk.CustomerIO;
import standin.StubNetwork;

public class CioTest extends AppTestBase {
    /**
     * Each request recorded exactly as this host with a trailing slash counts as one delivery
     * probe.
     */
    private static final String CDP = "cdp-eu.customer.io/";

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private long probes() {
        return StubNetwork.received().stream().filter(CDP::equals).count();
    }

    @Test
    public void signInFromThePage() throws Exception {
        // The page can call only methods that carry @JavascriptInterface, so the annotation is
        // asserted before any behaviour.
        assertTrue(CioWebBridge.class.getMethod("identify", String.class).isAnnotationPresent(JavascriptInterface.class));
        start();
        bridge().identify(" player@example.com ");
        assertEquals("player@example.com", CioWebBridge.currentUser());
        String identify = cio().stream().filter(m -> m.startsWith("identify ")).findFirst().get();
        assertTrue(identify, identify.contains("email=player@example.com") && identify.contains("install_id="));
        assertEquals("player@example.com", awaitEvent("app_login").get("cid"));

        // Three seconds of looper time let the delayed install confirmation fire; it carries the
        // signed-in address and reaches Customer.io only once.
        idleFor(Duration.ofSeconds(3));
        assertEquals("player@example.com", awaitEvent("app_install_confirmed").get("cid"));
        assertEquals(1, cioCount("track app_install_confirmed"));

        bridge().identify("other@example.com");
        // Switching players clears the previous identity before the new one is identified, judged
        // by the order of the log entries.
        assertTrue(cio().indexOf("clearIdentify player@example.com") < cio().indexOf(
            cio().stream().filter(m -> m.startsWith("identify other@")).findFirst().get()));
        idleFor(Duration.ofSeconds(3));
        settle();
        assertEquals(1, events("app_install_confirmed").size());
        assertEquals(1, cioCount("track app_install_confirmed"));
    }

    @Test
    public void malformedBlankOrOverlongEmailChangesNothing() {
        start();
        // Builds a 250-character local part by replacing the nulls of a fresh char array, which
        // gives a 262-character address.
        String local = new String(new char[250]).replace('\0', 'a');
        for (String bad : new String[] {"a@b", null, local + "@example.com"}) {
            bridge().identify(bad);
        }
        assertNull(CioWebBridge.currentUser());
        assertEquals(0, cioCount("identify"));
    }

    @Test
    public void signOutFromThePage() throws Exception {
        assertTrue(CioWebBridge.class.getMethod("logout").isAnnotationPresent(JavascriptInterface.class));
        start();
        bridge().identify("player@example.com");
        bridge().logout();
        assertNull(CioWebBridge.currentUser());
        assertEquals(1, cioCount("clearIdentify player@example.com"));
        // Logout also removes the stored cid from app_pixel and empties cio_delivery, and five
        // minutes later no token has been registered.
        assertFalse(prefs("app_pixel").contains("cid"));
        assertTrue(prefs("cio_delivery").getAll().isEmpty());
        idleFor(Duration.ofMinutes(5));
        assertEquals(0, cioCount("registerDeviceToken"));
    }

    @Test
    public void deliveryConfirmedWhenTheCdpHostAnswers() {
        start();
        bridge().identify("player@example.com");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://casino-site.example/lobby");
        assertEquals("player@example.com", awaitEvent("cio_identify_ok").get("cid"));
        waitFor("confirmed", () -> prefs("cio_delivery").getBoolean("confirmed", false));
        // Pause and resume pass through onResume, which calls CioDelivery.ensure again; once
        // confirmed is stored, that must not send a second probe.
        controller.pause().resume();
        settle();
        assertEquals(1, probes());
    }

    @Test
    public void deliveryBacksOffAndReportsBlockedOnceOnTheSixthFailure() {
        StubNetwork.unreachable.add("cdp-eu.customer.io");
        start();
        bridge().identify("player@example.com");
        SharedPreferences p = prefs("cio_delivery");
        CioDelivery.ensure(activity);
        waitFor("first failure", () -> p.getInt("attempt", 0) == 1);
        // The first failure schedules the next try about 60 s ahead; the 55 s lower bound allows
        // for time spent in the test.
        long wait = p.getLong("next_at", 0) - System.currentTimeMillis();
        assertTrue(wait > 55_000 && wait <= 60_000);
        CioDelivery.ensure(activity);
        idle();
        assertEquals(1, p.getInt("attempt", 0));

        // Jumps to attempt 4 with next_at in the past, so the next call is the fifth failure; its
        // wait is over 1,700,000 ms, about 28 minutes.
        p.edit().putInt("attempt", 4).putLong("next_at", 0).apply();
        CioDelivery.ensure(activity);
        waitFor("fifth failure", () -> p.getInt("attempt", 0) == 5);
        assertTrue(p.getLong("next_at", 0) - System.currentTimeMillis() > 1_700_000);
        assertTrue(events("cio_blocked").isEmpty());
        for (int attempt = 6; attempt <= 7; attempt++) {
            p.edit().putLong("next_at", 0).apply();
            CioDelivery.ensure(activity);
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            int expected = attempt;
            waitFor("failure " + attempt, () -> p.getInt("attempt", 0) == expected);
        }
        // After the seventh failure the wait is over 3,500,000 ms, and cio_blocked has been sent
        // exactly once despite two failures past the fifth.
        assertTrue(p.getLong("next_at", 0) - System.currentTimeMillis() > 3_500_000);
        assertEquals("player@example.com", awaitEvent("cio_blocked").get("cid"));
        settle();
        assertEquals(1, events("cio_blocked").size());
    }

    @Test
    public void probeResultIsDroppedAfterSignOut() {
        start();
        bridge().identify("player@example.com");
        CioDelivery.ensure(activity);
        // Logout happens before the background probe completes. The request still goes out, but
        // its answer must store nothing and send no event.
        bridge().logout();
        waitFor("probe", () -> probes() == 1);
        settle();
        assertTrue(events("cio_identify_ok").isEmpty());
        assertFalse(prefs("cio_delivery").getBoolean("confirmed", false));
    }

    @Test
    public void pushTokenIsRegisteredForTheSignedInPlayerOnce() {
        start();
        String token = TokenBridge.getToken();
        assertTrue(token.startsWith("fcm-"));
        idleFor(Duration.ofMinutes(5));
        assertEquals(0, cioCount("registerDeviceToken"));

        bridge().identify("player@example.com");
        idle();
        // Signing in hands the existing token to the SDK at once, and exactly one registration for
        // the player's profile follows within five minutes.
        assertEquals(token, CustomerIO.instance().getRegisteredDeviceToken());
        idleFor(Duration.ofMinutes(5));
        assertEquals(1, cioCount("registerDeviceToken " + token + " profile=player@example.com"));
    }
}
