package com.cyrotor.bagency.fragment.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrotor.bagency.Shell;
import com.cyrotor.cces.StandInSession;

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

	/** J1: the first tab lists lisi's conversations with their last message and unread badge. */
	@Test
	public void messagesTabListsConversations() {
		assertTrue(Shell.current() instanceof MessageListFragment);
		String shown = Shell.waitForText("阳光花园群");
		assertTrue(shown, shown.contains("大家好"));
		assertTrue(shown, shown.contains("系统通知"));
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
}
