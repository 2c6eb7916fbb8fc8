/*
 * Shows a single web page in its own activity, using the "url" extra that toMe puts in the start
 * bundle. A missing or empty URL shows a toast and closes the activity before any view is set up.
 * Otherwise the title bar follows the page title, the back button finishes the activity, and
 * JavaScript alerts appear as native dialogs.
 */
package com.cyrotor.cces.mobile.notmix;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyWebView;

/**
 * @功能 网页显示
 */
public class WebShowAct extends BaseActivity implements View.OnClickListener {

	private View btnBack;
	private TextView tvTitle;
	private MyWebView myWebView;

	private String url;
	
	private void initViews() {
		btnBack = findViewById(R.id.titlebar_btn_left);
		findViewById(R.id.titlebar_back_text).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.titlebar_back_text)).setText("返回");
		tvTitle = (TextView) findViewById(R.id.titlebar_title);
		myWebView = (MyWebView) findViewById(R.id.mywebview);
		btnBack.setOnClickListener(this);
		// This placeholder title is replaced once the page reports its own title.
		setTitle("网页浏览");
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.setWebViewClient(new MyWebView.PageWebViewClient(myWebView));
		myWebView.setWebChromeClient(new MyWebView.ProgressChromeClient(myWebView) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Confirming at once lets the page script carry on while the native dialog shows
				// the message.
				result.confirm();
				UiUtils.showAlertDialog(WebShowAct.this,
						message, null);
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}
		});
		myWebView.setCanMove(true);
		myWebView.setShowProgress(true);
		myWebView.loadUrl(url);
	}

	public static final void toMe(Context context, String url) {
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		ActivityStarter.start(context, WebShowAct.class, bundle);
	}

	@Override
	public void onClick(View v) {
		if (btnBack == v)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bcommon_web_show);
		if (getIntent() != null && getIntent().getExtras() != null)
			url = getIntent().getExtras().getString("url", null);
		// initViews runs only with a URL, because it ends by loading that URL.
		if (TextUtils.isEmpty(url)) {
			UiUtils.showToast(this,
					"网页地址不正确！");
			finish();
		} else
			initViews();
	}

	/**
	 * An overload for String arguments; it writes to tvTitle, so it works only after initViews has
	 * found the title view.
	 */
	public void setTitle(String title) {
		tvTitle.setText(title);
	}
}
