/*
 * Shows one floating overlay for an outgoing phone call and drives the call through server
 * requests. show creates the single shared instance on first use. When no call is active, it
 * stores the call details, cancels any earlier call, sends the dial request and adds the window. A
 * successful dial yields a call id, which is polled every 3 seconds until the server reports reset
 * or failed. callId is the shared state: empty means idle, and it is cleared when a call ends or
 * is cancelled. dismiss, also fired by tapping the hang-up area, cancels the call, removes the
 * window and drops the instance so the next show builds a new one.
 */
package com.cyrotor.bagency.condition;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ScreenUtil;

import java.util.Timer;
import java.util.TimerTask;

public class CallWindow {

    private static CallWindow instance = null;

    public static void dismiss() {
        if (instance != null) {
            instance.removeWindow();
        }
        instance = null;
    }

    /**
     * The context is used only when the instance is first built, and later calls keep that one
     * until dismiss. houseTel is stored as sessionId and ownerPhone as phone, following
     * setCallInfo's parameter order. While a call id is held, nothing is dialed and the window
     * only shows a prompt.
     */
    public static void show(Context context, String ownerId, String agentId, String houseId, String houseTel, String ownerPhone) {
        if (instance == null) {
            instance = new CallWindow(context);
        }
        if (!instance.isBusy()) {
            instance.setCallInfo(ownerId, agentId, houseId, houseTel, ownerPhone);
            instance.addWindow();
        }
    }

    private Context context; //当前窗口的上下文
    private WindowManager windowManager; //主要用于对应用的窗口进行管理

    private View rootView;
    private TextView descText;
    private View hangupLayout;
    private View hangupButton;

    private ApiAsyncTask callTask;
    private String callId;
    private Timer pollTimer;
    private TimerTask pollTask;

    private String ownerId;
    private String agentId;
    private String houseId;
    private String sessionId;
    private String phone;

    private CallWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(R.layout.window_for_phone, null);
        descText = (TextView) rootView.findViewById(R.id.window_phone_desc);
        hangupLayout = rootView.findViewById(R.id.window_phone_layout_hangup);
        hangupButton = rootView.findViewById(R.id.window_phone_btn_hangup);
        hangupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallWindow.dismiss();
            }
        });
    }

    /**
     * Sends the dial request. On success the returned content becomes callId and polling starts;
     * otherwise the error is shown.
     */
    private void startCall() {
        callTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.dialPhone(this, ownerId, agentId, houseId, sessionId);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    callId = result.getContent();
                    startPolling();
                } else {
                    result.handleError(context);
                }
            }
        };
        callTask.execute();
    }

    private void cancelCall() {
        stopPolling();
        // Only a call that already has an id is cancelled on the server. A dial still waiting for
        // its id has no server call to cancel here.
        if (callTask != null && !DataUtils.isEmpty(callId)) {
            // send a cancel request
            final String cancelId = callId;
            // callId is cleared before the cancel request is sent. A poll result arriving
            // meanwhile then no longer matches and is dropped, and isBusy reports idle at once.
            callId = null;
            ApiAsyncTask.cancelIfRunning(callTask);

            new ApiAsyncTask(context) {
                @Override
                public Result runInBackground(Void... params) {
                    return App.bagencyManager.dialOut(this, cancelId);
                }

                @Override
                public void onResult(Result result) {
                    if (result.isOk()) {
                        // set callId to null only if successfully cancelled
                        callId = null;
                    }
                }
            }.execute();
        }
    }

    private void pollStatus() {
        // The id is captured now so each result can be checked against the current callId. If the
        // call was cancelled or replaced in between, the result is ignored.
        final String pollId = callId;
        if (DataUtils.isEmpty(pollId)) {
            return;
        }
        callTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.getCallState(this, pollId);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk() && pollId.equals(callId)) {
                    String statusAction = result.getContentData().getRawValue("StatusAction");
                    // reset and failed end polling and clear the id. ShowMessage only updates the
                    // text, and any other action changes nothing.
                    if ("reset".equals(statusAction)) {
                        stopPolling();
                        callId = null;
                        descText.setText(result.getContentData().getRawValue("StatusDesc"));
                    } else if ("ShowMessage".equals(statusAction)) {
                        descText.setText(result.getContentData().getRawValue("StatusDesc"));
                    } else if ("failed".equals(statusAction)) {
                        stopPolling();
                        callId = null;
                        descText.setText(result.getContentData().getRawValue("StatusDesc"));
                    }
                }
            }
        };
        callTask.execute();
    }

    private void startPolling() {
        stopPolling();
        pollTimer = new Timer();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                pollStatus();
            }
        };
        // The first poll runs at once, then one follows every 3000 ms.
        pollTimer.schedule(pollTask, 0, 3000);
    }

    private void stopPolling() {
        // Both fields are null before polling first starts and after a stop. The swallowed
        // exceptions let this be called in any state.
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

    private void addWindow() {
        // Adding only when the view is not shown keeps the same view from being added to the
        // window manager twice.
        if (!rootView.isShown()) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
            params.format = PixelFormat.RGBA_8888;
            // The window is neither focusable nor touch modal, so keys stay with the app below and
            // touches outside the bar reach the windows behind it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Example: on a 1080 px wide screen where 44 dp is 132 px, the bar is 948 by 132 px at
            // the top right.
            params.width = ScreenUtil.getScreenWidth() - ScreenUtil.getDimensionPx(R.dimen.dp_44);
            params.height = ScreenUtil.getDimensionPx(R.dimen.dp_44);
            params.gravity = Gravity.TOP | Gravity.RIGHT;

            windowManager.addView(rootView, params);
        }
    }

    private void removeWindow() {
        cancelCall();
        windowManager.removeView(rootView);
    }

    private boolean isBusy() {
        // With no active id, any dial still waiting for its id is cancelled so the new call
        // replaces it, and the caller may proceed.
        if (DataUtils.isEmpty(callId)) {
            ApiAsyncTask.cancelIfRunning(callTask);
            return false;
        }
        descText.setText("请先终止上一个呼叫，然后再呼叫...");
        return true;
    }

    public void setCallInfo(String ownerId, String agentId, String houseId, String sessionId, String phone) {
        this.ownerId = ownerId;
        this.agentId = agentId;
        this.houseId = houseId;
        this.sessionId = sessionId;
        this.phone = phone;

        cancelCall();
        descText.setText("正在拨号(" + this.phone + ")...");
        startCall();
    }

}
