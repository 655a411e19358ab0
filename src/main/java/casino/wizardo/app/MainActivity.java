/*
 * Hosts one PaymentWebView and connects it to the rest of the app: a checker for internal hosts,
 * this activity as the handler for special links and as the host for popup windows, and a URL
 * listener that re-runs the Customer.io delivery check. Both the launch intent and later intents
 * pass through openIntent, which falls back to the home page. handleUrl maps distribution links
 * onto the site or opens diagnostics. Popups sit on top of the content view until they are closed.
 * Back closes a popup first, then walks the web history, then leaves.
 */
package casino.wizardo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tek ekran: casino sitesini gösteren PaymentWebView. Uygulama linklerini ve wizardo:
 * deep link'lerini işler, window.open popup'larını sayfanın üstünde gösterir.
 */
public class MainActivity extends Activity
        implements PaymentWebView.SchemeHandler, PaymentWebView.PopupHost {

    static final String HOME_URL = "https://casino-site.example/";

    private PaymentWebView webView;
    /**
     * The one popup currently shown over the page, or null; onBackPressed relies on null to decide
     * whether Back closes a popup.
     */
    private WebView popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capacitor_bridge_layout_main);
        webView = findViewById(R.id.webview);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setInternalUrlChecker(AppDomains::isInternal);
        webView.setSchemeHandler(this);
        webView.setPopupHost(this);
        webView.setUrlListener(url -> CioDelivery.ensure(this));
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new CioWebBridge(), "CioWebBridge");

        // The home page loads only when the intent opened nothing itself, so a push or app link is
        // not overwritten by HOME_URL.
        if (!openIntent(getIntent())) webView.loadUrl(HOME_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the launch
        // intent.
        setIntent(intent);
        openIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateChecker.checkThrottled(this);
        CioDelivery.ensure(this);
    }

    /** Push'tan gelen sayfayı ya da intent verisindeki linki açar; sayfa yüklendiyse true. */
    private boolean openIntent(Intent intent) {
        String pushUrl = intent.getStringExtra("push_url");
        if (pushUrl != null) {
            webView.loadUrl(pushUrl);
            return true;
        }
        Uri data = intent.getData();
        // A wizardo: link only shows a dialog and loads no page, so it reports false here and
        // onCreate still loads the home page beneath the dialog.
        return data != null && handleUrl(data.toString()) && !"wizardo".equals(data.getScheme());
    }

    @Override
    public boolean handleUrl(String url) {
        String target = DistributionLinks.resolve(url, BuildConfig.APP_LINK_HOST);
        if (target != null) {
            webView.loadUrl(target);
            return true;
        }
        if ("wizardo://diagnostics".equals(url)) {
            Diagnostics.show(this, webView);
            return true;
        }
        return false;
    }

    @Override
    public void showPopup(WebView view) {
        popup = view;
        addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void closePopup() {
        if (popup == null) return;
        ViewGroup parent = (ViewGroup) popup.getParent();
        // The view is detached before destroy, and the field is cleared so a second call or the
        // next Back press finds nothing to close.
        if (parent != null) parent.removeView(popup);
        popup.destroy();
        popup = null;
    }

    @Override
    public void onBackPressed() {
        if (popup != null) {
            closePopup();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
