package com.cyrotor.cces.mobile.notmix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.RemoteApi;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.bagencyold.old.task.SupplierListFragment;
import com.cyrotor.bagencyold.old.task.WorkflowListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.MessageAct;
import com.cyrotor.cces.mobile.AccountAuditListFragment;
import com.cyrotor.cces.mobile.MyCustomerFragment;
import com.cyrotor.cces.mobile.ContractCompleteFragment;
import com.cyrotor.cces.mobile.MachineAuthFragment;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.adjust.AdjustAuditFragment;
import com.cyrotor.cces.mobile.adjust.AdjustRecordFragment;
import com.cyrotor.cces.mobile.adjust.AdjustReportFragment;
import com.cyrotor.cces.mobile.adjust.ContractAdjustFragment;
import com.cyrotor.cces.mobile.adjust.ContractAuditFragment;
import com.cyrotor.cces.mobile.adjust.ContractPaperFragment;
import com.cyrotor.cces.mobile.adjust.ContractPaperFragment;
import com.cyrotor.cces.mobile.adjust.SalesRecordFragment;
import com.cyrotor.cces.mobile.adjust.AchieveReportFragment;
import com.cyrotor.cces.mobile.adjust.ReceptionVerifyListFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment;
import com.cyrotor.cces.mobile.referral.ReserveCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReserveRecordFragment;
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
import com.cyrotor.cces.mobile.referral.CustomerBookingFragment;
import com.cyrotor.cces.mobile.referral.CustomerFollowFragment;
import com.cyrotor.cces.mobile.referral.FollowRecordFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment2;
import com.cyrotor.cces.mobile.referral.CustomerPerfectFragment;
import com.cyrotor.cces.mobile.referral.ReferralSelectFragment;
import com.cyrotor.cces.mobile.referral.ReferralRecordFragment;
import com.cyrotor.cces.mobile.referral.EstateCheckFragment;
import com.cyrotor.cces.mobile.referral.CommissionListFragment;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.attention.WebViewFragment;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 新版主页和菜单里 【网站页面】
 * 
 */
public class MainNewHome_WebFragment extends MobileBaseFragment {
	private MyWebView webview;
	/**
	 * Read from the backup under _Data in onActivityCreated; holds Url, UrlPrefix and the optional
	 * _RefreshJS script.
	 */
	private DataNode dataRecord;

	/**
	 * Script run instead of a full reload once the page has finished loading; when empty, every
	 * refresh reloads the URL.
	 */
	private String refreshJS;
	/**
	 * Set false by onPageStarted and true by onPageFinished, so refreshDatas only runs refreshJS
	 * against a fully loaded page.
	 */
	private boolean isLoadFinish;
	/**
	 * Must be set before onCreateView runs, since that is where it decides whether the layout gets
	 * wrapped in a NestedScrollView.
	 */
	private boolean hasNestedScrollView;

	public MainNewHome_WebFragment() {
		super();
	}

	public MainNewHome_WebFragment(DataHolder holder) {
		super(holder);
	}

	/**
	 * Builds the work-report address by plain concatenation, without encoding. For WorkType=A,
	 * key=k and ReportDimension=D it gives the web root plus
	 * /Report/frmMobileHomePage.aspx?WorkType=A&key=k&ReportDimension=D; a null argument becomes
	 * the text null.
	 */
	private String getHomePageReportUrl(String WorkType, String key,
			String ReportDimension) {
		String homepageUrl = RemoteApi.getWebUrl()
				+ "/Report/frmMobileHomePage.aspx";
		homepageUrl += "?WorkType=" + WorkType;
		homepageUrl += "&key=" + key;
		homepageUrl += "&ReportDimension=" + ReportDimension;
		return homepageUrl;
	}

	/**
	 * Resolves the stored Url through WebServiceClient.asUrl; dataRecord must already be set, so
	 * this is only usable after onActivityCreated.
	 */
	private String getUrl() {
		String url = dataRecord.getRawValue("Url");
		return WebServiceClient.asUrl(url);
	}

	private String getUrlPrefix() {
		return dataRecord.getRawValue("UrlPrefix");
	}

