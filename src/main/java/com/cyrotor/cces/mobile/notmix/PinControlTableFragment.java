package com.cyrotor.cces.mobile.notmix;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.adjust.DealReportFragment;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.form.BaseFragment;
import com.alvafen.task2.HttpTask;

import java.util.List;

public class PinControlTableFragment extends BaseFragment {

	private MyWebView webview;
	/**
	 * Set true by onPageFinished and never reset here. The refresh button uses it to choose
	 * between asking the loaded page to reload its data and loading the full URL again.
	 */
	private boolean loadFinish;

	/**
	 * Example: BuildingID "B7" gives
	 * "<MarketingUrl>?path=<companyPath>&estateid=<estateID>&buildingid=B7". A null or empty
	 * BuildingID drops the building parameter entirely.
	 */
	private String getUrl() {
		String buildingid = bundle.getString("BuildingID");
		if (!TextUtils.isEmpty(buildingid)) {
			buildingid = "&buildingid=" + buildingid;
		} else {
			buildingid = "";
		}
		return App.getRoleValue("MarketingUrl") + "?path=" + App.companyPath
				+ "&estateid=" + App.estateID + buildingid;
	}

	@Override
	public boolean canBack() {
		return true;
	}

	private void initViews() {
		setTitle("销控表");
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");
		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setCanMove(false);
		webview.setShowProgress(true);
		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview));
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {

			@Override
			public void onPageFinished(WebView arg0, String arg1) {
				loadFinish = true;
				super.onPageFinished(arg0, arg1);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView ctrl, String url) {
				// Contract links never navigate. Every other URL is loaded into the same WebView,
				// and returning true in both branches keeps the WebView from handling the
				// navigation itself.
				if (url != null && url.startsWith("contract://")) {
					DataNode dataRecord = new DataNode();
					// The record is cached before it is filled, so the cache and the deal report
					// share one object, and later puts such as AgentID show up in "_Cache" too.
					bundle.putData("_Cache", dataRecord);
					url = url.substring("contract://".length());
					// key/value pairs follow the scheme, separated by "/"
					String[] urlParts = url.split("/");
					try {
						int len = urlParts.length;
						for (int i = 0; i < len; i += 2) {
							if (i + 1 < len)
								dataRecord.putValue(urlParts[i],
										urlParts[i + 1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					toSelectAgentInfo(dataRecord);
				} else {
					ctrl.loadUrl(url);
				}
				return true;
			}
		});
		// The bridge name must match the script in onStop, which calls window.CCESMobile.save.
		webview.getWebView().addJavascriptInterface(new MOJavascript(),
				"CCESMobile");
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		if (ifCreateView())
			initViews();
	}

	@Override
	public void onClick(View v) {
		BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			if (loadFinish)
				webview.loadUrl("javascript:MenuClass.GetDate()");
			else {
				// If the first load never finished, the page script may not exist yet, so the
				// whole URL is reloaded instead.
				webview.loadUrl(getUrl());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle bundle) {
		return inflater.inflate(R.layout.home_web_view, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (ifCreateView()) {
			// The first load waits until the enter animation has ended.
			webview.loadUrl(getUrl());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs only when the fragment comes back to an existing view, not on a fresh one. The
		// cached record must have "_CanSearch" equal to "1" before the page is told about its
		// PropertyID.
		if (!ifCreateView()) {
			final DataNode dataRecord = bundle.getItem("_Cache");
			if (dataRecord != null
					&& "1".equals(dataRecord.getRawValue("_CanSearch"))) {
				webview.post(new Runnable() {

					@Override
					public void run() {
						refreshProperty(dataRecord.getRawValue("PropertyID"));
					}
				});
				// The cache is cleared at once so the same property is not refreshed again on the
				// next resume.
				bundle.putData("_Cache", null);
			}
		}
	}

	/**
	 * The id is placed inside single quotes as the string argument to the page's
	 * MenuClass.SetPropertyStatus.
	 */
	private void refreshProperty(String PropertyID) {
		webview.loadUrl("javascript:MenuClass.SetPropertyStatus('" + PropertyID
				+ "');");
	}

	private void toDealReport(DataNode dataRecord) {
		toFragment(DealReportFragment.class, dataRecord);
	}

	private void toSelectAgentInfo(final DataNode dataRecord) {
		// When agents are shown, the user picks one from a server list and its AgentID is added to
		// the contract record before the deal report opens. Otherwise the report opens with the
		// record as parsed.
		if (MenuOptions.isAgentShown()) {
			PullSearchListMenu listSearch = new PullSearchListMenu(context,
					getMainBaseAct().getContentLayout(),
					new PullSearchListMenu.SearchCallback() {

						public boolean compare(DataNode dataRecord,
								DataNode targetRecord) {
							return super.compare(dataRecord, targetRecord);
						}

						public ApiResult doInBackground(HttpTask task,
								String pageIndex) {
							// The request body carries only EstateID and ignores pageIndex, so the
							// whole list comes from one call.
							DataNode node = new DataNode();
							node.putValue("EstateID", App.estateID);
							Result result = App.sessionManager.getAgentInfo(
									node.toJsonString(),
									App.buildUserParams());
							ApiResult rs = new ApiResult(result.getCode(),
									result.getMessage());
							rs.setData(result.getData());

							return rs;
						}

						public String getShowStr(DataNode dataRecord) {
							return dataRecord.getRawValue("MoAgentTitle");
						}

						public String getTitleStr() {
							return "请选择代理";
						}

						public List<DataNode> onPostExecute(Context context,
								ApiResult result) {
							List<DataNode> dataset = null;
							try {
								// Any missing level (no data, no "Obj" or no "rows") ends in the
								// empty catch, and null is returned.
								dataset = result.getData()
										.getChild("Obj").getChildren("rows");
							} catch (Exception e) {
							}
							return dataset;
						}

						public boolean showSearchBar() {
							return false;
						}

						public void success(int position, DataNode clickRecord) {
							dataRecord.putValue("AgentID",
									clickRecord.getRawValue("AgentID"));
							toDealReport(dataRecord);
						}

					});
			listSearch.show();
		} else {
			toDealReport(dataRecord);
		}
	}

	@Override
	public void onStop() {
		// This runs before super.onStop. It asks the page to pass MenuClass.TopVal into save, so
		// the next getUrl reopens the same building.
		webview.loadUrl("javascript:window.CCESMobile.save(MenuClass.TopVal)");
		super.onStop();
	}

	public class MOJavascript {
		@JavascriptInterface
		public void save(String BuildingID) {
			bundle.putString("BuildingID", BuildingID);
		}
	}
}
