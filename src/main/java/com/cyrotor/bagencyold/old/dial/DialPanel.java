/*
 * Drives a phone-dialing panel. setTargetJson picks the first row of a JSON list as the call
 * target, and dial asks the server to place a call and keeps the returned call id. A Timer then
 * queries that call's state every two seconds until the server reports reset or failed, or the
 * user hangs up. The callId field ties these steps together, and responses for an older id are
 * ignored. The dial button's text doubles as the idle or in-call state read by onClick, and an
 * auto-dial preference makes each new target dial at once.
 */
package com.cyrotor.bagencyold.old.dial;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.JsonUtil;
import com.cyrotor.bagencyold.old.api.Prefs;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.UiUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DialPanel implements View.OnClickListener {

	private View panel;
	private Context context;
	private String refTable;
	private String refId;
	private String rowId;
	private String code;
	private String callId;
	private HttpTask dialTask;
	private HttpTask statusTask;
	private ImageView dialWayButton;

	private TextView dialButton;
	private TextView dialDesc;
	private Timer pollTimer;
	private TimerTask pollTask;
	private long lastPollTime;

	/**
	 * Any call still active is hung up before the fields change, because hangUp checks the callId
	 * field and would send nothing once it is cleared. With auto-dial on, the new target is dialed
	 * immediately; a null target then only raises the no-contact alert in dial.
	 */
	private void setTarget(String refTable, String refId, String rowId, String code) {
		HttpTask.cancelIfRunning(dialTask);
		if (!DataUtils.isEmpty(callId)) {
			HttpTask.cancelIfRunning(statusTask);
			statusTask=null;
			hangUp(false, callId);
		}
		this.refTable = refTable;
		this.refId = refId;
		this.rowId = rowId;
		this.code = code;
		this.callId = null;

		this.dialDesc.setText("");
		this.dialButton.setText(labels[0]);
		
		if(isAutoDial()) {
			dial();
		}
	}

	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		};
	};

	/**
	 * Index 0 is shown when idle and index 1 while a call is being placed or is active; onClick
	 * compares the button text with index 0 to choose between dialing and hanging up.
	 */
	private static final String[] labels = { "拨号", "挂断" };

	private void initView() {

		panel = LayoutInflater.from(context).inflate(R.layout.b_phone_panel, null);
		this.panel.setBackgroundColor(ColorPalette.BG_GRAY_PALE);

		dialButton = (TextView) panel.findViewById(R.id.btn_dial);
		dialWayButton = (ImageView) panel.findViewById(R.id.btn_dial_way);
		dialDesc = (TextView) panel.findViewById(R.id.dial_desc);

		dialButton.setOnClickListener(this);
		dialWayButton.setOnClickListener(this);
		updateAutoDialIcon();
	}

	/**
	 * Runs on the Timer's thread on each tick. pollId fixes which call is asked about, so the
	 * equals check drops a reply that arrives after the call was replaced or cleared. "reset" and
	 * "failed" end polling and return to idle, "ShowMessage" only updates the status text, and any
	 * other action changes nothing.
	 */
	private void pollStatus() {
		HttpTask.cancelIfRunning(dialTask);
		this.lastPollTime = System.currentTimeMillis();
		final String pollId = callId;
		if (DataUtils.isEmpty(pollId)) {
			return;
		}
		statusTask = new HttpTask(context) {
			@Override
			public ApiResult doInBackground2(Void... params) {
				return App.oldBagencyClient.getCallState(this, pollId);
			}

			@Override
			public void onResult(ApiResult result) {
				if (result.isSuccess() && pollId.equals(callId)) {
					final String action = result.getContentData().getRawValue("StatusAction");
					if ("reset".equals(action)) {
						stopPolling();
						callId = null;
						dialButton.setText(labels[0]);
						dialDesc.setText(result.getContentData().getRawValue("StatusDesc"));
					} else if ("ShowMessage".equals(action)) {
						dialDesc.setText(result.getContentData().getRawValue("StatusDesc"));
					} else if ("failed".equals(action)) {
						stopPolling();
						callId = null;
						dialButton.setText(labels[0]);
						dialDesc.setText(result.getContentData().getRawValue("StatusDesc"));

					}

				}
			}
		};
		statusTask.execute();

	}
	
	private void updateAutoDialIcon() {
		if(isAutoDial()){
			dialWayButton.setImageResource(R.drawable.b_btn_auto_call_selected);
		}else {
			dialWayButton.setImageResource(R.drawable.b_btn_auto_call);
		}
	}
	
	/**
	 * Flips the stored FlagAutoDial preference, which takes effect on the next setTarget call.
	 */
	private void toggleAutoDial() {
		boolean autoDial = isAutoDial();
		Prefs.System.putBoolean3(context, "FlagAutoDial", !autoDial);
		updateAutoDialIcon();
		
	}

	// Queries the call status right away and then every two seconds.
	private void startPolling() {
		stopPolling();
		pollTimer = new Timer();
		pollTask = new TimerTask() {
			@Override
			public void run() {
				pollStatus();
			}
		};
		pollTimer.schedule(pollTask, 0, 2000);
	}
	
	/**
	 * Either field may be null, on the first startPolling call or after an earlier stop, and the
	 * resulting exception is swallowed; each field is set to null only when its cancel succeeded.
	 */
	private void stopPolling(){
		statusTask=null;
		try {
			pollTimer.cancel();
			pollTimer = null;
		} catch (Exception e) {
		}
		try {
			pollTask.cancel();
			pollTask = null;
		} catch (Exception e) {
		}
	}

	public DialPanel(Context context) {
		super();
		this.context = context;;
		initView();
	}

	public View getView() {
		return this.panel;
	}

	/**
	 * An empty or unparseable JSON string clears the target, since parseRowList returns an empty
	 * list in both cases; otherwise only the first row is used.
	 */
	public void setTargetJson(String json) {
		List<DataNode> list = JsonUtil.parseRowList(json);
		if (DataUtils.isEmptyList(list)) {
			setTarget(null, null, null, null);
		} else {
			DataNode target = list.get(0);
			setTarget(target.getRawValue("RefTable"), target.getRawValue("RefID"), target.getRawValue("RowID"), target.getRawValue("Code"));
		}
	}

	public void hangUp(boolean updateUI,final String callId) {
		stopPolling();
		HttpTask.cancelIfRunning(statusTask);
		HttpTask.cancelIfRunning(dialTask);
		statusTask=null;

		// Checks the field, not the parameter; with no current call nothing is sent to the server,
		// though polling and tasks are still cancelled above, and the dial label comes back.
		if (DataUtils.isEmpty(this.callId)) {
			dialDesc.setText("");
			dialButton.setText(labels[0]);
			return;
		}

		dialTask = new HttpTask(context) {
			@Override
			public ApiResult doInBackground2(Void... params) {
				return App.oldBagencyClient.dialOut(this, callId);
			}

			@Override
			public void onResult(ApiResult result) {
				// The hang-up of a call that setTarget has since replaced leaves the current call alone.
				if (result.isSuccess() && callId.equals(DialPanel.this.callId)) {
					dialTask = null;
					DialPanel.this.callId = null;
					dialDesc.setText("");
					dialButton.setText(labels[0]);
				} else if (!result.isSuccess()) {
					result.showError(context);
				}
			}
		};
		dialTask.execute();

	}

	public void dial() {
		if (DataUtils.isEmpty(this.code)) {
			UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
			return;
		}

		// The button switches to the hang-up label before the server replies. An early click
		// therefore goes to hangUp, which, with no callId yet, only cancels this task and restores
		// the idle label.
		dialButton.setText(labels[1]);
		dialDesc.setText("正在发起呼叫...");

		this.dialTask = new HttpTask(this.context) {
			@Override
			public ApiResult doInBackground2(Void... params) {
				return App.oldBagencyClient.dial(this, refTable, refId, rowId, code);
			}

			@Override
			public void onResult(ApiResult result) {
				if (result.isSuccess()) {
					// The response body text becomes the call id that polling and hang-up use.
					DialPanel.this.callId = result.getContentText();
					startPolling();
				} else {
					result.showError(context);
					stopPolling();
					DialPanel.this.callId = null;
					dialButton.setText(labels[0]);
					dialDesc.setText("");
				}
			}
		};
		this.dialTask.execute();
	}

	public String getCallId() {
		return this.callId;
	}
	
	public boolean isAutoDial(){
		return Prefs.System.getBoolean3(context, "FlagAutoDial");
	}

	@Override
	public void onClick(View v) {
		if (v == dialButton) {
			if (this.labels[0].equals(dialButton.getText().toString())) {
				dial();
			} else {
				this.hangUp(false,callId);
			}

		}else if (v==dialWayButton) {
			this.toggleAutoDial();
		}
	}

}
