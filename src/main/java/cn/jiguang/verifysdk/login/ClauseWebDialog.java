/*
 * Creates its content only in onCreate, which runs the first time the dialog is shown. It fills
 * itself with a white WebView and loads the url it was given at construction.
 */
package cn.jiguang.verifysdk.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one privacy clause page over the auth page.
 */
class ClauseWebDialog extends Dialog {
    private final String url;

    ClauseWebDialog(Context context, int themeResId, String url) {
        super(context, themeResId);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        // A plain WebViewClient keeps links followed from the page inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setBackgroundColor(0xffffffff);
        setContentView(webView);
        webView.loadUrl(url);
    }
}
