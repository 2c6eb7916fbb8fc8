/*
 * Shows a fixed feature-introduction web page with caching off, under a title bar with a back
 * button. onActivityCreated sets up the web view only when ifCreateView() reports a fresh view.
 * The page loads in onEnterAnimationEnd behind the same check, so webView is assigned before
 * loadUrl is called on it.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;

import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.view.MyWebView;

public class FeatureIntroFragment extends MobileBaseFragment {
	private MyWebView webView;

	private void initWebView() {
		this.setTitle("功能介绍");
		this.setTitleLeftBtn("返回");
		webView = (MyWebView)findViewById(R.id.mywebview);
		// With LOAD_NO_CACHE the page is always fetched from the network instead of the web view's
		// cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new MyWebView.MyWebViewClient(webView));
		webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView));
		webView.setCanMove(false);
		webView.setShowProgress(true);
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
		if (ifCreateView())
			webView.loadUrl("http://api.mobile.example/MO_gongnengjieshao/AppEdition.htm");
	}
}
