/*
 * Shows an estate's photos in one swipeable pager, with a scrolling row of tabs, one per photo
 * group. The groups are "Obj" nodes that each hold "Item" photos. They come either from the bundle
 * extra or from a server request keyed by the EstateID saved by createArguments. buildTabs joins
 * every group into one synthetic node and records each group's starting page in pageOffsets and
 * pageIndexByEstate, then builds a tab per group. Tapping a tab jumps to its group's first page.
 * Each page change runs updateSelection, which maps the page back to its group to highlight the
 * tab and set the title. onActivityCreated builds the views before onEnterAnimationEnd loads any
 * data.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.alvafen.image.loader.ImageLoadListener;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.MyViewPager;
import com.cyrotor.other.centahouse.ZoomTouchListener;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EstatePhotoFragment extends BaseFragment {
	
	/**
	 * Null until buildTabs runs; the page listener checks it before updating the selection.
	 */
	private PhotoPagerAdapter adapter;
	private MyViewPager viewPager;
	private LinearLayout buttonLayout;
	private View titleBar;
	private View contentView;
	
    private View selectedTab;
    private HorizontalScrollView tabScroll;
    
	private String estateId;

	private com.cyrotor.cces.data.DataNode relationData;
	private DataNode estateData;
	private List<DataNode> estates;
	/**
	 * Synthetic group whose "Item" children are all photos in group order; it backs the pager
	 * adapter.
	 */
	private DataNode allTag;
	
	// start page of each photo group in the combined list; the last entry is the total count
	private int[] pageOffsets;
	
	/**
	 * First page of each group in the combined list; tab clicks jump there.
	 */
	private HashMap<DataNode, Integer> pageIndexByEstate = new HashMap<DataNode, Integer>();
	/**
	 * Tab view for each group, looked up by updateSelection to move the selected state.
	 */
	private HashMap<DataNode, View> tabViewByEstate = new HashMap<DataNode, View>();
	
	/**
	 * Null when the photos came from the bundle extra, so onDestroy may pass null to removeTask.
	 */
	private SafeTask loadTask;
	
	/**
	 * Each page is one "Item" of the given node, with its ImgDes as the caption and its image
	 * loaded by ImageID.
	 */
	public static class PhotoPagerAdapter extends MyViewPager.LoopPagerAdapter {

		private BaseFragment host;
		private ImageLoader imageLoader;
		private DataNode photoData;
		
		public PhotoPagerAdapter(BaseFragment host, DataNode photoData, ImageLoader imageLoader) {
			super(host.context, photoData.getChildren("Item"));
			this.photoData = photoData;
			this.host = host;
			this.imageLoader = imageLoader;
		}

		@Override
		public View createView(ViewGroup container, int position) {
			View view = host.getLayoutInflater().inflate(R.layout.ch__room_all__item, null);
			DataNode item = getItem(position);
			((TextView) view.findViewById(R.id.inner_title)).setText(item.getRawValue("ImgDes"));

			loadImage((ImageView) view.findViewById(R.id.inner_img), (ProgressBar) view.findViewById(R.id.inner_progress), item);
			
			return view;
		}
		
		public void loadImage(final ImageView imageView, final ProgressBar progressBar, final DataNode item) {
			// The cache key is the download URL. A cached bitmap is shown at once with zoom
			// enabled. Otherwise a progress bar shows while loading, and it is hidden after
			// success or failure. A failed load shows a placeholder fitted to the centre, with no
			// zoom.
			String key = BaseFragment.getDownloadUrl(item.getRawValue("ImageID"));
			Bitmap bitmap = imageLoader.getCachedBitmap(key);
			if (bitmap == null) {
				progressBar.setVisibility(View.VISIBLE);
				imageLoader.loadImage(key, imageView, new ImageLoadListener() {
					
					@Override
					public void onLoaded(boolean success, ImageView view, String key, Bitmap bitmap) {
						if (CommonUtils.isNull(bitmap)) {
		                    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		                    view.setImageResource(R.drawable.ch__bg_pic_big);
		                } else {
		                	view.setOnTouchListener(new ZoomTouchListener());
		                }
		                progressBar.setVisibility(View.GONE);
					}
				});
			} else {
				imageView.setImageBitmap(bitmap);
				imageView.setOnTouchListener(new ZoomTouchListener());
			}
		}

		@Override
		public void onClick(View v) {
			
		}
		
	}
	
	private void setupAdapter(DataNode photoData) {
		// Each call makes a new ImageLoader, and the pager is reset to page 0.
		adapter = new PhotoPagerAdapter(this, photoData, new ImageLoader(context));
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
	}
    
    private void buildTabs(Result result) {
    	estates = result.getData().getChildren("Obj");
    	// A missing or empty group list closes the screen, because no tab or page could be shown.
    	if(CommonUtils.isEmptyList(estates)) {
    		exit();
    		return;
    	}
    	
		final ColorStateList colors = ScreenUtils.getColorStateListValue(R.color.ch__color_estate_tag);
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tab's tag is its group node, which maps to the group's first page.
				DataNode tag = (DataNode) v.getTag();
				viewPager.setCurrentItem(pageIndexByEstate.get(tag));
			}
		};
		
		int padding = ScreenUtils.getDimensionSize(R.dimen.dp_16);
		// The left padding is zero because every tab adds its own left margin of the same size.
		buttonLayout.setPadding(0, padding, padding, padding);
		
		LinearLayout.LayoutParams params = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.getDimensionSize(R.dimen.dp_30));
		params.leftMargin = padding;
		
		allTag = new DataNode();
		allTag.putValue("PhotoType", "全部");
		
		List<DataNode> allPhotos = new ArrayList<DataNode>();
		allTag.putChildren("Item", allPhotos);
		
		// For groups of 3, 0 and 2 photos, pageOffsets becomes {0,3,3,5}. The empty group gets the
		// range [3,3), which no page falls in, and its tab jumps to page 3, the next group's first
		// page.
		pageOffsets = new int[estates.size() + 1];
		for (int i = 0, size = estates.size(); i < size; i++) {
			DataNode tagData = estates.get(i);
			
			pageIndexByEstate.put(tagData, allPhotos.size());
			pageOffsets[i] = allPhotos.size();
			
			List<DataNode> photos = tagData.getChildren("Item");
			allPhotos.addAll(photos);
		}
		pageOffsets[estates.size()] = allPhotos.size();
		
		// Tabs are added in group order, so tab i matches pageOffsets[i].
		for (int i = 0, size = estates.size(); i < size; i++) {
			DataNode tagData = estates.get(i);
			
			TextView tab = new TextView(context);
			tab.setTextColor(colors);
			tab.setTextSize(14);
			tab.setGravity(Gravity.CENTER);
			tab.setText(tagData.getRawValue("PhotoType"));
			tab.setOnClickListener(listener);
			tab.setBackgroundResource(R.drawable.ch__bg_estate_tag);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTag(tagData);
			tabViewByEstate.put(tagData, tab);
			
			buttonLayout.addView(tab, params);
		}
		
		setupAdapter(allTag);
		// Called directly so the first tab and title are set before any page change.
		updateSelection();
    }
    
    private void updateSelection() {
    	// The position is used as an index into the combined photo list, both for pageOffsets and
    	// for adapter.getItem.
    	int index = viewPager.getCurPosition();
    	
    	// Group 0 is the fallback if the position lies in no group's range.
    	int selectedIndex = 0;
    	for(int i = 0, size = estates.size(); i < size; i++) {
    		if(index >= pageOffsets[i] && index < pageOffsets[i + 1]) {
    			selectedIndex = i;
    			break;
    		}
    	}
    	
    	if(selectedTab != null) {
    		selectedTab.setSelected(false);
    	}
    	
		selectedTab = tabViewByEstate.get(estates.get(selectedIndex));
		selectedTab.setSelected(true);
		
        // The selected tab is centred only when the tabs overflow the scroll view. For example, a
        // tab at left 400 with width 100 in a 360-wide view scrolls to 400+50-180 = 270.
        if (buttonLayout.getWidth() > tabScroll.getWidth()) {
            tabScroll.scrollTo(selectedTab.getLeft() + selectedTab.getWidth() / 2 - tabScroll.getWidth() / 2, 0);
        }
        
        // The title is the photo's PhotoType, an ideographic space, then its 1-based place in its
        // group over the group size. For example, position 4 with offsets 3 and 5 gives 4+1-3 = 2
        // and 5-3 = 2, so "2/2".
        String title = adapter.getItem(index).getRawValue("PhotoType") + " \u3000" + (index + 1 - pageOffsets[selectedIndex]) + "/" + (pageOffsets[selectedIndex + 1] - pageOffsets[selectedIndex]);
        ((TextView) titleBar.findViewById(R.id.titlebar_title)).setText(title);
    }
    
    private void loadFromServer() {
		// Dismissing the progress dialog closes the screen. A failed result is shown to the user
		// and the screen closes. A successful one builds the tabs.
		loadTask = new SafeTask(context) {
			@Override
			public void onProgressDialogDismiss() {
				exit();
			}
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode request = new DataNode();
				request.putValue("EstateID", estateId);
				Result result = App.sessionManager.getMobileApi().getMobilePhotoByEstateId(request.toJsonString());
				return result;
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
					buildTabs(result);
				} else {
					result.show(context);
					exit();
				}
			}

		};
		loadTask.setProgressDialog("正在加载中");
		loadTask.execute();
	}
    
	/**
	 * The null checks keep repeat calls from inflating the layout twice. tabScroll is taken as
	 * buttonLayout's parent, so the layout must nest the tab row directly inside the
	 * HorizontalScrollView.
	 */
	private void initViews() {
		if(titleBar == null) {
			titleBar = addTitlebar(0, "", true);
		}
		
		if(contentView == null) {
			contentView = getLayoutInflater().inflate(R.layout.ch__room_all, null);
			viewPager = (MyViewPager) contentView.findViewById(R.id.viewpager);
			buttonLayout = (LinearLayout) contentView.findViewById(R.id.layout_btns);
			// A minimum of screen width means the tab row overflows, and updateSelection scrolls,
			// only when the tabs need more than one screen.
			buttonLayout.setMinimumWidth(ScreenUtils.getScreenWidth());
			tabScroll = (HorizontalScrollView) buttonLayout.getParent();
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					if (adapter != null) {
						updateSelection();
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
			
			layoutRoot.addView(contentView, ScreenUtils.createMatchParentLayoutParams());
		}
	}
	
    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
    	super.onActivityCreated(requestCode, savedInstanceState);
		// Reads back what createArguments stored; estateId is what loadFromServer sends.
		relationData = getRelationData(bundle.getBackup());
		estateData = relationData.getChild("_Data");
		estateId = relationData.getRawValue("EstateID");
		
    	if(ifCreateView()) {
    		initViews();
    	}
    }

	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();

		// Preloaded data skips the network and is wrapped in a Result, so both sources go through
		// buildTabs.
		DataNode preloadData = bundle.getExtra();
		if (preloadData == null) {
			loadFromServer();
		} else {
			buildTabs(new Result(preloadData));
		}
	}

	@Override
	public void onDestroy() {
		removeTask(loadTask);

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back:
			exit();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Stores the EstateID and the estate node in a relation linked to the host's data, which
	 * onActivityCreated reads back.
	 */
	public static ObjectCache.DataHolder createArguments(BaseFragment host, String estateId, DataNode estateData) {
		ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
		
		DataNode relation = new DataNode();
		relation.putValue("EstateID", estateId);
		relation.putChild("_Data", estateData);
		
		setRelationData(host.getMyData(), holder, relation);
		
		return holder;
	}

}
