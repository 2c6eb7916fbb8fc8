/*
 * Shows the page whose address arrives in the bundle under eventUrl, in a web view that fills the
 * fragment. Caching is off, and the title bar follows the page's title. The address is also logged
 * under the tag QrWeb.
 */
package com.cyrotor.bagency.fragment;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.R;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.HashMap;

public class QrWebFragment extends BaseFragment {

	private LinearLayout container;
	private String url;

	private MyWebView webView;

	private void initWebView() {
		// The null check makes the web view, its container and the first load happen only once per
		// instance.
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
					QrWebFragment.this.setTitle(title);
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
		// url must be read before initWebView, because loadUrl uses it. The title starts empty and
		// is replaced when onReceivedTitle reports the page title.
		url = (String) bundle.get("eventUrl");
		Log.i("QrWeb","二维码的地址"+url);
		if (ifCreateView()) {
			setTitle("");
			setTitleLeftBtn(R.drawable.mo_btn_back);

			initWebView();
		}
	}

}
