/*
 * Dialog that shows a web page: either the URL passed in its arguments or, when none is given, a
 * game news URL fetched from AccountManager and delivered to onSuccess by id. Each URL passes
 * through buildUrl before loading, which appends an encrypted token and a signature as query
 * parameters. The back view and intercept step back through web history before closing the dialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.GameInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebPageDialog extends BaseDialog {


    protected WebView webView;
    private static String titleKey = "title", urlKey = "url";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebContainerView containerView = new WebContainerView(inflater.getContext());
        setupView(containerView);
        String url = getArguments().getString(urlKey);
        setTitle(getArguments().getString(titleKey));
        webView = (WebView) findView(WebContainerView.WebIds.WEB_ID);
        View back = findView(ResourceUtils.getId(activity, "back"));
        // The back view is only wired when the container provides one.
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intercept();
            }
        });
        if (!TextUtils.isEmpty(url))
            webView.loadUrl(buildUrl(url));
        else AccountManager.getInstance(activity)
                .getGameNewsUrl(getDialogName(), "onSuccess", "onError");
        return containerView;
    }

    @CallbackMethad(id = "onSuccess")
    private void onSuccess(String url, boolean zip) {
        webView.loadUrl(buildUrl(url));
    }

    @CallbackMethad(id = "onError")
    private void onError(int code, String msg) {

    }

    @Override
    public String getDialogName() {
        return "InformationDialog";
    }

    @Override
    public boolean intercept() {
        boolean result;
        // With web history, going back consumes the event and returns true; on the first page the
        // dialog closes and the base class's result is returned.
        if (result = webView.canGoBack()) webView.goBack();
        else {
            dismiss();
            result = super.intercept();
        }
        return result;
    }

    public static WebPageDialog newInstance(String title, String url) {
        WebPageDialog dialog = new WebPageDialog();
        Bundle args = new Bundle();
        args.putString(titleKey, title);
        args.putString(urlKey, url);
        dialog.setArguments(args);
        return dialog;
    }

    private String buildUrl(String url) {
        String token, uuid;
        byte[] skey = new byte[]{};
        String sign;
        try {
            // A new key is made for each URL and sent, encrypted by RsaCipher and URL-encoded, as
            // the sign value; if any step throws, sign is left empty.
            skey = DesedeCipher.generateKey();
            byte[] seckey = RsaCipher.encryptWithPublicKey(skey, ByteEncoder.decode(""));
            sign = ByteEncoder.encode(seckey);
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (Exception e) {
            sign = "";
            e.printStackTrace();
        }
        token = CacheManager.getInstance().get("token");
        uuid = CacheManager.getInstance().get("HeaderUUID");
        // The uuid is always added, the token only when non-empty and the appKey only when game
        // info is cached; only the key names are logged.
        Map<String, Object> headers = new HashMap<>();
        GameInfo gameInfo;
        gameInfo = CacheManager.getInstance().get("gameInfo");
        headers.put("uuid", uuid);
        if (!TextUtils.isEmpty(token))
            headers.put("token", token);
        if (gameInfo != null) headers.put("appKey", gameInfo.appKey);
        headers.put("", 7);
        headers.put("gamePlatform", "android");
        Logger.logDebug("headerParams" + headers.keySet().toString());
        // The header map is encrypted with this call's key to form the token parameter.
        token = ApiRequestBody.encryptParams(headers, skey);
        // Appends with & when the URL already has a query, otherwise starts one with ?, so
        // page.html becomes page.html?token=...&sign=...
        if (url.contains("?"))
            url += "&token=" + token + "&sign=" + sign;
        else url += "?token=" + token + "&sign=" + sign;
        return url;
    }

}
