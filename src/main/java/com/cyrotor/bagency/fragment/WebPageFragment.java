/*
 * Hosts one MyWebView in a linear container added to the fragment. It loads the bundle address
 * with no cache, with progress shown and movement enabled. The Chrome client passes each page
 * title it receives to the title bar.
 */
package com.cyrotor.bagency.fragment;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.R;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.HashMap;

/**
 * 加载 eventUrl 的网页，标题取自网页
 */
public class WebPageFragment extends BaseFragment {

	private LinearLayout container;
	private String url;

	private MyWebView webView;

	private void initWebView() {
		// The web view, its container and the load are created only while webView is still null,
		// so this work happens once per instance.
		if (webView == null) {
			webView = new MyWebView(context);

			container = addLinearLayoutParent(false);

			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setShowProgress(true);
			webView.setCanMove(true);

			webView.setWebViewClient(new MyWebView.MyWebViewClient(webView) {
			});

			webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					WebPageFragment.this.setTitle(title);
				}
			});

			container.addView(webView, ScreenUtils.createMatchParentLayoutParams());

			webView.loadUrl(url);
		}
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}

	@Override
	public void onActivityCreated(int savedState, HashMap<String, Object> savedInstanceState) {
		super.onActivityCreated(savedState, savedInstanceState);
		// The address must be read before initWebView, since loadUrl uses it; the empty title is a
		// placeholder until the page reports its own.
		url = (String) bundle.get("eventUrl");
		if (ifCreateView()) {
			setTitle("");
			setTitleLeftBtn(R.drawable.mo_btn_back);

			initWebView();
		}
	}

}
