/*
 * Opens the cached WxPayModel's mwwebUrl in a JavaScript-enabled WebView, with its referer sent as
 * the Referer header. Links starting with "http" stay in the WebView; any other scheme goes to the
 * system as ACTION_VIEW, and once that succeeds the activity finishes on its next resume. Whenever
 * the activity is destroyed, a wxh5Result is dispatched to PayController with CODE_H5_RETURN.
 */
package cn.sy233.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import cn.sy233.CacheManager;
import cn.sy233.CallbackDispatcher;
import cn.sy233.PayController;
import cn.sy233.sdk.usercenter.model.WxPayModel;

/**
 * The WeChat H5 payment page of the order in the cache under "payUrl". WeChat links go to the
 * WeChat app; coming back here tells PayController to check the payment.
 */
public class WebviewActivity extends Activity {
    private boolean leftForWeChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxPayModel payModel = CacheManager.getInstance().get("payUrl");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefix check keeps both http and https pages inside the WebView.
                if (url.startsWith("http")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The flag is set only after startActivity returns, so a link with no app to
                    // handle it leaves the page open.
                    leftForWeChat = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        setContentView(webView);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", payModel.referer);
        webView.loadUrl(payModel.mwwebUrl, headers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (leftForWeChat) {
            // onResume also runs on first start, but the flag is false then, so only the return
            // from the other app ends the page.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sending from onDestroy means the result goes out however the page is left, whether by
        // returning from the other app or by the back key.
        CallbackDispatcher.getInstance().dispatch("wxh5Result", "PayController", true, PayController.CODE_H5_RETURN);
    }
}
