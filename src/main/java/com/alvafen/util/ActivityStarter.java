package com.alvafen.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Starts the app's activities and the system's: dialer, messages, gallery, camera, crop.
 */
public class ActivityStarter {

	/** The request code of takePhoto when the caller gives none. */
	public static final int REQUEST_TAKE_PHOTO = 2002;

	public static void start(Context context, Class<?> target) {
		start(context, target, (Bundle) null);
	}

	public static void start(Context context, Class<?> target, Bundle extras) {
		Intent intent = new Intent(context, target);
		if (extras != null) intent.putExtras(extras);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Starts target after delayMillis. */
	public static void start(final Context context, final Class<?> target, int delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				start(context, target);
			}
		}, delayMillis);
	}

	/** Starts intent (for uri) when some app can take it. */
	public static void startActivity(Context context, Uri uri, Intent intent) {
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			UiUtils.showToast(context, "没有可以打开" + uri + "的应用");
		}
	}

	public static Intent buildViewIntent(Uri uri) {
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	public static void startForResult(Activity activity, Class<?> target, int requestCode) {
		activity.startActivityForResult(new Intent(activity, target), requestCode);
	}

	public static String getClientVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Opens the dialer with number. */
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void sendSms(Context context, String number, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.putExtra("sms_body", text);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void sendSmsToMultiple(Context context, List<String> numbers, String text) {
		if (numbers == null || numbers.size() == 0) return;
		StringBuilder sb = new StringBuilder();
		for (String number : numbers) {
			if (sb.length() > 0) sb.append(';');
			sb.append(number);
		}
		sendSms(context, sb.toString(), text);
	}

	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
		UiUtils.showToast(context, "已复制");
	}

	/** Picks an image from the gallery; the result comes to activity with requestCode. */
	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Takes a photo into output; the result comes to activity with requestCode. */
	public static void takePhoto(Activity activity, int requestCode, File output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, requestCode);
	}

	public static void takePhoto(Activity activity, File output) {
		takePhoto(activity, REQUEST_TAKE_PHOTO, output);
	}

	/** Takes a photo that comes back as a small bitmap in the result's "data" extra. */
	public static void takePhoto(Activity activity) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
	}

	/** Crops uri to width x height and returns the image in the result's data. */
	public static void cropImage(Activity activity, Uri uri, int width, int height, int requestCode) {
		activity.startActivityForResult(buildCropIntent(uri, width, height, true), requestCode);
	}

	/** Crops uri to width x height into output. */
	public static void cropImage(Activity activity, Uri uri, int width, int height, int requestCode, File output) {
		Intent intent = buildCropIntent(uri, width, height, false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, requestCode);
	}

	private static Intent buildCropIntent(Uri uri, int width, int height, boolean returnData) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", returnData);
		intent.putExtra("outputFormat", "JPEG");
		return intent;
	}

	/** The file path of a content or file uri; null if it has none. */
	public static String getPathFromUri(Activity activity, Uri uri) {
		if (uri == null) return null;
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	/** Tells the media store about a new file, so galleries show it. */
	public static void scanFile(Activity activity, File file) {
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
