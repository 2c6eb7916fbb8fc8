/*
 * Abstract base for mobile pages that adds live phone-number checks to input fields, page
 * navigation through the host activity, call and SMS actions, and title-bar helpers. A phone check
 * puts a status icon beside an EditText. When the field loses focus, the check tests the text
 * locally and then asks the session manager for a customer with that mobile number in a background
 * SafeTask. The warning text and the icon's drawable id are written into the page's backup bundle,
 * so a rebuilt view can show the last status again. The navigation helpers wrap a DataNode in a
 * DataHolder, attach one "_CanSearch" node shared by this page and the pages it opens, and forward
 * to the host BaseMainActivity. That host must be set through setMainBaseAct before any
 * navigation, menu or animation call, and initTitle must run before the title-bar setters other
 * than setTitle.
 */
package com.cyrotor.cces.mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.BaseMainActivity.TransitionType;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.CustomerInfoActivity;
import com.cyrotor.cces.mobile.referral.FollowUpPage;
import com.cyrotor.cces.mobile.referral.ReserveEditFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.DialogUtils.ClickListener;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.ViewUtils;

import app.draneren.ActionItem;
import app.draneren.ActionItem.IndexListener;
import app.draneren.GridDraneRen;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类：标题栏、页面跳转、电话和短信发送及号码检测
 */
public abstract class MobileBaseFragment extends BasePageFragment {
	
	/**
	 * Host activity used by navigation, menus and animation callbacks; null until setMainBaseAct
	 * is called, and every method that uses it dereferences it without a check.
	 */
	private BaseMainActivity baseAct;

	/**
	 * These drawable ids are also the values saved under the _status_phone_* keys as decimal
	 * strings, so the saved value selects the icon directly; "0" stands for no status.
	 */
	public static final int _status_icons_runing = R.drawable.ic_check_runing;                             //运行中
	public static final int _status_icons_faild = R.drawable.ic_check_faild;                               //失败
	public static final int _status_icons_success = R.drawable.ic_check_succes;								//成功
	
	/**
	 * Backup keys per field: _warn_* hold the warning text ("" when there is none) and _status_*
	 * hold the icon id as a string.
	 */
	private static final String _warn_phone_1="_warn_phone_1";
	private static final String _status_phone_1="_status_phone_1";
	private static final String _warn_phone_2="_warn_phone_2";
	private static final String _status_phone_2="_status_phone_2";
	

	/**
	 * Check for the first field, replaced on each focus loss that starts a request; handed to
	 * removeTask on every focus change and in onDestroy.
	 */
	protected SafeTask phoneTask ;
	protected SafeTask phoneTask2 ;
	/**
	 * The listeners added by addPhoneCheck read this field when they run, not a captured copy, so
	 * each call to addPhoneCheck replaces the icon that all earlier listeners update;
	 * addPhoneCheck2 uses statusView2 in the same way.
	 */
	private ImageView statusView;
	private ImageView statusView2;

	public MobileBaseFragment() {
	}

	public MobileBaseFragment(DataHolder holder) {
		super(holder);
	}

	/** 转介宝典首页（CentahouseHome）在用时，按 CityCode + QueryCompanyPath 查询楼盘 */
	public static boolean useCityQuery() {
		return com.cyrotor.other.centahouse.fragment.HomeFragment.useCentahouseHome();
	}

	/**
	 * Returns exactly what useCityQuery returns, so both flags always agree.
	 */
	public static boolean useCityCode() {
		return useCityQuery();
	}

	/**
	 * 获取空号和重复测试
	 */
	
