/*
 * Runs a full-screen pager over a contract's pictures. onActivityCreated reads the current row,
 * the picture list, the ContractID holder and the delete permission from the bundle backup. It
 * then builds a PictureAdapter whose pages are PictureFragment instances and opens at a saved
 * position or at the current row's index. The title shows the current picture's name, and the
 * right button confirms and deletes that picture through a SafeTask, then removes its page. onStop
 * stores the position in the bundle data so that it is restored later.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyViewPager;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 合同 - 图片列表
 * 
 */
public class PictureListFragment extends MobileBaseFragment {

	private List<DataNode> pictureList;

	private LinearLayout container;

	private PictureAdapter adapter;

	protected MyViewPager viewPager;

	private boolean loaded;

	private DataNode currentRow;

	private DataNode rowsData;

	private DataNode otherData;

	private boolean canDelete;

	private SafeTask deleteTask;

	private void initViews() {
		updateTitle(-1);
		setTitleLeftBtn("返回");
		setTitleRightBtn("删除", false);
		container = (LinearLayout) findViewById(R.id.layout_parent);
		container.setBackgroundColor(0xFF000000);
		viewPager = (MyViewPager) findViewById(R.id.viewpager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				updateTitle(position);
				updateDeleteButton();
			}

			@Override
			public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
			}

			@Override
			public void onPageScrollStateChanged(int paramInt) {
			}
		});
	}

	/**
	 * Sends FileID and ContractID as JSON. On success it marks the cached base with _CanSearch so
	 * searches can run again, then removes the page. For example, deleting position 2 of 3 leaves
	 * 2 pages and selects 1, while deleting position 0 stays at 0, which now shows the next
	 * picture. When the last picture is deleted, the fragment goes back.
	 */
	private void deletePicture(final DataNode picture, final int position) {
		this.deleteTask = new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode data = new DataNode();
				data.putValue("FileID", picture.getRawValue("FileID"));
				data.putValue("ContractID", otherData.getRawValue("ContractID"));
				return App.sessionManager.deleteEnclosureFiles(data.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
					adapter.removeItem(position);
					DialogUtils.showToast(context, result.getMessage());
					if (adapter.getCount() == 0) {
						back();
					} else {
						int index = position < adapter.getCount() ? position : (position - 1);
						viewPager.setCurrentItem(index);
						updateTitle(viewPager.getCurrentItem());
						updateDeleteButton();
					}
				} else {
					result.show(context);
				}
			}
		};
		this.deleteTask.setProgressDialog("正在删除中...");
		this.deleteTask.execute(new XmlBuilder());
	}

	/**
	 * onDestroyView sets the adapter to null, so a recreated view gets a fresh adapter here.
	 */
	private void ensureAdapter() {
		if (adapter == null) {
			adapter = new PictureAdapter(this, pictureList);
			viewPager.setAdapter(adapter);
		}
	}

	/**
	 * When the current item index is not negative, the delete button's visibility follows
	 * canDelete.
	 */
	private void updateDeleteButton() {
		if (viewPager.getCurrentItem() >= 0) {
			if (canDelete) {
				showTitleRightBtn(true);
			} else {
				showTitleRightBtn(false);
			}
		}
	}

	/**
	 * A negative position, or an adapter that does not yet exist, gives an empty title.
	 */
	public void updateTitle(int position) {
		String s = "";
		if (adapter != null && position >= 0) {
			s = adapter.getPictureAt(position).getRawValue("Name");
		}
		super.setTitle(s);
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent ve) {
		return true;
	}

	@Override
	public void back() {
		super.back();
		showTabLayout();
	}

	@Override
	public boolean canBackToHome() {
		return false;
	}

	@Override
	public void onActivityCreated(int layoutId, Bundle savedInstanceState) {
		super.onActivityCreated(layoutId, savedInstanceState);
		// The tab layout hidden here is shown again in back().
		hiddenTabLayout();
		this.loaded = true;
		this.currentRow = this.bundle.getBackup().getChild("ROW");
		this.rowsData = this.bundle.getBackup().getChild("ROWS");
		this.otherData = this.bundle.getBackup().getChild("_OtherData");
		this.pictureList = bundle.getBackup().getChildren("List");
		this.canDelete = bundle.getBackup().isChecked("_CanDel");
		if (ifCreateView()) {
			initViews();
		}
		ensureAdapter();
		// A missing or unparsable saved position falls back to the index of the current row in the
		// list.
		int spos = NumberUtils.parseIntOrDefault(this.bundle.getData().getRawValue("__SelectPosition"), -1);
		if (spos < 0) {
			spos = pictureList.indexOf(currentRow);
		}
		updateTitle(spos);
		viewPager.setCurrentItem(spos);
		updateDeleteButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			// The position and picture are captured before the dialog opens, so the delete acts on
			// the page that was visible when the button was tapped.
			final int position = this.viewPager.getCurrentItem();
			final DataNode picture = adapter.getPictureAt(position);
			DialogUtils.showConfirm(context, "是否确认删除？", new DialogUtils.ClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					deletePicture(picture, position);
				}

			}, null);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.table_contract_pictures, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter = null;
		viewPager.setAdapter(adapter);
	}

	@Override
	public void onStop() {
		int currentPosition = this.viewPager.getCurrentItem();
		this.bundle.putString("__SelectPosition", "" + currentPosition);
		super.onStop();
	}

	/**
	 * Uses the child fragment manager and shares the caller's list, so removeItem also shrinks the
	 * fragment's pictureList. A null or empty list is replaced with a new one.
	 */
	public static class PictureAdapter extends android.support.v4.app.FragmentPagerAdapter {

		private List<DataNode> pictures;

		private PictureListFragment fragment;

		public PictureAdapter(PictureListFragment fragment, List<DataNode> pictures) {
			super(fragment.getChildFragmentManager());
			this.fragment = fragment;
			this.pictures = pictures;
			if (DataUtils.isEmptyList(pictures)) {
				this.pictures = new ArrayList<DataNode>();
			}
		}

		@Override
		public android.support.v4.app.Fragment getItem(int index) {
			DataNode picture = pictures.get(index);
			return new PictureFragment(this.fragment, picture);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, which
			// is needed once an item is removed.
			return POSITION_NONE;
		}

		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter tags its cached fragments by item id, so keying the id to the
			// picture rather than to its position stops a deleted picture's page from being reused
			// for the item that shifts into its slot.
			return pictures.get(position).hashCode();
		}

		public void removeItem(int position) {
			this.pictures.remove(position);
			this.notifyDataSetChanged();
		}

		public DataNode getPictureAt(int position) {
			return this.pictures.get(position);
		}

		@Override
		public int getCount() {
			return pictures.size();
		}

	}

}
