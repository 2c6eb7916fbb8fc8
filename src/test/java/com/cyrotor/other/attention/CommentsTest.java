package com.cyrotor.other.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;
import com.cyrotor.view.face.FaceParser;
import com.cyrotor.view.face.FaceRelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** comments on an estate (post, reply with a face from the panel, delete), and the face code conversion. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static int onServer(String table) {
		DataNode query = new DataNode();
		query.putValue("EstateID", "ES01");
		return App.sessionManager.getEstateComment(query.toJsonString(), App.buildUserParams()).getData().getChild("Obj").getChildren("rows").size();
	}

	private static MainActForSecond openComments() {
		DataNode estate = new DataNode();
		estate.putValue("EstateID", "ES01");
		return Pages.open(CommentListFragment.class, CommentListFragment.newInstance(new DataNode(), estate));
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View titleButton(MainActForSecond host, int id) {
		View button = Pages.current(host).getView().findViewById(id);
		return button != null ? button : host.findViewById(id);
	}

	@Test
	public void postedCommentShowsFirstWithItsFaceAndIsSaved() {
		MainActForSecond host = openComments();
		final ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		assertTrue(Pages.text(Pages.rows(list).get(0)).contains("户型不错"));

		titleButton(host, R.id.titlebar_btn_other).performClick();
		Pages.settle();
		Fragment post = Pages.current(host);
		assertTrue(post instanceof CommentPostFragment);
		find(post.getView(), EditText.class).setText("好房[强]");
		titleButton(host, R.id.titlebar_btn_other).performClick();
		Pages.settle();

		assertTrue(Pages.current(host) instanceof CommentListFragment);
		final ListView shown = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.text(Pages.rows(shown).get(0)), Pages.text(Pages.rows(shown).get(0)).contains("好房\uD83D\uDC4D"));
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return onServer("comments") == 2;
			}
		}));
	}

	@Test
	public void replyTakesAFaceFromThePanelAndShowsIt() {
		MainActForSecond host = openComments();
		final ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		Pages.rows(list).get(0).findViewById(R.id.inner_btn).performClick();
		Pages.settle();
		View action = findText(host.findViewById(R.id.pullupmenu), "评论");
		while (!(action.getTag() instanceof app.draneren.ActionItem)) action = (View) action.getParent();
		action.performClick();
		Pages.settle();

		FaceRelativeLayout input = find(Pages.current(host).getView(), FaceRelativeLayout.class);
		assertEquals(View.VISIBLE, input.getVisibility());
		ViewGroup bar = (ViewGroup) input.getChildAt(0);
		bar.getChildAt(0).performClick(); // 表情
		assertTrue(input.isFaceViewShown());
		GridView faces = (GridView) input.getChildAt(1);
		faces.performItemClick(null, 0, 0);
		assertEquals("[微笑]", input.getSendMessageView().getText().toString());
		bar.getChildAt(2).performClick(); // 发送
		Pages.settle();

		assertTrue(Pages.text(Pages.rows(list).get(0)), Pages.text(Pages.rows(list).get(0)).contains(": \uD83D\uDE42"));
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.text(Pages.rows(list).get(0)).contains(": \uD83D\uDE42");
			}
		}));
	}

	@Test
	public void ownCommentIsDeletedAfterConfirming() {
		MainActForSecond host = openComments();
		final ListView list = AttentionEstatesTest.listOf(Pages.current(host));
		assertTrue(Pages.waitForRows(list, 1));
		// the seed's comment is lisi's: it offers no delete; one of our own does
		DataNode mine = new DataNode();
		mine.putValue("Content", "我的评论");
		mine.putValue("EstateID", "ES01");
		mine.putValue("ItSelf", "1"); // the stand-in keeps what it is given; the real server marks the caller's own
		App.sessionManager.addEstateMessage(mine.toJsonString(), App.buildUserParams());
		Pages.current(host).getView();
		((CommentListFragment) Pages.current(host)).reload();
		assertTrue(Pages.waitForRows(list, 2));
		View own = null;
		for (View row : Pages.rows(list)) {
			if (Pages.text(row).contains("我的评论")) own = row;
		}
		assertEquals(View.VISIBLE, own.findViewById(R.id.inner_btn_del).getVisibility());
		own.findViewById(R.id.inner_btn_del).performClick();
		assertEquals("是否删除？", Pages.lastDialogMessage());
		Pages.confirm();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return onServer("comments") == 1;
			}
		}));
		assertTrue(!Pages.text(list).contains("我的评论"));
	}

	@Test
	public void faceCodesBecomeFacesOnlyAfterTheSpannedPrefix() {
		assertEquals("\uD83D\uDE42好\u2764\uFE0F", FaceParser.getInstance().parse(App.getContext(), "[微笑]好[爱心]").toString());
		assertEquals("[强]回复李四: \uD83D\uDC4D", FaceParser.getInstance().parseFrom(App.getContext(), "[强]回复李四: [强]", 7).toString());
		assertEquals("[未知]", FaceParser.getInstance().parse(App.getContext(), "[未知]").toString());
		assertEquals("", FaceParser.getInstance().parse(App.getContext(), null).toString());
	}
}
