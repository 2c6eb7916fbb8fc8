/*
 * Shows the signed-in employee's QR code page from the EmpQRCodeUrl value in App.loginInfo. The
 * web view is set up in onActivityCreated for a fresh view, and the page loads after the enter
 * animation. The right title button reloads the same url. Once the page reports its title, that
 * title replaces the fixed one in the title bar.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.form.BaseFragment;

/**
 * 我的二维码。
 *
 */
public class MyQrCodeFragment extends BaseFragment {
	
	private MyWebView webView;

	private void initWebView() {
		this.setTitle("我的二维码");
		this.setTitleLeftBtn("返回");
		this.setTitleRightBtn("刷新");
		webView = (MyWebView)findViewById(R.id.mywebview);
		webView.setShowProgress(true);
		webView.setCanMove(true);
		webView.setWebViewClient(new MyWebView.MyWebViewClient(webView));
		// The subclass copies each title the page reports into the title bar, overriding the fixed
		// title set above.
		webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				MyQrCodeFragment.this.setTitle(title);
			}
		});
	}
	
	@Override
	public boolean canBack() {
		return true;
	}

	@Override
	public void onActivityCreated(int pos, Bundle savedInstanceState) {
		super.onActivityCreated(pos, savedInstanceState);
		if (ifCreateView()) {
			this.initWebView();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			this.back();
			break;
		case R.id.titlebar_btn_other:
			// Reads the url again from login info, the same source onEnterAnimationEnd uses.
			webView.loadUrl(App.loginInfo.getValueOrEmpty("EmpQRCodeUrl"));
			break;
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Guarded by ifCreateView, matching the setup in onActivityCreated, so webView has been
		// assigned.
		if (ifCreateView())
			webView.loadUrl(App.loginInfo.getValueOrEmpty("EmpQRCodeUrl"));
	}
}
