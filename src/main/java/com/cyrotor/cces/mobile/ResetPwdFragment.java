/*
 * Resets a password after checking the user by login name, mobile number and an SMS verification
 * code. initViews wires and styles the views. onClick handles back, the SMS request, the submit
 * and a contact page opened through MyWebAct. Submitting checks the fields in order and stops at
 * the first failure, then runs a SafeTask calling App.sessionManager.resetUserFigureCode with no
 * confirmation step. Success shows the server's message as a toast and exits; failure shows the
 * Result.
 */
package com.cyrotor.cces.mobile;

import app.draneren.BaseDraneRen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MySendSMSView;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

public class ResetPwdFragment extends BaseFragment {
	private SafeTask resetTask;
	private View backButton;
	private TextView titleText;
	private EditText mobileEdit; // 电话
	private EditText verificationCodeEdit; // 验证码
	private EditText nameEdit; // 用户名
	private EditText newPwdEdit; // 新密码
	private EditText confirmPwdEdit; // 确认密码
	private Button changePwdButton;
	private MySendSMSView sendSmsView; // 发送验证码

	/**
	 * Nothing in this class opens it; it is only checked and collapsed in isOK.
	 */
	private FrameLayout pullUpMenu;
	
	private void initViews() {
		pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);
		titleText = (TextView) findViewById(R.id.titlebar_title);
		backButton = findViewById(R.id.titlebar_btn_left);
		mobileEdit = (EditText) findViewById(R.id.edt_mobile);
		nameEdit = (EditText) findViewById(R.id.edt_uname);
		newPwdEdit = (EditText) findViewById(R.id.edt_pwd_new);
		confirmPwdEdit = (EditText) findViewById(R.id.edt_pwd_confirm);
		verificationCodeEdit = (EditText) findViewById(R.id.edt_verification_code);
		sendSmsView = (MySendSMSView) findViewById(R.id.btn_send_sms);
		changePwdButton = (Button) findViewById(R.id.btn_change_pwd);
		
		// The contact row has no field; only its click listener is set so onClick can open the web
		// page.
		findViewById(R.id.layout_contact_us).setOnClickListener(this);
		titleText.setText("重置密码");
		
		backButton.setOnClickListener(this);
		sendSmsView.setOnClickListener(this);
		changePwdButton.setOnClickListener(this);
		
		addEditListItem(mobileEdit);
		addEditListItem(newPwdEdit);
		addEditListItem(confirmPwdEdit);
		addEditListItem(verificationCodeEdit);
		
		sendSmsView.setTextColor(ColorPalette.CORAL);
		sendSmsView.setBackgroundDrawable(BitmapUtils.createFilledDrawable(0xFFFFFFFF, 
				ScreenUtil.dpToPx(4), ScreenUtil.dpToPx(1), ColorPalette.CORAL));
		
		changePwdButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.CORAL, 
				ScreenUtil.dpToPx(4), 0, 0));
	}

	@Override
	public boolean isOK() {
		// Returns false after collapsing the pull-up menu when it is showing, otherwise true.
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
		
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left: {
			exit();
			break;
		}
		case R.id.btn_change_pwd: {
			final String mobile = mobileEdit.getText().toString().trim();
			final String name = nameEdit.getText().toString().trim();
			String newPwd = newPwdEdit.getText().toString().trim();
			String confirmPwd = confirmPwdEdit.getText().toString().trim();
			
			// Final copy for the anonymous task; the plain local serves the validation chain.
			final String newPwd2 = newPwd;
			final String verificationCode = verificationCodeEdit.getText()
					.toString().trim();
			// Checks stop at the first failure, which takes focus. The two passwords are compared
			// only after both are non-empty, and the verification code is checked last.
			if (mobile.length() == 0) {
				DialogUtils.showShakeToast(context, mobileEdit, mobileEdit
						.getHint().toString());
				mobileEdit.requestFocus();
			} else if (name.length() == 0) {
				DialogUtils.showShakeToast(context, nameEdit, nameEdit.getHint()
						.toString());
				nameEdit.requestFocus();
			} else if (newPwd.length() == 0) {
				DialogUtils.showShakeToast(context, newPwdEdit, newPwdEdit
						.getHint().toString());
				newPwdEdit.requestFocus();
			} else if (confirmPwd.length() == 0) {
				DialogUtils.showShakeToast(context, confirmPwdEdit,
						confirmPwdEdit.getHint().toString());
				confirmPwdEdit.requestFocus();
			} else if (!newPwd.equals(confirmPwd)) {
				DialogUtils.showShakeToast(context, confirmPwdEdit, "两次密码不一致，请确认！");
				confirmPwdEdit.requestFocus();
			} else if (verificationCode.length() == 0) {
				DialogUtils
						.showShakeToast(context, verificationCodeEdit,
								verificationCodeEdit.getHint().toString());
				verificationCodeEdit.requestFocus();
			} else {
				// No confirm dialog here: the task starts as soon as every check passes.
				resetTask = new SafeTask(context) {
					public Result request(XmlBuilder... xmls) {
						DataNode args = new DataNode();
						// Here LogonID is the typed name and the mobile number goes separately as
						// Mobile, unlike registration, which uses the mobile as LogonID.
						args.putValue("LogonID", name);
						args.putValue("Mobile", mobile);
						args.putValue("NewPwd", newPwd2);
						// The city code comes from preferences when the request runs.
						args.putValue("companyPath", PreferenceScope.System.getString(
								context, "CityCode"));
						args.putValue("VerificationCode", verificationCode);
								
						return App.sessionManager.resetUserFigureCode(args.toJsonString());
					}

					public void handleResult(Result result) {
						if (result.isSuccess()) {
							// On success the server's message is shown as a toast and the fragment
							// exits; on failure the Result is shown and the form stays open.
							showToast(result.getMessage());
							ResetPwdFragment.this.exit();
						} else {
							result.show(context);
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
				resetTask.setProgressDialog("正在修改中...");
				resetTask.execute(new XmlBuilder[0]);
			}
			break;
		}
		case R.id.btn_send_sms: {
			String mobile = mobileEdit.getText().toString().trim();
			String name = nameEdit.getText().toString().trim();

			// Only exactly 11 digits pass; the submit path above only checks that the mobile is
			// non-empty.
			if (!mobile.matches("^[0-9]{11}$")) {
				DialogUtils.showShakeToast(context, mobileEdit, "请输入正确的电话号码！");
				mobileEdit.requestFocus();
			} else if (name.length() == 0) {
				DialogUtils.showShakeToast(context, nameEdit, nameEdit.getHint()
						.toString());
				nameEdit.requestFocus();
			} else {
				DataNode params = new DataNode();
				params.putValue("Mobile", mobile);
				params.putValue("LogonID", name);

				params.putValue("CompanyPath", PreferenceScope.System.getString(
						context, "CityCode"));
				// Type 2 with LogonID, where the registration screen sends type 1 with EmpName.
				params.putValue("VerificationCodeType", "2");
				
				sendSmsView.sendSms(params, new MySendSMSView.SmsCallback() {
					@Override
					public void onResult(boolean success, Result result) {
						// Only failures are reported from this callback.
						if (!success) {
							result.show(context);
						}
					}
				});
			}
			break;
		}
		
		case R.id.layout_contact_us: {
			// The contact URL is read from MenuOptions at tap time, not cached.
			DataNode params = MyWebAct.buildParamsWithMode("联系我们",
					MenuOptions.getContactUsUrl(context), null, "1");
			MyWebAct.start(context, params);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_for_find_pwd_new, null);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Stops the SMS countdown and SMS request before removing the reset task, which is null if
		// no reset was submitted.
		sendSmsView.stopCountdown();
		sendSmsView.cancelSmsTask();
		removeTask(resetTask);
		
		super.onDestroy();
	}
}
