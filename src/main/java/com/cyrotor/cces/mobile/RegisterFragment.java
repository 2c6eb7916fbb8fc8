/*
 * Registers a new account from a mobile number, a name, a company name, a password typed twice and
 * an SMS verification code, under the city chosen on screen. initViews wires and styles the views,
 * and focusListener compares the two passwords once both fields have been left. onClick handles
 * the terms link, city picker, back button, SMS request and submit. Submitting runs ordered checks
 * that stop at the first failure with a shaking toast, then a confirm dialog naming the city, then
 * a SafeTask calling App.sessionManager.userRegistration. On success LoginFragment gets a pending
 * login for the mobile number and the server's message is shown before exiting.
 */
package com.cyrotor.cces.mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.draneren.BaseDraneRen;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MySendSMSView;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

public class RegisterFragment extends BaseFragment {
	private SafeTask registerTask;
	private View backButton;
	private TextView titleText;
	private TextView cityText;
	private EditText mobileEdit; // 电话
	private EditText verificationCodeEdit; // 验证码
	private EditText nameEdit; // 用户名
	private EditText companyEdit; // 公司
	private EditText newPwdEdit; // 新密码
	private EditText confirmPwdEdit; // 确认密码
	private CheckBox clauseCheckBox; // 使用条款
	private Button changePwdButton;
	private MySendSMSView sendSmsView; // 发送验证码

	private FrameLayout pullUpMenu;
	/**
	 * Starts at 0, so no mismatch toast appears until the user has left both password fields at
	 * least once.
	 */
	private int focusFlags;
	private int lastIndex = -1;

	private TextView clauseText;

	private void initViews() {
		pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);
		titleText = (TextView) findViewById(R.id.titlebar_title);
		cityText = (TextView) findViewById(R.id.tv_city);
		backButton = findViewById(R.id.titlebar_btn_left);

		mobileEdit = (EditText) findViewById(R.id.edt_mobile);
		nameEdit = (EditText) findViewById(R.id.edt_uname);
		companyEdit = (EditText) findViewById(R.id.edt_company);
		clauseCheckBox = (CheckBox) findViewById(R.id.chk_clause);
		clauseText = (TextView) findViewById(R.id.view_clause);
		newPwdEdit = (EditText) findViewById(R.id.edt_pwd_new);
		confirmPwdEdit = (EditText) findViewById(R.id.edt_pwd_confirm);
		verificationCodeEdit = (EditText) findViewById(R.id.edt_verification_code);
		sendSmsView = (MySendSMSView) findViewById(R.id.btn_send_sms);
		changePwdButton = (Button) findViewById(R.id.btn_change_pwd);

		titleText.setText("外部注册");
		// The terms box starts checked, so the submit check on it fails only if the user unticks
		// it.
		clauseCheckBox.setChecked(true);
		cityText.setText(PreferenceScope.System.getString(context, "CityName"));

		backButton.setOnClickListener(this);
		cityText.setOnClickListener(this);
		// The city label and its enclosing layout both open the picker, so either is a tap target.
		findViewById(R.id.layout_city).setOnClickListener(this);
		sendSmsView.setOnClickListener(this);
		changePwdButton.setOnClickListener(this);
		clauseText.setOnClickListener(this);

		addEditListItem(mobileEdit);
		addEditListItem(newPwdEdit);
		addEditListItem(confirmPwdEdit);
		addEditListItem(verificationCodeEdit);

		newPwdEdit.setOnFocusChangeListener(focusListener);
		confirmPwdEdit.setOnFocusChangeListener(focusListener);
		sendSmsView.setTextColor(ColorPalette.CORAL);
		sendSmsView.setBackgroundDrawable(BitmapUtils.createFilledDrawable(0xFFFFFFFF, 
				ScreenUtil.dpToPx(4), ScreenUtil.dpToPx(1), ColorPalette.CORAL));
		
		changePwdButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.CORAL, 
				ScreenUtil.dpToPx(4), 0, 0));
	}

	// Bit 1 is set once the new password field lost focus, bit 2 once the confirm field did;
	// the two passwords are compared only after both have been left.
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focusing a field clears only its own bit; for example, flags 3 become 2 when the
			// new-password field is entered again, so the check waits until it is left again.
			if (hasFocus) {
				if (v == newPwdEdit)
					focusFlags = focusFlags & 0x2;
				if (v == confirmPwdEdit)
					focusFlags = focusFlags & 0x1;
			} else {
				if (v == newPwdEdit)
					focusFlags = focusFlags | 0x1;
				if (v == confirmPwdEdit)
					focusFlags = focusFlags | 0x2;
			}
			// Runs only on a focus loss with both bits set and at least one field non-empty;
			// trimmed texts are compared, so "abc" against "abc " passes while "abc" against "abd"
			// shows the toast.
			if (focusFlags == 3 && !hasFocus) {
				if (newPwdEdit.length() > 0 || confirmPwdEdit.length() > 0) {
					if (!newPwdEdit.getText().toString().trim()
							.equals(confirmPwdEdit.getText().toString().trim())) {
						DialogUtils.showShakeToast(context, confirmPwdEdit,
								"两次密码不一致，请确认！");
					}
				}
			}
		}
	};

	@Override
	public boolean isOK() {
		// Returns false after collapsing the pull-up city menu when it is showing, otherwise true.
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
		case R.id.view_clause:
			toAct(ClauseAct.class,null);
			break;
		case R.id.tv_city:
		case R.id.layout_city: {
			// Depends on LoginFragment's static instance already existing.
			LoginFragment.instance.showCityPicker(pullUpMenu, cityText);
			break;
		}
		case R.id.titlebar_btn_left: {
			exit();
			break;
		}
		case R.id.btn_send_sms: {
			final String mobile = mobileEdit.getText().toString().trim();
			String name = nameEdit.getText().toString().trim();

			// Only exactly 11 digits pass: 12345678901 passes, while 1234567890, a leading + or an
			// inner space fails. The submit path below only checks that the mobile is non-empty.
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
				params.putValue("EmpName", name);

				params.putValue("CompanyPath", PreferenceScope.System.getString(
						context, "CityCode"));
				// This screen sends type 1 with EmpName; the reset-password screen sends type 2
				// with LogonID.
				params.putValue("VerificationCodeType", "1");
				
				sendSmsView.sendSms(params, new MySendSMSView.SmsCallback() {
					@Override
					public void onResult(boolean success, Result result) {
						// Only failures are reported here; on success nothing more is done in this
						// callback.
						if (!success) {
							result.show(context);
						}
					}
				});
			}
			break;
		}
		case R.id.btn_change_pwd: {
			final String mobile = mobileEdit.getText().toString().trim();
			final String name = nameEdit.getText().toString().trim();
			String company = companyEdit.getText().toString().trim();
			String newPwd = newPwdEdit.getText().toString().trim();
			String confirmPwd = confirmPwdEdit.getText().toString().trim();
			// Final copies for the anonymous task to capture; the plain locals serve the
			// validation chain.
			final String company2 = company;
			final String newPwd2 = newPwd;
			final String verificationCode = verificationCodeEdit.getText()
					.toString().trim();
			
			// Checks run in field order and stop at the first failure, which takes focus. The two
			// passwords are compared only after both are non-empty, the code is checked after
			// that, and the terms box last; the company field is never checked.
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
			} else if (!clauseCheckBox.isChecked()) {
				DialogUtils.showToast(context, "请同意并阅读使用条款和隐私政策！");
			} else {
				DialogUtils.showConfirm(context, "您的账号将注册到城市："
						+ cityText.getText().toString().trim()
						+ "。请确认是否继续？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						registerTask = new SafeTask(context) {
							public Result request(XmlBuilder... xmls) {
								DataNode args = new DataNode();
								// Registration uses the mobile number as LogonID and the typed
								// name as empName.
								args.putValue("LogonID", mobile);
								args.putValue("NewPwd", newPwd2);
								args.putValue("empName", name);
								args.putValue("CompanyName", company2);
								// The city code is read from preferences when the request runs,
								// not when the button was tapped.
								args.putValue("companyPath", PreferenceScope.System.getString(context, "CityCode"));
								args.putValue("VerificationCode", verificationCode);

								return App.sessionManager.userRegistration(args.toJsonString());
							}

							public void handleResult(final Result result) {
								if (result.isSuccess()) {
									// The pending login is set before the alert; the fragment
									// exits only from the alert's click listener.
									LoginFragment.setPendingLogin(true, mobile);
									
									DialogUtils.showAlertWithCancel(context, result.getMessage(),
											new DialogUtils.ClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													RegisterFragment.this.exit();
												}
											});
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
						// The task starts only after the confirm dialog is accepted; until then
						// registerTask keeps its previous value.
						registerTask.setProgressDialog("正在修改中...");
						registerTask.execute(new XmlBuilder[0]);
					}
				}, null);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_for_register_new, null);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Stops the SMS countdown and the SMS request before removing the register task, which is
		// null if no registration was confirmed.
		sendSmsView.stopCountdown();
		sendSmsView.cancelSmsTask();
		removeTask(registerTask);
		
		super.onDestroy();
	}
}
