/*
 * Lets the user link a WeChat identity, passed in as a DataNode, to an existing account by
 * entering a login name and password and choosing a city. After the fragment's activity is
 * created, the params are read back from the arguments and the views are wired so that clicks come
 * to onClick. A confirmed bind starts a SafeTask that sends the WeChat fields, the typed
 * credentials and device details as JSON. On success the result goes to LoginFragment and the
 * fragment exits; on failure a dialog shows the result.
 */
package com.cyrotor.cces.mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.draneren.BaseDraneRen;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;

public class BindAccountFragment extends BaseFragment {
    /**
     * Holds the running bind request so that onDestroy can hand it to removeTask; it stays null
     * until the user confirms a bind.
     */
    private SafeTask bindTask;
    private int pageState = -1;
    private TextView titleText;
    private TextView cityText;
    private TextView backText;
    private EditText nameEdit;
    private EditText passwordEdit;
    private Button bindButton;

	/**
	 * The area where LoginFragment's city picker is shown; whether it is on screen decides what
	 * isOK returns.
	 */
	private FrameLayout pullUpMenu;
	
	/**
	 * Supplies WeiXinUnionid and WeiXinNickname to the request; it is reloaded from the arguments
	 * in onActivityCreated.
	 */
	private DataNode weixinParams;
	
	public BindAccountFragment() {
		super();
	}

	/**
	 * The params go into the arguments, so the fragment that the system re-creates from state
	 * binds the same WeChat id. A null argument becomes an empty DataNode, so the reads in the
	 * request never hit a null weixinParams.
	 */
	public BindAccountFragment(DataNode params) {
		super();
		this.weixinParams = params;
		if (this.weixinParams == null) {
			this.weixinParams = new DataNode();
		}
		Bundle args = new Bundle();
		args.putSerializable("WeixinParams", this.weixinParams);
		setArguments(args);
	}
	
	/**
	 * Must run after onCreateView has inflated the layout; the fragment itself is the click
	 * listener for the back text, the city text and the bind button.
	 */
	private void initViews() {
        pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);
		titleText = (TextView) findViewById(R.id.titlebar_title);
		backText = (TextView) findViewById(R.id.titlebar_back_text);
        cityText = (TextView) findViewById(R.id.tv_city);
        passwordEdit = (EditText) findViewById(R.id.edt_pwd);
        nameEdit = (EditText) findViewById(R.id.edt_uname);
        bindButton = (Button) findViewById(R.id.btn_binding);
		
        titleText.setText("账号绑定");
        backText.setText("返回");
        // CityName is read from the same System preference scope that later supplies CityCode as
        // companyPath, so the city shown and the code sent come from one store.
        cityText.setText(PreferenceScope.System.getString(context, "CityName"));

		backText.setVisibility(View.VISIBLE);
		backText.setOnClickListener(this);
		cityText.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		
		addEditListItem(passwordEdit);
	}

	/**
	 * While the pull-up menu is showing, this resets its layout and returns false; otherwise it
	 * returns true.
	 */
	@Override
	public boolean isOK() {
		boolean onBack = true;
		if (pullUpMenu.isShown()) {
			onBack = false;
			BaseDraneRen.resetLayout(pullUpMenu);
			return onBack;
		}
		return onBack;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reloading here means a fragment made with the no-argument constructor still gets the
		// params that were saved in its arguments.
		weixinParams = (DataNode) getArguments().getSerializable("WeixinParams");
		
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.tv_city: {
			// The picker shows inside pullUpMenu and writes the chosen city into cityText.
			LoginFragment.instance.showCityPicker(pullUpMenu, cityText);
			break;
		}
        case R.id.titlebar_back_text:
        	exit();
            break;
        case R.id.btn_binding:
            // Both values are trimmed, so whitespace-only input counts as empty; they are final so
            // the anonymous task can capture them.
            final String nickname = nameEdit.getText().toString().trim();
            final String newPwd = passwordEdit.getText().toString().trim();
            
            // The name is checked before the password, and only the first empty field gets its
            // hint as a shake toast plus focus; the confirm dialog appears only when both fields
            // are filled.
            if (nickname.length() == 0) {
				DialogUtils.showShakeToast(context, nameEdit, nameEdit
						.getHint().toString());
				nameEdit.requestFocus();
			} else if (newPwd.length() == 0) {
				DialogUtils.showShakeToast(context, passwordEdit, passwordEdit
						.getHint().toString());
				passwordEdit.requestFocus();
			} else {
				DialogUtils.showConfirm(context, "您的账号将绑定到："
						+ cityText.getText().toString().trim()
						+ "。请确认是否继续？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bindTask = new SafeTask(context) {
							// The request sends the WeChat identity, the typed credentials, the
							// app version, the city code and device details; CustomerPlatform is
							// the fixed value "2".
							public Result request(XmlBuilder... xmls) {
								DataNode args = new DataNode();
								args.putValue("WeiXinUnionid", weixinParams.getRawValue("WeiXinUnionid"));
								args.putValue("WeiXinNickname", weixinParams.getRawValue("WeiXinNickname"));
								args.putValue("VersionNumber", App.getAppVersion(context));
								
								args.putValue("LogonID", nickname);
								args.putValue("NewPwd", newPwd);
								
								args.putValue("CustomerPlatform", "2");
								
								args.putValue("companyPath", PreferenceScope.System.getString(
										context, "CityCode"));

								args.putValue("MachineCode", App.getDeviceId3(context));
								args.putValue("MachineName", App.getAccountEmail(context));
								args.putValue("MachineMACCode", App.getMacAddress2(context));
								args.putValue("MachineType", App.getDeviceModel());
								args.putValue("SystemVersion", App.getOsVersion());

								return App.sessionManager.setLoginBindingWeiXin(
										args.toJsonString(),
										App.buildUserParams());
							}

							// A failure leaves the fragment open with the fields intact, so the
							// user can correct them and bind again.
							public void handleResult(Result result) {
								if (result.isSuccess()) {
									LoginFragment.setPendingLoginResult(true, nickname, result);
									BindAccountFragment.this.exit();
								} else {
									result.show(context, Result.ShowMode.Dialog);
								}
							}

							@Override
							public Result doInBackground(XmlBuilder... params) {
								return request(params);
							}

							@Override
							public void onPostExecute(Result result) {
								handleResult(result);
							}
						};
						bindTask.setProgressDialog("正在修改中...");
						// An empty array is passed because request never reads its xmls argument.
						bindTask.execute(new XmlBuilder[0]);
					}
				}, null);
			}
            break;
        default:
            break;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_for_weixin_binding, null);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// bindTask may still be null here if the user never confirmed a bind.
		removeTask(bindTask);
		
		super.onDestroy();
	}
}
