/*
 * Base class for the Robolectric tests. newProcess runs before each test to reset StubNetwork and
 * zero the app's static fields. start launches MainActivity through setup and keeps the activity
 * and its web view. The remaining helpers pump the main looper, wait on conditions, and read back
 * what the app sent to the tracker and to Customer.io.
 */
package casino.wizardo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;

import standin.StubNetwork;

/**
 * Starts the app as Android does, in a fresh process: the network stand-in is reset and the
 * app's process-wide static state cleared before MainApplication is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {
    /**
     * Classes whose static, non-final fields hold process-wide state; every such field is reset
     * before each test so one test's user, timers or flags cannot leak into the next.
     */
    private static final Class<?>[] PROCESS_STATE = {
        AppPixel.class, CioDelivery.class, CioDeviceReg.class, CioWebBridge.class,
        Diagnostics.class, ForegroundTracker.class, TokenBridge.class, UpdateChecker.class
    };

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PaymentWebView webView;

    @Before
    public void newProcess() throws Exception {
        StubNetwork.start();
        StubNetwork.reset();
        for (Class<?> c : PROCESS_STATE) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                Class<?> t = f.getType();
                // Gives the zero value for each field type: false for boolean, 0 for int and 0L
                // for long, and null for all others, which Field.set rejects on any other
                // primitive type.
                Object zero = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
                setStatic(c, f.getName(), zero);
            }
        }
    }

    protected void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected void start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so onCreate and onResume have
        // both run before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // Drains the main looper so that work posted by onCreate and onResume has run.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lets background requests finish until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 500 rounds with a 10 ms sleep allow roughly five seconds plus looper time before the
        // test fails; the condition is checked after each idle, so main-thread callbacks from
        // background requests are counted.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's background requests that are under way finish. */
    protected static void settle() {
        // Starting at -1 forces at least one pass, and the loop ends only after a whole 300 ms
        // window of idling adds no request. For example, if the count rises from 0 to 2 in the
        // first window and stays at 2 through the second, it stops after two windows.
        int seen = -1;
        while (seen != StubNetwork.received().size()) {
            seen = StubNetwork.received().size();
            long until = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < until) idle();
        }
    }

    /** The tracker's events, each as its decoded query. */
    protected static List<Map<String, String>> events(String ev) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String r : StubNetwork.received()) {
            // Only tracker requests that have a query are parsed. Each pair is split at its first
            // equals sign and its value is URL-decoded as UTF-8; a repeated key overwrites the
            // earlier one.
            if (!r.startsWith("tracker.example/") || !r.contains("?")) continue;
            Map<String, String> q = new HashMap<>();
            for (String pair : r.substring(r.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8));
            }
            // Matches on the ev parameter and keeps events in the order the requests were
            // received.
            if (ev.equals(q.get("ev"))) out.add(q);
        }
        return out;
    }

    protected static Map<String, String> awaitEvent(String ev) {
        // Returns the earliest matching event once at least one has arrived.
        waitFor(ev, () -> !events(ev).isEmpty());
        return events(ev).get(0);
    }

    /** Calls that reached the Customer.io stand-in. */
    protected static List<String> cio() {
        List<String> out = new ArrayList<>();
        // Customer.io activity is read from log entries under the CustomerIO tag, one message per
        // call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CustomerIO")) out.add(item.msg);
        return out;
    }

    protected static long cioCount(String prefix) {
        return cio().stream().filter(m -> m.startsWith(prefix)).count();
    }

    protected CioWebBridge bridge() {
        return (CioWebBridge) shadowOf(webView).getJavascriptInterface("CioWebBridge");
    }

    protected static WebResourceRequest request(String url) {
        // A dynamic proxy answers getUrl with the parsed URL and returns null from every other
        // method, which is enough for callers that only read the URL.
        return (WebResourceRequest) Proxy.newProxyInstance(AppTestBase.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            // setAccessible allows private fields to be set; reflective failures become
            // AssertionError, so the test fails at the call site.
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
