/*
 * Drives a customer-centre form through its contact editor under Robolectric. logIn seeds the
 * contact group and logs in. FormPage then builds its rows from that group, and the test clicks
 * the first clickable image, fills in a name and phone number, and confirms.
 * FormPage.onActivityResult stores the reply in static fields, which the test reads back. These
 * fields are static because the page host creates the page, so the test holds no reference to that
 * instance.
 */
package com.cyrotor.bagencyold.old.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J22: a customer-centre form with a contact table (a "gp" label with its "+" and the "ls" table): the "+" opens
 * ContactEditFragment (DynamicFormAdapter.openDetail), which checks the contact with Utility/ValidateContact and
 * hands the table back with the new row. The form page here is a plain dial.BaseFragment holding the app's form
 * adapter, as CallProcessFragment does: the stand-in's layouts carry no contact tables.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
	/**
	 * FormPage reads this in onActivityCreated, so logIn must set it before the page is started.
	 */
	static DataNode group;
	/**
	 * -1 means no result has arrived yet; it is reset in logIn because static fields outlive each
	 * test instance.
	 */
	static int resultCode = -1;
	static DataNode result;

	/** A form page: the contact label and table, over the group of contact rows. */
	public static class FormPage extends BaseFragment {
		public FormPage() {
		}

		public FormPage(DataHolder holder) {
			super(holder);
		}

		@Override
		public void onActivityCreated(int requestCode, DataNode args) {
			super.onActivityCreated(requestCode, args);
			if (!ifCreateView()) return;
			setTitle("表单");
			List<DataNode> fields = new ArrayList<>();
			// Both descriptors use fd1 "lstContact", which matches the Name that logIn gives the
			// group.
			fields.add(field("lstContact", "联系方式", "gp"));
			fields.add(field("lstContact", "联系人列表", "ls"));
			List<DataNode> groups = new ArrayList<>();
			groups.add(group);
			DynamicFormAdapter adapter = new DynamicFormAdapter(getFragment(), fields, groups) {
			};
			LinearLayout container = addLinearLayoutParent(true);
			// Each adapter row is built once, without a convertView, and added directly to the
			// container, so its "+" is a plain child view that plus() can reach.
			for (int i = 0; i < adapter.getCount(); i++) container.addView(adapter.getView(i, null, null));
		}

		@Override
		public void onActivityResult(int requestCode, int code, DataNode response) {
			// Only records the code and reply for the test's assertions.
			resultCode = code;
			result = response;
		}
	}

	/**
	 * Builds a field descriptor node holding the fd1, dn and dt values given.
	 */
	static DataNode field(String fd1, String dn, String dt) {
		DataNode f = new DataNode();
		f.putValue("fd1", fd1);
		f.putValue("dn", dn);
		f.putValue("dt", dt);
		return f;
	}

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
		group = new DataNode();
		group.putValue("Name", "lstContact");
		DataNode header = new DataNode();
		DataNode name = field("ContactName", "联系人", "t");
		DataNode no = field("ContactNo", "联系电话", "t");
		no.putValue("mf", "1");
		header.addChild("Row", name);
		header.addChild("Row", no);
		// The group holds one Rows child, and after one contact is added the test expects two
		// rows, with the new one at index 1.
		group.addChild("Rows", header);
		resultCode = -1;
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/**
	 * Depth-first search that returns the first ImageView with a click listener, or null when none
	 * is found.
	 */
	private static ImageView plus(View v) {
		if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ImageView p = plus(((android.view.ViewGroup) v).getChildAt(i));
				if (p != null) return p;
			}
		}
		return null;
	}

	@Test
	public void plusOpensTheContactEditorAndTheCheckedContactIsAdded() {
		MobilePages.start().to(FormPage.class, null);
		MobilePages.settle();
		plus(MobilePages.current().getView()).performClick();
		MobilePages.settle();
		assertTrue(MobilePages.screen(), OldPages.waitForPage(ContactEditFragment.class, "新增联系方式"));
		OldPages.field("联系人").setText("陈先生");
		OldPages.field("联系电话").setText("13900000002");
		OldPages.tap("确定");
		// Polls until the form page is back and the result code is 1, since the result may arrive
		// after the page shows again.
		assertTrue(MobilePages.screen(), OldPages.waitForPage(FormPage.class, "联系方式") && resultCode == 1);
		assertEquals(1, resultCode);
		List<DataNode> rows = result.getChild("_ItemRows").getChildren("Rows");
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(1).getRawValue("_IsNew"));
	}
}