	/**
	 * Quotes a string for use inside JavaScript source. Letters, digits and the listed URL
	 * punctuation pass through unchanged; every other char becomes a backslash-u escape with four
	 * hex digits, so a quote or backslash in the URL cannot close the literal early. For example a
	 * space turns into backslash-u0020, and the result is wrapped in single quotes.
	 */
	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || ":/.?=&-_%#~+,;@".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Wires the web view in a fixed order: the mo script bridge, no-cache mode, the link-routing
	 * client, the alert and title client, and then the first load through refreshDatas, so that
	 * first page loads with all handlers in place.
	 */
	private void initViews() {
		webview = (MyWebView) findViewById(R.id.mywebview);
		webview.getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void getString(String target, String url, String prefix) {
				if ("commonurl".equals(target)) {// 直接使用webview网页页面（commonurl://）
					// Bridge methods are invoked off the UI thread, so the navigation is posted
					// back to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Opens a new instance of this fragment with the url and prefix
							// supplied by the page, keeping the node in this fragment's bundle
							// under _Cache as the other branches do.
							DataNode dataNode = new DataNode();
							bundle.putData("_Cache", dataNode);

							dataNode.putValue("Url", url);
							dataNode.putValue("UrlPrefix", prefix);
							toFragment(MainNewHome_WebFragment.class, dataNode);
						}
					});
				}
			}
		}, "mo");

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				isLoadFinish = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				isLoadFinish = true;
			}

			// Routes every link. The schemes below are handled natively and return true; any other
			// URL is loaded into this same view.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
				if (rawUrl != null) {
					String scheme = "";
					if (rawUrl.startsWith(scheme = "activemsg://")) {// 活动
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);

						String url = rawUrl.substring(scheme.length());
						if (url == null) {
							url = "";
						}
						if (url.startsWith("http//")
								|| url.startsWith("https//")) {
							url = url.replace("//", "://");
						}
						dataNode.putValue("ActiveUrl", url);
						to(WebViewFragment.class, WebViewFragment.newInstance(dataNode));
						return true;
					} else if (rawUrl.startsWith(scheme = "trunurl://")) {// 加上前缀后在新页面打开（trunurl://）
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);

						String url = rawUrl.substring(scheme.length());
						String codeUrl = getUrlPrefix() + url;
						dataNode.putValue("UrlPrefix", getUrlPrefix());
						dataNode.putValue("Url", codeUrl);
						toFragment(MainNewHome_WebFragment.class, dataNode);
						return true;
					} else if (rawUrl.startsWith(scheme = "commonurl://")) {// 直接使用webview网页页面（commonurl://）
						String url = rawUrl.substring(scheme.length());
						if (url == null) {
							url = "";
						}
						if (url.startsWith("http//")
								|| url.startsWith("https//")) {
							url = url.replace("//", "://");
						}

						// toJsStringLiteral turns the URL into a single quoted argument; the call
						// depends on the loaded page defining GetPrefix.
						String javaScriptUrl = "mo.getString('commonurl', "
								+ toJsStringLiteral(url) + "," + "GetPrefix())";
						MainNewHome_WebFragment.this.webview.executeJavascript(javaScriptUrl);
						return true;
					} else if (rawUrl.startsWith(scheme = "modetail://")) {
						String url = rawUrl.substring(scheme.length());
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							// Pairs start at index 2. With an odd part count the last key has no
							// value, so the read past the end throws; the exception is caught and
							// the pairs before it are kept.
							for (int i = 2, count = params.length; i < count; i += 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A path that does not start with Type/<type> shows an error toast instead
						// of navigating.
						if ("Type".equals(params[0]) && params.length > 1) {
							String typeString = params[1];
							toModetailClass(MainNewHome_WebFragment.this,
									typeString, dataNode);
						} else {
							DialogUtils.showToast(MainNewHome_WebFragment.this.context, "跳转有误");
						}
						return true;
					} else if (rawUrl.startsWith(scheme = "external://")) {
						String url = rawUrl.substring(scheme.length());
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, count = params.length; i < count; i += 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ("Type".equals(params[0]) && params.length > 1) {
							String typeString = params[1];
							if ("CallCenterReport".equals(typeString)) {
								toWorkReport(dataNode);
							} else {
								DialogUtils.showToast(MainNewHome_WebFragment.this.context, "跳转有误");
							}
						} else {
							DialogUtils.showToast(MainNewHome_WebFragment.this.context, "跳转有误");
						}
						return true;
					} else if (rawUrl.startsWith(scheme = "menuturn://")) {
						String url = rawUrl.substring(scheme.length());
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, count = params.length; i < count; i += 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ("Type".equals(params[0]) && params.length > 1) {
							String typeString = params[1];
							toMenuturnClass(MainNewHome_WebFragment.this,
									typeString, dataNode);
						} else {
							DialogUtils.showToast(MainNewHome_WebFragment.this.context, "跳转有误");
						}
						return true;
					} else if (rawUrl.startsWith(scheme = "intelligence://")) {// 系统智能页面
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);

						String url = rawUrl.substring(scheme.length());
						String southUrl = App.roleItem
								.getValue("SouthReportPrefix");
						dataNode.putValue("Url", southUrl + url);
						toFragment(MainHome_JQPageFragment.class, dataNode);
						return true;
					}
				}
				// Plain links stay inside this web view.
				view.loadUrl(rawUrl);
				return true;
			}
		});

		webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// The alert is confirmed at once so the page script continues, and the message is
				// shown in a native dialog.
				result.confirm();
				DialogUtils.showAlert(MainNewHome_WebFragment.this.context, message, null);
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Page titles reach the titlebar only when it is shown.
				if (!hiddenTitlebar) {
					setTitle(title);
				}
			}
		});
		webview.setCanMove(false);
		webview.setShowProgress(true);
		refreshDatas();
	}

	/**
	 * Builds an embedded instance. The URL and prefix go into the backup under _Data, where
	 * onActivityCreated reads them, and the titlebar is hidden.
	 */
	public static MainNewHome_WebFragment newInstance(MobileBaseFragment fragment,
			String url, String urlPrefix) {
		DataNode dataNode = new DataNode();
		dataNode.putValue("UrlPrefix", urlPrefix);
		dataNode.putValue("Url", url);
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", dataNode);
		MainNewHome_WebFragment newFragment = new MainNewHome_WebFragment(holder);
		newFragment.setHiddenTitlebar(true);
		newFragment.setMainBaseAct(fragment.getMainBaseAct());
		return newFragment;
	}

	private static final HashMap<String, Class<?>> menuturnClassMap;
	static {
		menuturnClassMap = new HashMap<String, Class<?>>();
        menuturnClassMap.put("ProjectCustomer", CustomerListFragment.class);//——我的楼盘（按楼盘显示客户)
        menuturnClassMap.put("ReferralOut", ReferralListFragment.class);//——发出转介
        menuturnClassMap.put("ReferralIn", ReferralListFragment.class);//——收到转介
        menuturnClassMap.put("FollowList", FollowDetailFragment2.class);//——客户服务
        menuturnClassMap.put("ReserveList", ReserveListFragment.class);//——预约服务确认
        menuturnClassMap.put("ContractAudit", ContractAuditFragment.class);//——成交审核
        menuturnClassMap.put("ReferralAudit", ReferralConfirmFragment.class);//——转介审核
        menuturnClassMap.put("ContractListSearch", SalesRecordFragment.class);//——成交记录
        menuturnClassMap.put("EstateIntroInfoEdit", ReferralListFragment3.class);//——维护楼盘信息
        menuturnClassMap.put("ContractCustomerPerfect", ContractCompleteFragment.class);//——待完善认购客户信息
        menuturnClassMap.put("ContractInSystem", PinControlTableFragment.class);//——录入认购
        menuturnClassMap.put("SystemMsg",MessageAct.class); //——消息提醒
        menuturnClassMap.put("MortgageCalculator", MortgageCalculatorFragment.class);//——按揭计算器
        menuturnClassMap.put("UserWorklistItems", TodoWorklistFragment.class);//待处理
        menuturnClassMap.put("UserWorkListAlready", HandledWorklistFragment.class);//已处理
        menuturnClassMap.put("CustomerReg", ReferralDetailFragment.class);//注册
        menuturnClassMap.put("CustomerComplete", CustomerPerfectFragment.class);//完善客户信息
        menuturnClassMap.put("CustomerReferral", ReferralSelectFragment.class);//转介
        menuturnClassMap.put("CustomerReserve", ReserveCustomerFragment.class);//预约
        menuturnClassMap.put("CustomerFollow", CustomerFollowFragment.class);//客户跟进
        menuturnClassMap.put("Report", ReportList.class);//统计表
        menuturnClassMap.put("SameTypeCustomer", SameClassCustomerFragment.class);//——同级经纪公司私客
        menuturnClassMap.put("SameTypePublicCustomer", PublicCustomerFragment.class);//——同级经纪公司公客
        menuturnClassMap.put("TaskDetail", ReferralListFragment2.class);//--详情
        menuturnClassMap.put("ContractAdjustList", AdjustRecordFragment.class);//——调业绩记录
        menuturnClassMap.put("ContractAdjustAuditList", AdjustAuditFragment.class);//——调业绩审核
        menuturnClassMap.put("MyTask", TaskListFragment.class);//任务列表
        menuturnClassMap.put("AuthorizationManager", MachineAuthFragment.class);//——机器授权管理
        menuturnClassMap.put("AccountAudit", AccountAuditListFragment.class);//——成交账务审核
        menuturnClassMap.put("BookingManage", CustomerBookingFragment.class);//——预约客户
        menuturnClassMap.put("EstateAudit", EstateCheckFragment.class);//——楼盘审核
        menuturnClassMap.put("DevCommissionSearch", CommissionListFragment.class);//——我的佣金记录
        menuturnClassMap.put("ContractConfirm", ContractPaperFragment.class);//——业绩确认
        menuturnClassMap.put("ContractReport", AchieveReportFragment.class);//——业绩填报
        menuturnClassMap.put("ContractAdjustConfirm", ContractAdjustFragment.class);//——成交调整确定
        menuturnClassMap.put("ContractAdjustReport", AdjustReportFragment.class);//——成交调整申请
        menuturnClassMap.put("ContractComplete", ContractPaperFragment.class);
        menuturnClassMap.put("MySchedule", WorkflowListFragment.class);//——我的日程
        menuturnClassMap.put("TelSuppliers", SupplierListFragment.class);//——通讯录（供应商电话黄页）
        menuturnClassMap.put("CommissionApply", ReceptionVerifyListFragment.class);
        menuturnClassMap.put("MyReferralOut", ReferralRecordFragment.class);//-发出转介
        menuturnClassMap.put("MyReferralIn", ReferralRecordFragment.class);//-收到转介
        menuturnClassMap.put("MyCustomer", MyCustomerFragment.class);
        menuturnClassMap.put("MyFollowList", FollowRecordFragment.class); //——客户服务
        menuturnClassMap.put("MyReserveList", ReserveRecordFragment.class); //——预约服务记录
        
	}

	/**
	 * 菜单跳转二级菜单 fragment
	 * 
	 * @param typeString
	 * @param dataNode
	 */
	public static final void toMenuturnClass(MobileBaseFragment fragment,
			String typeString, DataNode dataNode) {
		// EstateID is moved into the global App.estateID instead of being passed on; the agent
		// lookup in toSelectAgentInfo reads it from there.
		if (!dataNode.isEmpty("EstateID")) {
			App.estateID = dataNode.getRawValue("EstateID");
			dataNode.removeValue("EstateID");
		}
		// Types not in the map are dropped with no feedback. For CustomerReg and SystemMsg the map
		// only serves as a membership check, and a different screen is opened.
		Class<?> cls = menuturnClassMap.get(typeString);
		if (cls != null) {
			if ("CustomerReg".equals(typeString)) {
				toSelectAgentInfo(fragment);
			} else if ("SystemMsg".equals(typeString)) {//消息
				IntentUtils.startActivity(fragment.context, RongIMConversationListAct.class);
			} else if ("ReferralAudit".equals(typeString)) {//转介审核
				// Referral audit opens with Status 0 unless the link supplied a status.
				if (dataNode.isEmpty("Status")) {
					dataNode.putValue("Status", "0");
				}
				fragment.toFragment2(cls, dataNode, null);
			} else {
				fragment.toFragment2(cls, dataNode, null);
			}
		}
	}
	
	/**
	 * When agents are hidden, this goes straight to the customer form with an empty agent node.
	 * Otherwise it lists the agents for the current estate and opens the form with the one the
	 * user picks.
	 */
	private static void toSelectAgentInfo(final MobileBaseFragment fragment) {
		if (MenuOptions.isAgentShown()==false) {
			//隐藏代理选择
			toAddCustomer(fragment, new DataNode());
			return;
		}
		PullSearchListMenu draneRen = new PullSearchListMenu(
				fragment.context,
				fragment.getMainBaseAct().getContentLayout(),
				new PullSearchListMenu.SearchCallback() {
					@Override
					public boolean showSearchBar() {
						return false;
					}

					@Override
					public String getShowStr(DataNode dataNode) {
						return dataNode.getRawValue("MoAgentTitle");
					}

					@Override
					public String getTitleStr() {
						return "请选择代理";
					}

					@Override
					public List<DataNode> onPostExecute(Context context,
							ApiResult result) {
						// A reply without Obj.rows yields null instead of an error.
						List<DataNode> children = null;
						try {
							DataNode data = result.getData();
							children = data.getChild("Obj")
									.getChildren("rows");
						} catch (Exception e) {
						}
						return children;
					}

					@Override
					public ApiResult doInBackground(HttpTask task,
							String searchStr) {
						// The agent query is scoped to App.estateID, so any EstateID from the link
						// must already have been stored by toMenuturnClass.
						DataNode dataNode = new DataNode();
						dataNode.putValue("EstateID", App.estateID);
						Result result = App.sessionManager
								.getAgentInfo(dataNode.toJsonString(),
										App.buildUserParams());
						ApiResult apiResult = new ApiResult(result.getCode(),
								result.getMessage());
						apiResult.setData(result.getData());
						return apiResult;
					}

					@Override
					public boolean compare(DataNode currentData,
							DataNode targetData) {
						return super.compare(currentData, targetData);
					}

					@Override
					public void success(int index, DataNode dataNode) {
						toAddCustomer(fragment, dataNode);
					}
				});
		draneRen.show();
	}
	
	/**
	 * The same _CanSearch node goes into both the calling fragment's data and the new holder, so
	 * both screens share one object. The chosen agent goes into the new screen's backup under
	 * __Data.
	 */
	private static void toAddCustomer(MobileBaseFragment fragment, DataNode dataNode) {
		DataHolder holder = new DataHolder();
		DataNode canSearch = new DataNode();
		fragment.getMyData().putData("_CanSearch", canSearch);
		holder.putData("_CanSearch", canSearch);
		holder.getBackup().putChild("__Data", dataNode);
		fragment.to(ReferralDetailFragment.class, holder);
	}
	
	/**
	 * Modetail跳转二级菜单 fragment
	 * 
	 * @param typeString
	 * @param dataNode
	 */
	public static final void toModetailClass(MobileBaseFragment fragment,
			String typeString, DataNode dataNode) {
		// As in toMenuturnClass, EstateID moves into App.estateID before routing.
		if (!dataNode.isEmpty("EstateID")) {
			App.estateID = dataNode.getRawValue("EstateID");
			dataNode.removeValue("EstateID");
		}
		Class<?> cls = menuturnClassMap.get(typeString);
		if (cls != null) {
			if ("SystemMsg".equals(typeString)) {//消息
				IntentUtils.startActivity(fragment.context, RongIMConversationListAct.class);
			} else if ("ProjectCustomer".equals(typeString)) {// 楼盘客户
				// With the new menu, the estate customer list opens as a fragment. Otherwise the
				// main activity reloads its own content, with the link data under _Data2.
				if (MenuOptions.isNewMenu()) {
					fragment.toFragment2(cls, dataNode, "1");
				} else {
					DataHolder holder = new DataHolder();
					holder.putBackupString("_CurType2", null);
					holder.putBackup("_Data2", dataNode);
					fragment.getMainBaseAct().onLoadData(holder);
				}
			} else if ("ReferralOut".equals(typeString)) {
				// The link names the employee ApplyEmpID, and the value is renamed before the list
				// opens; for ApplyEmpID=42 the list gets AcceptEmpID=42.
				if (dataNode.containsKey("ApplyEmpID")) {
					dataNode.putValue("AcceptEmpID",
							dataNode.getRawValue("ApplyEmpID"));
					dataNode.removeValue("ApplyEmpID");
				}
				// Both referral types map to the same class, so 1 is passed for outgoing and 2 for
				// incoming.
				fragment.toFragment2(cls, dataNode, "1");
			} else if ("ReferralIn".equals(typeString)) {
				fragment.toFragment2(cls, dataNode, "2");
			} else if ("MyReferralOut".equals(typeString)) {
				if (dataNode.containsKey("ApplyEmpID")) {
					dataNode.putValue("AcceptEmpID",
							dataNode.getRawValue("ApplyEmpID"));
					dataNode.removeValue("ApplyEmpID");
				}
				fragment.toFragment2(cls, dataNode, "1");
			} else if ("MyReferralIn".equals(typeString)) {
				fragment.toFragment2(cls, dataNode, "2");
			} else if ("MyCustomer".equals(typeString)) {
				// MyCustomer is not opened from the map; the main activity reloads with the link
				// data under _Data2.
				DataHolder holder = new DataHolder();
				holder.putBackupString("_CurType2", null);
				holder.putBackup("_Data2", dataNode);
				fragment.getMainBaseAct().onLoadData(holder);
			} else {
				fragment.toFragment2(cls, dataNode, null);
			}
		}
	}

	/**
	 * 跳转到工作报表页面
	 * 
	 * @param record
	 */
	private void toWorkReport(DataNode record) {
		// A missing key yields null, which getHomePageReportUrl writes into the query as the text
		// null.
		String url = getHomePageReportUrl(record.getRawValue("WorkType"),
				record.getRawValue("key"),
				record.getRawValue("ReportDimension"));
		to(WebBrowserFragment.class, WebBrowserFragment.newInstance(null, 0,
				WebBrowserFragment.newDataRecord("", url, null)));
	}

	/**
	 * When true, the titlebar is hidden and page titles are not shown; newInstance sets it.
	 */
	private boolean hiddenTitlebar;

	public void setHasNestedScrollView(boolean hasNestedScrollView) {
		this.hasNestedScrollView = hasNestedScrollView;
	}

	public void setHiddenTitlebar(boolean hiddenTitlebar) {
		this.hiddenTitlebar = hiddenTitlebar;
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		// Falls back to an empty node, stored back under _Data, so getUrl and getUrlPrefix never
		// read from null.
		dataRecord = bundle.getBackup().getChild("_Data");
		if (dataRecord == null) {
			dataRecord = new DataNode();
			bundle.getBackup().putChild("_Data", dataRecord);
		}
		refreshJS = dataRecord.getRawValue("_RefreshJS");
		// Views are wired only when the view was newly created, so returning to a kept view does
		// not reload the page here.
		if (ifCreateView()) {
			initViews();
			
			if (hiddenTitlebar) {
				setTitlebarVisible(false);
			} else {
				setTitle("");
				setTitleLeftBtn("返回");
				setTitleRightBtn("刷新");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_new_home__web, null);
		// The NestedScrollView with fillViewport keeps the page filling the screen while letting
		// it join nested scrolling with its parent.
		if (hasNestedScrollView) {
			FrameLayout parent = new FrameLayout(context);
			NestedScrollView nestedScroll = new NestedScrollView(context);
			nestedScroll.setFillViewport(true);
			nestedScroll.addView(view, ScreenUtil.LayoutParamsHelper
					.frameMatchFill());
			parent.addView(nestedScroll, ScreenUtil.LayoutParamsHelper
					.frameMatchFill());
			view = parent;
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_other://刷新
			refreshDatas();
			break;
		case R.id.titlebar_btn_left:
			back();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On return to an existing view, only pages with a refresh script are refreshed; the
		// others keep their current state.
		if (!ifCreateView() && !CommonUtils.isEmptyString(refreshJS)) {
			refreshDatas();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		dataRecord = bundle.getBackup().getChild("_Data");
	}

	/**
	 * Runs refreshJS only when a script exists and the last page has finished loading. Otherwise,
	 * including while a load is still running, it loads the URL again. Before initViews has set
	 * webview it does nothing.
	 */
	public void refreshDatas() {
		if (webview != null) {
			if (!CommonUtils.isEmptyString(refreshJS) && isLoadFinish) {
				webview.executeJavascript(refreshJS);
			} else {
				webview.loadUrl(getUrl());
			}
		}
	}

	public void onStateChange(int statue) {
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Refreshes when the tab becomes visible; a non-null dataRecord means onActivityCreated has
	 * already run.
	 */
	public void tabOnClick(boolean isVisible) {
		if (isVisible && dataRecord != null) {
			refreshDatas();
		}
	}
}
