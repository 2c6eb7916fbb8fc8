package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

import java.net.URLEncoder;

public class MainSouthReportFragment extends MobileBaseFragment {
	private MyWebView webview;

	private String getUrl() {
		String query = "";
		try {
			// Each field goes through URLEncoder as UTF-8, so a value such as "A B" becomes "A+B".
			// If any encode call throws, for instance on a null field, the catch leaves query
			// empty and the report loads with no parameters at all.
			query = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
					+ "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
					+ "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
					+ "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
					+ "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// query begins with "&", so the configured report URL must already carry its own "?" for
		// these to read as parameters.
		return WebServiceClient.asUrl(App.roleItem.getRawValue("SouthReportUrl")) + query;
	}

	private String getUrlPrefix() {
		return App.roleItem.getValueOrEmpty("SouthReportPrefix");
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 初始化视图
	private void initViews() {
		setTitle("报数平台");
		setTitleLeftBtn("刷新");
		setTitleRightBtn("战报");

		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getWebView().addJavascriptInterface(new Object() {}, "mo");
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		refreshDatas();
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("trunurl://")) {
					DataNode _dataRecord = new DataNode();
					MainSouthReportFragment.this.bundle.putData("_Cache", _dataRecord);
					String tagUrl = getUrlPrefix() + url.substring("trunurl://".length());
					_dataRecord.putValue("UrlPrefix", getUrlPrefix());
					_dataRecord.putValue("Url", tagUrl);
					MainSouthReportFragment.this.toFragment(MainHome_SecondFragment.class, _dataRecord);
				} else {
					view.loadUrl(url);
				}
				// Both branches return true, so the WebView never navigates on its own;
				// non-trunurl links are reloaded explicitly into the same view.
				return true;
			}
		});
	    webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
	    	@Override
	    	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	    		// Confirming before the dialog is shown lets the page's alert() return at once
	    		// instead of waiting for the user.
	    		result.confirm();
	    		DialogUtils.showAlert(context, message, null);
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

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 窗口创建
	@Override
	public void onActivityCreated(int flag, Bundle savedInstanceState) {
		super.onActivityCreated(flag, savedInstanceState);
		if (ifCreateView()) {
			initViews();
		}
	}

	// 点击
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			refreshDatas();
			break;
		case R.id.titlebar_btn_other:
			toFragment(MainRDataUrlFragment.class, null);
			break;
		}
	}

	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}
}
