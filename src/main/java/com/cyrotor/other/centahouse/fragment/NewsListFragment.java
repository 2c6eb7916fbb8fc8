/*
 * Shows a paged list of news messages from the mobile message API. Each row shows a title and a
 * date, and tapping a row opens that item's news URL. The PagedListFragment base drives the list:
 * requestPage builds the query for each page index, createView builds a row and its holder, and
 * bindView fills the row. newInstance stores the caller's DataNode under "_Data", and
 * onActivityCreated reads it back before restoreState. The first page is fetched after the enter
 * animation only when nothing is cached.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowUrlFragment;
import com.cyrotor.other.centahouse.util.SearchQuery.QueryBuilder;
import com.cyrotor.other.centahouse.util.ScreenUtils;

/**
 * 一览的资讯列表
 * 
 */
public class NewsListFragment extends PagedListFragment {
	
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
		return "没有找到资讯";
	}

	@Override
	public View createView(Context context, int index, LayoutInflater inflater, DataNode initData) {
		View ret = getLayoutInflater().inflate(R.layout.ch__item__news_list, null);
		NewsViewHolder holder = new NewsViewHolder();
		holder.title = (TextView) ret.findViewById(R.id.inner_title);
		holder.time = (TextView) ret.findViewById(R.id.inner_time);
		holder.divider = ret.findViewById(R.id.inner_line);
		// One shared listener serves every row, and it finds the clicked item through the holder
		// stored in the tag.
		ret.setOnClickListener(itemClickListener);
		ret.setTag(holder);
		return ret;
	}

	/**
	 * Slot 0 is the inset used for every row except the last; slot 1 (zero) lets the last row's
	 * divider run the full width.
	 */
	private int[] dividerMargins = new int[] {ScreenUtils.getDimensionSize(R.dimen.dp_14), 0};
	
	@Override
	public View bindView(Context context, int index, View view, DataNode data) {
		NewsViewHolder holder = (NewsViewHolder) view.getTag();
		holder.position = index;
		holder.title.setText(data.getRawValue("MsgTitle"));
		holder.time.setText(data.getRawValue("MsgDate"));
		// With 5 items, only index 4 matches 4 + 1 == 5 and gets margin 0, while indexes 0 to 3
		// get the 14dp inset.
		if(index + 1 == adapter.getCount()) {
			((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = dividerMargins[1];
		} else {
			((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = dividerMargins[0];
		}
		// Mutating the params object alone does not relayout the view, so the params are set again
		// to make the new margin apply.
		holder.divider.setLayoutParams(holder.divider.getLayoutParams());
		holder.divider.setVisibility(View.VISIBLE);
		return view;
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			NewsViewHolder holder = (NewsViewHolder) v.getTag();
			// holder.position is rewritten on every bindView, so a recycled row still maps to the
			// item it currently shows.
			DataNode item = (DataNode) adapter.getItemAt(holder.position);
			to(CH_ShowUrlFragment.class, CH_ShowUrlFragment.newInstance(
					getFragment(), item.getRawValue("ShowNewsUrl"), null));
		}
	};
	
	private static class NewsViewHolder {
		int position;
		TextView title;
		TextView time;
		View divider;
	}

	@Override
	protected Result requestPage(SafeTask task, int index, boolean reload) {
		// The base supplies the builder, and this method adds the page index and fixed filters;
		// QueryType "NewsInfo" selects the news feed.
		QueryBuilder builder = createPullDownMenu();
		builder.setPageIndex(index);
		builder.addEqual("CompanyPath", App.companyPath);
		builder.addExtraCondition("QueryType", "NewsInfo");
		return App.sessionManager.getMobileApi().getMobileMsgList(builder.toJson());
	}
	
	@Override
	public void initViews() {
		// The guard stops repeated initViews calls from adding a second title bar.
		if(titleBar == null) {
			titleBar = addTitlebar(0, "华信资讯", true);
		}
		super.initViews();
		
		// Each row draws its own divider view, so the ListView's built-in divider is turned off.
		listView.setDividerHeight(0);
		listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
	}
	
	@Override
	public void onActivityCreated(int what, Bundle bundle) {
		super.onActivityCreated(what, bundle);
		// This reads the fragment's own bundle field, not the method's bundle parameter.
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
		// Skips the network fetch when cached pages exist, for example when coming back to this
		// screen.
		if(!hasCachedData()) {
			loadInitialPage();
		}
	}
}
