/*
 * Builds the home screen: a title bar, a phone-number search bar and a row of three tabs whose
 * content is swapped into layout_content. initViews creates the tab views. A tab click goes to
 * showTab, which highlights the tab, creates or reuses that tab's fragment and saves the tab index
 * under "__SelectTab" in the bundle backup, where onActivityCreated reads it back. A phone search
 * runs a SafeTask whose result code decides the next step: an agent chooser that leads to
 * ReferralDetailFragment, or a dialog. The title and left button open an estate chooser that drops
 * both web fragments, and the right button opens a popup menu filled through MenuAdapter.
 */
package com.cyrotor.cces.mobile.message;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.popup.PopupMenu;
import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.notmix.MainNewHome_WebFragment;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;
import com.cyrotor.cces.mobile.referral.ReferralFormFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends MobileBaseFragment {
		/**
		 * Set to the most recently created fragment in onActivityCreated.
		 */
		private static HomeFragment instance;
		private TextView titleText;
		private View leftButton;
		private ImageView rightButton;
		private LinearLayout tabLayout;
		private View searchBar;
		private EditText searchContent;
		private ImageView searchButton;
		private ImageView searchClearButton;
		private int pagePadding = ScreenUtil.dpToPx(12);
		/**
		 * Index 0 is the style of an unselected tab and index 1 the style of the selected tab;
		 * tabTextSizes follows the same rule.
		 */
		private static final int[] tabTextColors = {
			ColorPalette.DARK_GREY, ColorPalette.SALMON_RED};
		private static final int[] tabBackgrounds = {0, R.drawable.b_ic_bg_tab_section};
		private static final int[] tabTextSizes = {14, 16};
		/**
		 * The tabs are messages, workbench and data analysis, and their order must match the
		 * indexes 0, 1 and 2 that showTab handles.
		 */
		private static final String[] tabTitles = {"消息", "工作台", "数据分析"};
		
		/**
		 * Created on demand in showTab; the two web fragments are also set back to null after an
		 * estate change so that they are rebuilt with the new estate's parameters.
		 */
		private MessageListFragment2 messageListFragment;
		private MainNewHome_WebFragment webFragment;
		private MainNewHome_WebFragment analysisFragment;
		/**
		 * Index of the tab shown last; showTab compares against it to decide whether to replace or
		 * rebuild content, and onActivityCreated restores it from the bundle backup.
		 */
		private int selectedTab;
		/**
		 * Kept in a field so onDestroy can remove a query that is still pending.
		 */
		private SafeTask queryTask;
		
		/**
		 * Looks up the title bar and search bar, wires their clicks, sets up the search field for
		 * phone input and creates one tab per entry in tabTitles.
		 */
		private void initViews() {
			titleText = (TextView)findViewById(R.id.titlebar_title);
			
			rightButton = (ImageView)findViewById(R.id.titlebar_btn_right);
			leftButton = findViewById(R.id.titlebar_btn_left);
			searchContent = (EditText)findViewById(R.id.searchbar_content);
			searchClearButton = (ImageView)findViewById(R.id.searchbar_btn_del);
			searchButton = (ImageView)findViewById(R.id.searchbar_btn_search);
			searchBar = findViewById(R.id.searchbar_parent);

			// Switches between the title bar and the search bar by changing the visibility of
			// their parent views: back shows the title, right2 shows the search bar.
			View.OnClickListener onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.titlebar_btn_back) {
							((View)searchBar.getParent()).setVisibility(View.GONE);
							((View)titleText.getParent()).setVisibility(View.VISIBLE);
						} else if (v.getId() == R.id.titlebar_btn_right2) {
							((View)titleText.getParent()).setVisibility(View.GONE);
							((View)searchBar.getParent()).setVisibility(View.VISIBLE);
						}
					}
				};
			findViewById(R.id.titlebar_btn_back).setOnClickListener(onClick);
			// In the new menu layout the left button and the search toggle are hidden and the
			// title gets no listener, so the title bar offers no way to open the search bar or the
			// estate chooser.
			if (App.isNewMenuLayout) {
				leftButton.setVisibility(View.GONE);
				findViewById(R.id.titlebar_btn_right2).setVisibility(View.GONE);
			} else {
				leftButton.setVisibility(View.VISIBLE);
				titleText.setOnClickListener(this);
				findViewById(R.id.titlebar_btn_right2).setOnClickListener(onClick);
			}
			leftButton.setOnClickListener(this);
			// The same 16dp value sets the search box background drawable and its left and right
			// padding.
			int dp16 = ScreenUtil.dpToPx(16);
			rightButton.setOnClickListener(this);
			searchContent.setText("");
			// Phone input matches the check in searchCustomerByPhone, which accepts 8 to 15
			// digits.
			searchContent.setInputType(InputType.TYPE_CLASS_PHONE);
			searchContent.setHint("输入手机号码");
			findViewById(R.id.searchbar_sign).setVisibility(View.GONE);
			searchClearButton.setOnClickListener(this);
			searchButton.setVisibility(View.VISIBLE);
			searchButton.setOnClickListener(this);

			((View)searchContent.getParent())
				.setBackgroundDrawable(
						BitmapUtils.createFilledDrawable(ColorPalette.TRANSLUCENT_WHITE, dp16, 0, 0));
			((View)searchContent.getParent()).setPadding(dp16, 0, dp16, 0);
			addEditListItem(searchContent);
			
			tabLayout = (LinearLayout)findViewById(R.id.layout_tabs);
			// p1 gives every tab width 0 and weight 1, so the three tabs share the row equally; p2
			// makes the text fill its wrapper.
			LinearLayout.LayoutParams p1 = ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1),
									  p2 = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			// Each text view's tag holds its wrapper LinearLayout, which is the direct child of
			// tabLayout that showTab expects.
			View.OnClickListener onTabClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTab((LinearLayout)v.getTag());
					}
				};
			// Every tab is a wrapper LinearLayout holding a single TextView, and it starts with
			// the unselected color and size.
			for (int i = 0, c = tabTitles.length; i < c; i++) {
				LinearLayout l1 = new LinearLayout(context);
				l1.setGravity(Gravity.CENTER_HORIZONTAL);
				
				TextView text = new TextView(context);
				text.setText(tabTitles[i]);
				text.setSingleLine(true);
				text.setEllipsize(TextUtils.TruncateAt.END);
				text.setGravity(Gravity.CENTER);
				text.setOnClickListener(onTabClick);
				text.setTextColor(tabTextColors[0]);
				text.setTextSize(tabTextSizes[0]);
				text.setTag(l1);
				l1.addView(text, p2);
				tabLayout.addView(l1, p1);
			}
		}
		
		/**
		 * Resets the title and shows the tab at index; index must be 0 to 2, because getChildAt
		 * returns null outside that range.
		 */
		private void selectTab(int index) {
			if (App.isNewMenuLayout) {
				setTitle("首页");
			} else {
				setTitle(App.currentEstate.getRawValue("estateName"));
			}
			showTab((LinearLayout)tabLayout.getChildAt(index));
		}
		
		/**
		 * tabLayout's tag holds the tab highlighted now, so the previous tab can be styled as
		 * unselected before the new one is styled as selected.
		 */
		private void showTab(LinearLayout tab) {
			LinearLayout l2 = (LinearLayout)tabLayout.getTag();
			if (l2 != null) {
				TextView text = (TextView)l2.getChildAt(0);
				text.setTextColor(tabTextColors[0]);
				text.setTextSize(tabTextSizes[0]);
			}
			TextView text = (TextView)tab.getChildAt(0);
			text.setTextColor(tabTextColors[1]);
			text.setTextSize(tabTextSizes[1]);
			tabLayout.setTag(tab);
			
			// Finds the tab's index by identity among tabLayout's children, with 0 as the default.
			int selected = 0;
			for (int i = 0, c = tabLayout.getChildCount(); i < c; i++) {
				if (tabLayout.getChildAt(i) == tab) {
					selected = i;
					break;
				}
			}
			// The message list is created once and then reused, and it is put back into the
			// content only when another tab was showing.
			if (selected == 0) {
				if (messageListFragment == null) {
					messageListFragment = new MessageListFragment2(bundle);
					messageListFragment.setMainBaseAct(getMainBaseAct());
					
					replaceContent(messageListFragment, R.id.layout_content);
				} else if (selected != selectedTab) {
					replaceContent(messageListFragment, R.id.layout_content);
				}
			} else if (selected == 1) {
				// the web tabs are rebuilt when selected again, so the page reloads
				if (webFragment == null || selected == selectedTab) {
					// Each rebuild of a web tab also stores its cache node in the bundle under
					// "_Cache", replacing the node stored by the previous build.
					DataNode cacheData = new DataNode();
					bundle.putData("_Cache", cacheData);
					String firstPageUrl = PreferenceScope.System.getString(context, "WebDomainName");
					String param = "";
					// Every value is URL-encoded, so a company path of "a b" is sent as "a+b"; if
					// encoding throws, param stays empty and the URL ends at WorkBenchUrl.
					try {
						param = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
							+ "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
							+ "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
							+ "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
							+ "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8")
							+ "&EstateName=" + URLEncoder.encode(App.currentEstate.getRawValue("estateName"), "UTF-8")
							+ "&Platform=" + URLEncoder.encode("2", "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// param starts with "&" and is added right after the role's WorkBenchUrl, with
					// no separator inserted here.
					String url = firstPageUrl + App.roleItem.getRawValue("WorkBenchUrl") + param;
					cacheData.putValue("UrlPrefix", firstPageUrl);
					cacheData.putValue("Url", url);
					// Only the workbench tab gets this refresh script; the analysis tab sets none.
					cacheData.putValue("_RefreshJS", "JsBody.loadHomeMenu();");
					
					// The URL data reaches the web fragment through the holder's backup under
					// "_Data".
					DataHolder holder = new DataHolder();
					holder.putBackup("_Data", cacheData);
					webFragment = new MainNewHome_WebFragment(holder);
					webFragment.setHiddenTitlebar(true);
					webFragment.setMainBaseAct(getMainBaseAct());
				}
				replaceContent(webFragment, R.id.layout_content);
			} else if (selected == 2) {
				// Uses the same rebuild rule as the workbench tab, but the page is built from the
				// role's DataAnalysisUrl.
				if (analysisFragment == null || selected == selectedTab) {
					DataNode cacheData = new DataNode();
					bundle.putData("_Cache", cacheData);
					String firstPageUrl = PreferenceScope.System.getString(context, "WebDomainName");
					String param = "";
					try {
						param = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
							+ "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
							+ "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
							+ "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
							+ "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8")
							+ "&EstateName=" + URLEncoder.encode(App.currentEstate.getRawValue("estateName"), "UTF-8")
							+ "&Platform=" + URLEncoder.encode("2", "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url = firstPageUrl + App.roleItem.getRawValue("DataAnalysisUrl") + param;
					cacheData.putValue("UrlPrefix", firstPageUrl);
					cacheData.putValue("Url", url);
					
					DataHolder holder = new DataHolder();
					holder.putBackup("_Data", cacheData);
					analysisFragment = new MainNewHome_WebFragment(holder);
					analysisFragment.setHiddenTitlebar(true);
					analysisFragment.setMainBaseAct(getMainBaseAct());
				}
				replaceContent(analysisFragment, R.id.layout_content);
			}
			// Saved as a string, for example "2" for the analysis tab, so that onActivityCreated
			// can parse it back.
			selectedTab = selected;
			bundle.putBackupString("__SelectTab", "" + selectedTab);
		}
		
		/**
		 * Code "3" opens the detail with the query's result object, and code "9" opens it with
		 * only the phone under ContactNumber. Both mark _IfFreeze "1", attach the agent under
		 * "__Data" and clear the search box, and any other code does nothing.
		 */
		private void openCustomerByStatus(String mobile, DataNode agent, Result result) {
			if ("3".equals(result.getCode())) {
				DataHolder holder = new DataHolder();
				holder.setData(result.getObj());
				holder.putString("_IfFreeze", "1");
				holder.getBackup().putChild("__Data", agent);
				to(ReferralDetailFragment.class, holder);
				searchContent.setText("");
			} else if ("9".equals(result.getCode())) {
				DataHolder holder = new DataHolder();
				holder.putString("ContactNumber", mobile);
				holder.getBackup().putChild("__Data", agent);
				holder.putString("_IfFreeze", "1");
				to(ReferralDetailFragment.class, holder);
				searchContent.setText("");
			}
		}
		
		/**
		 * When agents are shown, the user picks one from a pull-down list before the customer
		 * opens; otherwise an empty DataNode is passed as the agent.
		 */
		private void chooseAgentAndOpen(final String mobile, final Result result) {
			if (MenuOptions.isAgentShown()) {
				new PullSearchListMenu(context, getMainBaseAct().getContentLayout(), new PullSearchListMenu.SearchCallback() {
					@Override
					public String getTitleStr() {
						return "请选择代理";
					}
					
					@Override
					public ApiResult doInBackground(HttpTask task, String keyword) {
						DataNode param = new DataNode();
						param.putValue("EstateID", App.estateID);
						Result result = App.sessionManager.getAgentInfo(param.toJsonString(), App.buildUserParams());
						ApiResult r = new ApiResult(result.getCode(), result.getMessage());
						r.setData(result.getData());
						
						return r;
					}
						
					@Override
					public List<DataNode> onPostExecute(Context context, ApiResult result) {
						List<DataNode> r = null;
						try {
							r = result.getData().getChild("Obj").getChildren("rows");
						} catch (Exception ignored) {
						}
						return r;
					}
						
					@Override
					public String getShowStr(DataNode item) {
						return item.getRawValue("MoAgentTitle");
					}
						
					@Override
					public void success(int index, DataNode agent) {
						// result here is the customer query result captured by chooseAgentAndOpen,
						// not the agent-list response.
						openCustomerByStatus(mobile, agent, result);
					}
					
					@Override
					public boolean showSearchBar() {
						return false;
					}
						
					@Override
					public boolean compare(DataNode item, DataNode selected) {
						return super.compare(item, selected);
					}
				}).show();
			} else {
				openCustomerByStatus(mobile, new DataNode(), result);
			}
		}
		
		/**
		 * Validates the trimmed input first: an empty field shows its hint as a toast, and a
		 * non-numeric or wrongly sized value is rejected, so "12345678" passes while "1234567" and
		 * "+8612345678" fail.
		 */
		private void searchCustomerByPhone() {
			final String mobile = searchContent.getText().toString().trim();
			if (mobile.length() == 0) {
				searchContent.requestFocus();
				DialogUtils.showToastAtView(context, searchContent, searchContent.getHint().toString());
			} else if (!mobile.matches("^[0-9]{8,15}$")) {
				searchContent.requestFocus();
				DialogUtils.showToastAtView(context, searchContent, "请输入正确的电话号码！");
			} else {
				// doInBackground delegates to queryByMobile, which ignores its params, and
				// onPostExecute delegates to showQueryResult.
				queryTask = new SafeTask(context) {
						public Result queryByMobile(XmlBuilder... params) {
							DataNode data = new DataNode();
							data.putValue("Mobile", mobile);
							data.putValue("EmpID", App.empID);
							data.putValue("EstateID", App.estateID);
							return App.sessionManager.getCustomerInfoByMobile(data.toJsonString(), App.buildUserParams());
						}
							
						public void showQueryResult(Result result) {
							// Codes "3" and "9" both lead to the agent chooser;
							// openCustomerByStatus then tells them apart.
							if ("3".equals(result.getCode())) {
								chooseAgentAndOpen(mobile, result);
							} else if ("9".equals(result.getCode())) {
								chooseAgentAndOpen(mobile, result);
							} else if ("2".equals(result.getCode())) {
								// For code "2", a missing object or a customer owned by another
								// employee or estate only shows the message. Otherwise a
								// CustomerClass of 1 or less, or an unparsable one read as 0,
								// offers a visit transfer, and a higher class offers completing
								// the profile with "2"; both choices also offer the customer
								// detail.
								final DataNode obj = result.getObj();
								if (obj == null
										|| !App.empID.equals(obj.getRawValue("OwnedEmpID"))
										|| !App.estateID.equals(obj.getRawValue("OwnedEstateID"))) {
									DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
								} else if (NumberUtils.parseIntOrZero(obj.getRawValue("CustomerClass")) <= 1) {
									DialogUtils.showTwoButtonAlert(context, "提示", result.getMessage() + "是否转来访，或查看客户详情？",
											"转来访", new DialogUtils.ClickListener() {
												@Override
												public void onClick(DialogInterface d, int w) {
													toInforPerfectFragment(obj, null);
												}
											},
											"客户详情", new DialogUtils.ClickListener() {
												@Override
												public void onClick(DialogInterface d, int w) {
													toDetailFragmentByInfo(obj);
												}
											});
								} else {
									DialogUtils.showTwoButtonAlert(context, "提示", result.getMessage() + "是否完善资料，或查看客户详情？",
											"完善资料", new DialogUtils.ClickListener() {
												@Override
												public void onClick(DialogInterface d, int w) {
													toInforPerfectFragment(obj, "2");
												}
											},
											"客户详情", new DialogUtils.ClickListener() {
												@Override
												public void onClick(DialogInterface d, int w) {
													toDetailFragmentByInfo(obj);
												}
											});
								}
							} else {
								DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
							}
						}
						
						@Override
						public Result doInBackground(XmlBuilder... params) {
							return queryByMobile(params);
						}
						
						@Override
						public void onPostExecute(Result result) {
							showQueryResult(result);
						}
					};
				// The task runs with one empty XmlBuilder, which queryByMobile does not read.
				queryTask.setProgressDialog("正在查询中...");
				queryTask.execute(new XmlBuilder[]{new XmlBuilder()});
			}
		}
		
		/**
		 * The registration QR code page comes from the current estate's record.
		 */
		private String getQrCodeUrl() {
			return App.currentEstate.getRawValue("HaiXinFangErWeiMaUrl");
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.main_new_home, null);
		}
		
		/**
		 * Sets instance, reconnects chat and restores the saved tab, where a missing value parses
		 * as 0. initViews runs only when ifCreateView() is true, and the saved tab is shown only
		 * when the bundle has no extra.
		 */
		@Override
		public void onActivityCreated(int type, Bundle savedInstanceState) {
			super.onActivityCreated(type, savedInstanceState);
			instance = this;
			
			RongIMHelper.reconnect(context, false);
			
			selectedTab = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("__SelectTab"));

			if (ifCreateView()) {
				initViews();
				if (App.isNewMenuLayout) {
					setTitle("首页");
				} else {
					setTitle(App.currentEstate.getRawValue("estateName"));
				}
			}
			if (bundle.getExtra() == null) {
				selectTab(selectedTab);
			}
		}
		
		/**
		 * The search buttons clear the field or run the phone query; the title and left button
		 * open the estate chooser, and the right button opens the action menu.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.searchbar_btn_del:
					searchContent.setText("");
					break;
				case R.id.searchbar_btn_search:
					searchCustomerByPhone();
					break;
				case R.id.titlebar_title:
				case R.id.titlebar_btn_left:
					// Picks an estate from the login info's estateItem list. Filtering is local,
					// because doInBackground returns null and onPostExecute returns the cached
					// list. The current estate is marked by reference identity.
					new PullSearchListMenu(context, getMainBaseAct().getContentLayout(), new PullSearchListMenu.SearchCallback() {
							private List<DataNode> r = App.loginInfo.getChildren("estateItem");
						
							@Override
							public boolean canSearchInFirst() {
								return true;
							}
							
							@Override
							public boolean canSearchInHistory() {
								return true;
							}
							
							@Override
							public String getTitleStr() {
								return "请选择项目";
							}
							
							@Override
							public boolean isIn(String queryText, DataNode item) {
								// Matches when queryText is a case-sensitive substring of the
								// item's Spell or estateName.
								return item.getValueOrEmpty("Spell").indexOf(queryText) >= 0
										|| item.getValueOrEmpty("estateName").indexOf(queryText) >= 0 ;
							}
						
							@Override
							public ApiResult doInBackground(HttpTask task, String queryText) {
								return null;
							}
								
							@Override
							public List<DataNode> onPostExecute(Context context, ApiResult result) {
								List<DataNode> list = null;
								try {
									list = r;
								} catch (Exception ignored) {
								}
								return list;
							}
								
							@Override
							public String getShowStr(DataNode item) {
								return item.getRawValue("estateName");
							}
								
							@Override
							public void success(int index, DataNode item) {
								// After the estate changes, dropping both web fragments makes
								// showTab rebuild them with the new estate's URL parameters, and
								// the view then returns to tab 0.
								App.setCurrentEstate(context, item);
								
								getMainBaseAct().onPageSelected2();
								analysisFragment = null;
								webFragment = null;
								selectTab(0);
							}
							
							@Override
							public boolean compare(DataNode item, DataNode selected) {
								return item == App.currentEstate;
							}
						}
					).show();
					break;
				case R.id.titlebar_btn_right:
					List<ActionItem> items = new ArrayList<ActionItem>();
					// The menu items depend on the mode. When isNewMenuLayout is true, only chat is
					// offered. Otherwise, a role with no MoHomePageUrl gets the QR code, and a
					// role with one gets referral.
					if (App.isNewMenuLayout) {
						items.add(new ActionItem(1, "发起聊天　", ScreenUtil.getDrawable(R.drawable.btn_chat_white)));
					} else if (App.roleItem.isEmpty("MoHomePageUrl")) {
						items.add(new ActionItem(1, "发起聊天　", ScreenUtil.getDrawable(R.drawable.btn_chat_white)));
						items.add(new ActionItem(2, "登记二维码", ScreenUtil.getDrawable(R.drawable.btn_register_qrcode_white)));
					} else {
						items.add(new ActionItem(1, "发起聊天", ScreenUtil.getDrawable(R.drawable.btn_chat_white)));
						items.add(new ActionItem(4, "转介维护", ScreenUtil.getDrawable(R.drawable.btn_referral_white)));
					}
					
					// The menu codes 1, 2 and 4 built above are the cases handled in onItemClick.
					final PopupMenu menu = new PopupMenu(context);
					menu.setBackgroundColor(ColorPalette.parseColor("#cf717171"));
					menu.setAdapter(new MenuAdapter(context, items) {
							@Override
							public void onItemClick(MenuAdapter.ViewHolder holder) {
								menu.dismiss();
								
								// Code 1 opens the chat list, code 2 opens the estate QR URL in a
								// web fragment and code 4 opens an empty referral form in mode
								// "2".
								switch (holder.item.getCode()) {
									case 1:
										DataHolder data = MessageListFragment.create(HomeFragment.this);
										to(MessageListFragment.class, data);
										break;
									case 2:
										DataNode param = MyWebAct.buildParams("", getQrCodeUrl(), null);
										toFragment(MyWebFragment.class, param);
										break;
									case 4:
										toDetailFragment(ReferralFormFragment.class, new DataNode(), "2");
										break;
								}
							}
						});
					menu.show(v);
					break;
			}
		}
		
		@Override
		protected void setTitle(String title) {
			titleText.setText(title);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			if (!ifCreateView() && selectedTab == 1 && webFragment != null) {
				webFragment.refreshDatas();
			}
		}
		
		@Override
		public void onDestroy() {
			RongIMHelper.disconnect();
			removeTask(queryTask);
			super.onDestroy();
		}
		
		/**
		 * Popup menu adapter whose subclasses decide what a tap does through onItemClick.
		 */
		public abstract static class MenuAdapter extends BaseAdapter {
			private LayoutInflater inflater;
			private Context context;
			private List<ActionItem> items;
			
			public MenuAdapter(Context context, List<ActionItem> items) {
				this.context = context;
				this.inflater = LayoutInflater.from(this.context);
				this.items = items;
			}
			
			/**
			 * Stored as the row view's tag, so a click finds the ActionItem currently bound to
			 * that row.
			 */
			class ViewHolder {
				TextView title;
				ImageView icon;
				int index;
				ActionItem item;
			}
			public abstract void onItemClick(ViewHolder holder);
			/**
			 * One listener is shared by all rows and reads the holder from the clicked view's tag.
			 */
			private View.OnClickListener itemClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick((ViewHolder)v.getTag());
					}
				};
			
			@Override
			public int getCount() {
				return items.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the position, not the ActionItem; code that needs the item reads
				// holder.item.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.mo__item_menu, null);
					holder = new ViewHolder();
					holder.title = (TextView)convertView.findViewById(R.id.inner_title);
					holder.icon = (ImageView)convertView.findViewById(R.id.inner_img);
					
					convertView.setOnClickListener(itemClickListener);
					
					convertView.setTag(holder);
					holder.title.setTextColor(Color.WHITE);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
				
				ActionItem item = items.get(position);
				holder.title.setText(item.getLabel());
				holder.icon.setImageDrawable(item.getIcon());
				holder.index = position;
				holder.item = item;
				
				return convertView;
			}
		}
	}
