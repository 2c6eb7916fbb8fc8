/*
 * Shows a server page in an embedded web view and turns the page's custom link schemes into in-app
 * navigation. The record under "_Data" in the fragment's bundle supplies the start URL and a URL
 * prefix. onActivityCreated reads that record before initViews wires up the web view and loads the
 * page. Link taps pass through shouldOverrideUrlLoading: trunurl and commonurl links open another
 * instance of this fragment, modetail links are routed by type through the static
 * menuturnClassMap, and the CallCenterReport external link opens a report page. The commonurl path
 * goes through JavaScript first, asking the page to call back into the "mo" interface with its
 * prefix.
 */
package com.cyrotor.cces.mobile.notmix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.bagencyold.old.api.RemoteApi;
import com.cyrotor.bagencyold.old.task.SupplierListFragment;
import com.cyrotor.bagencyold.old.task.WorkflowListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.adjust.AdjustAuditFragment;
import com.cyrotor.cces.mobile.adjust.AdjustReportFragment;
import com.cyrotor.cces.mobile.adjust.ContractAuditFragment;
import com.cyrotor.cces.mobile.adjust.AchieveConfirmFragment;
import com.cyrotor.cces.mobile.adjust.ReceptionVerifyListFragment;
import com.cyrotor.cces.mobile.adjust.AchieveReportFragment;
import com.cyrotor.cces.mobile.adjust.SalesRecordFragment;
import com.cyrotor.cces.mobile.referral.CommissionListFragment;
import com.cyrotor.cces.mobile.referral.CustomerBookingFragment;
import com.cyrotor.cces.mobile.referral.EstateCheckFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment;
import com.cyrotor.cces.mobile.referral.ReserveCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReserveListFragment;
import com.cyrotor.cces.mobile.referral.CustomerListFragment;
import com.cyrotor.cces.mobile.referral.ReferralConfirmFragment;
import com.cyrotor.cces.mobile.referral.SameClassCustomerFragment;
import com.cyrotor.cces.mobile.referral.PublicCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment2;
import com.cyrotor.cces.mobile.referral.TaskListFragment;
import com.cyrotor.cces.mobile.referral.ReportList;
import com.cyrotor.cces.mobile.referral.HandledWorklistFragment;
import com.cyrotor.cces.mobile.referral.TodoWorklistFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment3;
import com.cyrotor.cces.mobile.referral.CustomerFollowFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment2;
import com.cyrotor.cces.mobile.referral.CustomerPerfectFragment;
import com.cyrotor.cces.mobile.referral.ReferralSelectFragment;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.mobile.AccountAuditListFragment;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.MachineAuthFragment;
import com.cyrotor.cces.mobile.ContractCompleteFragment;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.MessageAct;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.view.MyWebView;

import java.util.HashMap;

