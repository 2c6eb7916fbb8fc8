/*
 * Runs the home screen as a web page. The address is the role's MoHomePageUrl plus URL-encoded
 * session fields. The title bar depends on MenuOptions.isNewMenu: the new style has refresh on the
 * left and a to-do list on the right, while the old style has an estate picker on the left and
 * refresh on the right. Both styles add a QR code button that is shown only when the current
 * estate has a QR URL. Links from the page with custom schemes (activemsg, commonurl, trunurl,
 * intelligence, modetail, menuturn, external) become native navigation. For commonurl, the page is
 * called back through the mo bridge to supply its prefix. Page start and finish set loadFinish,
 * which decides whether onResume asks the page to reload its data.
 */
package com.cyrotor.cces.mobile.notmix;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.popup.PopupMenu;

import com.cyrotor.bagencyold.old.api.RemoteApi;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.referral.TodoWorklistFragment;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.attention.WebViewFragment;
import com.alvafen.util.ScreenUtil;

import java.net.URLEncoder;
import java.util.List;

public class MainHome_NewFragment extends MobileBaseFragment {

	private MyWebView webview;

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		if (ifCreateView()) {
			initViews();
		}
		
		// This runs even when views were not created here. It uses qrCodeButton, which only
		// initViews assigns.
		showMyQRCode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_web_view, null);
	}

	@Override
	public void onClick(View v) {
		// The two title buttons swap roles by menu style. In the new style, left refreshes and
		// right opens the to-do list. In the old style, left opens the estate picker and right
		// refreshes.
		switch (v.getId()) {
		case R.id.titlebar_btn_left: {
			if (MenuOptions.isNewMenu()) {
				refreshDatas();
			} else {
				showQuickActionList(v);
			}
			break;
		}
		case R.id.titlebar_btn_other: {
			if (MenuOptions.isNewMenu()) {
				toFragment(TodoWorklistFragment.class, null);
			} else {
				refreshDatas();
			}
			break;
		}
		}
	}

	/**
	 * Cleared at page start and set at page finish, so ReLoadPage is not called on a half-loaded
	 * page that may not define it yet.
	 */
	private boolean loadFinish;
	@Override
	public void onResume() {
		// This also runs on the first resume. Then loadFinish still holds its default false, so no
		// script call reaches a page that has not finished loading.
		super.onResume();
		reloadPage();
	}
	private void reloadPage() {
		if (loadFinish) {
			// 回到页面时让网页重新加载数据
			webview.loadUrl("javascript:ReLoadPage()");
		}
	}

	/**
	 * The QR button is dp40 pixels square. While the button is visible, showMyQRCode reserves dp40
	 * plus paddingDefault of right padding on the title.
	 */
	private int dp40 = ScreenUtil.dpToPx(40);
	private int paddingDefault = ScreenUtil.Dimens.dimenSmall;
	
	private ImageView qrCodeButton;
	/**
	 * With toRight true, the button sits at the parent's right edge, where no right title button
	 * exists. Otherwise it is placed left of titlebar_btn_other. Each call adds a new ImageView to
	 * the title bar's RelativeLayout.
	 */
	private void initQRCodeButton(boolean toRight) {
		RelativeLayout.LayoutParams qrCodeButtonParams = new RelativeLayout.LayoutParams(dp40, dp40);
		if (toRight) {
			qrCodeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			qrCodeButtonParams.addRule(RelativeLayout.LEFT_OF, R.id.titlebar_btn_other);
		}
		qrCodeButtonParams.rightMargin = ScreenUtil.Dimens.dimenMedium;

		RelativeLayout parentView = (RelativeLayout) getTitleLeftBtn().getParent();
		qrCodeButton = new ImageView(context);
		qrCodeButton.setBackgroundResource(R.drawable.cces_menubar_btn);
		qrCodeButton.setImageResource(R.drawable.btn_qrcode_for_project);
		qrCodeButton.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
		parentView.addView(qrCodeButton, qrCodeButtonParams);

		qrCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MyWebFragment with an empty title and the current estate's QR code URL as
				// the page address.
				DataNode dataRecord = MyWebAct.buildParams("", getMyQRCodeUrl(), null);
				toFragment(MyWebFragment.class, dataRecord);
			}
		});

	}
	
    private String getMyQRCodeUrl() {
        // Read from App.currentEstate on every call, so after an estate switch the button and its
        // target follow the new estate.
        return App.currentEstate.getRawValue("HaiXinFangErWeiMaUrl");
    }

	private String getUrlPrefix() {
		return App.roleItem.getValueOrEmpty("HomeUrlPrefix");
	}
	
	private void initViews() {
		// In the new style, the right "待办" button appears only with workflow authorization;
		// without it, the QR button takes the right edge. In the old style, the "项目" button
		// appears only when there is more than one estateItem.
		boolean isNewMenu = MenuOptions.isNewMenu();
		if (isNewMenu) {
			setTitle("首页");
			setTitleLeftBtn("刷新");
			if (MenuOptions.isWorkflowAuthorized()) {
				setTitleRightBtn("待办");
				initQRCodeButton(false);
			} else {
				initQRCodeButton(true);
			}
		} else {
			setTitle(App.currentEstate.getRawValue("estateName"));
			if (App.loginInfo.getChildren("estateItem").size() > 1) {
				setTitleLeftBtn("项目", false);
			}
			 initQRCodeButton(false);
			setTitleRightBtn("刷新");
		}

		webview = (MyWebView) findViewById(R.id.mywebview);
		// Page script calls mo.getString(cmd, tag, data), and only "commonurl" is acted on. Bridge
		// calls arrive off the UI thread, so navigation is posted with runOnUiThread. tagStr and
		// dataStr are stored as given, with no prefix joining.
		webview.getWebView().addJavascriptInterface(new Object() {

			@JavascriptInterface
			@SuppressWarnings("unused")
			public void getString(final String cmdName, final String tagStr, final String dataStr) {
				if ("commonurl".equals(cmdName)) {
					runOnUiThread(new Runnable() {
						@Override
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

		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不从缓存中读取
		refreshDatas();
		webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Cleared before the page loads and set once it has finished, which is the window
				// that reloadPage checks.
				loadFinish = false;
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				loadFinish = true;
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					if (url.startsWith("activemsg://")) {
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);
						url = url.substring("activemsg://".length());
						url = null == url ? "" : url;
						if (url.startsWith("http//") || url.startsWith("https//")) {
							url = url.replace("//", "://");
						}
						dataNode.putValue("ActiveUrl", url);
						// The cleaned address goes to WebViewFragment as "ActiveUrl".
						to(WebViewFragment.class, WebViewFragment.newInstance(dataNode));
					} else if (url.startsWith("commonurl://")) {
						url = url.substring("commonurl://".length());
						url = null == url ? "" : url;
						if (url.startsWith("http//") || url.startsWith("https//")) {
							url = url.replace("//", "://");
						}
						// 转义后放入JS字符串字面量
						String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
						webview.executeJavascript("mo.getString('commonurl', '" + escapedUrl + "',GetPrefix())");
					} else if (url.startsWith("trunurl://")) {
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);
						url = url.substring("trunurl://".length());
						url = getUrlPrefix() + url;

						dataNode.putValue("Url", url);
						dataNode.putValue("UrlPrefix", getUrlPrefix());

						toFragment(MainHome_SecondFragment.class, dataNode);
					} else if (url.startsWith("intelligence://")) {
						DataNode dataNode = new DataNode();
						bundle.putData("_Cache", dataNode);
						// Only "Url" is set, which MainHome_JQPageFragment reads through its
						// getUrl.
						dataNode
								.putValue("Url",
										App.roleItem.getValueOrEmpty("SouthReportPrefix")
												+ url.substring("intelligence://".length()));
						toFragment(MainHome_JQPageFragment.class, dataNode);
					} else if (url.startsWith("modetail://")) {
						url = url.substring("modetail://".length());
						// The path has the form Type/<type>/key/value/key/value. For example,
						// "Type/ReferralOut/EstateID/12" gives type ReferralOut and EstateID=12.
						// If the last key has no value, params[i + 1] throws, the exception is
						// caught, and the pairs read before it are kept.
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, len = params.length; i < len; i = i + 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// With no "/" in the path, params has length 1, so the path is treated
						// as malformed.
						if ("Type".equals(params[0]) && params.length > 1) {
							String value = params[1];
							MainHome_SecondFragment.toModetailClass(MainHome_NewFragment.this, value, dataNode);
						} else {
							DialogUtils.showToast(context, "跳转有误");
						}
					} else if (url.startsWith("menuturn://")) {// 跳转到原生页面
						url = url.substring("menuturn://".length());
						// The path is parsed the same way as modetail, but the result goes to
						// toMenuturnClass, which passes no distinguishing argument per type.
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, len = params.length; i < len; i = i + 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ("Type".equals(params[0]) && params.length > 1) {
							String value = params[1];
							MainHome_SecondFragment.toMenuturnClass(MainHome_NewFragment.this, value, dataNode);
						} else {
							DialogUtils.showToast(context, "跳转有误");
						}
					} else if (url.startsWith("external://")) {// 外部指定接口
						// The path is parsed the same way. CallCenterReport is the only type acted
						// on; every other type shows the same error toast.
						url = url.substring("external://".length());
						String[] params = url.split("/");
						DataNode dataNode = new DataNode();
						try {
							for (int i = 2, len = params.length; i < len; i = i + 2) {
								dataNode.putValue(params[i], params[i + 1]);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if ("Type".equals(params[0]) && params.length > 1) {
							String type = params[1];
							if ("CallCenterReport".equals(type)) {
								toWorkReport(dataNode);
							} else {
								DialogUtils.showToast(context, "跳转有误");
							}
						} else {
							DialogUtils.showToast(context, "跳转有误");
						}
					} else {
						// Ordinary links load in place. Since the method returns true for every
						// URL, the WebView never navigates by itself.
						view.loadUrl(url);
					}
				} else {
					view.loadUrl(url);
				}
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
				// In the old style, the title stays the estate name, and page titles are ignored.
				boolean isNewMenu = MenuOptions.isNewMenu();
				if (isNewMenu) {
					setTitle(title);
				}
			}
		});

		webview.setCanMove(false);
		webview.setShowProgress(true);
	}

	private void toWorkReport(DataNode dataNode) {
		String url = getHomePageReportUrl(dataNode.getRawValue("WorkType"), dataNode.getRawValue("key"),
				dataNode.getRawValue("ReportDimension"));
		DataNode dataRecord = WebBrowserFragment.newDataRecord("", url, null);
		to(WebBrowserFragment.class, WebBrowserFragment.newInstance(null, 0, dataRecord));
	}

	private String getHomePageReportUrl(String workType, String key, String reportDimension) {
		// Values are appended as given, without URL encoding. For example, A, k and D give <web
		// url>/Report/frmMobileHomePage.aspx?WorkType=A&key=k&ReportDimension=D.
		String urlPathPrefix = RemoteApi.getWebUrl() + "/Report/frmMobileHomePage.aspx";
		urlPathPrefix += ("?WorkType=" + workType);
		urlPathPrefix += "&key=" + key;
		urlPathPrefix += "&ReportDimension=" + reportDimension;
		return urlPathPrefix;
    }

	private void refreshDatas() {
		webview.loadUrl(getUrl());
	}

	private String getUrl() {
		// Every field starts with "&" and is added directly after asUrl's result, with no "?"
		// added here. getStr is assigned only after the whole expression succeeds. If any encode
		// call throws, for instance on a null value, the address has no parameters at all.
		String getStr = "";
		try {
			getStr = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
					+ "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
					+ "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
					+ "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
					+ "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8")
					+ "&EstateName=" + URLEncoder.encode(App.currentEstate.getRawValue("estateName"), "UTF-8")
					+ "&CustomerPlatform=" + URLEncoder.encode("2", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String realUrl = WebServiceClient.asUrl(App.roleItem.getRawValue("MoHomePageUrl"));
		realUrl += getStr;
		return realUrl;
	}

	private void showQuickActionList(View anchor) {
		// With more than 10 estates, a picker searchable by Spell and estateName is used; with 1
		// to 10, a popup list; with none or null, nothing opens. Both paths switch App's current
		// estate, retitle, refresh the QR button and start loading.
		final List<DataNode> list = App.loginInfo.getChildren("estateItem");
		if (list != null && list.size() > 0) {
			if (list.size() > 10) {
				String[] keyFields = new String[] { "Spell", "estateName" };
				DialogUtils.showPickerWithSelection(context, "请选择项目", App.currentEstate, list, "estateName",
						keyFields, new DialogUtils.ClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DataNode selected = list.get(which);
								App.setCurrentEstate(MainHome_NewFragment.this.context, selected);
								String estateName = App.currentEstate.getRawValue("estateName");
								setTitle(estateName);
								showMyQRCode();
								getMainBaseAct().setLoading(true);
							}
						});
			} else {
				final PopupMenu quickActionForList = new PopupMenu(context);
				quickActionForList.setAdapter(new MyQuickAdapter(context, list) {
					@Override
					public void _onClick(MyHolder holder) {
						App.setCurrentEstate(MainHome_NewFragment.this.context, holder.record);
						String estateName = App.currentEstate.getRawValue("estateName");
						setTitle(estateName);
						showMyQRCode();
						quickActionForList.dismiss();
						
						getMainBaseAct().setLoading(true);
					}
				});
				quickActionForList.show(anchor);
			}
		} 
	}

	
	private void showMyQRCode() {
		// When the estate has a QR URL, the title's right padding grows by dp40 so its text does
		// not run under the button. Otherwise the padding falls back to paddingDefault.
		if (DataUtils.isEmpty(getMyQRCodeUrl())) {
			qrCodeButton.setVisibility(View.GONE);
			titleBarTitle.setPadding(titleBarTitle.getPaddingLeft(),
					titleBarTitle.getPaddingTop(), paddingDefault, titleBarTitle.getPaddingBottom());
		} else {
			qrCodeButton.setVisibility(View.VISIBLE);
			titleBarTitle.setPadding(titleBarTitle.getPaddingLeft(),
					titleBarTitle.getPaddingTop(), dp40 + paddingDefault, titleBarTitle.getPaddingBottom());
		}
	}
	
	/**
	 * Subclasses supply _onClick. One shared listener finds the clicked row's MyHolder through the
	 * view tag.
	 */
	public abstract static class MyQuickAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<DataNode> list;

		private Context context;

		public MyQuickAdapter(Context context, List<DataNode> list) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			this.list = list;
		}

		public abstract void _onClick(MyHolder holder);

		private View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyHolder holder = (MyHolder) v.getTag();
				_onClick(holder);
			}
		};

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the DataNode; the click path uses holder.record
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class MyHolder {
			TextView title;
			DataNode record;
			int pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// Rows are inflated once and their holder kept as the tag. Each call rebinds record
			// and pos, so a recycled row reports its current estate to the shared listener.
			MyHolder holder = null;
			if (v == null) {
				v = inflater.inflate(R.layout.main_home__project_item, null);
				holder = new MyHolder();
				holder.title = (TextView) v.findViewById(R.id.inner_title);

				v.setOnClickListener(listener);
				v.setTag(holder);
			} else {
				holder = (MyHolder) v.getTag();
			}

			DataNode dataItem = list.get(pos);
			holder.title.setText(dataItem.getValueOrEmpty("estateName"));
			holder.pos = pos;
			holder.record = dataItem;
			return v;
		}
	}
}
