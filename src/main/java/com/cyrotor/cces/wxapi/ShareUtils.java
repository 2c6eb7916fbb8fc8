package com.cyrotor.cces.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.alvafen.task.ApiAsyncTask;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.cces.App;
import com.cyrotor.cces.data.DataNode;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat: sharing a page to a chat or to the moments, and the login / account-binding request
 * whose code WXEntryActivity hands back.
 */
public class ShareUtils {

	public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";

	/** The share sent last; its ShareDoCode / ShareOutID are logged when WeChat reports success. */
	static DataNode pendingShare;

	public static IWXAPI getApi(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, true);
		api.registerApp(WX_APP_ID);
		return api;
	}

	/** The data of a shared page. */
	public static DataNode buildShareData(String title, String url, String imageUrl, String description) {
		DataNode data = new DataNode();
		data.putValue("Title", title);
		data.putValue("Url", url);
		data.putValue("ImageUrl", imageUrl);
		data.putValue("Description", description);
		return data;
	}

	/** Marks data so that its sharing is logged as doCode ("116" hot activity, "118" news) of outId. */
	public static void putShareId(DataNode data, String doCode, String outId) {
		data.putValue("ShareDoCode", doCode);
		data.putValue("ShareOutID", outId);
	}

	public static void share(View host, DataNode data) {
		share(host.getContext(), data);
	}

	/** Asks where to share data (a WeChat chat or the moments) and sends it there. */
	public static void share(final Context context, final DataNode data) {
		new AlertDialog.Builder(context).setTitle("分享到")
				.setItems(new String[] { "微信好友", "微信朋友圈" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						send(context, data, which == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline);
					}
				}).setNegativeButton("取消", null).show();
	}

	public static void share(Activity activity, DataNode data) {
		share((Context) activity, data);
	}

	private static void send(Context context, DataNode data, int scene) {
		IWXAPI api = getApi(context);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = data.getValueOrEmpty("Url");
		WXMediaMessage msg = new WXMediaMessage(page);
		msg.title = data.getValueOrEmpty("Title");
		msg.description = data.getValueOrEmpty("Description");
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "share" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		pendingShare = data;
		api.sendReq(req);
	}

	/** WeChat reported the last share as done: log it if it was marked with putShareId. */
	static void onShared(Context context) {
		final DataNode data = pendingShare;
		pendingShare = null;
		if (data == null || data.isEmpty("ShareDoCode") || App.loginInfo == null) return;
		new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... params) {
				return App.bagencyManager.saveShareNewsToWxLog(this, data.getRawValue("ShareDoCode"), data.getRawValue("ShareOutID"));
			}

			@Override
			public void onResult(Result result) {
			}
		}.execute();
	}

	/** Asks WeChat for a login (or account-binding) code; WXEntryActivity.authCode receives it. */
	public static void requestWeixinAuth(Context context) {
		IWXAPI api = getApi(context);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "cces_login";
		api.sendReq(req);
	}
}
