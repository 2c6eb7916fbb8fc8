/*
 * Lists the activities the current employee has posted as a paged list and lets the user delete
 * them. Each page query filters on IsNewActivity "1", AddEmpID, EstateID and a like match on
 * CompanyPath, all taken from App. Tapping a row or its thumbnail asks for confirmation, then runs
 * a SafeTask that calls deleteEstateActivity and, on success, removes the node from the adapter.
 * Thumbnails load lazily through imageUrls, pendingLoads, bitmapCache and viewKeys, and a finished
 * bitmap is applied to every row still bound to its id.
 */
package com.cyrotor.other.attention;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.other.form.PagedListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的活动列表。
 */
public class MyActivityList extends PagedListFragment {
	private ActivityAdapter adapter;
	/**
	 * Holds the last delete task so onDestroy can remove it.
	 */
	private SafeTask deleteTask;
	
	/**
	 * Nothing is sent until the user confirms; the confirmed click builds a new SafeTask each
	 * time, replacing any earlier deleteTask.
	 */
	private void deleteActivity(final DataNode activity) {
		DialogUtils.showConfirm(context, "是否删除当前发布信息？", new DialogUtils.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTask = new SafeTask(context) {
					public Result deleteInBackground(XmlBuilder...params) {
						DataNode args = new DataNode();
						// The request body is a JSON object carrying only the activity's
						// ActivitiesID, sent with App.buildUserParams.
						args.putValue("ActivitiesID", activity.getRawValue("ActivitiesID"));
						return App.sessionManager.deleteEstateActivity(args.toJsonString(), App.buildUserParams());
					}
					public void handleDeleteResult(Result result) {
						if (result.isSuccess()) {
							DialogUtils.showToast(context, result.getMessage());
							// The node is removed locally after the server reports success,
							// without reloading the page.
							adapter.removeItem(activity);
							adapter.notifyDataSetChanged();
						} else {
							result.show(context);
						}
					}
					@Override
					public Result doInBackground(XmlBuilder... cs) {
						// doInBackground and onPostExecute only forward to the two helpers above,
						// which read the activity captured from the enclosing method.
						return deleteInBackground(cs);
					}
					@Override
					public void onPostExecute(Result cs) {
						handleDeleteResult(cs);
					}
				};
				deleteTask.setProgressDialog("正在删除中...");
				// An empty argument array is enough because the activity is captured by the task,
				// not passed in.
				deleteTask.execute(new XmlBuilder[0]);
			}
		}, null);
	}
	
	private void initViews() {
		setTitle("我的动态");
		setTitleLeftBtn(R.string.btn_back);
		adapter = new ActivityAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setMyListener(adapter);
	}
	
	@Override
	protected Result requestPageData(int pageIndex, boolean reload) {
		QueryBuilder query = new QueryBuilder();
		// pageIndex selects the page; the remaining filters are the same for every page.
		query.setPageIndex(pageIndex);
		query.addEquals("IsNewActivity", "1");
		query.addEquals("AddEmpID", App.empID);
		query.addEquals("EstateID", App.estateID);
		query.addLike("CompanyPath", App.companyPath);
		return App.sessionManager.getActivitiesInfoList(query);
	}
	
	@Override
	protected void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(int sequence, Bundle bundle) {
		super.onActivityCreated(sequence, bundle);
		if (ifCreateView()) {
			initViews();
		}
		// The first load is started in onEnterAnimationEnd, and only when hasCachedData() is
		// false.
		if (restoreCachedPage()) {
		} else {
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		removeTask(deleteTask);
		super.onDestroy();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasCachedData()) {
			reload();
		}
	}
	
	public static class ActivityAdapter extends PagedAdapter {
		private HashMap<ActivityHolder, String> viewKeys = new HashMap<ActivityHolder, String>();
		private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
		/**
		 * Records every id already requested; queueImage skips ids found here.
		 */
		private HashMap<String, String> imageUrls = new HashMap<String, String>();
		private List<String> pendingLoads = new ArrayList<String>();
		/**
		 * Typed reference to the owner, used for isNotOn() and deleteActivity.
		 */
		private MyActivityList listFragment;
		private int imageWidth, imageHeight;
		
		public ActivityAdapter(MyActivityList owner, List<DataNode> items) {
			super(owner, items);
			listFragment = owner;
			int wh[] = App.getInnerHeaderSize();
			imageWidth = wh[0];
			imageHeight = wh[1];
		}
		
		private void setImage(ActivityHolder holder, Bitmap bitmap) {
			if (bitmap == null) {
				holder.headerView.setImageResource(R.drawable.bg_default_photo);
			} else {
				holder.headerView.setImageBitmap(bitmap);
			}
		}
		
		private void queueImage(String imageId, String imageUrl, ActivityHolder holder) {
			queueImage(imageId, imageUrl, holder, false);
		}
		
		private void queueImage(String imageId, String imageUrl, ActivityHolder holder, boolean force) {
			if (!imageUrls.containsKey(imageId)) {
				imageUrls.put(imageId, imageUrl);
				// The force flag is false in every call shown, so activity alone decides between
				// downloading now and deferring to pendingLoads.
				if (force || active) {
					downloadImage(imageId);
				} else {
					pendingLoads.add(imageId);
				}
			}
		}
		
		private void downloadImage(final String imageId) {
			// Ids already in bitmapCache are never downloaded again.
			if (!bitmapCache.containsKey(imageId)) {
				String savePath = cachePath(imageId);
				String url = imageUrls.get(imageId);
				BitmapLoadTask task = new BitmapLoadTask(context);
				task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						// Only a non-null bitmap, arriving while isNotOn() is false, is cached and
						// applied; a failed id stays in imageUrls, so queueImage will not request
						// it again and the placeholder remains.
						if (!listFragment.isNotOn() && bitmap != null) {
							bitmapCache.put(imageId, bitmap);
							for (Map.Entry<ActivityHolder, String> e : viewKeys.entrySet()) {
								// A row must still be bound to this id and its current node must
								// report an image before the bitmap is set.
								if (hasImage(e.getKey().data) && e.getValue().equals(imageId)) {
									setImage(e.getKey(), bitmap);
								}
							}
						}
					}
				});
				task.setWidth(imageWidth);
				task.setHeight(imageHeight);
				task.execute(new String[]{url, savePath});
			}
		}
		
		private String cachePath(String imageId) {
			return FilePaths.attentionFile(imageId).getAbsolutePath();
		}
		
		@Override
		public void onDataChanged() {
			// Iterates backwards so remove(i) leaves unvisited indices in place, and stops early,
			// keeping the rest queued, once the adapter is no longer active.
			for (int i = pendingLoads.size() - 1; i >= 0; i--) {
				if (!active) break;
				downloadImage(pendingLoads.get(i));
				pendingLoads.remove(i);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActivityHolder h;
			if (convertView == null) {
				h = new ActivityHolder();
				convertView = inflater.inflate(R.layout.nh_inner_home, null);
				h.titleView = (TextView) convertView.findViewById(R.id.inner_title);
				h.dateRangeView = (TextView) convertView.findViewById(R.id.inner_text);
				h.estateNameView = (TextView) convertView.findViewById(R.id.inner_text_2);
				h.beforeDayView = (TextView) convertView.findViewById(R.id.inner_text_3);
				h.statusView = (TextView) convertView.findViewById(R.id.inner_text_6);
				h.agentFlagView = (TextView) convertView.findViewById(R.id.inner_text_7);
				h.headerView = (ImageView) convertView.findViewById(R.id.inner_header);
				h.countsView = (MyHCountsView) convertView.findViewById(R.id.layout_h);
				// The thumbnail carries the holder as its tag too, so onClick can cast the tag
				// whether the thumbnail or the row was tapped.
				h.headerView.setTag(h);
				h.headerView.setOnClickListener(this);
				convertView.setTag(h);
				convertView.setOnClickListener(this);
			} else {
				h = (ActivityHolder) convertView.getTag();
			}
			DataNode data = items.get(position);
			h.position = position;
			h.data = data;
			h.titleView.setText(data.getRawValue("ActivitiesTitle"));
			h.dateRangeView.setText(data.getRawValue("ValidityDateRange"));
			// The date range text takes its color from LookupTables.getTagColor, keyed by
			// ActivityFlag.
			h.dateRangeView.setTextColor(LookupTables.getTagColor(data.getRawValue("ActivityFlag")));
			String imageId = h.getImageId();
			viewKeys.put(h, imageId);
			// A cached bitmap is shown at once; otherwise the placeholder is shown and the
			// download is queued, and rows without an image keep the placeholder.
			if (hasImage(data)) {
				if (bitmapCache.containsKey(imageId)) {
					setImage(h, bitmapCache.get(imageId));
				} else {
					setImage(h, null);
					queueImage(imageId, h.getImageUrl(), h);
				}
			} else {
				setImage(h, null);
			}
			h.estateNameView.setText(data.getRawValue("EstateName"));
			h.beforeDayView.setText(data.getRawValue("BeforeDay"));
			h.statusView.setText(data.getRawValue("EstateStatus"));
			if (isBlank(data.getRawValue("AgentFlag"))) {
				// INVISIBLE rather than GONE keeps the flag's space so rows stay aligned.
				h.agentFlagView.setVisibility(View.INVISIBLE);
			} else {
				h.agentFlagView.setText(data.getRawValue("AgentFlag"));
				h.agentFlagView.setVisibility(View.VISIBLE);
			}
			h.countsView.bindData(data);
			// position & 1 alternates backgrounds: even rows use rowBackgrounds[0] and odd rows use
			// rowBackgrounds[1].
			convertView.setBackgroundResource(rowBackgrounds[position & 1]);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Every tap on a row or its thumbnail leads to the delete confirmation for the bound
			// node.
			ActivityHolder h = (ActivityHolder) v.getTag();
			listFragment.deleteActivity(h.data);
		}
		
		/**
		 * Holds one row's views and the node bound to it; data and position change each time the
		 * row is rebound.
		 */
		class ActivityHolder {
			int position;
			DataNode data;
			ImageView headerView;
			TextView titleView;
			TextView dateRangeView;
			TextView estateNameView;
			TextView beforeDayView;
			TextView statusView;
			TextView agentFlagView;
			MyHCountsView countsView;
			
			String getImageId() {
				return data.getRawValue("ImageID");
			}
			String getImageUrl() {
				return App.getThumbImageUrl(data);
			}
		}
	}
}
