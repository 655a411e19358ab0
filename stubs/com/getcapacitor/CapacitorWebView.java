package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** Stand-in for Capacitor's web view (Capacitor is not served): a plain WebView. */
public class CapacitorWebView extends WebView {
    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
