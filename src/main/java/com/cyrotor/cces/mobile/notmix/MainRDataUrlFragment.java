/*
 * Shows the battle-report web page whose address comes from the current role's RDataUrl, with a
 * back button and a refresh button that reloads it. initViews sets the titles, turns off caching,
 * loads the page, keeps every followed link in the same view, shows page alerts as native dialogs
 * and copies the page title to the titlebar.
 */
package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

/**
 * 主页 【战报网站页面】
 * 
 */
public class MainRDataUrlFragment extends MobileBaseFragment {

	private MyWebView webview;

	/**
	 * The role's value is read again on every refresh, so a change to App.roleItem takes effect at
	 * the next reload.
	 */
	private String getUrl() {
		String url = App.roleItem.getRawValue("RDataUrl");
		return WebServiceClient.asUrl(url);
	}

	private void initViews() {
		setTitle("战报");
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");
		
		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getWebView().addJavascriptInterface(new Object() {
		}, "mo");

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		refreshDatas();
		// Every link is loaded in this view rather than handed elsewhere.
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
				view.loadUrl(rawUrl);
				return true;
			}
		});

		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Confirming first lets the page script continue while the message is shown in a
				// dialog.
				result.confirm();
				DialogUtils.showAlert(MainRDataUrlFragment.this.context, message, null);
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}
		});
		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	private void refreshDatas() {
		webview.loadUrl(getUrl());
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		// Views are set up only for a newly created view, so the page is not reloaded when a kept
		// view returns.
		if (ifCreateView()) {
			initViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_other:
			refreshDatas();
			break;
		case R.id.titlebar_btn_left:
			back();
			break;
		}
	}
}
