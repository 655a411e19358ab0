package casino.wizardo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import standin.StubNetwork;

/**
 * The app's start (the README's start command), not a test: does Android's part under
 * Robolectric. It starts the network stand-in, has Android create MainApplication and
 * MainActivity (with -Dlink=URL as the intent's data), lets the main looper and the background
 * requests finish, then prints what the screen holds and what the stand-in servers received.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubNetwork.start();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("== Screen");
        System.out.println("Web view: " + webView.getUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) continue;
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            System.out.println(shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("== Stand-in servers received");
        for (String request : StubNetwork.received()) System.out.println("https://" + request);
    }
}