	//电话号码验证的图标
	 public void addPhoneCheck(View v){
		// Acts only when v is an EditText; null or any other view is ignored. The field's parent
		// must be a LinearLayout, because the cast throws otherwise, and the icon is appended as
		// that layout's last child.
		if(v!=null && v instanceof EditText){
			final EditText mobileTex=(EditText)v;
			LinearLayout layout=(LinearLayout)mobileTex.getParent();
			statusView = new ImageView(context);
			statusView.setPadding(ViewUtils.dpToPx(3.0F), 0, 0, 0);
			// Restores the icon from the backup. A saved running status, a "0", or any text that
			// parseIntOrZero turns into 0 hides the icon. Any other number is used as a drawable
			// id and shown; a saved failed id, for example, shows the failed icon again at once.
			if(bundle.getBackup().containsKey(_status_phone_1)){
				int status=NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue(_status_phone_1));
				
				if(status==0||status==_status_icons_runing){
					statusView.setImageResource(_status_icons_runing);
					statusView.setVisibility(View.INVISIBLE);
				}else{
					statusView.setImageResource(status);
					statusView.setVisibility(View.VISIBLE);
				}
			}else{
				statusView.setImageResource(_status_icons_runing);
				statusView.setVisibility(View.INVISIBLE);
			}
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(statusView);
			// Clearing the text resets the warning and the status to "0" at once, so an empty
			// field never keeps an old failure.
			mobileTex.addTextChangedListener(new TextWatcher() {					
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
				}
				@Override
				public void afterTextChanged(Editable s) {
					if(s.length()==0){	
						bundle.putBackupString(_warn_phone_1,"");
						bundle.putBackupString(_status_phone_1,"0");
						statusView.setVisibility(View.INVISIBLE);
					}
				}
			});
			mobileTex.setOnFocusChangeListener(new OnFocusChangeListener() {

				public void onFocusChange(View view,boolean hasFocus) {
					// Runs only while the fragment is visible. The previous check is passed to
					// removeTask first, on both gaining and losing focus.
					if (isVisible()) {
						removeTask(phoneTask);		
						if(!hasFocus){  //失去焦点验证
							TextView tv = (TextView) view;
							final String phone = tv.getText().toString().trim();	
							// The trimmed text must be 8 to 15 ASCII digits: "13800138000" (11
							// digits) starts a request, "1380-0138" and "1234567" (7 digits) do
							// not.
							if(phone.matches("^[0-9]{8,15}$")){
								statusView.setImageResource(_status_icons_runing);
								statusView.setVisibility(View.VISIBLE);
								// The running status is saved before the request starts, so a
								// rebuilt view treats the check as not yet done and hides the
								// icon.
								bundle.putBackupString(_status_phone_1,String.valueOf(_status_icons_runing));
								// doInBackground calls checkPhone with the query; onPostExecute
								// passes the result to handleResult on the UI thread.
								phoneTask = new SafeTask(context) {			
									public com.cyrotor.cces.data.Result checkPhone(XmlBuilder... params) {
										DataNode node = new DataNode();
										node.putValue("Mobile", phone);
										node.putValue("EmpID", App.empID);
										node.putValue("EstateID", App.estateID);
										// The query is a JSON object built from the trimmed number
										// and the current App.empID and App.estateID.
										return App.sessionManager.getCustomerInfoByMobile(node.toJsonString(), App.buildUserParams());
									}
									public void handleResult(com.cyrotor.cces.data.Result result) {
										// A result that arrives while the fragment is hidden is
										// dropped, and the backup keeps the running status.
										if (isVisible()) { // 是否重复电话
											// Codes "9" and "3" mean success. A code that parses
											// to a negative number (e.g. "-1") shows only a toast
											// and resets the field to no status. Any other code,
											// including a non-numeric one that parses to 0, shows
											// an alert and saves the server message as the warning
											// with the failed icon.
											if ("9".equals(result.getCode()) || "3".equals(result.getCode())) {
												statusView.setImageResource(_status_icons_success);
												bundle.putBackupString(_warn_phone_1,"");
												bundle.putBackupString(_status_phone_1,String.valueOf(_status_icons_success));
											}else{
												if (NumberUtils.parseIntOrZero(result.getCode()) < 0) { 
													DialogUtils.showToast(context, result.getMessage());	
													statusView.setVisibility(View.INVISIBLE);	
													bundle.putBackupString(_warn_phone_1,"");
													bundle.putBackupString(_status_phone_1,"0");
												}else{
													DialogUtils.showAlert(context,result.getMessage(), null);
													statusView.setImageResource(_status_icons_faild);
													bundle.putBackupString(_warn_phone_1,result.getMessage());
													bundle.putBackupString(_status_phone_1,String.valueOf(_status_icons_faild));
												}
											}	
										}
									}	
									@Override
									public com.cyrotor.cces.data.Result doInBackground(XmlBuilder... params) {
										return checkPhone(params);
									}
									@Override
									public void onPostExecute(com.cyrotor.cces.data.Result result) {
										handleResult(result);
									}
								};
								// Passes one empty XmlBuilder; checkPhone builds its own query and
								// does not read the argument.
								phoneTask.execute(new XmlBuilder[]{new XmlBuilder()});						
							}else{
								// Text that fails the pattern: an empty field is reset quietly,
								// while any other text gets the local failure message in the
								// backup, the failed icon and a toast.
								if(phone.length()==0){
									bundle.putBackupString(_warn_phone_1,"");
									bundle.putBackupString(_status_phone_1,"0");
									statusView.setVisibility(View.INVISIBLE);
								}else{
									bundle.putBackupString(_warn_phone_1,"号码不合法！");
									bundle.putBackupString(_status_phone_1,String.valueOf(_status_icons_faild));
									statusView.setImageResource(_status_icons_faild);
									statusView.setVisibility(View.VISIBLE);
									DialogUtils.showToast(context, "号码不合法！");
								}
							}	
						}else{
							// Gaining focus clears the warning and hides the icon, so a field
							// being edited never shows the result of an earlier number.
							bundle.putBackupString(_warn_phone_1,"");
							bundle.putBackupString(_status_phone_1,"0");
							statusView.setVisibility(View.INVISIBLE);
						}
					}									
				}
			});
		}		
	}
	
	 public void addPhoneCheck2(View v){
		 // Same flow as addPhoneCheck, using the second set of keys, statusView2 and phoneTask2.
		 // It also saves an empty warning when no status was stored, and it clears the warning
		 // when a request starts.
		 if(v!=null && v instanceof EditText){
			 final EditText mobileTex=(EditText)v;
			 LinearLayout layout=(LinearLayout)mobileTex.getParent();
			 statusView2 = new ImageView(context);
			 statusView2.setPadding(ViewUtils.dpToPx(3.0F), 0, 0, 0);
				if(bundle.getBackup().containsKey(_status_phone_2)){
					int status=NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue(_status_phone_2));
					if(status==0||status==_status_icons_runing){
						statusView2.setImageResource(_status_icons_runing);
						statusView2.setVisibility(View.INVISIBLE);
					}else{
						statusView2.setImageResource(status);
						statusView2.setVisibility(View.VISIBLE);
					}
				}else{
					bundle.putBackupString(_warn_phone_2, "");
					statusView2.setImageResource(_status_icons_runing);
					statusView2.setVisibility(View.INVISIBLE);
				}
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.addView(statusView2);
				mobileTex.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {									
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {								
					}
					@Override
					public void afterTextChanged(Editable s) {
						if(s.length()==0){
							bundle.putBackupString(_warn_phone_2,"");
							bundle.putBackupString(_status_phone_2,"0");
							statusView2.setVisibility(View.INVISIBLE);
						}
					}
				});
				mobileTex.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					public void onFocusChange(View view,boolean hasFocus) {
						if (isVisible()) {
							removeTask(phoneTask2);
							if(!hasFocus){
								TextView tv = (TextView) view;
								final String phone = tv.getText().toString().trim();
								// Same 8 to 15 digit pattern as the first field.
								if(phone.matches("^[0-9]{8,15}$")){
									statusView2.setImageResource(_status_icons_runing);
									statusView2.setVisibility(View.VISIBLE);
									bundle.putBackupString(_warn_phone_2,"");
									bundle.putBackupString(_status_phone_2,String.valueOf(_status_icons_runing));
									phoneTask2 = new SafeTask(context) {										
										public  com.cyrotor.cces.data.Result checkPhone(XmlBuilder... params) {
											DataNode node = new DataNode();
											node.putValue("Mobile", phone);
											node.putValue("EmpID", App.empID);
											node.putValue("EstateID", App.estateID);
											return App.sessionManager.getCustomerInfoByMobile(node.toJsonString(), App.buildUserParams());
										}
										public void handleResult(com.cyrotor.cces.data.Result result) {
											if (isVisible()) { 
												// Same result rules as the first field: "9" or "3"
												// means success, a negative code means a toast with
												// no status, and anything else means an alert with a
												// failed status.
												if ("9".equals(result.getCode()) || "3".equals(result.getCode())) {														
													bundle.putBackupString(_warn_phone_2,"");
													bundle.putBackupString(_status_phone_2,String.valueOf(_status_icons_success));
													statusView2.setImageResource(_status_icons_success);
												}else{
													if(NumberUtils.parseIntOrZero(result.getCode())<0){
														bundle.putBackupString(_warn_phone_2,"");
														bundle.putBackupString(_status_phone_2,"0");
														DialogUtils.showToast(context, result.getMessage());
														statusView2.setVisibility(View.INVISIBLE);
													}else{
														bundle.putBackupString(_warn_phone_2,result.getMessage());
														bundle.putBackupString(_status_phone_2,String.valueOf(_status_icons_faild));
														statusView2.setImageResource(_status_icons_faild);
														DialogUtils.showAlert(context, result.getMessage(), null);
													}
												}	
											}
										}	
										@Override
										public com.cyrotor.cces.data.Result doInBackground(XmlBuilder... params) {
											return checkPhone(params);
										}
										@Override
										public void onPostExecute(com.cyrotor.cces.data.Result result) {
											handleResult(result);
										}
									};
									phoneTask2.execute(new XmlBuilder[]{new XmlBuilder()});						
								}else{
									if(phone.length()==0){
										bundle.putBackupString(_warn_phone_2,"");
										bundle.putBackupString(_status_phone_2,"0");
										statusView2.setVisibility(View.INVISIBLE);
									}else{
										bundle.putBackupString(_warn_phone_2,"号码不合法！");
										bundle.putBackupString(_status_phone_2,String.valueOf(_status_icons_faild));
										statusView2.setImageResource(_status_icons_faild);
										statusView2.setVisibility(View.VISIBLE);
										DialogUtils.showToast(context, "号码不合法！");
									}
								}
							}else{
								bundle.putBackupString(_warn_phone_2,"");
								bundle.putBackupString(_status_phone_2,"0");
								statusView2.setVisibility(View.INVISIBLE);
							}
						}						
					}
				});
		 }
	 }

	/**
	 * Appends the non-empty values of ContactNumber, ContactNumber2 and ContactOther, in that
	 * order. Duplicates are kept, and nothing is cleared from str first.
	 */
	public static final void getTelephones(List<String> str,final DataNode node) {
		String phone = node.getRawValue("ContactNumber");
		if (phone != null && phone.length() > 0) {
			str.add(phone);
		}
		phone = node.getRawValue("ContactNumber2");
		if (phone != null && phone.length() > 0) {
			str.add(phone);
		}
		phone = node.getRawValue("ContactOther");
		if (phone != null && phone.length() > 0) {
			str.add(phone);
		}
	}

	/**
	 * Counts the same three fields by the same non-empty test, so the result is always 0 to 3 and
	 * matches what getTelephoneArr fills.
	 */
	public static final int getTelephoneCount(final DataNode node) {
		int i = 0;
		String phone = node.getRawValue("ContactNumber");
		if (phone != null && phone.length() > 0)
			i++;
		phone = node.getRawValue("ContactNumber2");
		if (phone != null && phone.length() > 0)
			i++;
		phone = node.getRawValue("ContactOther");
		if (phone != null && phone.length() > 0)
			i++;

		return i;
	}

	
	public static final String[] getTelephoneArr(final DataNode node) {
		// Sized by getTelephoneCount and filled in the same field order, so no slot is left null.
		// For example, an empty ContactNumber, ContactNumber2 "A" and ContactOther "B" give
		// ["A","B"].
		String[] str = new String[getTelephoneCount(node)];
		int i = 0;
		String phone = node.getRawValue("ContactNumber");
		if (phone != null && phone.length() > 0)
			str[i++] = phone;
		phone = node.getRawValue("ContactNumber2");
		if (phone != null && phone.length() > 0)
			str[i++] = phone;
		phone = node.getRawValue("ContactOther");
		if (phone != null && phone.length() > 0)
			str[i++] = phone;
		return str;
	}
	/**
	 * 安全地回退
	 */
	@Override
	public void back() {
		// Leaving the page is left entirely to the host's onFinishAction.
		baseAct.onFinishAction();
	}
	
	/**
	 * 回退，弹出当前页面
	 */
	public void pop() {
		// The host takes the parent page off its page stack here; the following back() then
		// shows the page before it.
		baseAct.getCurrentFragment();
	}
	
	
	/**
	 * 转换到新页面并传递参数
	 */
	public void to(final Class<?> activity,DataHolder params) {
		// The keyboard is hidden before the switch so it does not stay open over the next page;
		// the host's replacePage then opens the page class with params.
		InputMethodUtils.hideKeyboard(getActivity());
		baseAct.replacePage(activity, params);
	}
	
	public void toWithoutAnimation(final Class<?> activity,DataHolder params) {
		InputMethodUtils.hideKeyboard(getActivity());
		// Same as to, but opens the page with the host's startPage instead of replacePage.
		baseAct.startPage(activity,params);
	}
	
	public void toNotPush(final Class<?> activity,DataHolder params) {
		InputMethodUtils.hideKeyboard(getActivity());
		// Opens the page through startPageForResult with false as the last argument.
		baseAct.startPageForResult(activity, params, false);
	}

	public void replaceContent(final BaseFragment instance) {
		// Uses the __content_2 container and no transition.
		replaceContent(getFragmentManager(), R.id.__content_2, instance, TransitionType.None);
	}

	public void replaceContent(final BaseFragment instance, int containerId) {
		replaceContent(getFragmentManager(), containerId, instance, TransitionType.None);
	}

	public void replaceContent(FragmentManager fragmentmanager, int containerId, final BaseFragment instance, TransitionType transType) {
		FragmentTransaction localFragmentTransaction = fragmentmanager.beginTransaction();
		// 切换类型目前不影响替换方式
		transType.ordinal();
		// commit only schedules the replace on the main thread. It throws if called after the
		// activity has saved its state.
		localFragmentTransaction.replace(containerId, instance).commit();
	}

	public void removeFragment(Fragment fragment) {
		// A null fragment is ignored.
		if (fragment != null) {
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}
	
	
	public void toDetailFragment(DataNode node) {
		// The node goes into the backup under "_Data", and the shared "_CanSearch" node is
		// attached before CustomerDetailFragment opens.
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(com.cyrotor.cces.mobile.referral.CustomerDetailFragment.class, holder);
	}

	public void toDetailFragment(final Class<?> activity, DataNode node) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(activity, holder);
	}

	/**
	 * Writes into the caller's holder, so any "_Data" it already held is replaced.
	 */
	public void toDetailFragment(final Class<?> activity, DataHolder holder,DataNode node) {
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(activity, holder);
	}
	
	public void toDetailFragment(final Class<?> activity, DataNode node, String type) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		holder.putBackupString("_CurType",type);
		// Like the plain overload, but also passes the type as "_CurType".
		setCacheRecord(holder);
		to(activity, holder);
	}
	
	public void toTab(final String tabTitle,final Class<?> activity,DataHolder params){
		// Hands the tab title, page class and params to the host; the keyboard is not hidden here,
		// unlike in to.
		baseAct.startPageWithTitle(tabTitle, activity, params);
	}

	public void toFragment(final Class<?> activity, DataNode node) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(activity, holder);
	}

	public void toFragment(final Class<?> activity, DataNode node,String type) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		holder.putBackupString("_CurType", type);
		setCacheRecord(holder);
		to(activity, holder);
	}
	public void toFragmentWithMyData(final Class<?> activity, DataHolder data) {
		// The caller's holder is sent as it is, with only the shared "_CanSearch" node added.
		setCacheRecord(data);
		to(activity, data);
	}

	public void toFragment(final Class<?> activity, DataNode node, String type,String showingtype) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		holder.putBackupString("_CurType", type);
		// "_From" is added only when showingtype is non-null, so the target sees no key rather
		// than a null value.
		if (showingtype!=null)
			holder.putBackupString("_From", showingtype);
		setCacheRecord(holder);
		to(activity, holder);
	}
	public void toFragment2(final Class<?> activity, DataNode node, String type) {
		DataHolder holder = new DataHolder();
		// Uses the keys "_CurType2" and "_Data2" instead of "_CurType" and "_Data".
		holder.putBackupString("_CurType2", type);
		holder.putBackup("_Data2", node);
		setCacheRecord(holder);
		to(activity, holder);
	}
	
	/**
	 * The first call creates one empty node and stores it in both this page's bundle and the
	 * target's holder. Later calls pass that same object on, so every page opened from here shares
	 * one "_CanSearch" node.
	 */
	private void setCacheRecord(DataHolder h) {
		if (bundle.getItem("_CanSearch") == null) {
			DataNode node = new DataNode();
			bundle.putData("_CanSearch", node);
			h.putData("_CanSearch", node);
		} else
			h.putData("_CanSearch", bundle.getItem("_CanSearch"));
	}
	
	/**
	 * When the shared node exists, the value is written into it and every holder that shares the
	 * node sees the change. Otherwise the string goes into this page's bundle only.
	 */
	public void setCanCacheStatus(String _CanSearch){
		if(bundle.getItem("_CanSearch")!=null){
			bundle.getItem("_CanSearch").putValue("_CanSearch", _CanSearch);
		}else bundle.putString("_CanSearch", _CanSearch);
	}

	
	public void toDetailFragmentByInfo(DataNode node) {
		// The target gets only the CustomerID copied from node, plus a "_Permissions" child whose
		// "_CurType" is "4"; no other field of node is passed.
		DataNode data = new DataNode();
		DataNode itype = new DataNode();

		data.putValue("CustomerID", node.getRawValue("CustomerID"));
		itype.putValue("_CurType", "4");
		data.putChild("_Permissions", itype);
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", data);
		
		setCacheRecord(holder);
		to(com.cyrotor.cces.mobile.referral.CustomerDetailFragment.class, holder);
	}

	public void toDetailFragmentNew(DataNode node) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		
		setCacheRecord(holder);
		to(com.cyrotor.cces.mobile.referral.CustomerDetailFragment.class, holder);
	}
	
	public void toInforPerfectFragment(DataNode node, String type) {
		DataHolder holder = new DataHolder();
		holder.putBackup("_Data", node);
		holder.putBackupString("_CurType", type);
		setCacheRecord(holder);
		to(CustomerInfoActivity.class, holder);
	}
	public void toReferralFragment(DataHolder holder, DataNode node) {
		// Writes into the caller's holder before opening ReferralAddPage; the reserve and
		// follow-up helpers below do the same for their pages.
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(com.cyrotor.cces.mobile.referral.ReferralAddPage.class, holder);
	}
	
	public void toReserveFragment(DataHolder holder, DataNode node) {
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(ReserveEditFragment.class, holder);
	}

	public void toFollowFragment(DataHolder holder, DataNode node) {
		holder.putBackup("_Data", node);
		setCacheRecord(holder);
		to(FollowUpPage.class, holder);
	}
	
	/**
	 * Returns "" when either the "_CacheBase" item or the field is missing, so callers never get
	 * null.
	 */
	public String getCacheBaseField(String name) {
		if (bundle.getItem("_CacheBase") != null) {
			String value = bundle.getItem("_CacheBase").getRawValue(name);
			if (value == null) {
				value = "";
			}
			return value;
		} else
			return "";
	}

	public void setCacheBase(DataNode node, DataNode cacheNode) {
		// Any existing "_CacheBase" child of node is replaced by cacheNode.
		node.putChild("_CacheBase", cacheNode);
	}

	/**
	 * Creates and attaches an empty child on first use. The returned node is the live child, so
	 * edits to it show up in node.
	 */
	public DataNode getCacheBase(DataNode node) {
		DataNode r;
		if (node.getChild("_CacheBase") != null) {
			r = node.getChild("_CacheBase");
		} else {
			r = new DataNode();
			node.putChild("_CacheBase", r);
		}
		return r;
	}

	public void setCacheBase(String fieldName, String value) {
		// Does nothing when the backup has no "_CacheBase" child; use the holder overload to
		// create one.
		if( bundle.getBackup().getChild("_CacheBase")!=null){
			bundle.getBackup().getChild("_CacheBase").putValue(fieldName, value);
		}
	}
	
	/**
	 * The parameter hides the field, so this.bundle refers to the page's own bundle. The holder's
	 * backup gets a new "_CacheBase" node holding only this field, replacing any earlier one, and
	 * this page's bundle points at the same node.
	 */
	public void setCacheBase(DataHolder bundle,String fieldName, String value) {
		DataNode node=new DataNode();
		bundle.getBackup().putChild("_CacheBase", node);
		this.bundle.putData("_CacheBase", node);
		node.putValue(fieldName, value);
	}
	
	// --------------------------------DraneRen------------------------------------------//
	protected void showPullUpMenu(DataNode node, List<ActionItem> items, IndexListener listeners) {
		// Returns without showing anything for a null or empty list. Otherwise a grid menu titled
		// "请选择操作" opens over the host's content layout and reports the chosen item id to
		// listeners.
		if (items == null || items.size() == 0)
			return;
		GridDraneRen draneRen = new GridDraneRen(context, baseAct.getContentLayout(), "请选择操作", items);
		draneRen.setListener(listeners);
		draneRen.show();
	}

	protected void showPullUpMenu(DataNode node, ActionItem[] items,ActionItem.IndexListener listener) {
		// Array form of the menu above, with the same empty check.
		if (items == null || items.length == 0)
			return;
		GridDraneRen draneRen = new GridDraneRen(context, baseAct.getContentLayout(), "请选择操作", items);
		draneRen.setListener(listener);
		draneRen.show();
	}
	
	// --------------------------------快速拨打电话--------------------------//
	public void showQuickActionV(View v, final DataNode node,List<ActionItem> items,final IndexListener listener) {
		// Changes the caller's list, which must not be null. The call item (id 10000) and the SMS
		// item (id 10001) are always placed first: inserting SMS at 0 and then call at 0 gives
		// call, SMS, then the caller's items. Any caller item that uses id 10000 or 10001 is
		// handled as call or SMS.
		if (items.size() == 0) {
			items.add(ActionItem.createItem(context, 1, 10000));
			items.add(ActionItem.createItem(context, 2, 10001));
		} else {
			items.add(0, ActionItem.createItem(context, 2, 10001));
			items.add(0, ActionItem.createItem(context, 1, 10000));
		}
		showPullUpMenu(node, items, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (index == 10000) {
					realizeCall(node);
				} else if (index == 10001) {
					realizeSMS(node);
				} else {
					if (listener != null) {
						listener.onSelected(index);
					}
				}
			}
		});
	}
	
	public void showQuickActionV(View v, final DataNode node,ActionItem[] items, final IndexListener listener) {
		// Builds a new list, so the caller's array is not changed; the order and the reserved ids
		// are the same as in the list form.
		List<ActionItem> list = new ArrayList<ActionItem>();
		list.add(ActionItem.createItem(context, 1, 10000));
		list.add(ActionItem.createItem(context, 2, 10001));
		if (items != null && items.length > 0)
			for (ActionItem a : items)
				list.add(a);
		showPullUpMenu(node, list, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (index == 10000) {
					realizeCall(node);
				} else if (index == 10001) {
					realizeSMS(node);
				} else {
					if (listener != null) {
						listener.onSelected(index);
					}
				}
			}
		});
	}

	public void showQuickActionVWithoutBase(View v,
			List<ActionItem> items, final IndexListener listener) {
		// Adds no call or SMS items; every selection goes to listener when listener is non-null.
		showPullUpMenu(null, items, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (listener != null) {
					listener.onSelected(index);
				}
			}
		});
	}
	
	public void showQuickActionVWithoutBase(View v,
			ActionItem[] items, final IndexListener listener) {
		showPullUpMenu(null, items, new ActionItem.IndexListener() {
			@Override
			public void onSelected(int index) {
				if (listener != null) {
					listener.onSelected(index);
				}
			}
		});
	}
	public void runOnUiThread(Runnable r) {
		// getActivity() is null once the fragment is detached, so this call requires an attached
		// fragment.
		getActivity().runOnUiThread(r);
	}

	public void realizeCall(final DataNode node) {
		int length=getTelephoneCount(node);
		// With one number it dials that number, whichever of the three fields holds it. Zero
		// numbers do nothing.
		if(length==1){
			DialogUtils.showConfirmWithTitle(context, "提示","是否拨打电话？", new ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					// Runs only when the user confirms. The node is stored for PhoneCallReceiver
					// right before dialing, and the array is rebuilt so that index 0 is the single
					// non-empty number.
					com.cyrotor.cces.PhoneCallReceiver.pendingData=node;
					IntentUtils.callPhone(context, getTelephoneArr(node)[0]);
				}
			}, null);
		}else if(length>1){
			// Built once and used for both the dialog and the click, so which always points to the
			// number the user tapped.
			final String[] strContact=getTelephoneArr(node);
			DialogUtils.showItemsAlert(context, "选择号码，直接拨打", strContact, new ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					com.cyrotor.cces.PhoneCallReceiver.pendingData=node;
					IntentUtils.callPhone(context, strContact[which]);
				}
			});
		}
	}
	
	public void realizeCall(final String strPhone) {
		// Null or empty input does nothing; unlike the node form, this sets no PhoneCallReceiver
		// data.
		if(!TextUtils.isEmpty(strPhone)){	
			DialogUtils.showConfirmWithTitle(context, "提示","是否拨打电话？", new ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					IntentUtils.callPhone(context, strPhone);
				}
			}, null);
		}
	}

	public void realizeSMS(final DataNode node) {
		// With no numbers nothing happens. With one number, a confirmed dialog sets
		// SmsReceiver.pendingData and opens an SMS to that number. With several numbers, one
		// confirmation sends to all of them as a list, with no choice of number and no SmsReceiver
		// data.
		int length=getTelephoneCount(node);
		if(length==1){
			DialogUtils.showConfirmWithTitle(context, "提示","是否发送短信？",new ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					com.cyrotor.cces.SmsReceiver.pendingData=node;
					IntentUtils.sendSms(context,
							getTelephoneArr(node)[0], "");
				}
			}, null);
		}else if(length>1){
			DialogUtils.showConfirmWithTitle(context, "提示","是否发送短信？",new ClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int button) {
					ArrayList<String> strNumbers= new ArrayList<String>();
					MobileBaseFragment.getTelephones(strNumbers,node);
					IntentUtils.sendSmsToList(context,strNumbers,"");
				}
			}, null);
		}
	}
	
	/**
	 * Title-bar views found by initTitle; they stay null until it runs. Only setTitle calls
	 * initTitle on demand, and the other setters dereference these fields directly.
	 */
	protected TextView titleBarTitle;
	private TextView titleBarBackText;
	private View titleBarBackLayout;
	private ImageView titleBarBackImg;
	private TextView titleBarRightText;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// The two-argument hook, with type 0, runs only when App.loginInfo is set; subclasses
		// override that hook rather than this method.
		if (App.loginInfo != null  ) {
			onActivityCreated(0,savedInstanceState);
		}
	}
	
	public void onActivityCreated(int type,Bundle savedInstanceState){
	}
	
    protected void initTitle(){
    	titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
    	titleBarBackText = (TextView)findViewById(R.id.titlebar_back_text);
    	titleBarBackLayout = findViewById(R.id.titlebar_btn_left);
    	titleBarBackImg = (ImageView) findViewById(R.id.titlebar_back_img);
    	titleBarRightText = (TextView)findViewById(R.id.titlebar_btn_other);
    	// This fragment becomes the click listener for the left and right buttons, so their clicks
    	// reach its onClick.
    	titleBarBackLayout.setOnClickListener(this);
    	titleBarRightText.setOnClickListener(this);
    }
    
    
    protected void setTitle(String title){
    	if(titleBarTitle == null){
    		initTitle();
    	}
    	// The first call also looks up all the title-bar views.
    	titleBarTitle.setText(title);
    }
    
    protected View getTitleLeftBtn(){
    	return titleBarBackLayout;
    }
    
    protected View getTitleRightBtn(){
    	return titleBarRightText;
    }
	protected void showTitleLeftBtn(boolean show){
		// Hiding uses GONE, so the layout gives up its space.
		if(show){
			titleBarBackLayout.setVisibility(View.VISIBLE);
		}else{
			titleBarBackLayout.setVisibility(View.GONE);
		}
	}
    
    protected void setTitleLeftBtn(String text){
    	setTitleLeftBtn(text, false, true);
    }
    
    protected void setTitleLeftBtn(String text,boolean showBackIcon){
    	setTitleLeftBtn(text, showBackIcon, true);
    }
    
    /**
     * The text is always set and made visible. showBackIcon switches only the arrow image, and
     * show switches the whole left layout. For example, setTitleLeftBtn("返回") shows the text with
     * no arrow and a visible layout.
     */
    protected void setTitleLeftBtn(String text,boolean showBackIcon,boolean show){
    	titleBarBackText.setText(text);
    	// isShown also checks parent views, so the text is set VISIBLE even when only its parent
    	// layout is hidden.
    	if(!titleBarBackText.isShown()){
    		titleBarBackText.setVisibility(View.VISIBLE);

    	}
    	if(showBackIcon){
    		titleBarBackImg.setVisibility(View.VISIBLE);
    	}else{
    		titleBarBackImg.setVisibility(View.GONE);
    	}
    	showTitleLeftBtn(show);
    }
    
    protected void showTitleRightBtn(boolean show){
    	if(show){
			titleBarRightText.setVisibility(View.VISIBLE);
		}else{
			titleBarRightText.setVisibility(View.GONE);
		}
    }
    
    protected void setTitlebarVisible(boolean visible){
    	// GONE removes the whole bar from the layout, not just its content.
    	findViewById(R.id.titlebar).setVisibility(
				visible ? View.VISIBLE : View.GONE);
    }
    
    protected void setTitleRightBtn(String text){
    	titleBarRightText.setText(text);
    	// Unlike setTitleRightBtn(text, show), this can only show the button and never hides it.
    	if(!titleBarRightText.isShown()){
    		titleBarRightText.setVisibility(View.VISIBLE);
    	}
    }
    
    protected void setTitleRightBtn(String text, boolean show){
    	titleBarRightText.setText(text);
    	if(show){
    		titleBarRightText.setVisibility(View.VISIBLE);
    	}else{
    		titleBarRightText.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onEnterAnimationEnd(){
		// Animation callbacks are forwarded to the host and require baseAct to be set.
		baseAct.onEnterAnimationEnd();
	}
    
    protected void showTabLayout(){
    	// This helper and hiddenTabLayout only call the host's onReload and onDataChanged; what
    	// they show or hide is decided by the host.
    	baseAct.onReload();
    }
    protected void hiddenTabLayout(){
    	baseAct.onDataChanged();
    }
     
	@Override
	public void onDestroy() {
		// Both checks are handed to removeTask before the base class is torn down; either may
		// still be null if its field never started a request.
		removeTask(phoneTask);
		removeTask(phoneTask2);
		super.onDestroy();
	}
		
	@Override
	public void onEnterAnimationStart(){
		baseAct.onEnterAnimationStart();
	}

	public BaseMainActivity getMainBaseAct() {
		return baseAct;
	}

	public void setMainBaseAct(BaseMainActivity baseActivity) {
		// Must be called before any navigation, menu or animation method, since those use the host
		// without a null check.
		this.baseAct = baseActivity;
	}

}
