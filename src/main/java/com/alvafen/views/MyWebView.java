/*
 * Wraps a custom web view, a progress bar and a "provided by" host label in a frame layout
 * inflated from a layout resource. Every constructor runs initView, which finds the three child
 * views, enables JavaScript and disables caching; on Lollipop and later it also allows mixed
 * content in compatibility mode. Most public methods forward to the inner web view.
 * ProgressChromeClient drives the progress bar once setShowProgress(true) is called and answers
 * JavaScript alerts with an app dialog. PageWebViewClient keeps every navigation inside this view,
 * and onLongClick reports long presses on images through LongClickCallback.
 */
package com.alvafen.views;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.alvafen.util.UiUtils;

import java.util.Map;

/**
 * 该控件专用于追加网页显示进度条
 */
public class MyWebView extends FrameLayout implements View.OnLongClickListener {
	private MyWebViewCanSpringBack webView;
	private ProgressBar progressBar;
	private boolean showProgress;
	private LongClickCallback longClickCallback;
	private TextView webDesc;

	public interface LongClickCallback {
		void onLongClickResult(String type,String url);
	}

	public static class ProgressChromeClient extends WebChromeClient {
		protected MyWebView myWebView;

		public ProgressChromeClient(MyWebView myWebView) {
			this.myWebView = myWebView;
		}

		@Override
		public void onProgressChanged(android.webkit.WebView view, int newProgress) {
			// showProgress is false by default, and then the bar is left untouched.
			if (myWebView.showProgress) {
				// The bar hides at 100 and is made visible for any lower value, so each new load
				// shows it again.
				if (newProgress == 100) {
					myWebView.progressBar.setVisibility(View.GONE);
				} else {
					if (myWebView.progressBar.getVisibility() != View.VISIBLE) {
						myWebView.progressBar.setVisibility(View.VISIBLE);
					}
					myWebView.progressBar.setProgress(newProgress);
				}
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void getVisitedHistory(ValueCallback<String[]> callback) {
			super.getVisitedHistory(callback);
		}

		@Override
		public boolean onJsAlert(android.webkit.WebView view, String url, String message, final JsResult result) {
			// Returning true marks the alert as handled, so the page waits until the dialog button
			// calls confirm.
			UiUtils.showAlertDialog(view.getContext(), message, new UiUtils.ClickCallback() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			return true;
		}
		
		@Override
		public void onReceivedTitle(android.webkit.WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	public static class PageWebViewClient extends WebViewClient {
		protected MyWebView myWebView;

		public PageWebViewClient(MyWebView myWebView) {
			this.myWebView = myWebView;
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			// Loads every link in this same view and returns true, so the default handling does
			// not run.
			view.loadUrl(url);
			return true;
		}

		@Override
	    public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
	        super.onFormResubmission(view, dontResend, resend);
		}
		
		@Override
	    public void onPageFinished(android.webkit.WebView view, String url) {
	        super.onPageFinished(view, url);
	    }

		
	}

	public MyWebView(Context context) {
		super(context);
		initView();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.b_mywebview, this, true);
		webView = (MyWebViewCanSpringBack) view.findViewById(R.id.webview);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		webDesc = (TextView) view.findViewById(R.id.web_desc);
		
		// setMixedContentMode exists only from Lollipop on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	public void loadHtml(String htmlData) {
		webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
	}
	
	public void loadUrlWithHeaders(String url, Map<String, String> extraHeaders) {
		webView.loadUrl(url, extraHeaders);
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack() {
		webView.goBack();
	}

	public void loadUrl(String str) {
		webView.loadUrl(str);
	}

	public void evaluateJs(String str) {
		// Runs the script by loading a javascript: URL into the current page.
		webView.loadUrl("javascript:" + str);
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
		// Without a callback the press is left to default handling.
		if(this.longClickCallback==null){
			return false;
		}
		// Only web view sources are inspected and only image hits are reported, with the image URL
		// taken from getExtra. The press is never consumed.
		if(v instanceof WebView){
			WebView webView = (WebView) v;
			WebView.HitTestResult result = webView.getHitTestResult();
			int type = result.getType();
			// 长按位置是图片
			if (type == WebView.HitTestResult.IMAGE_TYPE) {
				this.longClickCallback.onLongClickResult("img", result.getExtra());
			}
		}
		return false;
	}
	
	/**
	 * 是否能够移动
	 * 
	 * @param canMove
	 */
	public void setCanMove(boolean canMove) {
		webView.setCanMove(canMove);
	}

	public void setLongClickCallBack(LongClickCallback longClickCallback) {
		this.longClickCallback=longClickCallback;
	}

	public void setShowProgress(boolean show) {
		this.showProgress = show;
	}

	public void setWebChromeClient(ProgressChromeClient progressChromeClient) {
		webView.setWebChromeClient(progressChromeClient);
	}
	
	public void setWebViewClient(PageWebViewClient pageWebViewClient) {
		webView.setWebViewClient(pageWebViewClient);
	}

	public void setWebDescByUrl(String url) {
		// A URL without a host gives null, which string concatenation renders as "null".
		String host = Uri.parse(url).getHost();
		webDesc.setText("网页由" + host + "提供");
	}
	
	public void setWebDescByHost(String host) {
		webDesc.setText("网页由" + host + "提供");
	}
}
