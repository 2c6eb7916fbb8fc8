package com.cyrotor.cces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.rongim.CentahouseRichContentMessage;
import com.cyrotor.cces.mobile.rongim.RichContentMessageItemProvider;
import com.cyrotor.cces.user.CacheDatabase;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.lang.ref.WeakReference;

/**
 * The app's side of the RongCloud chat: connecting with the token the web service gives
 * (GetRongCloudToken), the users' names and pictures (kept in the local cache), and opening chats.
 * The connection is held while a chat screen is shown; other screens disconnect.
 */
public class RongIMHelper {

	/** The chat token of the logged-in employee, null until fetched. */
	public static String token;

	private static boolean connected;
	private static WeakReference<Activity> chatScreen;

	private static CacheDatabase.UserDao users() {
		return new CacheDatabase.UserDao(App.localCache);
	}

	/** Connects with token unless already connected (force connects again). */
	public static void reconnect(Context context, boolean force) {
		if (TextUtils.isEmpty(token) || (connected && !force)) return;
		RongIM.init(context);
		// The estate card (RCC:SimpleMsg) and its bubble are the app's own message type.
		RongIM.registerMessageType(CentahouseRichContentMessage.class);
		RongIM.registerMessageTemplate(new RichContentMessageItemProvider());
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
			@Override
			public UserInfo getUserInfo(String userId) {
				DataNode user = users().findUser(userId);
				return user == null ? null : userInfo(userId, user.getRawValue("Name"), user.getRawValue("HeadUrl"));
			}
		}, true);
		RongIMClient.getInstance().setCurrentUserId(App.empID);
		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
				connected = true;
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				connected = false;
			}

			@Override
			public void onTokenIncorrect() {
				connected = false;
			}
		});
	}

	/** Disconnects; the user stays, and messages still come by push. */
	public static void disconnect() {
		if (connected) RongIM.getInstance().disconnect();
		connected = false;
	}

	/** Forgets the connection state, as at a new login. */
	public static void resetConnectionStatus() {
		connected = false;
		chatScreen = null;
	}

	public static void setReceiveListener(RongIMClient.OnReceiveMessageListener listener) {
		RongIM.setOnReceiveMessageListener(listener);
	}

	/** The chat screen that sends now. */
	public static void setSendListener(Activity activity) {
		chatScreen = new WeakReference<Activity>(activity);
	}

	public static Activity getChatScreen() {
		return chatScreen == null ? null : chatScreen.get();
	}

	/** Keeps a user's name, type and picture for the chat screens. */
	public static void saveUserInfo(String id, String name, String type, String headUrl) {
		users().saveUser(id, name, type, headUrl);
		RongIM.getInstance().refreshUserInfoCache(userInfo(id, name, headUrl));
	}

	/** Keeps a person's name and picture (a user with no type). */
	public static void saveUserInfoNoHead(String id, String name, String headUrl) {
		saveUserInfo(id, name, "", headUrl);
	}

	private static UserInfo userInfo(String id, String name, String headUrl) {
		return new UserInfo(id, name, TextUtils.isEmpty(headUrl) ? null : Uri.parse(headUrl));
	}

	public static void startPrivateChat(Context context, String userId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, userId, title);
	}

	public static void startGroupChat(Context context, String groupId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, groupId, title);
	}

	/**
	 * Opens rong://<package>/conversation/<type>?targetId=&title=&_isAppOpen=1; the chat screen
	 * (RongIMConversationAct) takes a URI without _isAppOpen, such as a push click, to the
	 * conversation list instead.
	 */
	private static void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.getName().toLowerCase())
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title == null ? "" : title)
				.appendQueryParameter("_isAppOpen", "1").build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
