/*
 * A Capacitor WebView subclass that wraps any WebViewClient or WebChromeClient set on it, so its
 * own URL routing runs before the supplied client sees the event. Links that are not http(s), and
 * http(s) links containing "/go/", go to the SchemeHandler first; URL changes are reported to the
 * UrlListener; and window.open calls get a probe WebView that waits for its first http(s) URL.
 * That URL is loaded in this main view if the InternalUrlChecker accepts it, otherwise the probe
 * is handed to the PopupHost. Collaborators are plain fields read at event time, so setters may be
 * called in any order, and a null collaborator switches its feature off.
 */
package casino.wizardo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.CapacitorWebView;

public class PaymentWebView extends CapacitorWebView {

    // http(s) dışı şemaları ve /go/ bağlantılarını işleyen handler.
    private SchemeHandler schemeHandler;

    /**
     * Returning true means the URL was consumed and the WebView must not load it.
     */
    public interface SchemeHandler {
        boolean handleUrl(String url);
    }

    /**
     * Receives every non-null URL from page start, page finish and history updates, so one
     * navigation usually reports the same URL several times.
     */
    public interface UrlListener {
        void onUrlChanged(String url);
    }

    /**
     * showPopup receives the probe view only for external window.open targets; closePopup is
     * called on window.close from either view, or when the SchemeHandler consumes a link inside
     * the popup.
     */
    public interface PopupHost {
        void showPopup(WebView popup);
        void closePopup();
    }

    /**
     * Decides which window.open targets are loaded in the main view; with no checker set, every
     * target is treated as external.
     */
    public interface InternalUrlChecker {
        boolean isInternal(String url);
    }

    private UrlListener urlListener;
    private PopupHost popupHost;
    private InternalUrlChecker internalUrlChecker;

    public void setPopupHost(PopupHost host) {
        this.popupHost = host;
    }

    public void setUrlListener(UrlListener listener) {
        this.urlListener = listener;
    }

    public void setSchemeHandler(SchemeHandler handler) {
        this.schemeHandler = handler;
    }

    public void setInternalUrlChecker(InternalUrlChecker checker) {
        this.internalUrlChecker = checker;
    }

    /**
     * A missing checker or a null URL counts as external.
     */
    private boolean isInternalUrl(String url) {
        InternalUrlChecker checker = internalUrlChecker;
        return checker != null && url != null && checker.isInternal(url);
    }

