package com.cyrotor.bagency.fragment.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyrotor.bagency.Api;
import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.fragment.notmix.WebBrowserFragment;
import com.cyrotor.bagency.fragment.notmix.WebBrowserFragment2;
import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.WebPages;
import com.cyrotor.cces.mobile.adjust.PageHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Messages tab: J1 conversation list (and its IM-message branch), J2 estate group chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** J1: the first tab lists lisi's conversations (groups, notices and his private one with 张三) with their last message and unread badge. */
	@Test
	public void messagesTabListsConversations() {
		assertTrue(Shell.current() instanceof MessageListFragment);
		String shown = Shell.waitForText("阳光花园群");
		assertTrue(shown, shown.contains("大家好"));
		assertTrue(shown, shown.contains("系统通知"));
		assertTrue(shown, shown.contains("张三") && shown.contains("明天带客户看房"));
		assertFalse("zhangsan's conversations are not his", shown.contains("LastMsg"));
	}

	/** J1 branch: an IM message for a shown conversation updates its last message and adds to its unread count. */
	@Test
	public void incomingMessageUpdatesShownConversation() {
		MessageListFragment list = (MessageListFragment) Shell.current();
		Shell.waitForText("阳光花园群");
		Message m = Message.obtain("G01", Conversation.ConversationType.GROUP, new TextMessage("今晚开盘"));
		list.onReceived(m, 0);
		String shown = Shell.waitForText("今晚开盘");
		assertTrue(shown, shown.contains("今晚开盘"));
		assertTrue(shown, shown.contains("|2|"));
	}

	/** J26: a system message row opens its page in the in-app browser, which sends the caller's auth block. */
	@Test
	public void systemMessageOpensItsPage() {
		Shell.waitForText("系统通知");
		Shell.clickUp(Shell.row("系统通知"));
		assertTrue(Shell.current() instanceof WebBrowserFragment);
		WebView web = Shell.first(Shell.current().getView(), WebView.class);
		assertNotNull(web);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/gzweb/notice.html"));
		String auth = String.valueOf(shadowOf(web).getLastAdditionalHttpHeaders());
		assertTrue(auth, auth.contains("E002"));
	}

	/** J26: 系统通知's page follows its link showing text, as a tap on it does. */
	private static void followOnNotice(String text) throws Exception {
		Shell.waitForText("系统通知");
		Shell.clickUp(Shell.row("系统通知"));
		WebView web = Shell.first(Shell.current().getView(), WebView.class);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PageHost.link(shadowOf(web).getLastLoadedUrl(), text));
		Shell.settle();
	}

	/** The page now shown, as the server serves the address its web view loaded. */
	private static String pageShown() throws Exception {
		return WebPages.fetch(shadowOf(Shell.first(Shell.current().getView(), WebView.class)).getLastLoadedUrl());
	}

	/** J26: the notice page's msglist:// link opens the good news it names (of two) in a browser page of its own. */
	@Test
	public void noticeOpensTheGoodNewsItsMessageLinkNames() throws Exception {
		followOnNotice("海景名苑认购喜报");
		assertTrue(String.valueOf(Shell.current()), Shell.current() instanceof WebBrowserFragment2);
		String page = pageShown();
		assertTrue(page, page.contains("海景名苑认购喜报 海景名苑 2026-12-10") && !page.contains("阳光花园"));
	}

	/** J26: the notice page's commonurl:// link opens the activity it names (of two) in a browser page of its own. */
	@Test
	public void noticeOpensTheActivityItsLinkNames() throws Exception {
		followOnNotice("江景品鉴会");
		assertTrue(String.valueOf(Shell.current()), Shell.current() instanceof WebBrowserFragment2);
		String page = pageShown();
		assertTrue(page, page.contains("江景品鉴会 海景名苑 2026-12-12") && !page.contains("周末看房团"));
	}

	/** J26: the notice page's callnumber:// link dials the estate's consultation number that it carries. */
	@Test
	public void noticeDialsTheNumberItsLinkCarries() throws Exception {
		followOnNotice("海景名苑咨询");
		Intent dial = shadowOf(Shell.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02088886602", dial.getData().toString());
	}

	/** J2: 发起聊天 lists the estates; a row creates the estate's group on the server and opens its chat. */
	@Test
	public void startsAnEstateGroupChat() {
		Shell.waitForText("阳光花园群");
		Shell.clickUp(Shell.current().getView().findViewById(com.cyrotor.cces.R.id.titlebar_btn_right));
		android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the + menu opens", popup);
		android.widget.ListView menu = Shell.first(popup.getContentView(), android.widget.ListView.class);
		Shell.click(menu.getAdapter().getView(0, null, menu), "发起聊天");
		assertTrue(Shell.current() instanceof EstateSearchFragment);
		String shown = Shell.waitForText("海景名苑");
		assertTrue(shown, shown.contains("阳光花园"));
		Shell.clickUp(Shell.row("海景名苑"));
		assertTrue(Shell.waitFor(() -> shadowOf(Shell.activity()).peekNextStartedActivity() != null));
		Intent chat = shadowOf(Shell.activity()).getNextStartedActivity();
		assertTrue(String.valueOf(chat.getData()), String.valueOf(chat.getData()).contains("conversation/group"));
		String made = chat.getData().getQueryParameter("targetId");
		assertFalse(made, made.isEmpty() || "G01".equals(made));
		com.cyrotor.cces.data.DataNode group = new com.cyrotor.cces.data.DataNode();
		group.putValue("GroupID", made);
		String stored = App.bagencyManager.getMsgGroup(Api.task(), com.cyrotor.bagency.api.SearchFieldHelper.pageParams(1), group).getData().toJsonString();
		assertTrue(stored, stored.contains("ES02") && stored.contains("海景名苑"));
		// an estate that has its group already opens that one
		Shell.clickUp(Shell.row("阳光花园"));
		assertTrue(Shell.waitFor(() -> shadowOf(Shell.activity()).peekNextStartedActivity() != null));
		assertEquals("G01", shadowOf(Shell.activity()).getNextStartedActivity().getData().getQueryParameter("targetId"));
	}

	/** lisi's conversations as the server keeps them. */
	private static String sessions() {
		com.cyrotor.cces.data.DataNode who = new com.cyrotor.cces.data.DataNode();
		who.putValue("UserID", App.empID);
		return App.bagencyManager.getMsgSession(Api.task(), com.cyrotor.bagency.api.SearchFieldHelper.pageParams(1), who).getData().toJsonString();
	}

	/** J1 删除: a conversation's long-press 删除 removes that conversation (his only) on the server and from the list. */
	@Test
	public void deletingAConversationRemovesItOnTheServer() {
		Shell.waitForText("张三");
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(Shell.activity());
		Shell.row("张三").createContextMenu(menu);
		assertEquals("删除", menu.getItem(0).getTitle().toString());
		Shell.current().onContextItemSelected(menu.getItem(0));
		assertTrue(Shell.screen(), Shell.waitFor(() -> !Shell.screen().contains("张三")));
		String kept = sessions();
		assertFalse(kept, kept.contains("张三"));
		assertTrue(kept, kept.contains("阳光花园群"));
	}

	/** J1 -> chat: opening a private conversation marks it read on the server. */
	@Test
	public void openingAConversationMarksItRead() {
		Shell.waitForText("张三");
		assertTrue(sessions(), sessions().contains("\"NewMessageCount\":\"2\""));
		Shell.clickUp(Shell.row("张三"));
		Intent chat = shadowOf(Shell.activity()).getNextStartedActivity();
		assertEquals("E001", chat.getData().getQueryParameter("targetId"));
		org.robolectric.Robolectric.buildActivity(com.cyrotor.cces.mobile.rongim.RongIMConversationAct.class, chat).setup();
		assertTrue(sessions(), Shell.waitFor(() -> !sessions().contains("\"NewMessageCount\":\"2\"")));
	}
}
