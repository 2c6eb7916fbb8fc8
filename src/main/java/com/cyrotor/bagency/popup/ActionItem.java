/*
 * Describes one selectable popup action as an integer code, a label and an optional icon. Shared
 * constants cover common actions, and fromType builds icon-bearing items from a numeric type.
 * ActionListener is the callback shape that receives an action's code.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cyrotor.cces.R;

public class ActionItem {

    /**
     * These instances are shared by every caller. With no setters in this class, they cannot
     * change after creation.
     */
    public static final ActionItem REPORT = new ActionItem(301, "举　报");
    public static final ActionItem CANCEL = new ActionItem(-1, "取　消");
    public static final ActionItem DELETE = new ActionItem(0, "删　除");
    public static final ActionItem PICK_PHOTO = new ActionItem(200, "选取照片");
    public static final ActionItem TAKE_PHOTO = new ActionItem(201, "拍　照");
    public static final ActionItem CONFIRM = new ActionItem(1, "确　认");

    private int code = -1;
    private String label;
    private Drawable icon;
    private int index;

    // constructors
    public ActionItem() {
        // Code -1 matches CANCEL's code, and label and icon stay null.
        this(-1, null, null);
    }

    public ActionItem(int code, String label) {
        this(code, label, null);
    }

    public ActionItem(int code, String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
        this.code = code;
    }

    // public methods

    public static ActionItem fromType(Context c, int type, int code) {
        // Maps a type to a preset label and icon and passes the caller's code through unchanged.
        // For example, type 2 with code 7 yields code 7 with the SMS label. Unknown types return
        // null, so callers must check the result.
        ActionItem item = null;
        switch (type) {
            case 1:
                item = new ActionItem(code,"电话",c.getResources().getDrawable(R.drawable.action3d_btn_telephone));
                return item;

            case 2:
                item = new ActionItem(code,"短信",c.getResources().getDrawable(R.drawable.action3d_btn_sms));
                return item;

            case 10:
                item = new ActionItem(code,"删除",c.getResources().getDrawable(R.drawable.action3d_btn_quxiao_2));
                return item;

            case 1000:
                item = new ActionItem(code,"微信",c.getResources().getDrawable(R.drawable.ic_launcher));
                return item;

            case 1001:
                item = new ActionItem(code,"朋友圈",c.getResources().getDrawable(R.drawable.ic_launcher));
                return item;

            default:
                return null;

        }

    }

    public int getIndex() {
        // Nothing in this class assigns index, so it keeps its default of 0.
        return index;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getCode() {
        return code;
    }

    public interface ActionListener {
        public void onAction(int actionCode);
    }
}
