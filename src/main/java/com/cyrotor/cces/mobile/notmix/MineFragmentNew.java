/*
 * Builds the "mine" screen: a header with avatar, name and role, a grid of option tiles four to a
 * row, and an optional embedded web page whose custom URL schemes open other screens. The static
 * helpers for WeChat binding, version checks, the default option list, icon lookup and click
 * dispatch take a MobileBaseFragment as a parameter, so they carry no instance state. The instance
 * keeps one shared map, optionDataView, from option rows to their tiles. refreshContents fills
 * that map and the count loaders read it, so the grid must be built before counts are requested,
 * which onActivityCreated does. Login data lives in App.loginInfo and is mirrored into
 * PreferenceScope.System so it persists.
 */
package com.cyrotor.cces.mobile.notmix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagencyold.old.pulldown.ButtonDraneRen;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.bagencyold.old.task.SeatTelListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.async.UpdateService;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.ChangePwdAct;
import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.mobile.MineSettingsFragment;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.account.ChangeMobileAct;
import com.cyrotor.cces.mobile.account.FeedbackAct;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.referral.EstateCheckFragment;
import com.cyrotor.cces.mobile.referral.FollowRecordFragment;
import com.cyrotor.cces.mobile.referral.HandledWorklistFragment;
import com.cyrotor.cces.mobile.referral.ReferralRecordFragment;
import com.cyrotor.cces.mobile.referral.ReserveRecordFragment;
import com.cyrotor.cces.mobile.referral.TaskListFragment;
import com.cyrotor.cces.mobile.referral.TodoWorklistFragment;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.cyrotor.other.attention.MyActivityList;
import com.cyrotor.other.attention.WebViewFragment;
import com.cyrotor.other.centahouse.fragment.AttentionFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.image.ImageCacheUtil;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task2.ImageLoadTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.CircleImageView;
import com.alvafen.views.MyWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineFragmentNew extends MobileBaseFragment {

	/**
	 * Keys used in every option row DataNode. option_count_type doubles as the query passed to
	 * MenuOptions.queryOptionCount, and option_count holds the badge text last loaded for that
	 * row.
	 */
	public static final String option_id = "option_id";
	public static final String option_icon = "option_icon";
	public static final String option_name = "option_name";
	public static final String option_arrow = "option_arrow";
	public static final String option_desc = "option_desc";
	public static final String option_count = "option_count";
	public static final String option_count_type = "option_count_type";

	/* 页面Views */
	private View layoutHeader;
	private LinearLayout layoutOptions, layoutOthers;
	private CircleImageView headerView;

	/**
	 * Type codes passed to refresh(int) after WeChat binding changes or after a newer version is
	 * found in the background check.
	 */
	public static final int refresh_type_weixin = 1000;
	public static final int refresh_type_updateVersion = 1010;
	
	/**
	 * Holds only the tiles whose row has a non-empty option_count_type. refreshContents registers
	 * them, and toLoadOptionData and toRefreshOptionDatas look tiles up by the same row object.
	 */
	private HashMap<DataNode, View> optionDataView = new HashMap<>();
	/**
	 * colWidth is a quarter of the screen width. The badge's left margin is half a column plus
	 * 4dp, so on a 1080px-wide screen that is 135px plus dpToPx(4).
	 */
	@SuppressWarnings({ "deprecation" })
	private final int max_cols = 4, colWidth = ScreenUtil.getScreenWidth() / max_cols, itemSumViewMarginLeft = colWidth / 2 + ScreenUtil.dpToPx(4), itemSumViewMarginTop = ScreenUtil.dpToPx(8);

	/**
	 * Sends either a bind request (auth code, empID, companyPath) or an unbind request (stored
	 * unionid, empID) on a background task with a progress dialog. Success updates the global
	 * login data and the local preferences, then calls fragment.refresh(refresh_type_weixin);
	 * failure lets the Result show its own message.
	 */
	public static void bindingWeixin(final MobileBaseFragment fragment, final boolean binding, String WXResultCode) {
		final DataNode strJson = new DataNode();
		String barTitle;
		if (binding) {
			barTitle = "正在绑定微信中...";
			/* 绑定微信 */
			strJson.putValue("WeiXinCode", WXResultCode);
			strJson.putValue("empID", App.empID);
			strJson.putValue("companyPath", App.companyPath);
		} else {
			barTitle = "正在解除微信绑定...";
			/* 解除微信绑定 */
			strJson.putValue("WeiXinUnionid", App.loginInfo.getValue("WeiXinUnionid"));
			strJson.putValue("empID", App.empID);
		}

		SafeTask task = new SafeTask(fragment.context) {
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					if (binding) {
						// Binding stores unionid and nickname both in memory and in preferences,
						// so the binding state survives a restart.
						App.loginInfo.putValue("WeiXinUnionid", result.getObj().getValue("WeiXinUnionid"));// 设置全局变量WeiXinUnionid
						App.loginInfo.putValue("WeiXinNickname", result.getObj().getValue("WeiXinNickname"));// 设置全局变量WeiXinNickname
						PreferenceScope.System.putString(context, "WXData", App.loginInfo.getValue("WeiXinUnionid"));// 将绑定的数据保存在本地
						PreferenceScope.System.putString(context, "WeiXinNickname", App.loginInfo.getValue("WeiXinNickname"));// 将绑定的数据保存在本地
						DialogUtils.showToast(context, result.getMessage());
					} else {
						// Unbinding always clears the in-memory unionid. The stored values are
						// cleared only when they hold the same unionid as the global value did, so
						// data saved for a different binding is left alone.
						String loginWeinxin = App.loginInfo.getValue("WeiXinUnionid");// 获取全局的WeiXinUnionid
						String local_WeiXinUnionid = PreferenceScope.System.getString(context, "WXData");
						App.loginInfo.putValue("WeiXinUnionid", (String) null);// 将全局WeiXinUnionid设置为null;
						if (local_WeiXinUnionid.equals(loginWeinxin)) {
							PreferenceScope.System.putString(context, "WXData", "");// 清除本地保存的绑定数据
							PreferenceScope.System.putString(context, "WeiXinNickname", "");// 清除本地保存的绑定数据
						}
						DialogUtils.showToast(context, result.getMessage());
					}
					fragment.refresh(refresh_type_weixin);
				} else {
					result.show(context);
				}
			}
			@Override
			public Result doInBackground(com.cyrotor.cces.data.XmlBuilder... xmlBuilder) {
				// Both branches send the same JSON string and user parameters. Only the service
				// method differs.
				return binding ? App.sessionManager.setAccountBindingWeiXin(strJson.toJsonString(), App.buildUserParams()) : App.sessionManager.setRelieveAccountBindingWeiXin(strJson.toJsonString(), App.buildUserParams());
			}
		};
		task.setProgressDialog(barTitle);
		task.execute();
	}

	/**
	 * With isBackGround true, the check is skipped entirely once "_NewVersion" is stored. It shows
	 * no UI and reports only a found version, via refresh_type_updateVersion. Otherwise it shows
	 * progress and lets the user act on the first returned row.
	 */
	public static void checkVersion(final MobileBaseFragment fragment, final boolean isBackGround) {

		if (isBackGround) {
			if (!CommonUtils.isEmptyString(PreferenceScope.System.getString(fragment.context, "_NewVersion"))) {
				return;
			}
		}

		SafeTask task = new SafeTask(fragment.context) {
			@Override
			public void onPostExecute(Result result) {
				if (isBackGround) {
					if (result.isOk()) {
						List<DataNode> list = result.getRows();
						if (list != null && list.size() > 0) {
							final DataNode record = list.get(0);
							PreferenceScope.System.putString(context, "_NewVersion", record.getValue("Version"));
							fragment.refresh(refresh_type_updateVersion);
						}
					}
				} else {
					if (result.isOk()) {
						List<DataNode> list = result.getRows();
						if (list != null && list.size() > 0) {
							final DataNode record = list.get(0);
							// ForceUpdating "1" gives a dialog with a single button that starts
							// the download and exits the app. Any other value gives a dialog that
							// can be dismissed with a second button.
							boolean isForce = "1".equals(record.getValue("ForceUpdating"));
							String content = record.getValue("Updatecon");
							if (isForce) {
								DialogUtils.showCustomAlert(context, "最新版本：" + record.getValue("Version"), content, "更新", new DialogUtils.ClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										UpdateService.start2(context, record.getValue("UpdateFilePath"));
										fragment.exit();
									}
								});
							} else {
								DialogUtils.showTwoButtonAlert(context, "最新版本：" + record.getValue("Version"), content, "更新", new DialogUtils.ClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										UpdateService.start2(context, record.getValue("UpdateFilePath"));
									}
								}, "下次再说", null);
							}
						}
					} else {
						// Result code "2" gets a titled alert. Any other failure gets a short
						// toast.
						if ("2".equals(result.getCode())) {
							DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
						} else {
							DialogUtils.showToast(context, result.getMessage());
						}
					}
				}
			}
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilder) {
				return App.sessionManager.checkAppVersionNormal();
			}
		};
		// The background check runs without a progress dialog so it does not interrupt the screen.
		if (!isBackGround) {
			task.setProgressDialog("正在检测更新...");
		}
		// The single empty XmlBuilder is not read by doInBackground.
		task.execute(new XmlBuilder[]{new XmlBuilder()});
	}

	/* 处理列表页面 */
	public static List<DataNode> getDefaultList() {
		// Tiles are laid out in the order of this list, four per row. With every flag on and a QR
		// URL present there are 15 rows: four grid rows, the last with 3 tiles and one filler.
		// With every flag off and no QR URL there are 5: two grid rows, the second with 1 tile and
		// 3 fillers.
		List<DataNode> list = new ArrayList<DataNode>();
		list.add(getDefaultRow("关注", "我的关注", "我的关注"));// 我的关注
		if (MenuOptions.isEstateAddEnabled()) {
			list.add(getDefaultRow("动态", "我的动态", "我的动态"));
		}
		list.add(getDefaultRow("红包", "我的红包", "我的红包"));// 我的红包
		list.add(getDefaultRow("积分", "我的积分", "我的积分"));// 我的积分
		// The same customer-add flag gates four separate entries. Each check adds one row, in the
		// order task, follow-up, reserve, referral.
		if (MenuOptions.isCustomerAddEnabled()) {
			list.add(getDefaultRow("任务", "任务", "任务"));
		}
		if (MenuOptions.isCustomerAddEnabled()) {
			list.add(getDefaultRow("跟进", "跟进记录", "跟进记录"));
		}
		if (MenuOptions.isCustomerAddEnabled()) {
			list.add(getDefaultRow("预约", "预约记录", "预约记录"));
		}
		if (MenuOptions.isCustomerAddEnabled()) {
			list.add(getDefaultRow("转介", "转介记录", "转介记录"));
		}
		if (MenuOptions.isWorkflowAuthorized()) {
			list.add(getDefaultRow("经办事项", "经办事项", "经办事项"));
			list.add(getDefaultRow("待办事项", "待办事项", "待办事项"));
		}
		if (MenuOptions.isEstateAuditEnabled()) {
			// This is the only default row that gets a count type, so in the default list only the
			// audit tile shows a badge, with "EstateAudit" as its count query.
			list.add(getDefaultRow("项目审核", "项目审核", "项目审核", "EstateAudit"));
		}

		list.add(getDefaultRow("MO宝下载", "MO宝二维码", "MO宝二维码"));

		// The QR tile appears only when the login data carries a non-empty QR URL, which the click
		// handler later opens.
		if (!CommonUtils.isEmptyString(App.loginInfo.getValue("EmpQRCodeUrl"))) {
			list.add(getDefaultRow("我的嗨新房", "我的二维码", "我的二维码"));
		}

		if (MenuOptions.isCustomerCenterOpen()) {
			list.add(getDefaultRow("坐席号码", "坐席号码", "坐席号码"));
		}

		list.add(getDefaultRow("功能介绍", "功能介绍", "功能介绍"));

		return list;
	}

	/**
	 * name is the tile label, icon is the key into getOptionImage, and id is what
	 * handleOptionClickListener matches on.
	 */
	public static DataNode getDefaultRow(String name, String icon, String id) {
		DataNode row = new DataNode();
		row.putValue(option_name, name);
		row.putValue(option_icon, icon);
		row.putValue(option_id, id);
		return row;
	}

	/**
	 * Same as the three-argument form, but also sets option_count_type, which makes
	 * refreshContents register the tile for a count badge.
	 */
	public static DataNode getDefaultRow(String name, String icon, String id, String uri) {
		DataNode row = new DataNode();
		row.putValue(option_name, name);
		row.putValue(option_icon, icon);
		row.putValue(option_id, id);
		row.putValue(option_count_type, uri);
		return row;
	}

	/* 根据图标名来确定功能图像 */
	public static HashMap<String, Integer> optionIconMap = new HashMap<>();

	/**
	 * The static map is filled on the first call, when it is empty, and reused afterwards. Any
	 * icon key not listed here falls back to the launcher icon.
	 */
	public static int getOptionImage(String name) {
		if (optionIconMap.isEmpty()) {
			optionIconMap.put("我的关注", R.drawable.minenew_btn_wodeguanzhu);
			optionIconMap.put("我的动态", R.drawable.minenew_btn_wodedongtai);
			optionIconMap.put("我的红包", R.drawable.minenew_btn_wodehongbao);
			optionIconMap.put("我的积分", R.drawable.minenew_btn_wodejifen);

			optionIconMap.put("预约记录", R.drawable.minenew_btn_yuyuejilu);
			optionIconMap.put("项目审核", R.drawable.minenew_btn_xiangmushenhe);
			optionIconMap.put("跟进记录", R.drawable.minenew_btn_genjinjilu);
			optionIconMap.put("功能介绍", R.drawable.minenew_btn_gongnengjieshao);
			optionIconMap.put("我的二维码", R.drawable.minenew_btn_my_qrcode);

			optionIconMap.put("MO宝二维码", R.drawable.minenew_btn_mo_qrcode);
			optionIconMap.put("任务", R.drawable.minenew_btn_renwu);
			optionIconMap.put("转介记录", R.drawable.minenew_btn_zhuanjiejilu);
			optionIconMap.put("经办事项", R.drawable.minenew_btn_jingbanshixiang);
			optionIconMap.put("待办事项", R.drawable.minenew_btn_daibanshixiang);

			optionIconMap.put("坐席号码", R.drawable.minenew_btn_zuoxihaoma);

			optionIconMap.put("修改号码", R.drawable.minenew_btn_xiugaizhanghao);
			optionIconMap.put("修改密码", R.drawable.minenew_btn_xiugaimima);
			optionIconMap.put("用户反馈", R.drawable.minenew_btn_yonghufankui);

			optionIconMap.put("绑定微信", R.drawable.minenew_btn_weixinbangding);
			optionIconMap.put("清除缓存", R.drawable.minenew_btn_qingchuhuancun);
			optionIconMap.put("联系我们", R.drawable.minenew_btn_lianxiwomen);
			optionIconMap.put("检测更新", R.drawable.minenew_btn_jiancegengxin);
			optionIconMap.put("注销", R.drawable.minenew_btn_zhuxiao);
		}
		return optionIconMap.containsKey(name) ? optionIconMap.get(name) : R.drawable.ic_launcher;
	}

	/**
	 * Dispatches on option_id, read with getValueOrEmpty, so a row without an id reaches the final
	 * "not ready" toast. It also handles ids that getDefaultList never produces (phone, password,
	 * feedback, WeChat, cache, contact, update, logout, message), so other option lists can reuse
	 * it.
	 */
	public static void handleOptionClickListener(final MobileBaseFragment fragment, final DataNode row) {
		String rowId = row.getValueOrEmpty("option_id");
		if ("我的关注".equals(rowId)) {
			fragment.to(AttentionFragment.class, null);
		} else if ("我的动态".equals(rowId)) {
			fragment.to(MyActivityList.class, null);
		} else if ("我的红包".equals(rowId)) {

			// EmpID is appended with "&", so the configured role URL must already contain a query
			// part for the result to stay a well-formed query.
			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParams(null, App.getRoleValue("MyRedPacketUrl") + "&EmpID=" + App.empID, null));
		} else if ("我的积分".equals(rowId)) {

			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParams(null, App.getRoleValue("MyAccumulatedPointsUrl") + "&EmpID=" + App.empID, null));
		} else if ("预约记录".equals(rowId)) {
			fragment.to(ReserveRecordFragment.class, null);
		} else if ("项目审核".equals(rowId)) {
			fragment.to(EstateCheckFragment.class, null);
		} else if ("跟进记录".equals(rowId)) {
			fragment.to(FollowRecordFragment.class, null);
		} else if ("功能介绍".equals(rowId)) {

			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParamsWithMode("功能介绍", "http://api.company.example/MO_gongnengjieshao/AppEdition.htm", null, "1"));
		} else if ("我的二维码".equals(rowId)) {

			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParams("我的二维码", App.loginInfo.getValueOrEmpty("EmpQRCodeUrl"), null));
		} else if ("MO宝二维码".equals(rowId)) {

			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParamsWithMode("MO宝二维码", "http://api.company.example/anzhuang/ad.html", null, "11"));
		} else if ("任务".equals(rowId)) {
			fragment.to(TaskListFragment.class, null);
		} else if ("转介记录".equals(rowId)) {
			fragment.to(ReferralRecordFragment.class, null);
		} else if ("经办事项".equals(rowId)) {
			fragment.to(HandledWorklistFragment.class, null);
		} else if ("待办事项".equals(rowId)) {
			fragment.to(TodoWorklistFragment.class, null);
		} else if ("坐席号码".equals(rowId)) {
			fragment.to(SeatTelListFragment.class, SeatTelListFragment.newInstance(null, 0));
		} else if ("修改号码".equals(rowId)) {
			fragment.to(ChangeMobileAct.class, null);
		} else if ("修改密码".equals(rowId)) {
			fragment.to(ChangePwdAct.class, null);
		} else if ("用户反馈".equals(rowId)) {
			fragment.to(FeedbackAct.class, null);
		} else if ("绑定微信".equals(rowId)) {
			// Acts as a toggle. When bound, it confirms and then unbinds. When not bound, it asks
			// WeChat for authorisation. The returned code arrives in WXEntryActivity.authCode and
			// is consumed in onResume.
			if (isBindingWeixin()) {
				DialogUtils.showConfirm(fragment.context, "是否解除微信绑定？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bindingWeixin(fragment, false, null);
					}
				}, null);
			} else {
				ShareUtils.requestWeixinAuth(fragment.context);
			}
		} else if ("清除缓存".equals(rowId)) {
			DialogUtils.showConfirm(fragment.context, "是否清除缓存", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears all of App.localCache only after the user confirms.
					App.localCache.clearAll();
					DialogUtils.showToast(fragment.context, "已经清除缓存了！");
				}
			}, null);
		} else if ("联系我们".equals(rowId)) {

			fragment.toFragment(MyWebFragment.class, MyWebAct.buildParamsWithMode("联系我们", App.loginInfo.getValue("ContactUsMobileUrl"), null, "1"));
		} else if ("检测更新".equals(rowId)) {
			checkVersion(fragment, false);
		} else if ("注销".equals(rowId)) {
			DialogUtils.showConfirmWithTitle(fragment.context, "提示", "是否退出？", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the login screen first, then exits.
					fragment.toAct(LoginAct.class, null);
					fragment.exit();
				}
			}, null);
		} else if ("消息".equals(rowId)) {

			ActivityStarter.start(fragment.context, RongIMConversationListAct.class);
		} else {
			DialogUtils.showToast(fragment.context, "功能正在完善中...");
		}
	}

	/**
	 * Domain prefix read from preferences and put in front of relative page paths in the embedded
	 * web view.
	 */
	private String getUrlPrefix() {
		return PreferenceScope.System.getString(context, "WebDomainName");
	}

	/* 功能方法 */
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle contents) {
		// Inflated without a parent, so the layout's root layout parameters are not applied here.
		return inflater.inflate(R.layout.minenew, null);
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		// initViews must run before refreshContents, which uses layoutOptions, layoutOthers and
		// the header views. toLoadOptionData runs after both so the tile map is already filled.
		// When the guard skips rendering, it only reloads whatever the map already holds.
		if (ifCreateView()) {
			initViews();
			refreshContents();
		}

		/* 检测版本信息 */
		checkVersion(this, true);

		/* 更新统计数据 */
		toLoadOptionData();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The WeChat auth code is consumed exactly once: it is nulled after use so later resumes
		// do not bind again. The header is reloaded on every resume so a new avatar shows up.
		if (!CommonUtils.isEmptyString(WXEntryActivity.authCode)) {
			bindingWeixin(this, true, WXEntryActivity.authCode);
			WXEntryActivity.authCode = null;
		}
		loadHearder();
	}

	@Override
	public void refresh(int type) {
		// A WeChat refresh is absorbed here and does not rerender. Every other type goes to the
		// superclass.
		if (type == refresh_type_weixin) {

		} else {
			super.refresh(type);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inner_btn_setting:
			toFragment(MineSettingsFragment.class, new DataNode());
			break;
		case R.id.inner_btn_msg:

			ActivityStarter.start(context, RongIMConversationListAct.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Counts as bound whenever the login data has a non-empty unionid.
	 */
	public static boolean isBindingWeixin() {
		return !App.loginInfo.isEmpty("WeiXinUnionid");
	}

	/**
	 * Requests a 128x128 variant of the avatar URL and derives the cache key from it. Before the
	 * view is measured (width 0), only the local cache is tried. After measuring, the network is
	 * allowed and the decoded size is capped at the view's size.
	 */
	private void loadHearder() {
		String headerUrl = App.appendImageSize(App.loginInfo.getValueOrEmpty("HeadPicUrl"), 128, 128, true);

		String cacheName = ImageCacheUtil.getCacheKey(headerUrl);

		/* 加载头像 */
		ImageLoadTask task = new ImageLoadTask(context);
		task.setListener(new ImageLoadTask.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap) {
				// The border is added only once a bitmap arrives. initViews sets it to 0, so the
				// placeholder has no border.
				if (bitmap != null) {
					headerView.setBorderWidth(ScreenUtil.dpToPx(2));
					headerView.setImageBitmap(bitmap);
				}
			}
		});
		if (headerView.getWidth() > 0) {
			task.setMaxWidth(headerView.getWidth());
			task.setMaxHeight(headerView.getHeight());
			task.setLocalOnly(false);
		} else {
			task.setLocalOnly(true);
		}
		task.execute(headerUrl, cacheName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes pair with startToGetPhoto. 2001 (gallery) and 2002 (camera file) both go
		// to a square crop of dpToPx(128) that returns as 901, and 901 uploads the cropped file.
		if (resultCode == Activity.RESULT_OK) {
			int fileLen = ScreenUtil.dpToPx(128);
			switch (requestCode) {
			case 2001:
				/* 选择图片 */
				ActivityStarter.cropImage(getMainBaseAct(), data.getData(), fileLen, fileLen, 901, ImageFileUtil.getCropFile());
				break;
			case 901:
				/* 裁剪图片 */
				saveHeader();
				break;
			case 2002:
				// The camera result is read from the file passed to takePhoto, not from the
				// returned intent.
				ActivityStarter.cropImage(getMainBaseAct(), Uri.fromFile(ImageFileUtil.getCameraFile()), fileLen, fileLen, 901, ImageFileUtil.getCropFile());
				break;

			default:
				break;
			}
		}
		// The superclass receives every result, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveHeader() {
		// Uploads the cropped file under a fresh UUID key to the URL held in UploadImageUrl. On
		// success, the returned "Pic" value becomes the new avatar URL, which is saved to
		// preferences, pushed to RongIMHelper and then reloaded into the header.
		SafeTask task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilder) {
				WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
				HashMap<String, File> fileMap = new HashMap<String, File>();
				fileMap.put(App.newUuid(), ImageFileUtil.getCropFile());

				String serviceAddress = App.loginInfo.getValueOrEmpty("UploadImageUrl");

				DataNode strJson = new DataNode();
				strJson.putValue("empID", App.empID);
				return App.sessionManager.saveContractInfo(serviceAddress, strJson.toJsonString(), App.buildUserParams(), "", fileMap, options);
			}
			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					DialogUtils.showToast(context, result.getMessage());

					App.loginInfo.putValue("HeadPicUrl", result.getObj().getValueOrEmpty("Pic"));// 设置全局变量HeadPicUrl

					PreferenceScope.System.putString(context, "HeadPicUrl", App.loginInfo.getValueOrEmpty("HeadPicUrl"));// 将头像地址保存在本地
					RongIMHelper.saveUserInfoNoHead(App.empID, App.empName, App.loginInfo.getValueOrEmpty("HeadPicUrl"));// 保存融云信息
					loadHearder();// 刷新头像
				} else {
					result.show(context);
				}
			}
		};

		task.setProgressDialog("正在上传中...");
		task.execute();
	}

	private void initViews() {
		// Finds the header and the two content containers, and wires the avatar and the settings
		// and message buttons. The two buttons are routed through onClick(View).
		layoutHeader = findViewById(R.id.layout_header);
		layoutOptions = (LinearLayout) findViewById(R.id.layout_options);
		layoutOthers = (LinearLayout) findViewById(R.id.layout_others);

		/* 顶部 */
		headerView = (CircleImageView) layoutHeader.findViewById(R.id.inner_header);
		headerView.setBorderWidth(0);
		TextView tvEmpName = (TextView) layoutHeader.findViewById(R.id.inner_empname);
		tvEmpName.setText(App.empName);
		TextView tvRoleName = (TextView) layoutHeader.findViewById(R.id.inner_rolename);
		tvRoleName.setText(App.roleName);

		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toFragment(MineSettingsFragment.class, new DataNode());
			}
		});
		layoutHeader.findViewById(R.id.inner_btn_setting).setOnClickListener(this);
		layoutHeader.findViewById(R.id.inner_btn_msg).setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	private void refreshContents() {
		// Options come from the bundle's "options" children. When absent, the default list is
		// stored back into the bundle so later rebuilds reuse the same row objects, whose counts
		// and map keys persist.
		List<DataNode> list = bundle.getData().getChildren("options");
		if (list == null) {
			list = getDefaultList();
			bundle.getData().putChildren("options", list);
		}
		LinearLayout optionsLayout = layoutOptions;
		Context context = this.context;
		// An empty list hides the whole grid.
		if (CommonUtils.isEmptyList(list)) {
			optionsLayout.setVisibility(View.GONE);
		} else {
			optionsLayout.removeAllViews();
			int color = ColorPalette.parseCachedColor("#e5e5e5");
			int maxCols = 4, colIndex = 0;
			LinearLayout rowLayout = null;
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DataNode row = (DataNode) v.getTag();
					handleOptionClickListener(MineFragmentNew.this, row);
				}
			};
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout.LayoutParams rowParams = ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(80));
			LinearLayout.LayoutParams itemParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			LinearLayout.LayoutParams lineParams = ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			int sum = list.size();
			for (int index = 0; index < sum; index++) {
				DataNode row = list.get(index);
				// A new row is started whenever colIndex wraps to 0, and each row is followed by a
				// 1px divider. Rows are 80dp high and tiles share the width by weight 1.
				if (colIndex == 0) {
					rowLayout = new LinearLayout(context);
					optionsLayout.addView(rowLayout, rowParams);

					View line = new View(context);
					line.setBackgroundColor(color);
					optionsLayout.addView(line, lineParams);
				}
				View optionView = inflater.inflate(R.layout.minenew_item__option, null);
				ImageView iv = (ImageView) optionView.findViewById(R.id.item_img);
				TextView tv = (TextView) optionView.findViewById(R.id.item_name);

				iv.setImageResource(getOptionImage(row.getValue(option_icon)));
				tv.setText(row.getValue(option_name));
				TextView tvSum = (TextView) optionView.findViewById(R.id.item_sum);
				// Tiles with a count type get their badge moved to the column's centre plus
				// offset, and are registered for count loading.
				if (!row.isEmpty(option_count_type)) {
					RelativeLayout.LayoutParams tvSumParams = (RelativeLayout.LayoutParams) tvSum.getLayoutParams();
					tvSumParams.setMargins(itemSumViewMarginLeft, itemSumViewMarginTop, 0, 0);
					tvSum.setLayoutParams(tvSum.getLayoutParams());

					optionDataView.put(row, optionView);
				}
				// Badge visibility follows the row's current option_count, so a count written by
				// an earlier load survives a rebuild.
				if (row.isEmpty(option_count)) {
					tvSum.setVisibility(View.GONE);
				} else {
					tvSum.setVisibility(View.VISIBLE);
				}

				// The tag carries the row to the shared click listener.
				optionView.setTag(row);
				optionView.setOnClickListener(listener);
				rowLayout.addView(optionView, itemParams);

				colIndex++;
				if (colIndex == maxCols) {
					colIndex = 0;
				}
			}
			// Pads the last row with empty views. For 5 options colIndex ends at 1, so 3 fillers
			// are added and the lone tile keeps a quarter of the width.
			if (colIndex != 0) {
				while (colIndex < maxCols) {
					rowLayout.addView(new LinearLayout(context), itemParams);
					colIndex++;
				}
			}

			optionsLayout.setVisibility(View.VISIBLE);
		}

		// The web area is shown only when "MyMiddleWebAddress" is non-empty. Its web view is
		// created once as child 0 and reloaded on every refresh with the domain prefix prepended.
		String other_option_url = App.loginInfo.getValue("MyMiddleWebAddress");

		if (CommonUtils.isEmptyString(other_option_url)) {
			layoutOthers.setVisibility(View.GONE);
		} else {
			if (layoutOthers.getChildCount() == 0) {
				int padding = ScreenUtil.dpToPx(8);
				layoutOthers.setPadding(padding, padding, padding, padding);
				MyWebView scopeWebView = new MyWebView(context);
				setWebConfigs(scopeWebView);
				// Width and height are changed on the existing params, then reassigned so the web
				// view wraps its content height.
				scopeWebView.getWebView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				scopeWebView.getWebView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				scopeWebView.getWebView().setLayoutParams(scopeWebView.getWebView().getLayoutParams());
				layoutOthers.addView(scopeWebView, ScreenUtil.LayoutParamsHelper.frameMatchWrap());
			}
			MyWebView scopeWebView = (MyWebView) layoutOthers.getChildAt(0);
			scopeWebView.loadUrl(getUrlPrefix() + other_option_url);

			layoutOthers.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private void setWebConfigs(final MyWebView webview) {
		// Exposes this object to page JavaScript as "mo". Bridge calls do not arrive on the UI
		// thread, so the work is posted to it. Only the "commonurl" tag acts: it stores Url and
		// UrlPrefix as "_Cache" in the bundle and opens MainNewHome_WebFragment.
		webview.getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void getString(final String tag, final String tagStr, final String dataStr) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("commonurl".equals(tag)) {
							DataNode cache = new DataNode();
							bundle.putData("_Cache", cache);
							cache.putValue("Url", tagStr);
							cache.putValue("UrlPrefix", dataStr);

							toFragment(MainNewHome_WebFragment.class, cache);
						}
					}
				});
			}
		}, "mo");
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不缓存
		// Each recognised scheme opens a native screen and returns true so the web view does not
		// load it. Any other URL is loaded into this same view.
		webview.setWebViewClient(new MyWebView.PageWebViewClient(webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url != null && url.startsWith("activemsg://")) {

					String tempString = url.substring("activemsg://".length());
					if (tempString == null) {
						tempString = "";
					}
					String URL = tempString;
					DataNode cache = new DataNode();
					bundle.putData("_Cache", cache);
					cache.putValue("ActiveUrl", URL.startsWith("http//") || URL.startsWith("https//") ? URL.replace("//", "://") : URL);

					to(WebViewFragment.class, WebViewFragment.newInstance(cache));

					return true;
				}
				if (url != null && url.startsWith("trunurl://")) {// 跳转到
					DataNode cache = new DataNode();
					bundle.putData("_Cache", cache);

					String tempString = url.substring("trunurl://".length());
					// trunurl paths are relative to the domain prefix, which is also passed along
					// as UrlPrefix.
					String URL = getUrlPrefix() + tempString;

					cache.putValue("UrlPrefix", getUrlPrefix());
					cache.putValue("Url", URL);

					toFragment(MainNewHome_WebFragment.class, cache);

					return true;
				}

				if (url != null && url.startsWith("commonurl://")) {// 跳转到
					String tempString = url.substring("commonurl://".length());

					if (tempString == null) {
						tempString = "";
					}
					String URL = tempString;
					if (tempString.startsWith("http//") || tempString.startsWith("https//")) {
						URL = tempString.replace("//", "://");
					}

					// Round trip through the page: the script calls mo.getString with tag
					// "commonurl", the URL and the page's own GetPrefix() result, and the bridge
					// above then opens the screen. The URL is inserted inside single quotes in the
					// script.
					webview.evaluateJs("mo.getString('commonurl', '" + URL + "',GetPrefix())");
					return true;
				}

				if (url != null && url.startsWith("modetail://")) {// 跳转到模块
					String schemaString = "modetail://";
					String tempString = url.substring(schemaString.length());
					String[] split_01 = tempString.split("/");
					DataNode cache = new DataNode();
					try {
						int size = split_01.length;
						for (int index = 2; index < size; index += 2) {
							cache.putValue(split_01[index], split_01[index + 1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The first segment must be "Type" and a second segment must exist. Otherwise
					// only a toast is shown.
					if ("Type".equals(split_01[0]) && split_01.length > 1) {
						String Type = split_01[1];
						MainNewHome_WebFragment.toModetailClass(MineFragmentNew.this, Type, cache);
					} else {
						DialogUtils.showToast(context, "跳转有误");
					}

					return true;
				}

				if (url != null && url.startsWith("menuturn://")) {// 二级跳转到其他模块
					String schemaString = "menuturn://";
					String tempString = url.substring(schemaString.length());
					// Same path format as modetail, dispatched through toMenuturnClass instead.
					String[] split_01 = tempString.split("/");
					DataNode cache = new DataNode();
					try {
						int size = split_01.length;
						for (int index = 2; index < size; index += 2) {
							cache.putValue(split_01[index], split_01[index + 1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if ("Type".equals(split_01[0]) && split_01.length > 1) {
						String Type = split_01[1];

						MainNewHome_WebFragment.toMenuturnClass(MineFragmentNew.this, Type, cache);
					} else {
						DialogUtils.showToast(context, "跳转有误");
					}

					return true;
				}

				if (url != null && url.startsWith("intelligence://")) {// 智能画像
					DataNode jqCache = new DataNode();
					bundle.putData("_Cache", jqCache);
					// The target is the role's "SouthReportPrefix" followed by everything after
					// the scheme.
					String URL = App.roleItem.getValueOrEmpty("SouthReportPrefix") + url.substring(("intelligence://").length());

					jqCache.putValue("Url", URL);
					toFragment(MainHome_JQPageFragment.class, jqCache);

					return true;
				}
				view.loadUrl(url);
				return true;
			}
		});

		webview.setWebChromeClient(new MyWebView.ProgressChromeClient(webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The JavaScript result is confirmed at once so the page continues, and the
				// message is shown in a native alert instead.
				result.confirm();
				DialogUtils.showAlert(context, message, null);
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
		// Disables moving the web view and turns on its progress indicator.
		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	@SuppressWarnings("deprecation")
	public void startToGetPhoto(final BaseMainActivity act) {
		// Item 0 picks from the gallery with request 2001. Item 1 takes a photo into the camera
		// file with request 2002. Both codes are handled in onActivityResult.
		MenuOption[] options = new MenuOption[] { new MenuOption(0, "选择照片"), new MenuOption(1, "拍　照") };
		ButtonDraneRen menu = new ButtonDraneRen(act, act.getContentLayout(), "请选择操作", options);
		menu.setListener(new MenuOption.OnItemClickListener() {
			@Override
			public void onItemClick(int item) {
				if (item == 0) {
					ActivityStarter.pickImage(act, 2001);
				} else if (item == 1) {
					ActivityStarter.takePhoto(act, 2002, ImageFileUtil.getCameraFile());
				}
			}
		});
		menu.show();
	}

	/* 统计 */
	private void toLoadOptionData() {
		// Starts one independent count query per registered tile. The order in which they finish
		// is not fixed.
		if (!optionDataView.isEmpty()) {
			for (Map.Entry<DataNode, View> entry : optionDataView.entrySet()) {
				toLoadOptionData(entry.getKey());
			}
		}
	}

	private void toLoadOptionData(final DataNode itemRecord) {
		SafeTask task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilder) {
				// The row's count type is the whole query.
				return MenuOptions.queryOptionCount(itemRecord.getValue(option_count_type));
			}
			@Override
			public void onPostExecute(Result result) {
				// Only a successful result updates the row and badge. A failed query leaves the
				// previous count showing.
				if (result.isSuccess() && result.isSuccess()) {
					DataNode data = result.getObj();
					toRefreshOptionDatas(itemRecord, data);
				}
			}
		};
		task.execute();
	}

	private void toRefreshOptionDatas(DataNode row, DataNode data) {
		if (data != null) {
			// An unparsable or non-positive total becomes 0, which clears option_count and hides
			// the badge. A total of "12" stores "12" and shows it. The value is written into the
			// row so a later rebuild keeps it.
			int sum = NumberUtils.parseIntOrZero(data.getValue("total"));
			if (sum > 0) {
				row.putValue(option_count, "" + sum);
			} else {
				row.putValue(option_count, "");
			}

			View itemView = optionDataView.get(row);
			if (itemView != null) {
				TextView tv = (TextView) itemView.findViewById(R.id.item_sum);
				if (sum > 0) {
					tv.setText(row.getValue(option_count));
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}
}
