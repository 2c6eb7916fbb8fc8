/*
 * Lets the signed-in user change their password. It checks three fields on the device, then sends
 * the old and new password with the stored username through a background task, and leaves the
 * screen on success. onStop saves the field text into the screen bundle's backup under "_Cache",
 * and initViews puts it back, so typed text survives the screen being stopped and rebuilt.
 * keepState decides whether onStop writes that cache or clears it. back() clears keepState first,
 * so leaving by the back button or after a successful change drops the cached text.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.ScreenUtil;

public class ChangePwdAct extends MobileBaseFragment
{
	private EditText oldPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	private Button submitButton;
	/**
	 * True while the screen is live; back() sets it false so onStop stores a null cache instead of
	 * saving the fields.
	 */
	private boolean keepState;
	/**
	 * Kept so onDestroy can pass the running request to removeTask.
	 */
	private SafeTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.login_for_change_pwd, null);
	}
	
	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState)
	{
		super.onActivityCreated(type, savedInstanceState);
		keepState = true;
		initViews();
	}
	
	@Override
	public void onDestroy()
	{
		removeTask(task);
		super.onDestroy();
	}
	
	@Override
	public void back()
	{
		keepState = false;
		super.back();
	}
	
	private void initViews()
	{
		setTitle("修改密码");
		setTitleLeftBtn("返回");
		
		oldPwdEdit = (EditText) findViewById(R.id.edt_pwd);
		newPwdEdit = (EditText) findViewById(R.id.edt_pwd_new);
		confirmPwdEdit = (EditText) findViewById(R.id.edt_pwd_confirm);
		submitButton = (Button) findViewById(R.id.btn_change_pwd);
		
		submitButton.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.CORAL, ScreenUtil.dpToPx(4), 0, 0));
		
		submitButton.setOnClickListener(this);
		
		// Restores text saved by onStop under keys "1" to "3"; with no cache node the fields start
		// empty.
		DataNode cache = this.bundle.getBackup().getChild("_Cache");
		if (cache != null)
		{
			oldPwdEdit.setText(cache.getRawValue("1"));
			newPwdEdit.setText(cache.getRawValue("2"));
			confirmPwdEdit.setText(cache.getRawValue("3"));
		}
		
		addEditListItem(oldPwdEdit);
		addEditListItem(newPwdEdit);
		addEditListItem(confirmPwdEdit);
	}
	
	@Override
	public void onStop()
	{
		// All three fields are saved, even empty ones, so initViews can put back exactly what was
		// typed.
		if (keepState)
		{
			DataNode cache = new DataNode();
			cache.putValue("1", oldPwdEdit.getText().toString());
			cache.putValue("2", newPwdEdit.getText().toString());
			cache.putValue("3", confirmPwdEdit.getText().toString());
			this.bundle.getBackup().putChild("_Cache", cache);
		}
		else
			this.bundle.getBackup().putChild("_Cache", (DataNode) null);
		super.onStop();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.titlebar_btn_left :
				back();
				break;
			case R.id.btn_change_pwd :
				// Input is trimmed, so a field holding only spaces counts as empty and surrounding
				// spaces never reach the server.
				final String oldPwd = oldPwdEdit.getText().toString().trim();
				final String newPwd = newPwdEdit.getText().toString().trim();
				final String confirmPwd = confirmPwdEdit.getText().toString()
						.trim();

				// Checks run in field order and stop at the first failure, which shakes the field,
				// shows a message (the field's hint for an empty field) and focuses it. Example:
				// old "abc" and new "abc" fail the equality check before the confirm field is
				// looked at.
				if (oldPwd.length() == 0)
				{
					DialogUtils.showShakeToast(context, oldPwdEdit, oldPwdEdit
							.getHint().toString());
					oldPwdEdit.requestFocus();
					return;
				}
				else if (newPwd.length() == 0)
				{
					DialogUtils.showShakeToast(context, newPwdEdit, newPwdEdit
							.getHint().toString());
					newPwdEdit.requestFocus();
					return;
				}
				else if (oldPwd.equals(newPwd))
				{
					DialogUtils.showShakeToast(context, newPwdEdit, "新旧密码不能一样，请重新输入新密码！");
					newPwdEdit.requestFocus();
					return;
				}
				else if (confirmPwd.length() == 0)
				{
					DialogUtils.showShakeToast(context, confirmPwdEdit,
							confirmPwdEdit.getHint().toString());
					confirmPwdEdit.requestFocus();
					return;
				}
				else if (!newPwd.equals(confirmPwd))
				{
					DialogUtils.showShakeToast(context, confirmPwdEdit,
							"两次密码不一致，请确认！");
					confirmPwdEdit.requestFocus();
					return;
				}

				// The request runs off the UI thread in doInBackground. onPostExecute passes the
				// Result to onResult, which shows the server message and goes back on success, and
				// otherwise lets the Result present its own error.
				task = new SafeTask(context) {

					public Result buildRequest(XmlBuilder... args)
					{
						DataNode userInfo = new DataNode();
						// The username comes from the stored user preferences, not from a field,
						// so the change applies to the saved login.
						userInfo.putValue("LogonID", PreferenceScope.User
								.getString(context, "Username"));
						userInfo.putValue("OldPwd", oldPwd);
						userInfo.putValue("NewPwd", newPwd);
						return App.sessionManager.updateEmployeePwd(userInfo.toJsonString(), App.buildUserParams());
					}

					@Override
					public Result doInBackground(XmlBuilder... params)
					{
						return buildRequest(params);
					}

					@Override
					public void onPostExecute(Result result)
					{
						onResult(result);
					}

					public void onResult(Result result)
					{
						if (result.isSuccess())
						{
							showToast(result.getMessage());
							back();
						}
						else result.show(context);
					}
				};
				task.setProgressDialog("正在修改中...");
				// An empty argument array is enough because buildRequest reads only the captured
				// local values.
				task.execute(new XmlBuilder[0]);
				break;
		}
	}
}
