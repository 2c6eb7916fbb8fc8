package com.cyrotor.cces.mobile.rongim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/** J1-J4: the IM screens, reached through their rong:// intent filters as the chat SDK and RongIMHelper open them. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The order matters: server, then city and device, then log-in, and only then the token
	 * request, which reads App.empID and the user params of the logged-in session.
	 */
	@Before
	public void logIn() throws Exception {
		// lisi (E002) has the seed's conversations: the group 阳光花园群 and the notice group 系统通知
		StandInSession.startServer();
		StandInSession.chooseCity("020");
		StandInSession.useDevice("device-e002");
		assertTrue(StandInSession.logIn("lisi", "654321").isSuccess());
		// the chat token, fetched as MainAct fetches it after log-in
		DataNode p = new DataNode();
		p.putValue("userId", App.empID);
		// The token is stored on RongIMHelper before any chat screen is built, taken as it is from
		// the Token field of the reply's object.
		RongIMHelper.token = App.sessionManager.getRongCloudToken(p.toJsonString(), App.buildUserParams()).getObj().getRawValue("Token");
	}

	@After
	public void stop() {
		// Stopping here means each test's logIn starts its own server.
		StandInSession.stopServer();
	}

	/** Starts the activity that the app's manifest names for the intent (its rong:// filter). */
	private static Activity open(Intent intent) {
		// With flags 0 this matches the intent against the manifest's filters; a null result means
		// no activity declares that URI, and the assert reports the URI.
		ResolveInfo info = App.getContext().getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity for " + intent.getData(), info);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			// setup() takes the activity through create, start and resume, and settle then lets
			// queued work run so the caller reads a loaded screen.
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			MobilePages.settle();
			return a;
		} catch (ClassNotFoundException e) {
			// A resolved name that does not load as a class fails the test as an assertion error,
			// not a checked exception.
			throw new AssertionError(e);
		}
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(App.getContext().getPackageName());
	}

	private static Intent nextStarted() {
		// Returns and removes the oldest intent started since the last call, or null when none is
		// queued; calling it and ignoring the result clears what earlier steps started.
		return shadowOf((Application) App.getContext()).getNextStartedActivity();
	}

	private static String text(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// A view that is INVISIBLE or GONE returns before its children are visited, so nothing
		// under a hidden view ever matches.
		if (v.getVisibility() != View.VISIBLE) return;
		// Each text is followed by "|", so a row with a sender, a time and a text reads
		// "sender|time|text|", and a test can match a field with its neighbours.
		if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
		if (v instanceof AdapterView) {
			AdapterView<?> l = (AdapterView<?>) v;
			// Adapter rows are built afresh for each position with no view to reuse, so rows not
			// laid out still count; the else branch keeps the attached children from being read a
			// second time.
			for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) collect(l.getAdapter().getView(i, null, (android.view.ViewGroup) l), out);
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}

	private static String screen(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** J1: rong://<pkg>/conversationlist shows the sessions; a group row opens its chat with _isAppOpen, a notice row its list. */
	@Test
	public void conversationListShowsSessionsAndOpensTheGroupChat() {
		final Activity list = open(view("rong://com.cyrotor.cces/conversationlist"));
		assertTrue(list instanceof RongIMConversationListAct);
		// The rows load in the background, so the test waits for one group name before checking
		// the rest of the list.
		assertTrue(screen(list), MobilePages.waitFor(() -> screen(list).contains("阳光花园群")));
		String s = screen(list);
		assertTrue(s, s.contains("会话列表") && s.contains("系统通知") && s.contains("大家好") && s.contains("本周成交喜报"));

		AdapterView<?> rows = MobilePages.firstList(list.getWindow().getDecorView());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The row is clicked on the view the adapter returns, so this exercises the row's own
			// click handling, not the AdapterView's item click.
			View row = rows.getAdapter().getView(i, null, rows);
			if (text(row).contains("阳光花园群")) row.performClick();
		}
		Intent chat = nextStarted();
		assertNotNull(chat);
		Uri uri = chat.getData();
		assertEquals("/conversation/group", uri.getPath());
		assertEquals("G01", uri.getQueryParameter("targetId"));
		assertEquals("1", uri.getQueryParameter("_isAppOpen"));
		// Resolving the started intent shows it reaches the conversation activity through the
		// manifest.
		assertEquals(RongIMConversationAct.class.getName(), App.getContext().getPackageManager().resolveActivity(chat, 0).activityInfo.name);

		// a notice row (MesFlag set) opens its notification list instead of a chat
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (text(row).contains("系统通知")) row.performClick();
		}
		// The chat intent was already taken off the queue above, so this is the intent started by
		// the notice row.
		Intent notices = nextStarted();
		assertEquals("message_list", notices.getStringExtra("param_type"));
		DataNode node = (DataNode) notices.getSerializableExtra("param_dataRecord");
		assertEquals("1", node.getRawValue("MesFlag"));
		assertEquals("系统通知", node.getRawValue("MesFlagName"));
	}

	/** J1: an incoming IM message (nothing left to come) reloads the list from the server. */
	@Test
	public void incomingMessageReloadsTheList() {
		final Activity list = open(view("rong://com.cyrotor.cces/conversationlist"));
		assertTrue(screen(list), MobilePages.waitFor(() -> screen(list).contains("系统通知")));
		// the notice session is removed elsewhere (another device)
		DataNode p = new DataNode();
		p.putValue("UserID", App.empID);
		p.putValue("GroupID", "SYS1");
		// The notice session is removed on the server first, so its row can only vanish if the
		// list reloads from the server once the message arrives.
		assertTrue(App.sessionManager.removeMsgSession(p.toJsonString(), App.buildUserParams()).isSuccess());
		// An incoming private message from another user fires the SDK's receive callback that the
		// list listens to.
		RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "E001", "E001", TextMessage.obtain("在吗"));
		assertTrue(screen(list), MobilePages.waitFor(() -> !screen(list).contains("系统通知") && screen(list).contains("阳光花园群")));
	}

	/** J2/J3: the group chat syncs its members' names, and its history button shows the group's messages (Msg/GetMsgGroup). */
	@Test
	public void groupChatSyncsMembersAndShowsHistory() {
		// The title parameter is URL-encoded; the title bar is expected to show it decoded.
		Activity chat = open(view("rong://com.cyrotor.cces/conversation/group?targetId=G01&title=%E9%98%B3%E5%85%89%E8%8A%B1%E5%9B%AD%E7%BE%A4&_isAppOpen=1"));
		assertTrue(chat instanceof RongIMConversationAct);
		assertEquals("阳光花园群", ((TextView) chat.findViewById(R.id.titlebar_title)).getText().toString());
		// Polls the SDK's user-info cache until the member sync has filled in the name for that
		// user ID.
		assertTrue(MobilePages.waitFor(() -> RongIM.getInstance().getUserInfo("E001") != null && "张三".equals(RongIM.getInstance().getUserInfo("E001").getName())));

		View history = chat.findViewById(R.id.btn_view_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		history.performClick();
		MobilePages.settle();
		final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) ((RongIMConversationAct) chat)
				.getSupportFragmentManager().findFragmentByTag("HistoryDialogFragment");
		assertNotNull(dialog);
		// 张三's message (another sender than lisi) is drawn on the left side
		assertTrue(MobilePages.waitFor(() -> text(dialog.getView()).contains("张三|2026-12-12 18:00|大家好")));
	}

	/** J3: the history dialog keeps its group's messages when the chat screen is re-created (a rotation). */
	@Test
	public void historyKeepsItsGroupWhenTheChatIsRecreated() {
		Activity chat = open(view("rong://com.cyrotor.cces/conversation/group?targetId=G01&title=g&_isAppOpen=1"));
		chat.findViewById(R.id.btn_view_history).performClick();
		MobilePages.settle();
		// Screens.controller gives back the controller that built this activity; recreate() runs
		// the destroy and create of a configuration change.
		org.robolectric.android.controller.ActivityController<?> controller = com.cyrotor.cces.Screens.controller(chat);
		controller.recreate();
		MobilePages.settle();
		// The dialog is looked up on the new instance from controller.get(), since the old
		// activity is gone after recreate.
		final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) ((RongIMConversationAct) controller.get())
				.getSupportFragmentManager().findFragmentByTag("HistoryDialogFragment");
		assertNotNull(dialog);
		assertTrue(MobilePages.waitFor(() -> text(dialog.getView()).contains("张三|2026-12-12 18:00|大家好")));
	}

	/** J3: the history of a group that the server does not know ends its refresh with the refusal. */
	@Test
	public void refusedHistoryStopsRefreshing() {
		// G09 is a group the server does not know, so the history request is refused.
		Activity chat = open(view("rong://com.cyrotor.cces/conversation/group?targetId=G09&title=g&_isAppOpen=1"));
		chat.findViewById(R.id.btn_view_history).performClick();
		assertTrue(MobilePages.waitFor(() -> MobilePages.dialog().contains("记录不存在")));
		final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) ((RongIMConversationAct) chat)
				.getSupportFragmentManager().findFragmentByTag("HistoryDialogFragment");
		// After the refusal the dialog no longer shows the refreshing text.
		assertTrue(text(dialog.getView()), !text(dialog.getView()).contains("正在刷新"));
	}

	/** J2: in a private chat the title follows the other side's typing; without _isAppOpen (a push click) the list opens instead. */
	@Test
	public void privateChatShowsTypingAndPushClicksGoToTheList() {
		Activity chat = open(view("rong://com.cyrotor.cces/conversation/private?targetId=E001&title=%E5%BC%A0%E4%B8%89&_isAppOpen=1"));
		TextView title = (TextView) chat.findViewById(R.id.titlebar_title);
		// A private chat hides the history button.
		assertEquals(View.GONE, chat.findViewById(R.id.btn_view_history).getVisibility());
		// A non-null content type sets the title to the typing text; a null one below puts back
		// the title from the URI.
		RongIMClient.getInstance().onTypingStatus(Conversation.ConversationType.PRIVATE, "E001", "E001", "RC:TxtMsg");
		MobilePages.settle();
		assertEquals("对方正在输入", title.getText().toString());
		RongIMClient.getInstance().onTypingStatus(Conversation.ConversationType.PRIVATE, "E001", "E001", null);
		MobilePages.settle();
		assertEquals("张三", title.getText().toString());

		// Clears the queue so that the next intent read is the one the push open starts.
		nextStarted();
		// Without _isAppOpen the activity finishes itself and starts the conversation list.
		Activity push = open(view("rong://com.cyrotor.cces/conversation/private?targetId=E001&title=x"));
		assertTrue(push.isFinishing());
		assertEquals(RongIMConversationListAct.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** J2: tapping a message whose extra says ISCCES=1 opens the in-app message page; another extra is shown as it is. */
	@Test
	public void messageClicksOpenAppMessagesOrShowTheExtra() throws Exception {
		final Activity chat = open(view("rong://com.cyrotor.cces/conversation/private?targetId=E001&title=x&_isAppOpen=1"));
		TextMessage app = TextMessage.obtain("新的转介");
		// Extras are URL-encoded JSON; ISCCES 1 marks a message for the in-app page, any other
		// value is shown raw.
		app.setExtra(java.net.URLEncoder.encode("{\"ISCCES\":\"1\",\"MesFlag\":\"010\",\"RefID\":\"R1\"}", "UTF-8"));
		TextMessage other = TextMessage.obtain("外部消息");
		other.setExtra(java.net.URLEncoder.encode("{\"ISCCES\":\"0\",\"Note\":\"n\"}", "UTF-8"));
		RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "E001", "E001", app);
		RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.PRIVATE, "E001", "E001", other);
		assertTrue(screen(chat), MobilePages.waitFor(() -> screen(chat).contains("外部消息")));
		AdapterView<?> messages = MobilePages.firstList(((RongIMConversationAct) chat).getSupportFragmentManager().findFragmentById(R.id.conversation).getView());
		// The two inserted messages are the last rows: the app message at n - 2, the other at n -
		// 1.
		int n = messages.getAdapter().getCount();

		nextStarted();
		// The row's position is also passed as its id.
		messages.performItemClick(messages.getAdapter().getView(n - 2, null, messages), n - 2, n - 2);
		Intent page = nextStarted();
		assertNotNull(page);
		assertEquals("message", page.getStringExtra("param_type"));
		assertEquals("R1", ((DataNode) page.getSerializableExtra("param_dataRecord")).getRawValue("RefID"));

		messages.performItemClick(messages.getAdapter().getView(n - 1, null, messages), n - 1, n - 1);
		MobilePages.settle();
		// The dialog shows the extra decoded, with its JSON quotes.
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("\"Note\":\"n\""));
	}

	/** J4: a received estate card is drawn by the registered provider in the chat; tapping it opens the estate. */
	@Test
	public void estateCardIsRegisteredDrawnAndOpensTheEstate() {
		final Activity chat = open(view("rong://com.cyrotor.cces/conversation/group?targetId=G01&title=g&_isAppOpen=1"));
		// The custom card class must be registered with the SDK under its object name before cards
		// can be received and drawn.
		assertEquals(CentahouseRichContentMessage.class, RongIM.getInstance().getMessageType("RCC:SimpleMsg"));
		CentahouseRichContentMessage card = new CentahouseRichContentMessage(
				"{\"estateName\":\"阳光花园\",\"estateAddress\":\"天河路1号\",\"estatePrice\":\"30000元/㎡\",\"estateID\":\"ES01\"}".getBytes());
		RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.GROUP, "G01", "E001", card);
		assertTrue(screen(chat), MobilePages.waitFor(() -> screen(chat).contains("阳光花园|") && screen(chat).contains("|天河路1号|") && screen(chat).contains("|30000元/㎡|")));

		nextStarted();
		// Uses the conversation fragment's view when the layout has that container, else the whole
		// window.
		AdapterView<?> messages = MobilePages.firstList(chat.findViewById(R.id.conversation) == null ? chat.getWindow().getDecorView() : ((RongIMConversationAct) chat).getSupportFragmentManager().findFragmentById(R.id.conversation).getView());
		int last = messages.getAdapter().getCount() - 1;
		messages.performItemClick(messages.getAdapter().getView(last, null, messages), last, last);
		Intent estate = nextStarted();
		assertNotNull(estate);
		// Tapping the card opens the second-level host with the card's estateID as EstateID.
		assertTrue(estate.getComponent().getClassName(), estate.getComponent().getClassName().endsWith("MainActForSecond"));
		assertEquals("ES01", ((DataNode) estate.getSerializableExtra("param_dataRecord")).getRawValue("EstateID"));
	}

	/** J4: a long press on a card offers delete; the user's own fresh card also offers recall, which takes it back. */
	@Test
	public void estateCardLongPressDeletesOrRecallsOwnCards() {
		final Activity chat = open(view("rong://com.cyrotor.cces/conversation/group?targetId=G09&title=g&_isAppOpen=1"));
		RongIMClient.getInstance().insertIncomingMessage(Conversation.ConversationType.GROUP, "G09", "E001",
				new CentahouseRichContentMessage("{\"estateName\":\"收到楼盘\",\"estateAddress\":\"a\",\"estatePrice\":\"1\"}".getBytes()));
		// One card comes from another sender and one is sent by the current user, so the two
		// long-press menus differ.
		RongIMClient.getInstance().sendMessage(Conversation.ConversationType.GROUP, "G09",
				new CentahouseRichContentMessage("{\"estateName\":\"我的楼盘\",\"estateAddress\":\"b\",\"estatePrice\":\"2\"}".getBytes()), null, null, null);
		assertTrue(screen(chat), MobilePages.waitFor(() -> screen(chat).contains("收到楼盘") && screen(chat).contains("我的楼盘")));
		final AdapterView<?> messages = MobilePages.firstList(((RongIMConversationAct) chat).getSupportFragmentManager().findFragmentById(R.id.conversation).getView());

		longPress(messages, "我的楼盘");
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("删除消息") && MobilePages.dialog().contains("撤回消息"));
		// Option 1, the second entry, is recall; the recalled card must leave the screen.
		pickOption(1);
		assertTrue(screen(chat), MobilePages.waitFor(() -> !screen(chat).contains("我的楼盘")));

		longPress(messages, "收到楼盘");
		assertTrue(MobilePages.dialog(), MobilePages.dialog().contains("删除消息") && !MobilePages.dialog().contains("撤回消息"));
		// Option 0, the first entry, is delete.
		pickOption(0);
		assertTrue(screen(chat), MobilePages.waitFor(() -> !screen(chat).contains("收到楼盘")));
	}

	private static void longPress(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(text)) {
				// The long-click listener is called directly with the first matching row, whose
				// position doubles as its id; no match fails the test.
				list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no message " + text);
	}

	private static void pickOption(int which) {
		// The options must be in a platform AlertDialog, since the latest dialog is cast to it and
		// its list is clicked by position.
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(d.getListView().getAdapter().getView(which, null, d.getListView()), which, which);
		MobilePages.settle();
	}

	/** J1: the 删除 entry (rows without MesFlag) quits the session on the server and drops the row. */
	@Test
	public void deletingAConversationRemovesItOnTheServer() {
		final Activity list = open(view("rong://com.cyrotor.cces/conversationlist"));
		assertTrue(screen(list), MobilePages.waitFor(() -> screen(list).contains("阳光花园群")));
		AdapterView<?> rows = MobilePages.firstList(list.getWindow().getDecorView());
		View group = null;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (text(row).contains("阳光花园群")) group = row;
		}
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(list);
		// The row's registered listener fills the menu; onMenuItemSelected with
		// FEATURE_CONTEXT_MENU routes the item to the activity's context-item handling.
		group.createContextMenu(menu);
		assertEquals("删除", menu.getItem(0).getTitle().toString());
		list.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
		MobilePages.settle();
		assertTrue(screen(list), MobilePages.waitFor(() -> !screen(list).contains("阳光花园群") && screen(list).contains("系统通知")));
		assertEquals("删除成功", MobilePages.toast());

		// A fresh list loads from the server again, so a missing row there shows the delete
		// reached the server.
		final Activity again = open(view("rong://com.cyrotor.cces/conversationlist"));
		assertTrue(screen(again), MobilePages.waitFor(() -> screen(again).contains("系统通知") && !screen(again).contains("阳光花园群")));
	}
}
