/*
 * Checks what a plain launch sets up, and how app links from outside become site pages, both at
 * launch and for a later intent.
 */
package casino.wizardo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchStartsCustomerIoWithPushAndOpensHome() {
        start();
        assertTrue(MainApplication.cioReady);
        assertTrue(MainApplication.pushReady);
        String init = cio().get(0);
        // SDK initialization must be the first Customer.io entry, using the build's CDP key, the
        // EU region and the push module with the app's callback.
        assertTrue(init, init.startsWith("initialize cdpApiKey=" + BuildConfig.CIO_CDP_API_KEY + " region=EU"));
        assertTrue(init, init.contains("MessagingPushFCM(callback=casino.wizardo.app.WizardoPushCallback"));
        assertEquals("https://casino-site.example/", webView.getUrl());
    }

    @Test
    public void appLinksAndDeepLinksFromOutside() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/go/promo?x=1#top")));
        // The path after /go, the query and the fragment are all kept.
        assertEquals("https://casino-site.example/promo?x=1#top", webView.getUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/go/install")));
        // The install path of the app link maps to the site root.
        assertEquals("https://casino-site.example/", webView.getUrl());
    }
}
