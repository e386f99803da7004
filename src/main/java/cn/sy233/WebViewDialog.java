/*
 * Shows a web page in a dialog, with the title and URL taken from the arguments set by
 * newInstance. Before loading, the URL gets two parameters. token is an encrypted bundle of the
 * cached uuid, login token and app key. sign carries a per-load random key encrypted with an RSA
 * public key. The back control and back presses step through the page history before the dialog
 * closes.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sy233.sdk.usercenter.model.GameInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebViewDialog extends BaseDialog {

    private static String KEY_TITLE = "title";
    private static String KEY_URL = "url";
    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        WebContainerView contentView = new WebContainerView(inflater.getContext());
        setupView(contentView);
        // getArguments is only filled when the dialog is made through newInstance.
        String url = getArguments().getString(KEY_URL);
        setTitle(getArguments().getString(KEY_TITLE));
        webView = (WebView) findView(WebContainerView.WebIds.WEB_ID);
        webView.loadUrl(buildUrlWithParams(url));
        View backView = findView(ResourceUtils.getId(activity, "back"));
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intercept();
                }
            });
        }
        return contentView;
    }

    @Override
    public boolean useFixedWidth() {
        return false;
    }

    @Override
    public String getDialogName() {
        return "WebViewDialog";
    }


    @Override
    public boolean intercept() {
        // Returns true while the page can go back, so a back press moves through web history; only
        // at the first page does the dialog close.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            dismiss();
            return super.intercept();
        }
    }

    public static WebViewDialog newInstance(String title, String url) {

        WebViewDialog fragment = new WebViewDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String buildUrlWithParams(String url) {
        byte[] key = {};

        String encodeKey = "";
        try {
            // A fresh key is made for each load. It encrypts the header params, and in
            // RSA-encrypted, URL-encoded form it travels as sign. If generation or encryption
            // throws, the error is only printed and the URL is still built.
            key = DesedeCipher.generateKey();
            // 用公钥加密随机密钥，作为sign参数
            encodeKey = URLEncoder.encode(ByteEncoder.encode(RsaCipher.encryptWithPublicKey(key,
                    ByteEncoder.decode(""))), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String token = CacheManager.getInstance().get("token");
        String headerUUID = CacheManager.getInstance().get("HeaderUUID");
        GameInfo gameInfo=CacheManager.getInstance().get("gameInfo");
        Map<String, Object> headerParams = new HashMap<>();
        headerParams.put("uuid", headerUUID);
        // The token is only added while one is cached; logout removes it from the cache.
        if (!TextUtils.isEmpty(token)) {
            headerParams.put("token", token);
        }
        //获取appKey
        if(gameInfo!=null){
            headerParams.put("appKey", gameInfo.appKey);
        }

        headerParams.put("", 7);
        headerParams.put("gamePlatform", "android");
        Logger.logDebug("headerParams" + headerParams.keySet());
        String mTokenStr = ApiRequestBody.encryptParams(headerParams, key);

        // An existing query string is kept: page?a=1 becomes page?a=1&token=…&sign=…, while page
        // becomes page?token=…&sign=….
        return url.contains("?") ? url + "&token=" + mTokenStr + "&sign=" + encodeKey : url + "?token=" + mTokenStr + "&sign=" + encodeKey;
    }
}
