/*
 * Shows a list page keyed by App.empID in a web view and turns its links into native screens.
 * onActivityCreated reads an optional "_Data" node and then calls initViews. initViews registers
 * the "mo" script bridge, loads the page from getUrl and installs the clients. The right title
 * button reloads the page. Both link schemes carry slash-separated key/value pairs that become a
 * DataNode for the next screen.
 */
package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.referral.ReferralFormFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

/**
 * app推荐的系统消息
 *
 */
public class News_SystemMessageListFragment extends MobileBaseFragment {
	private MyWebView webview;
	private DataNode dataRecord;

	private String getUrl() {
		return App.roleItem.getValueOrEmpty("HomeUrlPrefix") + "MoAPPEstateIntroinfos.aspx?EmpID=" + App.empID;
	}

	// 初始化视图
	private void initViews() {
		setTitle("");
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");

		webview = (MyWebView) findViewById(R.id.mywebview);
		// Only the action "commonurl" is acted on. It opens MainHome_SecondFragment with the tag
		// as "Url" and the data as "UrlPrefix", and also stores the node under "_Cache". The work
		// runs on the UI thread because bridge calls arrive on a background thread.
		webview.getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void getString(final String action, final String tagStr, final String dataStr) {
				if ("commonurl".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DataNode _dataRecord = new DataNode();
							News_SystemMessageListFragment.this.bundle.putData("_Cache", _dataRecord);
							_dataRecord.putValue("Url", tagStr);
							_dataRecord.putValue("UrlPrefix", dataStr);
							News_SystemMessageListFragment.this.toFragment(MainHome_SecondFragment.class, _dataRecord);
						}
					});
				}
			}
		}, "mo");
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		refreshDatas();
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					if (url.startsWith("introinfomessage://")) {
						String param = url.substring("introinfomessage://".length());
						// 转到详情页面
						String[] params = param.split("/");
						DataNode _dataRecord = new DataNode();
						// "OperType/1/Id/5" gives OperType=1 and Id=5. A key left without a value
						// at the end is skipped.
						for (int i = 0, n = params.length; i + 1 < n; i += 2) {
							_dataRecord.putValue(params[i], params[i + 1]);
						}
						toDetailFragment(ReferralFormFragment.class, _dataRecord, _dataRecord.getRawValue("OperType"));
						return true;
					} else if (url.startsWith("customerinfo://")) {
						String param = url.substring("customerinfo://".length());
						// 转到详情页面
						String[] params = param.split("/");
						DataNode _dataRecord = new DataNode();
						for (int i = 0, n = params.length; i + 1 < n; i += 2) {
							_dataRecord.putValue(params[i], params[i + 1]);
						}
						// This is set after parsing, so it replaces any "_CurType" pair that came
						// in the URL.
						_dataRecord.putValue("_CurType", "1");
						toDetailFragmentByInfo(_dataRecord);
						return true;
					}
				}
				// URLs with other schemes load in place in this web view instead of opening
				// another app.
				view.loadUrl(url);
				return true;
			}
		});
		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    		// The alert is confirmed at once so the page continues, and the text is then shown
	    		// as a native dialog.
	    		result.confirm();
	    		DialogUtils.showAlert(context, message, null);
	    		return true;
	    	}

	    	@Override
	    	public void onReceivedTitle(WebView view, String title) {
	    		super.onReceivedTitle(view, title);
	    		// The page's title replaces the empty title set when the view was initialised.
	    		setTitle(title);
	    	}
        });
		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	private void refreshDatas() {
		webview.loadUrl(getUrl());
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 窗口创建
	@Override
	public void onActivityCreated(int flag, Bundle savedInstanceState) {
		super.onActivityCreated(flag, savedInstanceState);
		dataRecord = this.bundle.getBackup().getChild("_Data");
		if (dataRecord == null) {
			dataRecord = new DataNode();
		}
		if (ifCreateView()) {
			initViews();
		}
	}

	// 点击
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			refreshDatas();
			break;
		}
	}

	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}
}
