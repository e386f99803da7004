/*
 * Full-size container that hosts a WebView below a header whose title is empty. The WebView sits
 * in a FrameLayout with a 3dp progress bar layered on top. The chrome client drives the bar: it
 * shows the current percentage while a page loads and hides at 100. Downloads are handed to the
 * system as an ACTION_VIEW intent, and SSL errors cancel the load. Outside code reaches the
 * WebView through WebIds.WEB_ID or, in subclasses, through the webView field.
 */
package cn.sy233;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;

public class WebContainerView extends LinearLayout {
	/**
	 * Created in initWebView during construction, so it is non-null once the constructor returns.
	 */
	protected WebView webView;
	private String baseUrl = "";
	private String pageTitle = "";

	public WebContainerView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setId(BaseDialog.DEFAULT_CONTAINER_ID);

		int margin = DensityUtil.dip2px(getContext(), 20);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);
		// The header is added first, so the web frame added by initWebView sits below it.
		linearLayout.addView(ViewFactory.createHeaderView(getContext(), ""));
		initWebView(linearLayout);
	}

	private void initWebView(ViewGroup group) {
		webView = new WebView(getContext());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);// 水平不显示滚动条
		webView.setHorizontalScrollbarOverlay(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);// 设置可以访问文件
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String encode, long contentLength) {
				HashMap<String, String> map = new HashMap<String, String>();
				Uri uri = Uri.parse(url);
				// The URL is opened with whatever app handles it, and nothing is downloaded in
				// place. If no app can handle the URI, startActivity throws
				// ActivityNotFoundException.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// progressBar is assigned later in initWebView, but this callback only fires once
				// a load starts, after construction is done.
				if (newProgress == 100) {
					progressBar.setVisibility(GONE);
				} else {
					// Shows the bar again when a new page starts loading after an earlier one hid
					// it.
					if (progressBar.getVisibility() == GONE)
						progressBar.setVisibility(VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling aborts the load on any certificate error; the super call also cancels
				// by default.
				handler.cancel();
				super.onReceivedSslError(view, handler, error);
			}
		});
		webView.setId(WebIds.WEB_ID);
		webView.getSettings().setLoadWithOverviewMode(true);
		progressBar = (ProgressBar) View.inflate(getContext(),
				ResourceUtils.getLayoutId(getContext(), "sy233progressbar"),
				null);
		// The bar spans the full width and is 3dp tall.
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
						getContext(), 3)));

		FrameLayout frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(webView);
		// It is added after the WebView, so it is drawn over the top edge of the web content.
		frameLayout.addView(progressBar);
		group.addView(frameLayout);
	}

	/**
	 * Assigned in initWebView and used by the chrome client above.
	 */
	ProgressBar progressBar;

	public static class WebIds {
		/**
		 * A fixed id that lets outside code find the WebView with findViewById.
		 */
		public static final int WEB_ID = 6001;
	}
}
