package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.bagency.dialog.ActionSheetDialog;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.centahouse.util.CommonUtils;

public class MyWebFragment extends MobileBaseFragment {
	/**
	 * Stays 0 for the no-argument constructor and is set to 1 by both argument constructors;
	 * toBack, onActivityCreated and onEnterAnimationEnd branch on it.
	 */
	private int type = 0;

	private MyWebView webview;
	private String urlStr;
	private String titleStr;
	private DataNode dataRecord;
	private int mode;

	public MyWebFragment() {
	}

	public MyWebFragment(String title, String url, DataNode record) {
		urlStr = url;
		titleStr = title;
		dataRecord = record;
		type = 1;
	}
	public MyWebFragment(String title, String url, DataNode record, String mode) {
		urlStr = url;
		titleStr = title;
		dataRecord = record;
		// The mode text is parsed to an int for the bit tests; for example "3" sets both bits, so
		// zoom is disabled and the title stays fixed.
		this.mode = NumberUtils.parseIntOrZero(mode);
		type = 1;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 获取数据
	private void initDatas() {
		// The four param_ values are read from the backup's "_Data" child only when no URL came
		// from a constructor.
		if (CommonUtils.isEmptyString(urlStr)) {
			DataNode rootData = bundle.getBackup().getChild("_Data");
			titleStr = rootData.getRawValue("param_title");
			urlStr = rootData.getRawValue("param_url");
			mode = NumberUtils.parseIntOrZero(rootData.getRawValue("param_mode"));
			dataRecord = rootData.getChild("param_dataRecord");
		}
	}

	// 初始化视图
	private void initViews() {
		setTitle(titleStr);
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");

		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void readString(final String action, final String url) {
				if ("tourl".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toUrl(null, url, null);
						}
					});
				}
			}
		}, "MoBase");
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		if ((mode & 2) == 2) {
			webview.getSettings().setSupportZoom(false);
			webview.getSettings().setBuiltInZoomControls(false);
		}
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					if (url.startsWith("tourl://")) {
						// A two-step handshake: the page's getProtocolData() supplies the target,
						// which comes back through MoBase.readString and reaches toUrl.
						myWebView.executeJavascript("MoBase.readString('tourl', getProtocolData());");
						return true;
					} else if (url.startsWith("toback://")) {
						toBack();
						return true;
					} else if (url.startsWith("callnumber://")) {
						String callnumber = url.substring("callnumber://".length());
						realizeCall(callnumber);
						return true;
					}
				}
				// Any other URL loads in this same view; returning true keeps the WebView from
				// handling it itself.
				view.loadUrl(url);
				return true;
			}
		});
	    webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    		result.confirm();
	    		DialogUtils.showAlert(context, message, null);
	    		return true;
	    	}

	    	@Override
	    	public void onReceivedTitle(WebView view, String title) {
	    		super.onReceivedTitle(view, title);
	    		// With bit value 1 set, the constructor or bundle title stays; otherwise each page
	    		// title replaces it.
	    		if ((mode & 1) != 1) {
		    		setTitle(title);
	    		}
	    	}
        });
		webview.setCanMove(false);
		webview.setShowProgress(true);
		webview.setLongClickCallBack(new MyWebView.LongClickCallBack() {
			@Override
			public void onLongClickCallBack(String tag, String url) {
				if ("img".equals(tag)) {
					// Long-pressing an image offers ActionSheetDialog.shareImage for its URL;
					// other long-press tags are ignored.
					ActionSheetDialog.shareImage(getActivity(), getFragmentManager(), url);
				}
			}
	    });
	}

	private void refreshDatas() {
		webview.loadUrl(WebServiceClient.asUrl(urlStr));
	}

	// 按后退时，根据类型返回或退出
	private void toBack() {
		if (type == 0) {
			back();
		} else {
			exit();
		}
	}

	private void toUrl(String title, String url, DataNode data) {
		MyWebAct.start(context, MyWebAct.buildParams(title, url, data));
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 窗口创建
	@Override
	public void onActivityCreated(int flag, Bundle savedInstanceState) {
		super.onActivityCreated(flag, savedInstanceState);
		if (ifCreateView()) {
			initDatas();
			initViews();
			if (this.type > 0) {
				// Constructor-built fragments load immediately, while bundle-built ones wait for
				// onEnterAnimationEnd.
				refreshDatas();
			}
		}
	}

	// 窗口创建
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This overload enters the flagged setup, with flag 0, only when there is no login info.
		if (App.loginInfo == null) {
			onActivityCreated(0, savedInstanceState);
		}
	}

	// 点击
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			toBack();
			break;
		case R.id.titlebar_btn_other:
			refreshDatas();
			break;
		}
	}

	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_web_view, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// This pairs with the type check in onActivityCreated, so each type loads its page once on
		// entry.
		if (type == 0) {
			refreshDatas();
		}
	}
}
