/*
 * Drives one launch from the command line and reports the outcome on standard output instead of
 * asserting anything.
 */
package casino.wizardo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.StubNetwork;

/**
 * The app's start (the README's start command), not a test: does Android's part under
 * Robolectric. It starts the network stand-in, has Android create MainApplication and
 * MainActivity (with -Dlink=URL as the intent's data), lets the main looper and the background
 * requests finish, then prints what the screen holds and what the stand-in servers received.
 */
public class AppStart extends AppTestBase {

    @Test
    public void launch() {
        // An empty or absent link property means a normal launcher start; any other value becomes
        // the VIEW intent's data, as an app link or wizardo: deep link would arrive.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        start(intent);
        // Waits until a 300 ms window passes with no new request, so the printed list includes
        // everything the launch started.
        settle();

        System.out.println("== Screen");
        System.out.println("Web view: " + webView.getUrl());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs that are still showing are printed; dismissed ones and other
            // dialog types stay in the shown list but are skipped.
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) continue;
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
            System.out.println(shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("== Stand-in servers received");
        for (String request : StubNetwork.received()) System.out.println("https://" + request);
    }
}