public class MainHome_SecondFragment extends MobileBaseFragment {
	/**
	 * Page settings for this instance; the keys read are Url and UrlPrefix. It is never null after
	 * onActivityCreated, which substitutes an empty node.
	 */
	private DataNode dataRecord;
	/**
	 * Maps the Type string carried by menu entries and modetail links to the screen class to open.
	 * It is static and shared by both routing methods, and a type missing from the map makes them
	 * do nothing. Several keys can share one class, as ReferralOut and ReferralIn do.
	 */
	private static final HashMap<String, Class<?>> menuturnClassMap = new HashMap<String, Class<?>>();
	static {
		menuturnClassMap.put("ProjectCustomer", CustomerListFragment.class); // 项目客源
		menuturnClassMap.put("ReferralOut", ReferralListFragment.class); // 转出申请
		menuturnClassMap.put("ReferralIn", ReferralListFragment.class); // 转入受理
		menuturnClassMap.put("FollowList", FollowDetailFragment2.class); // 抄录过程
		menuturnClassMap.put("ReserveList", ReserveListFragment.class); // 定单佣金
		menuturnClassMap.put("ContractAudit", ContractAuditFragment.class); // 销售日报
		menuturnClassMap.put("ReferralAudit", ReferralConfirmFragment.class); // 转介确认
		menuturnClassMap.put("ContractListSearch", SalesRecordFragment.class); // 交易档案
		menuturnClassMap.put("EstateIntroInfoEdit", ReferralListFragment3.class); // 交易档案编辑
		menuturnClassMap.put("ContractCustomerPerfect", ContractCompleteFragment.class); // 交易房客完善
		menuturnClassMap.put("ContractInSystem", PinControlTableFragment.class); // 购销合同录入

		menuturnClassMap.put("SystemMsg", MessageAct.class); // 系统消息
		menuturnClassMap.put("MortgageCalculator", MortgageCalculatorFragment.class); // 按揭计算器

		menuturnClassMap.put("UserWorklistItems", TodoWorklistFragment.class); // 待办工作项

		menuturnClassMap.put("UserWorkListAlready", HandledWorklistFragment.class); // 已办工作项

		menuturnClassMap.put("CustomerReg", ReferralDetailFragment.class); // 创建交易档案

		menuturnClassMap.put("CustomerComplete", CustomerPerfectFragment.class); // 交易信息完善

		menuturnClassMap.put("CustomerReferral", ReferralSelectFragment.class); // 转介交易档案

		menuturnClassMap.put("CustomerReserve", ReserveCustomerFragment.class); // 定收交易档案

		menuturnClassMap.put("CustomerFollow", CustomerFollowFragment.class); // 交易档案抄录预览

		menuturnClassMap.put("Report", ReportList.class); // 报表服务

		menuturnClassMap.put("SameTypeCustomer", SameClassCustomerFragment.class); // 同类客源

		menuturnClassMap.put("SameTypePublicCustomer", PublicCustomerFragment.class); // 同业客源

		menuturnClassMap.put("TaskDetail", ReferralListFragment2.class);// 收点任务
		menuturnClassMap.put("ContractAdjustList", com.cyrotor.cces.mobile.adjust.AdjustRecordFragment.class);// 修改记录
		menuturnClassMap.put("ContractAdjustAuditList", AdjustAuditFragment.class);// 修改审核
		menuturnClassMap.put("MyTask", TaskListFragment.class);// 我的文件
		menuturnClassMap.put("AuthorizationManager", MachineAuthFragment.class);// 交易系统手机授权管理

		menuturnClassMap.put("AccountAudit", AccountAuditListFragment.class);// 财务确认
		menuturnClassMap.put("BookingManage", CustomerBookingFragment.class);// 预约管理
		menuturnClassMap.put("EstateAudit", EstateCheckFragment.class);// 楼盘审核
		menuturnClassMap.put("DevCommissionSearch", CommissionListFragment.class);// 开发佣金查询

		/* ==== 佣金管理 =================================== */
		menuturnClassMap.put("ContractConfirm", AchieveConfirmFragment.class);// 业绩确认
		menuturnClassMap.put("ContractReport", AchieveReportFragment.class);// 业绩申报
		menuturnClassMap.put("ContractAdjustConfirm", com.cyrotor.cces.mobile.adjust.ContractAdjustFragment.class);// 分配确认
		menuturnClassMap.put("ContractAdjustReport", AdjustReportFragment.class);// 分配申报
		menuturnClassMap.put("ContractComplete", com.cyrotor.cces.mobile.adjust.ContractPaperFragment.class);// 复印件管理

		menuturnClassMap.put("MySchedule", WorkflowListFragment.class);// 我的日程

		menuturnClassMap.put("TelSuppliers", SupplierListFragment.class);// 电话供应商

		menuturnClassMap.put("CommissionApply", ReceptionVerifyListFragment.class);// 佣金申请，接待审核
	}

	private MyWebView webview;

	/**
	 * Builds the mobile home page report address from the server web root. Values are appended
	 * without URL encoding, and a null becomes the text null; for example A, k and D give
	 * .../Report/frmMobileHomePage.aspx?WorkType=A&key=k&ReportDimension=D.
	 */
	private String getHomePageReportUrl(String worktype, String key, String ReportDimension) {
		StringBuffer url = new StringBuffer(RemoteApi.getWebUrl() + "/Report/frmMobileHomePage.aspx");

		url.append("?WorkType=").append(worktype);
		url.append("&key=").append(key);
		url.append("&ReportDimension=").append(ReportDimension);
		return url.toString();
	}

	/**
	 * Start address for the web view, passed through WebServiceClient.asUrl before loading.
	 */
	private String getUrl() {
		String result = dataRecord.getRawValue("Url");
		return WebServiceClient.asUrl(result);
	}

	/**
	 * Prefix that trunurl links are resolved against and that child fragments opened from links
	 * inherit.
	 */
	private String getUrlPrefix() {
		return dataRecord.getRawValue("UrlPrefix");
	}

