/*
 * Static helpers for null and emptiness checks, integer tests, range labels, UUIDs, clearing and
 * copying the v1 and v2 values of a DataNode, and building file URIs with read grants that depend
 * on whether the device runs Android 7.0 or later.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.cyrotor.cces.data.DataNode;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * 一些常用工具方法
 */
public class CommonUtils {

    /**
     * Returns -1 both for a null or empty list or null item and for an item not found; otherwise
     * List.indexOf matches by equals.
     */
    public static int indexOfItem(List<DataNode> list, DataNode item) {
        return !isEmptyList(list) && !isNull(item) ? list.indexOf(item) : -1;
    }

    /**
     * From Android 7.0 on, returns a content URI from FileProvider under a fixed authority instead
     * of a file URI; pair it with addReadPermission when passing it in an Intent.
     */
    public static Uri getFileUri(Context context, File f) {
        if (isNougatOrLater()) {
            //是否是7.0及以上的版本
            return FileProvider.getUriForFile(context,
                    "com.cyrotor.bagency", f);
        } else {
            return Uri.fromFile(f);
        }
    }

    public static <T> boolean isNull(T object) {
        return object == null;
    }

    /**
     * Accepts what Integer.parseInt accepts, such as "-12" or "+7"; null, spaces, decimals and
     * values beyond int range give false.
     */
    public static boolean isInteger(String str) {
        boolean isInt = false;
        try {
            Integer.parseInt(str);
            isInt = true;
        } catch (Exception e) {
        }
        return isInt;
    }

    public static <T> boolean isEmptyList(List<T> list) {
        return list == null || list.size() == 0;
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Sets both v1 and v2 to the empty string rather than removing them.
     */
    public static final void clearAllValues(DataNode item) {
        item.putValue("v1", "");
        item.putValue("v2", "");
    }

    public static final void clearPrimaryValue(DataNode item) {
        item.putValue("v1", "");
    }

    public static final void copyValues(DataNode target, DataNode src) {
        target.putValue("v1", src.getRawValue("v1"));
        target.putValue("v2", src.getRawValue("v2"));
    }

    public static final String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Missing bound becomes open-ended: min only gives "min+suffix以上", max only "max+suffix以下",
     * both empty give "".
     */
    public static String formatRangeWithSuffix(String min, String max, String suffix) {
        return isEmptyString(min) ? (isEmptyString(max) ? "" : max + suffix + "以下") :
                (isEmptyString(max) ? min + suffix + "以上" : min + "-" + max + suffix);
    }

    /**
     * Same scheme as formatRangeWithSuffix without a suffix: only to, only from, or both joined by
     * a separator; both empty give "".
     */
    public static String formatRange(String from, String to) {
        return isEmptyString(from) ? (isEmptyString(to) ? "" : to + "以前") :
                (isEmptyString(to) ? from + "以后" : from + "到" + to);
    }

    public static final boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Adds the flag only from Android 7.0 on, matching when getFileUri returns a content URI.
     */
    public static void addReadPermission(Intent intent) {
        if (isNougatOrLater()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
