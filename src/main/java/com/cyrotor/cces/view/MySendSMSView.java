/*
 * A button that asks for an SMS verification code and then locks itself for a 15-second countdown.
 * sendSms disables the button, cancels any earlier request and runs a SafeTask that posts the data
 * as JSON through the session manager. On success the countdown starts; on failure the button is
 * enabled again, and either way the caller's callback gets the result. The countdown redraws its
 * label every second from the start time, and resetButton ends it.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

import com.cyrotor.cces.App;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;

public class MySendSMSView extends Button
{
	private int countdownState; // 倒计时状态，1开始，2结束
	/**
	 * Remaining time is computed from this timestamp, not by counting ticks, so late ticks do not
	 * drift.
	 */
	private long countdownStartTime;

	private Handler handler;
	private Runnable countdownRunnable;
	private SafeTask smsTask;

	public MySendSMSView(Context context)
	{
		super(context);
		resetButton();
	}

	public MySendSMSView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		resetButton();
	}

	public MySendSMSView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		resetButton();
	}

	public void resetButton()
	{
		setText("获取验证码");
		setEnabled(true);
	}

	public void sendSms(final DataNode data, final SmsCallback callback)
	{
		setEnabled(false);
        // Any earlier request is cancelled first, so only the newest result drives the button.
        cancelSmsTask();

        smsTask = new SafeTask(getContext()) {
            public Result sendSmsRequest(XmlBuilder... builders)
            {
                return App.sessionManager.getVerificationCodeInfo(data.toJsonString());
            }
            
            public void handleResult(Result result)
            {
                // On success the button stays disabled until the countdown calls resetButton.
                if(result.isSuccess())
				    MySendSMSView.this.startCountdown();
				else
				    MySendSMSView.this.setEnabled(true);
                if(callback!=null)
                	callback.onResult(result.isSuccess(), result);
            }

            @Override
            public Result doInBackground(XmlBuilder... params)
            {
                return sendSmsRequest(params);
            }

            @Override
            public void onPostExecute(Result result)
            {
                handleResult(result);
            }
        };
        smsTask.setProgressDialog("正在发送中...", false);
        // The request data is the captured DataNode, so an empty builder array is enough.
        smsTask.execute(new XmlBuilder[0]);
	}
	
	/**
	 * 取消短信请求任务
	 */
	public void cancelSmsTask()
	{
		// Cancels only when canExecute() reports false for the earlier task.
		if(smsTask != null && !smsTask.canExecute())
		{
			smsTask.cancel();
		}
	}
	
	/**
	 * 启动验证码发送后的倒计时等待
	 */
	public void startCountdown()
	{
		countdownStartTime = System.currentTimeMillis();
		countdownState = 1;
		if(handler == null)
			handler = new Handler();
		try
		{
			// 去掉之前所有消息，防止出现多个倒计时冲突
			handler.removeCallbacks(countdownRunnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setText("15秒后重新获取");
		
		countdownRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Uses integer seconds left. Example: 1003 ms elapsed gives (15000 - 1003) / 1000
				// = 13; past 14000 ms it reaches 0 and the button resets.
				long totalMillis = 15 * 1000;
				long elapsedMillis = System.currentTimeMillis() - countdownStartTime;
				elapsedMillis = (totalMillis - elapsedMillis) / 1000;
				// The state check ends the loop even if a tick runs after stopCountdown.
				if(elapsedMillis <= 0 || countdownState != 1)
				{
					resetButton();
				}
				else
				{
					setText(elapsedMillis + "秒后重新获取");
					handler.postDelayed(this, 1000L);
				}
			}
		};
		handler.postDelayed(countdownRunnable, 1000L);
	}
	
	/**
	 * 停止验证码发送后倒计判断
	 */
	public void stopCountdown()
	{
		boolean wasCounting = countdownState == 1;
		countdownState = 2;
		try
		{
			// The catch also covers a handler that is still null when no countdown was ever
			// started.
			handler.removeCallbacks(countdownRunnable);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(wasCounting)
			resetButton();
	}
	
	public static interface SmsCallback
	{
		/**
		 * 发送短信验证码回调，如果成功会自动执行倒计时等待
		 */
		public void onResult(boolean success, Result result);
	}
}