	private void initViews() {

		// The title starts blank; onReceivedTitle fills it with the page's own title once that
		// arrives.
		this.setTitle("");
		this.setTitleLeftBtn("返回");
		this.setTitleRightBtn("刷新");

		webview = (MyWebView) this.findViewById(R.id.mywebview);

		// Exposes getString to page script as "mo". It is registered before refreshDatas loads the
		// page, because the web view only injects such objects into pages loaded afterwards.
		// Script calls arrive off the UI thread, so the navigation is posted with runOnUiThread.
		webview.getWebView().addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void getString(final String action, final String tagStr, final String dataStr) {
				if ("commonurl".equals(action)) {
					runOnUiThread(new Runnable() {
						public void run() {
							DataNode dataNode = new DataNode();
							bundle.putData("_Cache", dataNode);
							dataNode.putValue("Url", tagStr);
							dataNode.putValue("UrlPrefix", dataStr);
							toFragment(MainHome_SecondFragment.class, dataNode);
						}
					});
				}
			}
		}, "mo");

		// With caching off, the first load and every refresh fetch the page from the server.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
		refreshDatas();

		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			// Every URL is consumed here by returning true: custom schemes are routed inside the
			// app and anything else is loaded into this same web view.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					// trunurl://Temp/a_111_111.aspx?a=3&b=5
					String scheme = "trunurl://";
					if (url.startsWith(scheme)) {
						url = url.substring(scheme.length());
						url = getUrlPrefix() + url;
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);
						dataNode.putValue("UrlPrefix", getUrlPrefix());
						dataNode.putValue("Url", url);
						toFragment(MainHome_SecondFragment.class, dataNode);
						return true;
					}// modetail://Type/ProjectCustomer/EstateName/%e4%b8%87%e6%a0%bc/CustomerID/00000000-0000-0000-0000-000000000000/EstateID/00000000-0000-0000-0000-000000000000
					scheme = "commonurl://";
					if (url.startsWith(scheme)) {
						url = url.substring(scheme.length());
						url = url == null ? "" : url;
						if (url.startsWith("http//") || url.startsWith("https//")) {
							url = url.replace("//", "://");
						}
						// escape for the quoted JavaScript string literal
						url = url.replace("\\", "\\\\").replace("'", "\\'");
						// The page's GetPrefix() supplies the prefix; the page script then calls
						// mo.getString, which opens the new fragment through the interface
						// registered above.
						webview.executeJavascript("mo.getString('commonurl', '" + url + "',GetPrefix())");
						return true;
					}

					scheme = "modetail://";
					if (url.startsWith(scheme)) {
						url = url.substring(scheme.length());
						// The path has the form Type/<type>/key/value/...; for example
						// Type/ProjectCustomer/EstateName/X/CustomerID/Y yields EstateName=X and
						// CustomerID=Y and routes to ProjectCustomer. Values are stored as they
						// appear in the path, without URL decoding.
						String[] arr = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							// Pairs start at index 2. With an odd count the last key has no value,
							// so arr[i + 1] throws; the exception is caught and the earlier pairs
							// are kept.
							for (int i = 2, len = arr.length; i < len; i += 2) {
								dataNode.putValue(arr[i], arr[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A link that does not start with Type, or has no type segment, shows an
						// error toast and is still consumed.
						if ("Type".equals(arr[0]) && arr.length > 1) {
							url = arr[1];
							toModetailClass(MainHome_SecondFragment.this, url, dataNode);
							return true;
						}
						DialogUtils.showToast(context, "跳转有误");
						return true;
					}

					scheme = "external://";
					if (url.startsWith(scheme)) {
						url = url.substring(scheme.length());
						String[] arr = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, len = arr.length; i < len; i += 2) {
								dataNode.putValue(arr[i], arr[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if ("Type".equals(arr[0]) && arr.length > 1) {
							// Only CallCenterReport is handled; its WorkType, key and
							// ReportDimension pairs feed toWorkReport.
							if ("CallCenterReport".equals(arr[1])) {
								toWorkReport(dataNode);
								return true;
							}
							DialogUtils.showToast(context, "跳转有误");
							return true;
						}
						DialogUtils.showToast(context, "跳转有误");
						return true;
					}

				}
				// Plain http(s) links and any other scheme stay inside this web view.
				view.loadUrl(url);
				return true;
			}
		});

		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Releases the page's alert at once so its script carries on, then shows the
				// message as a native dialog.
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

	/**
	 * Reloads the start address, not the page currently shown; it runs on first setup and from the
	 * refresh button.
	 */
	private void refreshDatas() {
		webview.loadUrl(getUrl());
	}

	/**
	 * Opens the screen for a menu entry type. EstateID, if present, moves into App.estateID and is
	 * removed from the data before the lookup, even for unknown types. SystemMsg opens the
	 * conversation list activity instead of its mapped class, ReferralAudit defaults Status to 0
	 * when absent, and other types pass the data with a null mode.
	 */
	public static final void toMenuturnClass(MobileBaseFragment from_, String type, DataNode cacheDN) {
		if (!cacheDN.isEmpty("EstateID")) {
			App.estateID = cacheDN.getRawValue("EstateID");
			cacheDN.removeValue("EstateID");
		}
		Class<?> mClass = menuturnClassMap.get(type);
		if (mClass != null) {
			if ("SystemMsg".equals(type)) {
				IntentUtils.startActivity(from_.context, RongIMConversationListAct.class);
			} else if ("ReferralAudit".equals(type)) {
				if (cacheDN.isEmpty("Status")) {
					cacheDN.putValue("Status", "0");
				}
				from_.toFragment2(mClass, cacheDN, null);
			} else {
				from_.toFragment2(mClass, cacheDN, null);
			}
		}
	}

	/**
	 * Routes modetail links like toMenuturnClass, but with its own per-type modes. ProjectCustomer
	 * opens with mode 1 under the new menu; otherwise its data goes to the main activity as _Data2
	 * with a null _CurType2. ReferralOut and ReferralIn share ReferralListFragment and are told
	 * apart by modes 1 and 2.
	 */
	public static final void toModetailClass(MobileBaseFragment from_, String type, DataNode cacheDN) {
		if (!cacheDN.isEmpty("EstateID")) {
			App.estateID = cacheDN.getRawValue("EstateID");
			cacheDN.removeValue("EstateID");
		}
		Class<?> mClass = menuturnClassMap.get(type);
		if (mClass != null) {
			if ("SystemMsg".equals(type)) {
				IntentUtils.startActivity(from_.context, RongIMConversationListAct.class);
			} else if ("ProjectCustomer".equals(type)) {
				if (MenuOptions.isNewMenu()) {
					from_.toFragment2(mClass, cacheDN, "1");
				} else {
					DataHolder dataHolder = new DataHolder();
					dataHolder.putBackupString("_CurType2", (String) null);
					dataHolder.putBackup("_Data2", cacheDN);
					from_.getMainBaseAct().onLoadData(dataHolder);
				}
			} else if ("ReferralOut".equals(type)) {
				// 转出申请：申请人作为受理人传入
				if (cacheDN.containsKey("ApplyEmpID")) {
					cacheDN.putValue("AcceptEmpID", cacheDN.getRawValue("ApplyEmpID"));
					// After removal the employee appears only under AcceptEmpID in the data handed
					// on.
					cacheDN.removeValue("ApplyEmpID");
				}
				from_.toFragment2(mClass, cacheDN, "1");
			} else if ("ReferralIn".equals(type)) {
				from_.toFragment2(mClass, cacheDN, "2");
			} else {
				from_.toFragment2(mClass, cacheDN, null);
			}
		}
	}

	private void toWorkReport(DataNode cacheDN) {
		String worktype = cacheDN.getRawValue("WorkType");
		String key = cacheDN.getRawValue("key");
		String ReportDimension = cacheDN.getRawValue("ReportDimension");
		String url;

		url = getHomePageReportUrl(worktype, key, ReportDimension);
		to(WebBrowserFragment.class, WebBrowserFragment.newInstance(null, 0, WebBrowserFragment.newDataRecord("", url, null)));
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);

		// The empty-node fallback keeps getUrl and getUrlPrefix from failing when no data was
		// passed.
		dataRecord = this.bundle.getBackup().getChild("_Data");
		if (dataRecord == null) {
			dataRecord = new DataNode();
		}

		// Setup and the first page load happen only when ifCreateView returns true.
		if (ifCreateView()) {
			initViews();
		}
	}

	@Override
	public void onClick(View from) {
		int id = from.getId();
		// The left title button goes back; titlebar_btn_other reloads the start URL.
		switch (id) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			refreshDatas();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// The layout must contain R.id.mywebview, which initViews looks up and casts to MyWebView.
		return inflater.inflate(R.layout.home_web_view, null);
	}

}
