package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** C5a the estate's photos by type, C5b its room types. */
@RunWith(RobolectricTestRunner.class)
public class EstateMediaTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static boolean waitForText(final TextView view, final String text) {
		return Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	@Test
	public void photosPageThroughAllTypesAndATypeTabJumpsToItsFirstPhoto() {
		MainActForSecond host = Pages.open(EstatePhotoFragment.class, EstatePhotoFragment.createArguments(new BaseFragment(), "ES01", new DataNode()));
		View page = Pages.current(host).getView();
		TextView title = (TextView) page.findViewById(R.id.titlebar_title);
		boolean shown = waitForText(title, "效果图 \u30001/2");
		assertTrue("[" + title.getText() + "] " + Pages.current(host) + " " + Pages.lastToast(), shown);

		View realTab = null;
		for (View tab : page.getTouchables()) {
			if (tab instanceof TextView && "实景图".equals(((TextView) tab).getText().toString())) realTab = tab;
		}
		realTab.performClick();
		Pages.settle();
		assertEquals("实景图 \u30001/1", title.getText().toString());
	}

	@Test
	public void roomTypesStartAtTheRoomTypeAsked() {
		DataNode asked = new DataNode();
		asked.putValue("RoomType_ID", "R02");
		MainActForSecond host = Pages.open(RoomTypeFragment.class, RoomTypeFragment.createArguments(new BaseFragment(), "ES01", asked));
		View page = Pages.current(host).getView();
		TextView title = (TextView) page.findViewById(R.id.titlebar_title);
		assertTrue(title.getText().toString(), waitForText(title, "2/2"));
	}
}
