package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.MessageAct;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.AccountAuditListFragment;
import com.cyrotor.cces.mobile.MachineAuthFragment;
import com.cyrotor.cces.mobile.ContractCompleteFragment;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.adjust.AdjustAuditFragment;
import com.cyrotor.cces.mobile.adjust.AdjustRecordFragment;
import com.cyrotor.cces.mobile.adjust.ContractAuditFragment;
import com.cyrotor.cces.mobile.adjust.SalesRecordFragment;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.mobile.referral.CustomerFollowFragment;
import com.cyrotor.cces.mobile.referral.CustomerListFragment;
import com.cyrotor.cces.mobile.referral.CustomerPerfectFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment2;
import com.cyrotor.cces.mobile.referral.HandledWorklistFragment;
import com.cyrotor.cces.mobile.referral.PublicCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReferralConfirmFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment2;
import com.cyrotor.cces.mobile.referral.ReferralListFragment3;
import com.cyrotor.cces.mobile.referral.ReferralSelectFragment;
import com.cyrotor.cces.mobile.referral.ReportList;
import com.cyrotor.cces.mobile.referral.ReserveCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReserveListFragment;
import com.cyrotor.cces.mobile.referral.SameClassCustomerFragment;
import com.cyrotor.cces.mobile.referral.TaskListFragment;
import com.cyrotor.cces.mobile.referral.TodoWorklistFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

import java.util.HashMap;

public class MainHome_JQPageFragment extends MobileBaseFragment {

	/**
	 * Holds this page's parameters; it is replaced by an empty DataNode when "_Data" is absent, so
	 * getUrl never dereferences null.
	 */
	private DataNode dataRecord;

	private MyWebView webview;

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		dataRecord = bundle.getBackup().getChild("_Data");
		if (dataRecord == null) {
			dataRecord = new DataNode();
		}
		// webview is assigned only inside initViews, so the refresh button and refreshDatas depend
		// on this branch having run.
		if (ifCreateView()) {
			initViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}

	@Override
	public void onClick(View v) {
		// Titlebar_btn_left leaves the page; titlebar_btn_other reloads the address from
		// dataRecord, not the page currently shown.
		switch (v.getId()) {
		case R.id.titlebar_btn_left: {
			back();
			break;
		}
		case R.id.titlebar_btn_other: {
			refreshDatas();
			break;
		}
		}
	}

	private String getUrl() {
		return dataRecord.getRawValue("Url");
	}

	private String getUrlPrefix() {
		return App.roleItem.getValueOrEmpty("SouthReportPrefix");
	}

