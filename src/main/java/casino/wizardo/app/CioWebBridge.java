/*
 * Keeps one process-wide signed-in identity in step across the CustomerIO SDK, AppPixel,
 * CioDelivery and CioDeviceReg, driven by page script through identify/logout or by direct calls
 * to the static methods. All state is static and changed only under the class monitor, so both
 * entry paths share one lastIdentified value and one generation counter. Identify swaps profiles
 * and schedules a main-thread check three seconds later, which sends the install confirmation only
 * if nothing has changed since. Logout bumps the generation so that any pending check drops out.
 */
package casino.wizardo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import io.customer.sdk.CustomerIO;

import java.util.HashMap;
import java.util.Map;

/**
 * Customer.io identity for the signed-in player.
 *
 * Order on identify:
 *  1. log out the previous profile, if any,
 *  2. apply the new profile to the SDK,
 *  3. re-stamp the pixel identity,
 *  4. replay deliveries and register the device for the new profile.
 */
public class CioWebBridge {
    /**
     * Bound to the main looper, so the delayed confirmation always runs on the UI thread, whatever
     * thread called identifyStatic.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every accepted identify and every completed logout. A pending confirmation
     * compares the value it captured with this one to detect any change in between.
     */
    private static int generation;
    /**
     * Volatile so that currentUser can read it without taking the class lock.
     */
    private static volatile String lastIdentified;

    /** Email of the player this install is signed in as, or null. */
    public static String currentUser() { return lastIdentified; }

    @JavascriptInterface
    public void identify(String email) {
        if (email == null) return;
        email = email.trim();
        if (email.length() > 254) return;
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) return;
        identifyStatic(email);
    }

    /**
     * Applies the identity synchronously. Install confirmation runs after a
     * delay and only if no other account was applied in the meantime.
     */
    public static synchronized void identifyStatic(final String email) {
        if (email == null) return;
        if (email.equals(lastIdentified)) return;   // same user, nothing to do
        final Context ctx = MainApplication.appContext;

        // 1. drop the previous profile; 2. apply the new one
        if (lastIdentified != null) logoutStatic();
        // When the SDK is not ready, the identity is still accepted locally and only the SDK calls
        // are skipped. A failed SDK identify returns before lastIdentified changes.
        if (MainApplication.cioReady) {
            try {
                CustomerIO.instance().identify(email, attributes(email));
            } catch (Exception e) {
                L.e("CIO", "Identify failed", e);
                return;
            }
        }
        lastIdentified = email;
        // Captured for the delayed task. It is taken after lastIdentified is set, so it belongs to
        // this email.
        final int g = ++generation;

        // 3. start pixel/player-macros identity from the accepted local identity
        AppPixel.trackLogin(ctx, email);

        // 4. replay queued deliveries and register this device against the new profile
        if (MainApplication.cioReady) {
            CioDelivery.onIdentify(ctx, email);
            CioDeviceReg.onIdentify(ctx);
        }

        // Delayed confirmation; the generation check skips it if the account
        // was switched or logged out in the meantime.
        handler.postDelayed(() -> {
            synchronized (CioWebBridge.class) {
                // Both checks are needed. If the account switches A→B→A within three seconds, the
                // email matches again but the generation has moved on twice, so A's first task
                // exits.
                if (g != generation || !email.equals(lastIdentified)) return;
                trackInstallConfirmed();
                AppPixel.trackFirstLoginAfterInstall(ctx, email);
            }
        }, 3000);
    }

    @JavascriptInterface
    public void logout() { logoutStatic(); }

    public static synchronized void logoutStatic() {
        final Context ctx = MainApplication.appContext;
        // A persisted "cid" also counts as signed in, so logout still clears state after a process
        // restart, when lastIdentified starts out null.
        boolean signedIn = lastIdentified != null
                || ctx.getSharedPreferences("app_pixel", Context.MODE_PRIVATE).contains("cid");
        if (!signedIn) return;          // never logged in — nothing to do
        if (MainApplication.cioReady) {
            try {
                CustomerIO.instance().clearIdentify();
            } catch (Exception e) {
                L.e("CIO", "Clear identity failed", e);
                // Returning here leaves lastIdentified, the generation and the stored cid
                // unchanged.
                return;
            }
        }
        generation++;
        lastIdentified = null;
        ctx.getSharedPreferences("app_pixel", Context.MODE_PRIVATE)
                .edit().remove("cid").apply();
        CioDelivery.clear(ctx);
        CioDeviceReg.clear();
    }

    /**
     * Profile attributes sent with every identify.
     */
    static Map<String, Object> attributes(String email) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("email", email);
        attrs.put("device_id", AppPixel.deviceId(MainApplication.appContext));
        attrs.put("install_id", AppPixel.installId(MainApplication.appContext));
        attrs.put("platform", "android");
        attrs.put("app_version", BuildConfig.VERSION_NAME);
        return attrs;
    }

    /**
     * Sends at most one confirmation per install id. The confirmed id is stored only after track
     * returns without an exception, so a failed send is tried again after a later identify. Runs
     * inside the delayed task under the class lock.
     */
    private static void trackInstallConfirmed() {
        if (!MainApplication.cioReady) return;
        Context ctx = MainApplication.appContext;
        SharedPreferences prefs =
                ctx.getSharedPreferences("cio_install", Context.MODE_PRIVATE);
        String installId = AppPixel.installId(ctx);
        if (installId.equals(prefs.getString("confirmed_install_id", null))) return;
        try {
            Map<String, Object> props = new HashMap<>();
            props.put("source", "android_app");
            props.put("install_id", installId);
            props.put("device_id", AppPixel.deviceId(ctx));
            CustomerIO.instance().track("app_install_confirmed", props);
            prefs.edit().putString("confirmed_install_id", installId).apply();
        } catch (Exception e) {
            L.e("CIO", "Install confirmation failed", e);
        }
    }
}
