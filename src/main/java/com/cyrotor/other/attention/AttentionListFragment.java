/*
 * Lists the estates the current employee follows as a paged list, with a thumbnail, estate fields
 * and counts in each row. requestPageData uses the result of loadSearchList("EstateList") when it
 * returns one, and otherwise queries getMyFocus filtered by EmpID. The adapter loads thumbnails
 * lazily: ids are recorded once in imageUrls, downloaded right away while the adapter is active or
 * parked in pendingLoads until onDataChanged, and cached bitmaps are pushed to every row currently
 * bound to that id through viewKeys. A horizontal swipe on a row opens a popup whose item
 * unfollows the estate and removes it from the list; a plain tap opens the estate detail screen.
 */
package com.cyrotor.other.attention;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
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
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.view.MyHCountsView;
import com.cyrotor.cces.view.PopupHelper;
import com.cyrotor.other.form.BaseFragment;
import com.cyrotor.other.form.PagedListFragment;
import com.cyrotor.other.form.SearchConditionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的关注页面。
 */
public class AttentionListFragment extends SearchConditionFragment {
	public static final int highlightColor = Color.parseColor("#9d0101");
	
	private AttentionAdapter adapter;
	private SafeTask deleteTask;
	
	private void initViews() {
		setTitle(R.string.title_my_attention);
		setTitleLeftBtn(R.string.btn_back);
		
		// The adapter starts with no items; the paged base class fills them through
		// requestPageData.
		adapter = new AttentionAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setMyListener(adapter);
	}
	
	@Override
	protected Result requestPageData(int pageIndex, boolean reload) {
		// A non-null result from loadSearchList is returned unchanged; only a null result leads to
		// the server query below.
		Result result = loadSearchList("EstateList");
		if (result == null) {
			QueryBuilder query = buildQuery();
			query.addEquals("EmpID", App.empID);
			result = App.sessionManager.getMyFocus(query);
		}
		return result;
	}
	
	@Override
	protected void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(int sequence, Bundle savedInstanceState) {
		super.onActivityCreated(sequence, savedInstanceState);
		// searchKey is set to "1" before the views are created.
		searchKey = "1";
		if (ifCreateView()) {
			initViews();
		}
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
		// Removes any unfollow task still registered before the fragment is torn down.
		removeTask(deleteTask);
		super.onDestroy();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Loads the first page only after the enter animation, and only when no cached page was
		// restored.
		if (!hasCachedData()) {
			reload();
		}
	}
	
	@Override
	public void onStop() {
		// Closes any swipe popup still showing when the screen stops.
		PopupHelper.dismiss(context);
		super.onStop();
	}
	
	public static class AttentionAdapter extends PagedListFragment.PagedAdapter {
		/**
		 * Maps each recycled row holder to the image id it shows now, so a finished download
		 * updates only rows still bound to that id.
		 */
		private HashMap<EstateHolder, String> viewKeys = new HashMap<EstateHolder, String>();
		private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
		/**
		 * Records every id already requested; a failed download removes its id so the row requests
		 * it again when it is shown later.
		 */
		private HashMap<String, String> imageUrls = new HashMap<String, String>();
		/**
		 * Ids queued while the adapter was inactive, downloaded later in onDataChanged.
		 */
		private List<String> pendingLoads = new ArrayList<String>();
		private int imageWidth, imageHeight;
		/**
		 * True from the moment a swipe opens the popup until the popup reports an item click or a
		 * dismissal; while true, row taps are ignored.
		 */
		private boolean clickDisabled;
		
		public AttentionAdapter(AttentionListFragment owner, List<DataNode> items) {
			super(owner, items);
			int wh[] = App.getInnerHeaderSize();
			imageWidth = wh[0];
			imageHeight = wh[1];
		}
		
