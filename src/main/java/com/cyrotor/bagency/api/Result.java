/*
 * Wraps a server reply as a status code, a message and a DataNode payload, and turns failed
 * replies into on-screen feedback. Only code "200" counts as success. handleError does nothing for
 * that code, sends "402" to the login screen, and otherwise shows the message. The getters read
 * named children of the payload, so setData must run before any of them.
 */
package com.cyrotor.bagency.api;

import android.app.Activity;
import android.content.Context;

import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.UiUtils;

import java.util.List;

public class Result {
    private String code;
    private String message;
    private DataNode data;

    public Result() {
    }

    public Result(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Code "-1" is not "200", so isOk is false and handleError will show this message.
     */
    public static Result networkError() {
        return new Result("-1", "网络异常！");
    }

    /**
     * Code "0" is also not "200", so handleError still reports this result as an error and shows
     * its message.
     */
    public static Result noOp() {
        return new Result("0", "不做处理");
    }

    public void setPage(DataNode page) {
        data.putChild("Page", page);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean handleError(Context context) {
        return handleError(context, ShowType.Dialog);
    }

    /**
     * Returns true for every code except "200", including with ShowType.None, which shows nothing,
     * so callers can use the return value to stop their own handling.
     */
    public boolean handleError(Context context, ShowType showType) {
        if (isOk()) {
            return false;
        }
        boolean error = true;
        // For 402 with an Activity context, LoginAct is started and the current screen is
        // finished. A null or non-Activity context gets no navigation and no message, but the
        // method still returns true.
        if ("402".equals(code)) {
            if (null != context && context instanceof Activity) {
                ActivityStarter.start(context, LoginAct.class);
                Activity activity = (Activity) context;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            return true;
        }
        switch (showType) {
            case Toast:
                UiUtils.showToast(context, getMessage());
                break;
            case Dialog:
                UiUtils.showAlertDialog(context, getMessage(), null);
                break;

        }
        return true;
    }

    public void setData(DataNode data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DataNode> getMenus() {
        return data.getChildren("menus");
    }

    public DataNode getPage() {
        return data.getChild("Page");
    }

    public String getContent() {
        return data.getRawValue("content");
    }

    public DataNode getContentData() {
        return data.getChild("content");
    }

    public List<DataNode> getContentList() {
        return data.getChildren("content");
    }

    public boolean isOk() {
        return "200".equals(code);
    }

    public String getMessage() {
        return message;
    }

    public DataNode getData() {
        return data;
    }

    public enum ShowType {
        None,
        Toast,
        Dialog

    }
}
