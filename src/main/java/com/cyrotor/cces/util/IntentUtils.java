/*
 * Launches other apps and activities through Intents: viewing files and URLs, starting this app's
 * activities, dialing and composing SMS. The file and URL openers add FLAG_ACTIVITY_NEW_TASK and
 * catch launch failures with a toast from DialogUtils; the SMS and call methods start the intent
 * without a catch. Also holds a shared two-decimal formatter and a file-extension test.
 */
package com.cyrotor.cces.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
	/**
	 * Two fixed decimals, for example 3.14159 formats as "3.14" and 2 as "2.00". It is shared and
	 * static, and DecimalFormat is not thread-safe.
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * 获取url对应的mimetype
	 * 
	 * @param url
	 * @return
	 */
	public static String getMimeType(String url) {
		String type = null;
		// Returns null when the URL has no extension or MimeTypeMap does not know it.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * 打开文件
	 * 
	 * @param file
	 * @param mimeType
	 */
	public static final void openFile(Context context, File file, String mimeType) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets this start from a non-activity context. If no app handles the type,
			// the exception becomes a toast.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), mimeType);
			context.startActivity(intent);
		} catch (Exception e) {
			DialogUtils.showToast(context, "打开文件失败，请检查是否安装了相应的软件！");
		}
	}

	/**
	 * 打开activity
	 * 
	 * @param context
	 * @param targetClass
	 */
	public static final void startActivity(Context context, Class<?> targetClass) {
		startActivityWithExtras(context, targetClass, null);
	}

	/**
	 * 打开activity
	 * 
	 * @param context
	 * @param targetClass
	 */
	public static final void startActivityWithExtras(Context context, Class<?> targetClass, Bundle extras) {
		Intent intent = new Intent(context, targetClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	/**
	 * 拨号
	 * 
	 * @param context
	 * @param phone
	 */
	public static final void callPhone(Context context, String phone) {
		// ACTION_CALL dials at once, which needs the CALL_PHONE permission. No exception is caught
		// here.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
	}

	/**
	 * 打开一个地址
	 * 
	 * @param url
	 * @param type
	 */
	public static final void openUrl(Context context, String url, String type) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(url), type);
			context.startActivity(intent);
		} catch (Exception e) {
			DialogUtils.showToast(context, "打开地址失败！");
		}
	}

	public static void sendSmsToList(Context context, List<String> phones, String messages) {
		if (phones == null || phones.size() == 0)
			return;
		StringBuilder phoneString = new StringBuilder();
		int count = phones.size();
		for (int i = 0; i < count; i++) {
			// Each number is prefixed with ";", and substring(1) drops the first one:
			// ["111","222"] becomes "smsto:111;222". The empty-list check above keeps substring
			// from failing.
			phoneString.append(";").append(phones.get(i));
		}
		Uri uri = Uri.parse("smsto:" + phoneString.substring(1));
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", messages);
		context.startActivity(intent);
	}

	/**
	 * 是否包含扩展名
	 * 
	 * @param filename
	 * @return
	 */
	public static final boolean hasFileExtension(String filename, String extension) {
		if (TextUtils.isEmpty(filename))
			return false;
		String lowerName = filename.toLowerCase();
		// Only the filename is lowercased, so the extension must be passed lowercase:
		// ("Report.PDF", "pdf") is true but ("a.pdf", "PDF") is false.
		return lowerName.endsWith('.' + extension);
	}

	public static void sendSms(Context context, String phone, String message) {
		Uri uri = Uri.parse("smsto:" + phone);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", message);
		context.startActivity(intent);
	}
}
