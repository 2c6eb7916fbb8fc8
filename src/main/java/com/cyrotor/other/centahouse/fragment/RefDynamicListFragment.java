/*
 * Shows a paged list of referral messages, each with a title, address, estate name, intro point
 * and a thumbnail, and opens a detail screen on tap. Paging follows the PagedListFragment flow:
 * requestPage builds each page's query, and createView and bindView build and fill the rows.
 * Thumbnail loading pauses while the list flings and resumes when it goes idle, through the shared
 * autoLoadImages flag. When the list goes idle, notifyDataSetChanged rebinds the visible rows so
 * their skipped images load. Relation data is restored in onActivityCreated, and the first page is
 * fetched after the enter animation only when nothing is cached.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowRefInfoFragment;
import com.cyrotor.other.centahouse.util.SearchQuery.QueryBuilder;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

/**
 * 转介动态列表
 * 
 */
public class RefDynamicListFragment extends PagedListFragment {
	
	private View titleBar;
	
	public static DataHolder newInstance(BaseFragment current, DataNode data) {
		DataHolder holder = new DataHolder();
		DataNode rd = new DataNode();
		rd.putChild("_Data", data);
		setRelationData(current.getMyData(), holder, rd);
		return holder;
	}
	
	/** 从当前上下文传过来的关联数据 */
	private DataNode relationData;
	
	/** 真正要用的数据 */
	private DataNode data;
	
	@Override
	public String getEmptyText() {
		return "没有找到转介动态";
	}

	@Override
	public View createView(Context context, int index, LayoutInflater inflater, DataNode initData) {
		View ret = getLayoutInflater().inflate(R.layout.ch__item__ref_dynamic, null);
		
		RefViewHolder holder = new RefViewHolder();
		holder.title = (TextView) ret.findViewById(R.id.inner_title);
		holder.address = (TextView) ret.findViewById(R.id.inner_address);
		holder.estate = (TextView) ret.findViewById(R.id.inner_estate);
		holder.introPoint = (TextView) ret.findViewById(R.id.inner_intro_point);
		holder.header = (ImageView) ret.findViewById(R.id.inner_header);
		ret.setOnClickListener(itemClickListener);
		ret.setTag(holder);
		return ret;
	}

	/**
	 * bindView reads this flag; onScrollFling clears it, and touch, idle and showItems set it
	 * again.
	 */
	private boolean autoLoadImages = true;
	/**
	 * A single loader is shared by all rows and is built from the application context.
	 */
	private ImageLoader imageLoader = new ImageLoader(App.getContext());
	
	@Override
	public View bindView(Context context, int index, View view, DataNode data) {
		RefViewHolder holder = (RefViewHolder) view.getTag();
		holder.position = index;
		holder.title.setText(data.getRawValue("MsgTitle"));
		holder.address.setText(data.getRawValue("Address"));
		holder.estate.setText(data.getRawValue("EstateName"));
		holder.introPoint.setText(data.getRawValue("IntroPoint"));
		
		// During a fling, rows get the default photo drawable instead of starting downloads for
		// images that scroll past.
		if(autoLoadImages) {
			imageLoader.displayImage(getDownloadUrlForEstateThumb(data.getRawValue("ImageID")), holder.header, true);
		} else {
			imageLoader.displayImage(null, holder.header, R.drawable.bg_default_photo);
		}
		// Width stays 0 until the view has been laid out, so the size is only passed on for
		// measured views; the loader keeps the size of whichever row was bound last.
		if(holder.header.getWidth() > 0) {
			imageLoader.setImageSize(holder.header.getWidth(), holder.header.getHeight());
		}
		return view;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RefViewHolder holder = (RefViewHolder) v.getTag();
			// Uses the position written by bindView, so recycled rows resolve to their current
			// item.
			DataNode item = (DataNode) adapter.getItemAt(holder.position);
			to(CH_ShowRefInfoFragment.class, CH_ShowRefInfoFragment.newInstance(getFragment(), 0, item));
		}
	};
	
	private static class RefViewHolder {
		int position;
		TextView title;
		TextView address;
		TextView estate;
		TextView introPoint;
		ImageView header;
	}

	@Override
	protected Result requestPage(SafeTask task, int index, boolean reload) {
		QueryBuilder builder = createPullDownMenu();
		builder.setPageIndex(index);
		// Besides the page index and company path, this query adds an ActivityFlag filter of "1"
		// and the RefDynamic query type.
		builder.addEqual("ActivityFlag", "1");
		builder.addEqual("CompanyPath", App.companyPath);
		builder.addExtraCondition("QueryType", "RefDynamic");
		return App.sessionManager.getMobileApi().getMobileMsgList(builder.toJson());
	}
	
	@Override
	public void showItems(List<DataNode> nodes, boolean reload) {
		// New results always bind with images on, even if an earlier fling left the flag false.
		autoLoadImages = true;
		super.showItems(nodes, reload);
	}
	
	@Override
	public void initViews() {
		if(titleBar == null) {
			titleBar = addTitlebar(0, "转介动态", true);
		}
		super.initViews();
		
		// Unlike the news list, rows here have no divider view of their own, so the ListView draws
		// a 12dp gap between them.
		listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));
		listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
	}
	
	@Override
	public void onScrollFling() {
		autoLoadImages = false;
	}

	@Override
	public void onScrollIdle() {
		autoLoadImages = true;
		// Rebinding the visible rows replaces the placeholders left during the fling with real
		// thumbnails.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollTouch() {
		autoLoadImages = true;
	}
	
	@Override
	public void onActivityCreated(int what, Bundle bundle) {
		super.onActivityCreated(what, bundle);
		// Reads the fragment's bundle field rather than the parameter, then restores the saved
		// list state.
		relationData = getRelationData(this.bundle.getBackup());
		data = relationData.getChild("_Data");
		restoreState();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			exit();
			break;
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Only fetches the first page when no cached pages exist, so returning to this screen does
		// not reload the list.
		if(!hasCachedData()) {
			loadInitialPage();
		}
	}
}