		// A horizontal swipe on a row opens the unfollow popup.
		private View.OnTouchListener swipeListener = new View.OnTouchListener() {
			private float x;
			private float y;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					// A swipe needs more than 40 px of horizontal travel with less than one row
					// height of vertical drift; down at (100,20) and up at (150,30) on an 80 px
					// row gives 50 > 40 and 10 < 80, so the popup opens.
					if (Math.abs(x - event.getX()) > 40 && Math.abs(y - event.getY()) < v.getHeight()) {
						// Set before returning false: the touch still reaches the row, whose click
						// would otherwise navigate away.
						clickDisabled = true;
						PopupHelper.show(owner.getActivity(), v, menuCallback);
					}
					break;
				}
				return false;
			}
		};

		private PopupHelper.PopupCallback menuCallback = new PopupHelper.PopupCallback() {
			@Override
			public void onItemClick(View v) {
				clickDisabled = false;
				// The clicked popup item's tag selects the row holder; with no tag, unfollow(null)
				// does nothing.
				if (v.getTag() == null) {
					unfollow(null);
				} else {
					unfollow((EstateHolder) v.getTag());
				}
			}
			@Override
			public void onDismiss() {
				clickDisabled = false;
			}
		};
		
		private void unfollow(final EstateHolder h) {
			if (h != null) {
				// The task is kept in the fragment's deleteTask so onDestroy can remove it;
				// passing false asks ConcernTask to unfollow.
				final DataNode data = h.data;
				((AttentionListFragment) owner).deleteTask = BaseFragment.ConcernTask.createConcernTask(context, data, false, new BaseFragment.ResultCallback() {
					@Override
					public void onResult(Result result) {
						if (result.isSuccess()) {
							// Removes the item that was unfollowed.
							items.remove(data);
							// Redraws the list without the removed node.
							notifyDataSetChanged();
						} else {
							result.show(context);
						}
					}
				});
			}
		}
		
		private void setImage(EstateHolder h, Bitmap bitmap) {
			if (bitmap == null) {
				h.headerView.setImageResource(R.drawable.bg_default_photo);
			} else {
				h.headerView.setImageBitmap(bitmap);
			}
		}
		
		private void queueImage(String imageId, String imageUrl, EstateHolder holder) {
			queueImage(imageId, imageUrl, holder, false);
		}
		
		private void queueImage(String imageId, String imageUrl, EstateHolder holder, boolean force) {
			// Each id is requested once; the force flag is false in every call shown, so activity
			// alone decides between downloading now and deferring.
			if (!imageUrls.containsKey(imageId)) {
				imageUrls.put(imageId, imageUrl);
				if (force || active) {
					downloadImage(imageId);
				} else {
					pendingLoads.add(imageId);
				}
			}
		}
		
		private void downloadImage(final String imageId) {
			String imageUrl = imageUrls.get(imageId);
			String savePath = cachePath(imageId);
			BitmapLoadTask task = new BitmapLoadTask(context);
			task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					// A failed id is forgotten so a later view of it is requested again.
					if (bitmap == null) {
						imageUrls.remove(imageId);
					}
					// Bitmaps are cached and applied only when the owner's isNotOn() is false.
					if (!owner.isNotOn()) {
						if (bitmap != null) {
							bitmapCache.put(imageId, bitmap);
						}
						// Every row still bound to this id is updated; after a failure it gets
						// bitmapCache.get(imageId), which falls back to the default photo when no
						// bitmap is cached.
						for (Map.Entry<EstateHolder, String> e : viewKeys.entrySet()) {
							if (e.getValue().equals(imageId)) {
								setImage(e.getKey(), bitmapCache.get(imageId));
							}
						}
					}
				}
			});
			// The decode size comes from App.getInnerHeaderSize, taken once in the constructor.
			task.setWidth(imageWidth);
			task.setHeight(imageHeight);
			task.execute(new String[]{imageUrl, savePath});
		}
		
		private String cachePath(String imageId) {
			return FilePaths.estateListFile(imageId).getAbsolutePath();
		}
		
		@Override
		public void onDataChanged() {
			// Walks backwards so remove(i) never shifts an index still to be visited; pending [a,
			// b, c] loads c, then b, then a, and it stops early, keeping the rest, once the
			// adapter is no longer active.
			for (int i = pendingLoads.size() - 1; i >= 0; i--) {
				if (!active) break;
				downloadImage(pendingLoads.get(i));
				pendingLoads.remove(i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EstateHolder h;
			// New rows are inflated and wired once; recycled rows reuse the holder stored in their
			// tag.
			if (convertView == null) {
				h = new EstateHolder();
				convertView = inflater.inflate(R.layout.nh_inner_estate_list, null);
				h.titleView = (TextView) convertView.findViewById(R.id.inner_title);
				h.districtNameView = (TextView) convertView.findViewById(R.id.inner_text);
				h.introPointView = (TextView) convertView.findViewById(R.id.inner_text_2);
				h.addressView = (TextView) convertView.findViewById(R.id.inner_text_3);
				h.activitiesTitleView = (TextView) convertView.findViewById(R.id.inner_text_4);
				h.apriceView = (TextView) convertView.findViewById(R.id.inner_text_5);
				h.statusView = (TextView) convertView.findViewById(R.id.inner_text_6);
				h.agentFlagView = (TextView) convertView.findViewById(R.id.inner_text_7);
				h.headerView = (ImageView) convertView.findViewById(R.id.inner_header);
				h.countsView = (MyHCountsView) convertView.findViewById(R.id.layout_h);
				h.countsView.setCallback(createConcernListener(true));
				convertView.setTag(h);
				convertView.setOnClickListener(this);
				// The swipe listener and the click listener are attached once per inflated row and
				// stay with it through recycling.
				convertView.setOnTouchListener(swipeListener);
			} else {
				h = (EstateHolder) convertView.getTag();
			}
			
			DataNode data = items.get(position);
			h.position = position;
			h.data = data;
			h.titleView.setText(data.getRawValue("EstateName"));
			h.districtNameView.setText(data.getRawValue("DistrictName"));
			String imageId = h.getImageId();
			// Rebinding replaces this holder's previous id, so a late bitmap for the row's old
			// item no longer reaches it.
			viewKeys.put(h, imageId);
			h.headerView.setTag(imageId);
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
			h.introPointView.setText(data.getRawValue("IntroPoint"));
			h.addressView.setText(data.getRawValue("Address"));
			h.activitiesTitleView.setText(data.getRawValue("ActivitiesTitle"));
			h.apriceView.setText(data.getRawValue("APriceText"));
			h.statusView.setText(data.getRawValue("EstateStatus"));
			
			if (isBlank(data.getRawValue("AgentFlag"))) {
				// INVISIBLE rather than GONE keeps the flag's space so rows stay aligned.
				h.agentFlagView.setVisibility(View.INVISIBLE);
			} else {
				h.agentFlagView.setText(data.getRawValue("AgentFlag"));
				h.agentFlagView.setVisibility(View.VISIBLE);
			}
			// Entries of this list are followed by definition.
			if (isBlank(h.data.getRawValue("IsConcern"))) {
				h.data.putValue("IsConcern", "1");
			}
			h.countsView.bindData(data);
			// Alternates row backgrounds by parity: even rows use rowBackgrounds[0] and odd rows use
			// rowBackgrounds[1].
			convertView.setBackgroundResource(rowBackgrounds[position & 1]);
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// Opens the estate detail only when no swipe popup is in progress; the row's tag holds
			// the holder bound in getView.
			if (!clickDisabled) {
				EstateHolder h = (EstateHolder) v.getTag();
				owner.to(EstateDetailAct.class, EstateDetailAct.buildArgs(owner.getBaseItem(), h.data));
			}
		}
		
		/**
		 * Holds one row's views and the node bound to it; data and position change each time the
		 * row is rebound.
		 */
		class EstateHolder {
			int position;
			DataNode data;
			ImageView headerView;
			TextView titleView;
			TextView districtNameView;
			TextView introPointView;
			TextView addressView;
			TextView activitiesTitleView;
			TextView apriceView;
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