    /**
     * Multiple-window support must be on for onCreateWindow to fire at all; third-party cookies
     * are enabled so embedded payment frames keep their sessions.
     */
    public PaymentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        WebSettings settings = getSettings();

        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this, true);
    }

    /**
     * A freshly built WebView has JavaScript and DOM storage off by default, so both are turned on
     * here to match the pages loaded in the main view.
     */
    private WebView newPopupWebView(Context context) {
        WebView view = new WebView(context);

        WebSettings settings = view.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(view, true);

        return view;
    }

    /**
     * The supplied client, usually Capacitor's own, becomes the delegate; calling this again
     * replaces the whole wrapper, including its delegate.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new WrappingChromeClient(client));
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new WrappingWebViewClient(client));
    }

    /**
     * Callbacks not overridden here go to WebViewClient's defaults, not to the delegate.
     */
    private class WrappingWebViewClient extends WebViewClient {

        private final WebViewClient delegate;

        WrappingWebViewClient(WebViewClient delegate) {
            this.delegate = delegate;
        }

        private void notifyUrl(String url) {
            if (urlListener != null && url != null) {
                urlListener.onUrlChanged(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request or URI gives a null url, which skips both checks and falls through to
            // the delegate.
            String url = (request != null && request.getUrl() != null)
                ? request.getUrl().toString() : null;
            // Any scheme other than http(s), for example "tel:", is always cancelled: the handler
            // gets the first chance, then an ACTION_VIEW intent; if no app can open it, the
            // exception is swallowed and nothing loads.
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                if (schemeHandler != null && schemeHandler.handleUrl(url)) return true;
                try {
                    view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
                return true;
            }
            // http(s) üzerinden gelen /go/ bağlantıları önce SchemeHandler'a verilir.
            if (url != null && schemeHandler != null && url.contains("/go/")
                    && schemeHandler.handleUrl(url)) {
                return true;
            }
            // "/go/" is matched anywhere in the URL, including the query string; if the handler
            // declines, the link continues to the delegate like any other http(s) URL.
            if (delegate != null) {
                return delegate.shouldOverrideUrlLoading(view, request);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The listener is told before the delegate runs, so it sees the URL even if the
            // delegate throws.
            notifyUrl(url);
            if (delegate != null) {
                delegate.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            notifyUrl(url);
            if (delegate != null) {
                delegate.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            notifyUrl(url);
            if (delegate != null) {
                delegate.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (delegate != null) {
                return delegate.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (delegate != null) {
                delegate.onReceivedError(view, request, error);
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (delegate != null) {
                delegate.onReceivedHttpError(view, request, errorResponse);
            } else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (delegate != null) {
                return delegate.onRenderProcessGone(view, detail);
            }
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageCommitVisible(view, url);
            } else {
                super.onPageCommitVisible(view, url);
            }
        }
    }

    /**
     * onCreateWindow and onCloseWindow are handled here and never reach the delegate; callbacks
     * not overridden here use WebChromeClient's defaults.
     */
    private class WrappingChromeClient extends WebChromeClient {

        private final WebChromeClient delegate;

        WrappingChromeClient(WebChromeClient delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            L.trace("POPUP", "onCreateWindow fired, host=" + (popupHost != null));

            // Returning false tells WebView that no window was created, so the page's window.open
            // gets no window.
            if (popupHost == null) return false;
            // The probe starts blank; its real target is only known from the first navigation that
            // arrives after the transport is bound below.
            final WebView popup = newPopupWebView(view.getContext());
            // Intercept the popup's navigation. Two outcomes:
            //  * external host: hand the popup off to the popup host.
            //  * our own domain: load the URL in the main webview instead
            //    and discard the popup.
            popup.setWebViewClient(new WebViewClient() {
                // one-shot: the route is decided on the first http(s) navigation.
                private boolean decided = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request != null && request.getUrl() != null
                        ? request.getUrl().toString() : null;
                    // route returns true to cancel the probe's navigation and false to let it
                    // load.
                    return route(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Also route on page start, in case shouldOverrideUrlLoading was not called.
                    route(view, url);
                }

                // Both callbacks can fire for the same URL, so the decided flag makes the http(s)
                // decision run once. For an external URL, the override call sets decided and
                // returns false, and the following onPageStarted then returns early.
                private boolean route(WebView view, String url) {
                    // about:blank is ignored; wait for the next navigation.
                    if (decided || url == null || "about:blank".equals(url)) return false;

                    // A non-http(s) first URL does not set decided, but the probe is destroyed in
                    // both outcomes, so no later route call happens.
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        if (schemeHandler != null && schemeHandler.handleUrl(url)) {
                            destroyProbe(view);
                            return true;
                        }
                        // Other schemes are handed to the system via ACTION_VIEW.
                        try {
                            view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            );
                        } catch (Exception ignored) {}
                        destroyProbe(view);
                        return true;
                    }

                    // Set before branching so the onPageStarted that follows an allowed load does
                    // not hand the popup over a second time.
                    decided = true;
                    // The URL is reloaded through this main view's loadUrl, so the wrapped main
                    // client sees it, and the probe is discarded.
                    if (isInternalUrl(url)) {
                        L.trace("POPUP", "internal window.open -> main window: " + url);
                        view.stopLoading();
                        loadUrl(url);
                        destroyProbe(view);
                        return true;
                    }
                    L.trace("POPUP", "external window.open -> popup: " + url);
                    // Non-http(s) links inside the popup go to the SchemeHandler
                    // (closing the popup when handled) or to the system.
                    view.setWebViewClient(new WebViewClient() {
                        // Installed in place of the routing client, so from now on http(s) links
                        // stay inside the popup and only other schemes are intercepted.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                return false;
                            }
                            if (schemeHandler != null && schemeHandler.handleUrl(url)) {
                                if (popupHost != null) popupHost.closePopup();
                                return true;
                            }
                            try {
                                view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                );
                            } catch (Exception ignored) {}
                            return true;
                        }
                    });
                    // Returns false so the first external page keeps loading in the view that was
                    // just shown.
                    popupHost.showPopup(view);
                    return false;
                }

                // Destruction is posted instead of done immediately, so the WebView is not
                // destroyed inside one of its own callbacks.
                private void destroyProbe(WebView webView) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.stopLoading();
                            webView.destroy();
                        }
                    });
                }
            });
            // Only close events are handled, so a page in the popup closing itself dismisses the
            // host's popup.
            popup.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    if (popupHost != null) popupHost.closePopup();
                }
            });

            // Binding the popup through the transport and sending the message links it to the
            // page's window.open; returning true confirms a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Also fires when the main page calls window.close, which likewise dismisses any open
         * popup.
         */
        @Override
        public void onCloseWindow(WebView window) {
            if (popupHost != null) popupHost.closePopup();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (delegate != null) delegate.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (delegate != null) return delegate.onShowFileChooser(view, callback, params);
            return false;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (delegate != null) {
                delegate.onPermissionRequest(request);
            } else {
                super.onPermissionRequest(request);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (delegate != null) {
                delegate.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (delegate != null) return delegate.onJsAlert(view, url, message, result);
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (delegate != null) return delegate.onConsoleMessage(consoleMessage);
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
