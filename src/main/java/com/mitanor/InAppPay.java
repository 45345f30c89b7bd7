package com.mitanor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Base of the game's payment bridge. payItem keeps the game's WebView statically, so that any
 * instance can report a result to the game page in it.
 */
public class InAppPay {
    private static WebView mWebView = null;

    public InAppPay() {
    }

    public void payItem(WebView webView, String payId, float amount, int iapId) {
        mWebView = webView;
    }

    /** Calls the page's notifyPayResult(item, status, data) on the UI thread. */
    public void notifyPayResult(final String item, final int status, final String data) {
        final WebView webView = mWebView;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:notifyPayResult(" + JSONObject.quote(item) + ","
                        + status + "," + JSONObject.quote(data) + ")");
            }
        });
    }
}
