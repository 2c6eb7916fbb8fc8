/*
 * Shows a report page described by a DataNode in a WebView and lets the page drive the title bar.
 * The record comes from the constructor or, failing that, from the bundle backup's "_Data" child,
 * and it supplies the title and the URL. Through the "mo" bridge the page shows or hides a close
 * button and the filter button. The close button asks the page to go back and resets the title bar
 * to its default state.
 */
package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.cces.view.ViewUtils;

public class ReportDetailFragment extends MobileBaseFragment {

	private MyWebView webview;
	private TextView txtTitle;
	private TextView btnClose;

	/**
	 * This must be set before initViews, which reads the title and the URL from it.
	 */
	private DataNode dataRecord;

	public ReportDetailFragment() {

	}

	public ReportDetailFragment(DataNode dataRecord) {
		this.dataRecord = dataRecord;
	}

	/**
	 * "Url" and "url" are both appended, so whichever key is present supplies the address.
	 * Example: Url "/report" with no url gives "/report?EmpID=<empID>&Platform=2".
	 */
	private String getUrl() {
		return dataRecord.getValueOrEmpty("Url")
				+ dataRecord.getValueOrEmpty("url") + "?EmpID=" + App.empID
				+ "&Platform=2";
	}

	@Override
	public boolean canBack() {
		return true;
	}

	private void initViews() {
		setTitle(dataRecord.getRawValue("name"));
		setTitleLeftBtn("返回");
		setTitleRightBtn("筛选");
		btnClose = (TextView) findViewById(R.id.titlebar_btn_back2);
		btnClose.setText("关闭");
		btnClose.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.titlebar_title);
		webview = (MyWebView) findViewById(R.id.mywebview);
		// WebView calls bridge methods on a background thread, so each method moves its view
		// changes onto the UI thread through runOnUiThread.
		webview.getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void showCloseBtn(final int isShow) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isShow == 1) {
							btnClose.setVisibility(View.VISIBLE);
							// The 53dp left padding keeps the title clear of the visible close
							// button. With the button gone it goes back to 5dp.
							txtTitle.setPadding(ViewUtils.dpToPx(53), 0,
									ViewUtils.dpToPx(5), 0);
						} else {
							btnClose.setVisibility(View.GONE);
							txtTitle.setPadding(ViewUtils.dpToPx(5), 0,
									ViewUtils.dpToPx(5), 0);
						}
					}
				});

			}

			@JavascriptInterface
			public void showFilterBtn(final int isShow) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showTitleRightBtn(isShow == 1);
					}
				});
			}
		}, "mo");
		webview.loadUrl(getUrl());
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview));
		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview));
		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		// The backup is read only when the no-argument constructor was used.
		if (dataRecord == null)
			dataRecord = bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			exit();
			break;
		case R.id.titlebar_btn_back2:
			// The page handles its own back step. The title bar is then put back to its default
			// state: close button hidden and filter button shown.
			webview.loadUrl("javascript:Back();");
			txtTitle.setPadding(ViewUtils.dpToPx(5), 0, ViewUtils.dpToPx(5), 0);
			btnClose.setVisibility(View.GONE);
			showTitleRightBtn(true);
			break;
		case R.id.titlebar_btn_other:
			// The filter button opens the page's own search panel.
			webview.loadUrl("javascript:SearchClass.SetSearch()");
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle bundle) {
		return inflater.inflate(R.layout.home_web_view, null);
	}
}
