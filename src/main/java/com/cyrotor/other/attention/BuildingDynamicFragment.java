/*
 * Shows a paged list of activity entries for one estate, queried by the EstateID of the node that
 * buildParam stores under "__Data". onActivityCreated reads that node before any page is
 * requested, and onEnterAnimationEnd starts a reload only when no cached data exists. The nested
 * adapter binds rows and loads header thumbnails asynchronously. Each image id is requested once,
 * then loaded at once when the adapter is active or queued in pendingLoads until onDataChanged
 * finds it active. A loaded bitmap is cached and applied to every row holder currently showing
 * that id, and tapping a row opens the activity detail screen.
 */
package com.cyrotor.other.attention;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.other.form.PagedListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildingDynamicFragment extends PagedListFragment {

	public static final int highlightColor = Color.parseColor("#9d0101");

	private DataNode estateData;

	private BuildingDynamicAdapter adapter;

	/**
	 * Packs the base item and the estate node into one DataHolder; the "__Data" key must match the
	 * one read back in onActivityCreated.
	 */
	public static final DataHolder buildParam(DataNode mainItem, DataNode data) {
		DataHolder result = new DataHolder();
		setBaseItemParam(result, mainItem);
		result.getBackup().putChild("__Data", data);
		return result;
	}

	@Override
	protected Result requestPageData(int pageIndex, boolean freshNeeded) {
		QueryBuilder builder = new QueryBuilder();
		builder.setPageIndex(pageIndex);
		// estateData is assigned in onActivityCreated, so pages can only be requested after that
		// call has run.
		builder.addEquals("EstateID", estateData.getRawValue("EstateID"));
		return App.sessionManager.getActivitiesInfoList(builder);
	}

	private void initViews() {
		this.setTitle("楼盘动态");
		this.setTitleLeftBtn(R.string.btn_back);
		adapter = new BuildingDynamicAdapter(this, null);
		listView.setAdapter(adapter);
		// The same adapter serves as the list's data source and as its listener.
		listView.setMyListener(adapter);
	}
	
	@Override
	public void onActivityCreated(int pos, Bundle savedInstanceState) {
		super.onActivityCreated(pos, savedInstanceState);
		// Read before initViews and any reload so that requestPageData already has the estate id
		// to filter on.
		this.estateData = this.bundle.getBackup().getChild("__Data");
		if(ifCreateView()) {
			initViews();
		}
		if(!hasOnConsumed()){
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			this.back();
			break;
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Returning to a screen that still holds cached pages keeps them instead of fetching
		// again.
		if (!this.hasCachedData()) {
			reload();
		}
	}

	public static class BuildingDynamicAdapter extends PagedListFragment.PagedAdapter {

		class ViewHolder {
			ImageView headerImage;

			TextView titleText;

			TextView dateRangeText;

			TextView estateNameText;

			MyHCountsView countsView;

			TextView beforeDayText;

			TextView statusText;

			TextView agentFlagText; // 代理

			/**
			 * position and item are rebound on every getView, so a recycled holder always refers
			 * to the row it currently shows.
			 */
			int position;
			
			DataNode item;

			String getImageId() {
				return item.getRawValue("ImageID");
			}

			String getImageUrl() {
				return App.getThumbImageUrl(item);
			}
		}

		/**
		 * Holders are recycled, so each keeps only the image id of its latest row; a late bitmap
		 * is then applied only to holders still showing that id.
		 */
		private HashMap<ViewHolder, String> viewImageIds = new HashMap<ViewHolder, String>();
		private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
		/**
		 * Also serves as the set of ids already requested: an id found here is never requested
		 * again, and only a failed load removes it.
		 */
		private HashMap<String, String> imageUrls = new HashMap<String, String>();
		
		/**
		 * Ids waiting for the adapter to become active.
		 */
		private List<String> pendingLoads = new ArrayList<String>();

		private int imageWidth;

		private int imageHeight;

		public BuildingDynamicAdapter(BuildingDynamicFragment fragment, List<DataNode> items) {
			super(fragment, items);
			int[] sizes = App.getInnerHeaderSize();
			this.imageWidth = sizes[0];
			this.imageHeight = sizes[1];
		}

		private void setImage(ViewHolder holder, Bitmap bitmap) {
			if (bitmap == null) {
				holder.headerImage.setImageResource(R.drawable.bg_default_photo);
			} else {
				holder.headerImage.setImageBitmap(bitmap);
			}
		}

		private void queueImage(String imageId, String imageUrl, ViewHolder holder) {
			requestImage(imageId, imageUrl, holder, false);
		}

		/**
		 * A duplicate id returns before the force flag is checked, so forcing cannot restart a
		 * request that is already known.
		 */
		private void requestImage(final String imageId, final String imageUrl, ViewHolder holder, boolean force) {
			if (imageUrls.containsKey(imageId)) {
				return;
			}
			imageUrls.put(imageId, imageUrl);
			if (force || active) {
				loadBitmap(imageId);
			} else {
				pendingLoads.add(imageId);
			}
		}

		private void loadBitmap(final String imageId) {
			// A cached id needs no new task, even when it comes from the pending queue.
			if (bitmapCache.containsKey(imageId)) {
				return;
			}
			String path = getImagePath(imageId);
			String url = imageUrls.get(imageId);
			BitmapLoadTask task = new BitmapLoadTask(context);
			task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					// Results arriving after the fragment is gone, or failed loads, are dropped
					// and not cached; a failed id is forgotten so a later view of it is
					// requested again through requestImage.
					if (bitmap == null) {
						imageUrls.remove(imageId);
					}
					if (owner.isNotOn() || bitmap == null) {
						return;
					}
					bitmapCache.put(imageId, bitmap);
					// Every matching holder is updated, so two visible rows with the same ImageID
					// both receive the one bitmap.
					for (Map.Entry<ViewHolder, String> e : viewImageIds.entrySet()) {
						if (hasImage(e.getKey().item) && e.getValue().equals(imageId)) {
							setImage(e.getKey(), bitmap);
						}
					}
				}
			});
			task.setWidth(imageWidth);
			task.setHeight(imageHeight);
			task.execute(url, path);
		}

		private String getImagePath(String imageId) {
			return FilePaths.attentionFile(imageId).getAbsolutePath();
		}

		 @Override
		 public void onDataChanged() {
			 // Walking from the end lets remove(i) run without shifting entries not yet visited.
			 // Once the adapter turns inactive the loop stops and the rest stay queued.
			 for (int i = pendingLoads.size() - 1; i >= 0; i--) {
				 if (active) {
					 loadBitmap(pendingLoads.get(i));
					 pendingLoads.remove(i);
				 } else {
					 break;
				 }
			 }
		 }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.nh_inner_home, null);
				holder.titleText = (TextView) convertView.findViewById(R.id.inner_title);
				holder.dateRangeText = (TextView) convertView.findViewById(R.id.inner_text);
				holder.estateNameText = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.beforeDayText = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.statusText = (TextView) convertView.findViewById(R.id.inner_text_6);
				holder.agentFlagText = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.headerImage = (ImageView) convertView.findViewById(R.id.inner_header);
				holder.countsView = (MyHCountsView) convertView.findViewById(R.id.layout_h);
				holder.countsView.setCallback(getConcernListener());
				convertView.setTag(holder);
				convertView.setOnClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DataNode item = items.get(position);
			holder.position = position;
			holder.item = item;
			holder.titleText.setText(item.getRawValue("ActivitiesTitle"));
			holder.dateRangeText.setText(item.getRawValue("ValidityDateRange"));
			holder.dateRangeText.setTextColor(LookupTables.getTagColor(item.getRawValue("ActivityFlag")));
			String imageId = holder.getImageId();
			// Recorded before the image branch so that a bitmap arriving later can find this
			// holder by its id.
			viewImageIds.put(holder, imageId);
			if (hasImage(item)) {
				if (bitmapCache.containsKey(imageId)) {
					setImage(holder, bitmapCache.get(imageId));
				} else {
					// The placeholder replaces the previous row's bitmap on a recycled view while
					// this row's image loads.
					setImage(holder, null);
					queueImage(imageId, holder.getImageUrl(), holder);
				}
			} else {
				setImage(holder, null);
			}
			holder.estateNameText.setText(item.getRawValue("EstateName"));
			holder.beforeDayText.setText(item.getRawValue("BeforeDay"));
			holder.statusText.setText(item.getRawValue("EstateStatus"));
			if (isBlank(item.getRawValue("AgentFlag"))) {
				// INVISIBLE rather than GONE keeps the row's layout the same whether or not the
				// flag is shown.
				holder.agentFlagText.setVisibility(View.INVISIBLE);
			} else {
				holder.agentFlagText.setText(item.getRawValue("AgentFlag"));
				holder.agentFlagText.setVisibility(View.VISIBLE);
			}
			holder.countsView.bindData(item);
			// position & 1 alternates the two backgrounds: row 4 uses index 0 and row 5 uses index
			// 1.
			convertView.setBackgroundResource(rowBackgrounds[position & 1]);
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// The row view's tag is the holder set in getView, which holds the item bound last.
			ViewHolder holder = (ViewHolder)v.getTag();
			this.owner.to(ActivityDetailFragment.class, 
					ActivityDetailFragment.newInstance(owner.getBaseItem(), holder.item));
		}
	}
}
