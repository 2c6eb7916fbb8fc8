/*
 * Shows a sales-control table page from the "URL" value of the backup's "_Data" record. It hands
 * the user's choice back by writing it into the backup's "DataSource" child and returning. The
 * first load waits for onEnterAnimationEnd, and once onPageFinished sets loadFinish, the refresh
 * button calls the page's MenuClass.GetDate() instead of reloading. When the fragment stops, it
 * asks the page to pass MenuClass.TopVal to window.CCESMobile.save. Alerts keep the page waiting
 * until the user dismisses the native dialog.
 */
package com.cyrotor.cces.mobile.notmix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.form.BaseFragment;

public class PinControlTableForAdjustFragment extends BaseFragment {
	private DataNode dataRecord;

	private MyWebView webview;
	/**
	 * Set on the first finished page load and never cleared, so after that the refresh button only
	 * runs script.
	 */
	private boolean loadFinish;

	// 获取web链接
	private String getUrl() {
		return dataRecord.getRawValue("URL");
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	// 初始化视图
	private void initViews() {
		setTitle("销控表");
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");

		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setCanMove(false);
        webview.setShowProgress(true);
		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    	DialogUtils.showAlert(view.getContext(), message, new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming only inside the dialog's click keeps the page's alert()
						// blocked until the user taps the button.
						result.confirm();
					}
		    	});
		        return true;
		    }
		});
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadFinish = true;
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					if (url.startsWith("contractadjust://")) {
						// 转到合同调价
						bundle.getBackup().getChild("DataSource").putValue("DataSource", url.substring("contractadjust://".length()));
						back();
						return true;
					} else if (url.startsWith("contractchange://")) {
						// 转到合同换房
						bundle.getBackup().getChild("DataSource").putValue("DataSource", url.substring("contractchange://".length()));
						back();
						return true;
					}
				}
				view.loadUrl(url);
				return true;
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean canBack() {
		return true;
	}

	@Override
	public boolean isOK() {
		// Returns false at once, so the confirmation dialog alone decides, and only its positive
		// answer calls back().
		DialogUtils.showConfirmWithTitle(context, "提示", "是否放弃此次修改？", new DialogUtils.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				back();
			}
		}, null);
		return false;
	}

	// 窗口创建
	@Override
	public void onActivityCreated(int flag, Bundle savedInstanceState) {
		super.onActivityCreated(flag, savedInstanceState);
		dataRecord = this.bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
	}

	// 点击
	@Override
	public void onClick(View v) {
		// 隐藏软件盘
		InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			// Until the first load finishes, refresh loads the page from getUrl again, so a slow
			// or failed first load can be retried.
			if (loadFinish) {
				webview.loadUrl("javascript:MenuClass.GetDate()");
			} else {
				webview.loadUrl(getUrl());
			}
			break;
		}
	}

	// 创建视图
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}

	// 动画结束
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// The first load happens here, after the enter animation, and not in initViews.
		if (ifCreateView()) {
			webview.loadUrl(getUrl());
		}
	}

	// 恢复
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// 停止
	@Override
	public void onStop() {
		// The save script runs each time the fragment stops, before super.onStop.
		webview.loadUrl("javascript:window.CCESMobile.save(MenuClass.TopVal)");
		super.onStop();
	}
}
