/*
 * Toast and AlertDialog helpers. showToastNearView places a toast just below or above a view, when
 * the toast has its own view to measure, and shakes that view. The dialog helpers build
 * single-button or two-button dialogs with fixed button labels, and some use a fixed title.
 * ClickCallback and CancelCallback only narrow the DialogInterface listener types.
 * showCancelableDialog treats a cancel, such as back or a tap outside, as a positive click.
 */
package com.alvafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cyrotor.cces.R;

public class UiUtils {

    public interface CancelCallback extends DialogInterface.OnCancelListener {
    }

    public interface ClickCallback extends DialogInterface.OnClickListener {
    }

    /**
     * getLocationOnScreen gives an absolute y, but the gravity offset counts from below the status
     * bar, so its height is subtracted. Example: a view at y=1500 and 100 tall, a toast 120 tall,
     * and a limit of 1776: 1720 < 1776, so the offset is 1600 minus the status bar. The shake runs
     * even when msg is empty and no toast is shown.
     */
    public static void showToastNearView(Context context, View view, String msg) {

        if (msg != null && msg.length() > 0) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            // a text toast has no view of its own on Android 11 and later, so it keeps its place there
            if (view != null && toast.getView() != null) {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                int statusBarHeight = ScreenUtil.getStatusBarHeight();
                int bottomLimit = ScreenUtil.getScreenHeight() - ScreenUtil.dpToPx(48);
                View toastView = toast.getView();
                // Measured before the placement test, because an unshown view has no height yet.
                toastView.measure(-2, -2);
                // show below the view if it fits, otherwise above it
                if (pos[1] + view.getHeight() + toastView.getMeasuredHeight() < bottomLimit) {
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, pos[1] + view.getHeight()
                            - statusBarHeight);
                } else {
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, pos[1] - statusBarHeight
                            - toastView.getMeasuredHeight());
                }
            }

            toast.show();
        }
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
        }
    }

    public static void showToast(Context context, String msg) {
        if (msg != null && msg.length() > 0) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A null callback is allowed. The button then only dismisses the dialog.
     */
    public static void showAlertDialog(Context context, String msg, ClickCallback callback){
        new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
        .setPositiveButton("确定", callback).create().show();
    }
    
    public static void showConfirmDialog(Context context, String msg, ClickCallback yesCallback, ClickCallback noCallback){
        new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
        .setPositiveButton("确定", yesCallback)
        .setNegativeButton("取消", noCallback)
        .create().show();
    }
    
    public static void showTitledDialog(Context context, String title, String msg, ClickCallback callback){
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
        .setPositiveButton("确定", callback).create().show();
    }

    public static void showTitledConfirmDialog(Context context, String title, String msg, ClickCallback yesCallback, ClickCallback noCallback){
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
        .setPositiveButton("确定", yesCallback)
        .setNegativeButton("取消", noCallback)
        .create().show();
    }
    
    /**
     * A cancel calls the same callback with BUTTON_POSITIVE, so callers handle both exits in one
     * place. With a null callback, a cancel does nothing more.
     */
    public static void showCancelableDialog(Context context, String title, String msg, final ClickCallback callback){
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
        .setPositiveButton("确定", callback).setOnCancelListener(new CancelCallback(){

            @Override
            public void onCancel(DialogInterface dialog) {
                if(callback != null){
                    callback.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
            
        }).create().show();
    }
}