	private void initViews() {
		setTitle("军情");
		setTitleLeftBtn("返回");
		setTitleRightBtn("刷新");

		webview = (MyWebView) findViewById(R.id.mywebview);
		// Registers an object with no methods under the name mo, so pages find a mo object but can
		// call nothing on it.
		webview.getWebView().addJavascriptInterface(new Object() {
		}, "mo");

		// With LOAD_NO_CACHE, every refresh fetches the page again instead of reusing a cached
		// copy.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不从缓存中读取
		// The first load is issued here, before the WebViewClient and WebChromeClient below are
		// attached.
		refreshDatas();
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("trunurl://")) {
					DataNode dataNode = new DataNode();
					bundle.putData("_Cache", dataNode);
					url = url.substring("trunurl://".length());
					url = getUrlPrefix() + url;

					dataNode.putValue("UrlPrefix", getUrlPrefix());
					dataNode.putValue("Url", url);

					toFragment(MainHome_SecondFragment.class, dataNode);
				} else {
					view.loadUrl(url);
				}
				// Returning true for every URL means the WebView never navigates on its own; every
				// load goes through the branches above.
				return true;
			}

		});
		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// The alert is confirmed at once so the page script continues; the message is then
				// shown only as a native dialog.
				result.confirm();
				DialogUtils.showAlert(context, message, null);
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The page's own title replaces the fixed "军情" set in initViews.
				setTitle(title);
			}
		});

		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	private void refreshDatas() {
		webview.loadUrl(getUrl());
	}

	/**
	 * Keys are menu type strings sent by the web pages. ReferralOut and ReferralIn share one class
	 * and are told apart only by the third argument in toModetailClass.
	 */
	private static final HashMap<String, Class<?>> menuturnClassMap = new HashMap<>();

	static {

		menuturnClassMap.put("ProjectCustomer", CustomerListFragment.class);
		menuturnClassMap.put("ReferralOut", ReferralListFragment.class);
		menuturnClassMap.put("ReferralIn", ReferralListFragment.class);
		menuturnClassMap.put("FollowList", FollowDetailFragment2.class);
		menuturnClassMap.put("ReserveList", ReserveListFragment.class);
		menuturnClassMap.put("ContractAudit", ContractAuditFragment.class);
		menuturnClassMap.put("ReferralAudit", ReferralConfirmFragment.class);
		menuturnClassMap.put("ContractListSearch", SalesRecordFragment.class);
		menuturnClassMap.put("EstateIntroInfoEdit", ReferralListFragment3.class);
		menuturnClassMap.put("ContractCustomerPerfect", ContractCompleteFragment.class);
		menuturnClassMap.put("ContractInSystem", PinControlTableFragment.class);
		menuturnClassMap.put("SystemMsg", MessageAct.class);
		menuturnClassMap.put("MortgageCalculator", MortgageCalculatorFragment.class);

		menuturnClassMap.put("UserWorklistItems", TodoWorklistFragment.class);
		menuturnClassMap.put("UserWorkListAlready", HandledWorklistFragment.class);
		menuturnClassMap.put("CustomerReg", ReferralDetailFragment.class);
		menuturnClassMap.put("CustomerComplete", CustomerPerfectFragment.class);
		menuturnClassMap.put("CustomerReferral", ReferralSelectFragment.class);
		menuturnClassMap.put("CustomerReserve", ReserveCustomerFragment.class);
		menuturnClassMap.put("CustomerFollow", CustomerFollowFragment.class);
		menuturnClassMap.put("Report", ReportList.class);
		menuturnClassMap.put("SameTypeCustomer", SameClassCustomerFragment.class);
		menuturnClassMap.put("SameTypePublicCustomer", PublicCustomerFragment.class);
		
		menuturnClassMap.put("TaskDetail", ReferralListFragment2.class);
		
		menuturnClassMap.put("ContractAdjustList", AdjustRecordFragment.class);
		menuturnClassMap.put("ContractAdjustAuditList", AdjustAuditFragment.class);
		menuturnClassMap.put("MyTask", TaskListFragment.class);
		menuturnClassMap.put("AuthorizationManager", MachineAuthFragment.class);
		menuturnClassMap.put("AccountAudit", AccountAuditListFragment.class);
	}

	/**
	 * 按菜单类型跳转至原生页面
	 */
	public static final void toMenuturnClass(MobileBaseFragment fragment, String type, DataNode param) {
		// When isEmpty("EstateID") is false, the value goes into App.estateID and is removed from
		// param, so the target page gets it globally rather than as a parameter.
		if (!param.isEmpty("EstateID")) {
			App.estateID = param.getRawValue("EstateID");
			param.removeValue("EstateID");
		}
		// A type missing from the map gives null, and nothing happens, with no message.
		Class<?> cls = menuturnClassMap.get(type);
		if (cls != null) {
			fragment.toFragment2(cls, param, null);
		}
	}

	/***
	 * 跳转到新的Mo item
	 */
	public static final void toModetailClass(MobileBaseFragment fragment, String type, DataNode param) {
		if (!param.isEmpty("EstateID")) {
			App.estateID = param.getRawValue("EstateID");
			param.removeValue("EstateID");
		}
		Class<?> cls = menuturnClassMap.get(type);
		if (cls != null) {
			// For ProjectCustomer in the old menu style, no fragment is opened. Instead a
			// DataHolder with a null "_CurType2" and the params under "_Data2" is handed to the
			// main activity's onLoadData.
			if ("ProjectCustomer".equals(type)) {
				if (MenuOptions.isNewMenu()) {
					fragment.toFragment2(cls, param, "1");
				} else {

					ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
					dataHolder.putBackupString("_CurType2", (String) null);
					dataHolder.putBackup("_Data2", param);

                    fragment.getMainBaseAct().onLoadData(dataHolder);
				}
			} else if ("ReferralOut".equals(type)) {
				// ReferralOut passes "1" and ReferralIn passes "2" to the same
				// ReferralListFragment class; all other types pass null.
				fragment.toFragment2(cls, param, "1");
			} else if ("ReferralIn".equals(type)) {
				fragment.toFragment2(cls, param, "2");
			} else {
				fragment.toFragment2(cls, param, null);
			}
		}

	}
}
