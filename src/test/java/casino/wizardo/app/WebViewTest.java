/*
 * Checks the web view's link and popup handling and the path from a push tap into MainActivity.
 * Push payloads go through WizardoPushCallback, and links go through the web view client's
 * shouldOverrideUrlLoading. Popups go through the chrome client's onCreateWindow and
 * onCloseWindow, together with MainActivity's showPopup, closePopup and Back handling.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload;

public class WebViewTest extends AppTestBase {

    private WebView openPopup() {
        // Acts as the engine does when a page calls window.open: the message carries a transport,
        // the client must accept it, and the popup view the app put into the transport is
        // returned.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, msg));
        return transport.getWebView();
    }

    @Test
    public void pushTapOpensTheAppWithItsLink() {
        start();
        Application app = activity.getApplication();
        WizardoPushCallback callback = new WizardoPushCallback();
        Bundle extras = new Bundle();
        extras.putString("campaign", "c1");

        // An https link yields a started MainActivity intent carrying the payload's extras, and
        // delivering it through newIntent loads the link.
        assertNotNull(callback.onNotificationClicked(new CustomerIOParsedPushPayload(extras, "https://casino-site.example/promo"), app));
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("c1", tap.getStringExtra("campaign"));
        controller.newIntent(tap);
        assertEquals("https://casino-site.example/promo", webView.getUrl());

        // A wizardo: link takes the same route and ends in the diagnostics dialog.
        callback.onNotificationClicked(new CustomerIOParsedPushPayload(extras, "wizardo://diagnostics"), app);
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Diagnostics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        callback.onNotificationClicked(new CustomerIOParsedPushPayload(extras, null), app);
        Intent plain = shadowOf(app).getNextStartedActivity();
        // Without a link the tap still opens the app, but with neither data nor push_url, so the
        // current page stays.
        assertNull(plain.getData());
        assertNull(plain.getStringExtra("push_url"));

        // A link with another scheme, such as market:, is refused: null is returned and nothing
        // starts.
        assertNull(callback.onNotificationClicked(new CustomerIOParsedPushPayload(extras, "market://details?id=x"), app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linksInThePage() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the app handled the link itself, and the go link is loaded as the mapped site
        // page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://links.example/go/promo?x=1")));
        assertEquals("https://casino-site.example/promo?x=1", webView.getUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("wizardo://diagnostics")));
        assertEquals("Diagnostics", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // tel: leaves the app through an ACTION_VIEW intent with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+100")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:+100", view.getDataString());

        // Returning false leaves both the site and an unknown https host to the web view; the
        // shown URL stays the earlier one because the app started no load.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://casino-site.example/lobby")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/go/x")));
        assertEquals("https://casino-site.example/promo?x=1", webView.getUrl());
    }

    @Test
    public void popupToAnInternalHostLoadsInTheMainView() {
        start();
        WebView popup = openPopup();
        WebViewClient probe = shadowOf(popup).getWebViewClient();
        // about:blank, the popup's own first page, is not intercepted.
        assertFalse(probe.shouldOverrideUrlLoading(popup, request("about:blank")));
        // A popup pointed at an internal host is redirected into the main view, and the popup is
        // taken off screen.
        assertTrue(probe.shouldOverrideUrlLoading(popup, request("https://pay.bravo.example/cashier")));
        idle();
        assertEquals("https://pay.bravo.example/cashier", webView.getUrl());
        assertNull(popup.getParent());
    }

    @Test
    public void popupToAnExternalHostShowsOverThePageUntilClosedOrBack() {
        start();
        WebView popup = openPopup();
        // An external host loads inside the popup, which is attached over the page while the main
        // view keeps its URL.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://psp.example/pay")));
        assertNotNull(popup.getParent());
        assertEquals("https://casino-site.example/", webView.getUrl());

        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertNull(popup.getParent());

        WebView second = openPopup();
        shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, request("https://psp.example/pay"));
        // Back closes an open popup first and does not finish the activity.
        activity.onBackPressed();
        assertNull(second.getParent());
        assertFalse(activity.isFinishing());

        // With no popup, Back goes back in history while there is any, then falls through to the
        // default and finishes; assertSame shows the activity object was not replaced.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertSame(activity, controller.get());
    }
}
