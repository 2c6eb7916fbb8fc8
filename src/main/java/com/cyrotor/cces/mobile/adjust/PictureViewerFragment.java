/*
 * Pages through the picture records in the "_Data" list, skipping its first entry, with one
 * PictureFragment2 per page. The title shows the current page's MessageType or FileType. The
 * delete button shows only outside browse mode, and only when the page's Power allows deletion.
 * Deleting removes the record from both the shared list and the pager, and closes the viewer once
 * no page is left. The current page is saved on stop and restored when the view is rebuilt.
 */
package com.cyrotor.cces.mobile.adjust;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.view.MyViewPager;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureViewerFragment extends MobileBaseFragment {
	
	// $property$
	private DataNode row; 
	private List<DataNode> rows;
	/**
	 * The pages are the entries of rows after index 0, so page i is rows[i+1].
	 */
	private List<DataNode> pageRows;
	private DataNode data;
	/**
	 * When present, leaving the viewer does not set "_CanSearch".
	 */
	private DataNode data2;
	private DataNode otherData;
	private boolean hasData, isBrowse;
	
	// $view$
	private LinearLayout layoutParent;
	protected MyViewPager pager;
	
	// $logic$
	private PicturePagerAdapter pagerAdapter;

	/*
	 * [生命周期]第一阶段： 界面创建 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.table_contract_pictures, null);
	}

	private void initViews() {
		
		// -1 gives an empty title until a page is known.
		updateTitle(-1);
		setTitleLeftBtn("返回");
		setTitleRightBtn("删除", false);
		
		/* 注册监听 */
		layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
		pager = (MyViewPager) findViewById(R.id.viewpager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle(position);
				updateRightButton();
			}
			@Override
			public void onPageScrolled(int positionOffset,
					float positionOffsetPixels, int arg) {
			}
			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});
	}
	
	private void setupAdapter() {
		// Built once per view; onDestroyView clears it so a rebuilt view gets a fresh adapter.
		if (pagerAdapter == null) {
			pagerAdapter = new PicturePagerAdapter(this, pageRows);
			pager.setAdapter(pagerAdapter);
		}
	}
	
	private void updateRightButton(){
		int tmpPosition = pager.getCurrentItem();
		boolean canModify = true;
		// Delete stays hidden unless the page's Power grants it or the field is absent, and browse
		// mode hides it in every case.
		boolean canDelete = false;
		if(tmpPosition >=0 ){
			List<DataNode> tmpRows = pagerAdapter.getRow(tmpPosition).getChildren("Obj");
			DataNode pRow = FormAdapter.findRowByField(tmpRows, "Power");
			if(pRow == null){
				canModify = true;
				canDelete = true;
			}else{
				if(pRow.getValueOrEmpty("V1").indexOf(",Modify,")>=0) canModify = true;
				if(pRow.getValueOrEmpty("V1").indexOf(",Del,")>=0) canDelete = true;
			}
			if(isBrowse){
				showTitleRightBtn(false);
			}else{
				if(canDelete)
					showTitleRightBtn(true);
				else
					showTitleRightBtn(false);
			}
		}
	}
	
	public void refreshTitle(){
		updateTitle(pager.getCurrentItem());
	}
	
	public void updateTitle(int position){
		String content = "";
		// FileType, when present, takes the title over MessageType. With neither field, or with a
		// negative position, the title is empty.
		if(pagerAdapter != null && position >= 0){
			DataNode tmpRow = FormAdapter.findRowByField(pagerAdapter.getRow(position).getChildren("Obj"), "MessageType");
			if(tmpRow != null){
				content = FormAdapter.getDisplayValue(tmpRow);
			}
			
			tmpRow = FormAdapter.findRowByField(pagerAdapter.getRow(position).getChildren("Obj"), "FileType");
			if(tmpRow != null){
				content = FormAdapter.getDisplayValue(tmpRow);
			}
		}
		super.setTitle(content);
	}
	
	@Override
	public void back() {
		// showTabLayout here pairs with the hiddenTabLayout call in onActivityCreated.
		if(data2 == null){
			getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
		}
		super.back();

		showTabLayout();
	}

	@Override
	public boolean canBackToHome() {
		return false;
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent ev) {
		return true;
	}

	@Override
	public void onActivityCreated(int tabIndex, Bundle savedInstanceState) {
		super.onActivityCreated(tabIndex, savedInstanceState);
		hiddenTabLayout();
		hasData = true;
		
		data2 = bundle.getBackup().getChild("_Data2");
		isBrowse = "1".equals(bundle.getBackup().getRawValue("_IsBrowse"));
		
		row = bundle.getBackup().getChild("ROW");
		data = bundle.getBackup().getChild("_Data");
		otherData = bundle.getBackup().getChild("_OtherData");
		rows = data.getChildren("ROWS");
		
		pageRows = new ArrayList<DataNode>();
		int count = rows.size();
		// Starts at 1, leaving the first row out of the pages.
		for(int i = 1; i<count; i++){
			pageRows.add(rows.get(i));
		}
		
		if (ifCreateView()) {
			initViews();
		}
		
		/*
		 * [概要]数据类的初始化布局的数据
		 */
		setupAdapter();
		// A page saved by onStop wins. Otherwise the page of the opened record is used, or -1 when
		// that record is not among the pages.
		int selectPostion = NumberUtils.parseIntOrDefault(bundle.getBackup().getRawValue("__SelectPosition"), -1);
		if(selectPostion < 0){
			selectPostion = pageRows.indexOf(row);
		}
		updateTitle(selectPostion);
		pager.setCurrentItem(selectPostion);
		updateRightButton();
	}

	/*
	 * [事件]点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left: // 返回
			back();
			break;
		case R.id.titlebar_btn_other: // 删除
			int position = pager.getCurrentItem();
			int _selectPosition = position;
			if(position < pagerAdapter.getCount()){
				_selectPosition = position;
			}else{
				_selectPosition = position - 1;
			}
			
			// 第一行不在翻页列表中
			rows.remove(position + 1);
			// Removes the page and notifies the change; because of POSITION_NONE, every page is
			// rebuilt.
			pagerAdapter.removeAt(position);
			
			if(pagerAdapter.getCount()==0){
				back();
			}
			else{
				pager.setCurrentItem(_selectPosition);
				updateTitle(pager.getCurrentItem());
				updateRightButton();
			}
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pagerAdapter = null;
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public void onStop() {
		// Saved so onActivityCreated can return to this page.
		int position = pager.getCurrentItem();
		bundle.putBackupString("__SelectPosition", "" + position);
		super.onStop();
	}

	// $logic$
	public static class PicturePagerAdapter extends FragmentPagerAdapter {
		private PictureViewerFragment fragment;
		private List<DataNode> rows;
		
		/**
		 * Keeps the given list, so removals also change pageRows; an empty or null list is
		 * replaced by a new one.
		 */
		public PicturePagerAdapter(PictureViewerFragment fragment, List<DataNode> rows) {
			super(fragment.getChildFragmentManager());
			this.fragment = fragment;
			this.rows = rows;
			if(DataUtils.isEmptyList(this.rows)) this.rows = new ArrayList<DataNode>();
		}

		@Override
		public Fragment getItem(int pagePosition) {
			DataNode subRow = rows.get(pagePosition);
			DataHolder dataHolder = new DataHolder();
			// Each page receives its record and the shared data, with "_CurType" set to "2".
			dataHolder.putBackupString("_CurType", "2");
			dataHolder.putBackup("ROW", subRow);
			dataHolder.putBackup("_Data", fragment.data);

			PictureFragment2 pagePicture = new PictureFragment2(fragment);
			pagePicture.setMyData(dataHolder);
			return pagePicture;
		}
		
		@Override
		public long getItemId(int position) {
			// FragmentPagerAdapter tags page fragments by this id. Using the record's hash makes a
			// fragment follow its record rather than its index after a removal.
			return rows.get(position).hashCode();
		}
		/**
		 * Returning POSITION_NONE makes the pager drop and request again every page on
		 * notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			// handle data changes
			return POSITION_NONE;
		}
		
		public void removeAt(int position) {
			rows.remove(position);
			notifyDataSetChanged();
		}
		
		public DataNode getRow(int position){
			return rows.get(position);
		}

		@Override
		public int getCount() {
			return rows.size();
		}
	}

}
