/*
 * Hides the soft keyboard through BaseActivity.InputMethodUtils; a Context that is not an Activity
 * is ignored.
 */
package com.cyrotor.other.centahouse.util;

import android.app.Activity;
import android.content.Context;

import com.cyrotor.cces.base.BaseActivity;

/**
 * 隐藏输入法（传入的 Context 是页面所在的 Activity）
 */
public class KeyboardUtils {

    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
        }
    }
}
