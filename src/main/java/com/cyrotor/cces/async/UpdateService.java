/*
 * Downloads an update package to external storage on a background thread, shows its progress in a
 * custom notification and opens the system installer when done. start2 passes the URL as the "url"
 * extra; onStartCommand builds the notification and a handler on the current looper, then
 * downloadApk starts a worker thread. The worker posts messages to that handler: what 3 redraws
 * the bar from the shared progress field, 2 carries the finished file and triggers installation
 * and stopSelf, and 4 carries an error text, shows a toast and stops the service. A static flag
 * keeps a second start from running a parallel download.
 */
package com.cyrotor.cces.async;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.DialogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 服务，用于在通知栏中显示下载进度，完成后安装
 *
 */
public class UpdateService extends Service {
	private File apkFile = null;
	private boolean cancelled = false;
	/**
	 * Last reported percent, shared by the worker thread and the handler; the handler's progress
	 * case reads this field, not the message payload.
	 */
	private int progress = 0;

	private RemoteViews remoteViews;
	private Notification notification;
	private NotificationManager notificationManager;
	private int notificationId = 1234;
	private UpdateHandler handler;

	/**
	 * With a null URL the service is not started and only a toast is shown.
	 */
	public static final void start2(Context context, String url) {
		if (url != null) {
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtras(bundle);
			context.startService(intent);
		} else
			DialogUtils.showToast(context, "更新地址有误，请及时联系开发者。。。");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, Service.START_NOT_STICKY, startId);
	}

	/*
	 * 初始化界面，开始下载文件
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 点击通知后的对应页面
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		notification = new NotificationCompat.Builder(this).setContentIntent(pendingIntent).setContentTitle("").setContentText("").build();
		notification.icon = android.R.drawable.stat_sys_download;// 下载图标
		notification.tickerText = getString(R.string.app_name) + "更新";// 状态栏显示的文字
		notification.when = System.currentTimeMillis();// 发生时间
		notification.defaults = Notification.DEFAULT_LIGHTS;// 默认提醒：呼吸灯
		this.remoteViews = new RemoteViews(this.getPackageName(), R.layout.__update);// 通知的布局
		notification.contentView = remoteViews;
		// 下载前，发送一次通知
		notificationManager.notify(notificationId, notification);
		// onStartCommand runs on the main thread, so this is the main looper and every
		// handleMessage call can touch the notification and show toasts.
		handler = new UpdateHandler(Looper.myLooper(), this);
		// Draws the empty bar before any bytes arrive, because the progress case reads the
		// progress field, which is 0 here on a first start.
		Message msg = handler.obtainMessage(3, Integer.valueOf(0));// 发送进度为0的消息
		handler.sendMessage(msg);
		// Relies on the "url" extra that start2 puts into the intent.
		downloadApk(intent.getExtras().getString("url"));
		return START_NOT_STICKY;
	}

	/**
	 * Static and volatile so every service instance and the worker thread see one value; the
	 * worker clears it at the end of its run.
	 */
	private static volatile boolean isDownloading = false;

	/*
	 * 通过静态标志限制，不允许更新时并行异步下载
	 */
	private void downloadApk(String url) {
		// A start while a download is running only rebuilds the notification and handler; no
		// second thread begins, and the running worker posts to the new handler through the field.
		if (!isDownloading) {
			isDownloading = true;
			new Thread() {
				public void run() {
					HttpClient client = new DefaultHttpClient();
					try {
						HttpGet get = new HttpGet(url);
						HttpResponse response = client.execute(get);
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
						}
						HttpEntity httpEntity = response.getEntity();
						// Negative when the server does not state a length.
						long totalLength = httpEntity.getContentLength();
						InputStream inputStream = httpEntity.getContent();
						if (inputStream != null) {
							File dir = new File(Environment.getExternalStorageDirectory(), "/cyrotor");
							if (!dir.exists() && !dir.isDirectory()) {
								dir.mkdir();
							}
							// The file name is the URL text after the last slash, e.g. a path
							// ending "files/app.apk" saves "app.apk" inside the cyrotor folder.
							apkFile = new File(Environment.getExternalStorageDirectory(), "/cyrotor/" + url.substring(url.lastIndexOf("/") + 1));
							if (apkFile.exists())
								apkFile.delete();
							apkFile.createNewFile();
							BufferedInputStream bis = new BufferedInputStream(inputStream);
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(apkFile);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								byte[] buffer = new byte[1024];
								int length = -1;
								long totalReadLength = 0;
								while ((length = bis.read(buffer)) != -1) {
									// When set, the loop stops early and the partial file is
									// deleted further down instead of being installed.
									if (cancelled) {
										break;
									}
									bos.write(buffer, 0, length);
									totalReadLength += length;
									int tempProgress = (int) (((double) totalReadLength / totalLength) * 100);
									// Posts only on steps of at least 5 percent, e.g. with
									// progress at 40 a read reaching 44 posts nothing and one
									// reaching 45 posts 45, limiting notification updates.
									if (tempProgress - progress >= 5) {
										progress = tempProgress;
										Message msg = handler.obtainMessage(3, Integer.valueOf(progress));// 发送进度消息
										handler.sendMessage(msg);
									}
								}
								bos.flush();
								bos.close();
								fos.flush();
								fos.close();
								inputStream.close();
								bis.close();
							} finally {
								try {
									if (fos != null)
										fos.close();
								} finally {
									bis.close();
								}
							}
						}
						// A cancelled download deletes the partial file and posts no message, so
						// the notification is left as it was.
						if (!cancelled) {
							Message msg = handler.obtainMessage(2, apkFile);// 发送完成的消息，传递已下载的apk文件
							handler.sendMessage(msg);
						} else {
							apkFile.delete();
						}

					} catch (ClientProtocolException e) {
						// Each caught exception, including a non-200 status thrown as an
						// IOException, ends in the same failure message.
						Message msg = handler.obtainMessage(4, "下载更新文件失败");
						handler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = handler.obtainMessage(4, "下载更新文件失败");
						handler.sendMessage(msg);
					} catch (Exception e) {
						Message msg = handler.obtainMessage(4, "下载更新文件失败");
						handler.sendMessage(msg);
					} finally {
						client.getConnectionManager().shutdown();
					}
					isDownloading = false;
				}
			}.start();
		}
	}

	/*
	 * 处理消息类
	 */
	class UpdateHandler extends Handler {
		private Context context;

		public UpdateHandler(Looper looper, Context context) {
			super(looper);
			this.context = context;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				switch (msg.what) {
				case 2:// 完成下载，开始安装
					// Resets the shared percent so a later download counts its 5 percent steps
					// from zero again.
					progress = 0;
					notificationManager.cancel(notificationId);
					installApk((File) msg.obj, context);
					stopSelf();// 停止服务
					break;
				case 3:// 继续下载
					remoteViews.setTextViewText(R.id.update_tvProcess, "已下载" + progress + "%");
					remoteViews.setProgressBar(R.id.update_pbDownload, 100, progress, false);
					notification.contentView = remoteViews;
					notificationManager.notify(notificationId, notification);
					break;
				case 4:// 下载失败
					notificationManager.cancel(notificationId);
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					stopSelf();// 停止服务
					break;
				case 0:
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;

				}

			}

		}

	}

	/*
	 * 弹出安装界面
	 */
	private void installApk(File apkFile, Context context) {
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setAction(Intent.ACTION_VIEW);
		// The package-archive type routes the file to the system installer, and the read-grant
		// flag lets that app open the returned URI.
		installIntent.setDataAndType(CommonUtils.getFileUri(context, apkFile), "application/vnd.android.package-archive");
		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(installIntent);
	}

}
