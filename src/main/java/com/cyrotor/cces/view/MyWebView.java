/*
 * Wraps a SpringBackWebView and a ProgressBar, both inflated from a layout, inside a full-size
 * FrameLayout, and sets the web view up for JavaScript, uncached loading and mixed content.
 * Callers load pages or run scripts through this wrapper and plug in the nested client classes,
 * which each keep a reference back to this view. MyWebChromeClient moves the progress bar as the
 * page loads when showProgress is on, and shows page alerts as app dialogs. The long-click
 * listener reports pressed images to a LongClickCallBack.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyrotor.cces.R;
import com.cyrotor.cces.util.DialogUtils;

/**
 * 内置WebView控件
 *
 * */
public class MyWebView extends FrameLayout implements View.OnLongClickListener {

	private SpringBackWebView webView;
	private ProgressBar progressBar;

	private boolean showProgress;

	private LongClickCallBack longClickCallBack;

	public MyWebView(Context context) {
		super(context);
		initView();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// Inflated without a parent so it can be added below with explicit MATCH_PARENT params;
		// the ids webview and progress must exist in that layout, otherwise the next calls meet a
		// null reference.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout._mywebview, null);
		webView = (SpringBackWebView) rootView.findViewById(R.id.webview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		webView.setOnLongClickListener(this);
		// Mixed content mode exists only from API 21, so older devices keep the platform default.
		if(Build.VERSION.SDK_INT >= 21){
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		addView(rootView, layoutParams);
		// Scripts must be enabled for executeJavascript to work and for a page's alert calls to
		// reach onJsAlert.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);// 不使用缓存，只从网络获取数据
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void executeJavascript(String script) {
		// Runs the script as a javascript: URL in the current page, so "a()" becomes
		// "javascript:a()".
		webView.loadUrl("javascript:" + script);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public WebSettings getSettings() {
		return webView.getSettings();
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	public boolean onLongClick(View v) {
		// Only long presses on images are reported, with type "img" and the image URL taken from
		// the hit test; returning false leaves the long click unconsumed, so the web view's
		// default handling still runs.
		if (longClickCallBack != null) {
			if (v instanceof WebView) {
				WebView mWebView = (WebView) v;
				WebView.HitTestResult result = mWebView.getHitTestResult();
				if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
					longClickCallBack.onLongClickCallBack("img",
							result.getExtra());
				}
			}
		}
		return false;
	}

	public void setCanMove(boolean canMove) {
		webView.setCanMove(canMove);
	}

	public void setLongClickCallBack(LongClickCallBack longclickCallBack) {
		this.longClickCallBack = longclickCallBack;
	}

	public void setShowProgress(boolean show) {
		// Read by MyWebChromeClient on each progress change; while it is false the bar is left
		// untouched.
		this.showProgress = show;
	}

	public void setWebChromeClient(MyWebChromeClient chromeClient) {
		webView.setWebChromeClient(chromeClient);
	}

	public void setWebViewClient(MyWebViewClient webClient) {
		webView.setWebViewClient(webClient);
	}

	public static class MyWebViewClient extends WebViewClient {

		/**
		 * The view whose setWebViewClient received this client, kept so subclasses can reach it.
		 */
		protected MyWebView myWebView;

		public MyWebViewClient(MyWebView myWebView) {
			this.myWebView = myWebView;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded inside this same view, and returning true tells WebView the
			// load is already handled, so navigation stays here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	public static class MyWebChromeClient extends WebChromeClient {

		/**
		 * Used on each progress change to reach showProgress and progressBar of the owning view.
		 */
		protected MyWebView myWebView;

		public MyWebChromeClient(MyWebView myWebView) {
			this.myWebView = myWebView;
		}

		@Override
		public void getVisitedHistory(ValueCallback<String[]> callback) {
			super.getVisitedHistory(callback);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Replaces the browser alert with an app dialog; result.confirm() runs when its button
			// is clicked, and returning true tells WebView the alert is handled, so the page waits
			// for that confirmation.
			DialogUtils.showAlert(view.getContext(), message,
					new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
										int which) {
					result.confirm();
				}
			});
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar is hidden; below that it is made visible if needed and set to the
			// value, so 40 shows the bar at 40.
			if (myWebView.showProgress) {
				if (newProgress == 100) {
					myWebView.progressBar.setVisibility(View.GONE);
				} else {
					if (myWebView.progressBar.getVisibility() != View.VISIBLE)
						myWebView.progressBar.setVisibility(View.VISIBLE);
					myWebView.progressBar.setProgress(newProgress);
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * Set through setLongClickCallBack; type is "img", the only case onLongClick reports.
	 */
	public interface LongClickCallBack {
		public void onLongClickCallBack(String type, String url);
	}

}
