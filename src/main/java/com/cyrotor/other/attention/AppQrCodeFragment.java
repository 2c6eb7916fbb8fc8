/*
 * Shows a fixed web page in a web view under a title bar with a back button. onActivityCreated
 * sets up the web view only when ifCreateView() reports a freshly created view. The page is loaded
 * later, in onEnterAnimationEnd, behind the same check. That way webView has been assigned by
 * initWebView before loadUrl is called on it.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.cyrotor.cces.R;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.form.BaseFragment;

public class AppQrCodeFragment extends BaseFragment {
	/**
	 * Assigned in initWebView; it is null until that has run.
	 */
	private MyWebView webView;

	private void initWebView() {
		this.setTitle("MO宝二维码");
		this.setTitleLeftBtn("返回");
		webView = (MyWebView)findViewById(R.id.mywebview);
		webView.setShowProgress(true);
		webView.setCanMove(true);
		webView.setWebViewClient(new MyWebView.MyWebViewClient(webView));
		webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView));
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
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root is returned unattached.
		return inflater.inflate(R.layout.home_web_view, null);
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Uses the same ifCreateView guard as initialization, so the load only runs when
		// initWebView has assigned webView.
		if (ifCreateView())
			webView.loadUrl("http://api.mobile.example/anzhuang/ad.html");
	}
}
