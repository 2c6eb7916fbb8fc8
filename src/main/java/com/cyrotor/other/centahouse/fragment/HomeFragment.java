/*
 * Builds the home screen: a scrolling page with a photo gallery header, a paged grid of function
 * buttons and a news list, whose title bar background fades in as the page scrolls.
 * onActivityCreated builds the views once through initView, then starts two SafeTasks. One fetches
 * news, caches the response in bundle under KEY_DATA_2 and renders it with showNews. The other
 * stores header images under "Headers" and rebuilds the gallery through updateHeaderGallery, whose
 * images are loaded per position by BitmapLoadTask. onDestroy removes both tasks.
 */
package com.cyrotor.other.centahouse.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.MyViewPager;
import com.cyrotor.cces.view.SpringbackScrollView;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends BaseFragment {

	/**
	 * Maps the titles shown on function buttons (their "Name") and on news rows (their
	 * "MsgTypeText") to drawables, so the two lists share one icon set.
	 */
	private static final HashMap<String, Integer> ICON_MAP = new HashMap<String, Integer>();
	static {
		ICON_MAP.put("最多转介", R.drawable.ch__icon_zuiduozhuanjie);
		ICON_MAP.put("最高佣金", R.drawable.ch__icon_zuigaoyongjin);
		ICON_MAP.put("最新开盘", R.drawable.ch__icon_zuixinkaipan);
		ICON_MAP.put("最多关注", R.drawable.ch__icon_zuiduoguanzhu);

		ICON_MAP.put("地铁房", R.drawable.ch__icon_ditiefang);
		ICON_MAP.put("学区房", R.drawable.ch__icon_xuequfang);
		ICON_MAP.put("精装修", R.drawable.ch__icon_jingzhuangxiu);
		ICON_MAP.put("更多楼盘", R.drawable.ch__icon_more);

		ICON_MAP.put("转介动态", R.drawable.ch__icon_zhuanjiedongtai);
		ICON_MAP.put("楼盘动态", R.drawable.ch__icon_loupandongtai);
		ICON_MAP.put("楼盘活动", R.drawable.ch__icon_loupanhuodong);
		ICON_MAP.put("中原资讯", R.drawable.ch__icon_zhongyuanzixun);
	}

	public static int getIconResource(String title) {
		// A title missing from ICON_MAP falls back to ic_launcher, so a new name or news type
		// still gets an icon.
		return ICON_MAP.containsKey(title) ? ICON_MAP.get(title) : R.drawable.ic_launcher;
	}

	public static boolean useCentahouseHome() {
		// True only when IsExpandEstate is exactly "1"; a missing value or any other string gives
		// false.
		return "1".equals(App.loginInfo.getRawValue("IsExpandEstate"));
	}

	/** 改变标题栏透明度 */
	private void updateTitleAlpha(int y) {
		// Alpha grows linearly with scroll until the header has scrolled out, multiplying before
		// dividing to keep integer precision: with headerHeight 400, y = 100 gives 255 * 100 / 400
		// = 63, and y >= 400 gives full 255.
		int alpha = y < headerHeight ? 255 * y / headerHeight : 255;
		// A negative scroll offset, as in a spring-back overscroll, would give a negative alpha,
		// so it is clamped to 0.
		alpha = alpha < 0 ? 0 : alpha;
		ImageView ivTitle = (ImageView) titleBar.findViewById(R.id.titlebar_bg);
		ivTitle.setAlpha(alpha);
	}

	/**
	 * Both task fields are kept so onDestroy can remove the running loads.
	 */
	private com.cyrotor.cces.async.SafeTask newsTask;
	private com.cyrotor.cces.async.SafeTask headerTask;

	private View contentView;

	/** 标题栏 */
	private View titleBar;
	private RelativeLayout headerLayout;
	/** 头部的高度 */
	private int headerHeight;
	private LinearLayout newsLayout;

	private View funcLayout;
	private MyViewPager funcViewPager;
	private LinearLayout dotsLayout;

	/** READ ONLY */
	private static final int[] DOT_DRAWABLES = new int[] {
			R.drawable.draneren_dot_normal, R.drawable.draneren_dot_select
	};

	private MyPhotoGallery photoGallery;

	/**
	 * Replaced on every updateHeaderGallery call, and set to null when there are no header items.
	 */
	private HomeFragment.EstateGalleryAdapter galleryAdapter;

	/** 功能栏适配器 */
	private class FuncPagerAdapter extends MyViewPager.LoopPagerAdapter {
		private LayoutInflater inflater;
		private int pageCount;
		private LinearLayout.LayoutParams cellParams;

		public FuncPagerAdapter(Context context, List<DataNode> data) {
			super(context, data);
			inflater = LayoutInflater.from(context);

			// 每页 4 列 2 行
			int pageSize = 4 * 2;
			// Rounds up to whole pages of 8: 8 items give 1 page, 9 give 2, and 0 give 0.
			pageCount = data.size() / pageSize + (data.size() % pageSize == 0 ? 0 : 1);

			// Zero width with weight 1 splits each row evenly among its four cells.
			cellParams = ScreenUtils.createLayoutParams(0,
					ScreenUtils.getDimensionSize(R.dimen.dp_80));
			cellParams.weight = 1.0f;
		}

		@Override
		public View createView(ViewGroup container, int position) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			// Page n covers item indices n*8 to n*8+7, so page 1 shows items 8 to 15.
			int start = position * 8;
			int end = start + 8;
			LinearLayout lastRow = null;
			for (int i = start; i < end; i++) {
				// A new row starts at the first and fifth cell of the page, giving two rows of
				// four.
				if (i == start || i == start + 4) {
					lastRow = new LinearLayout(context);
					layout.addView(lastRow);
				}
				View view = inflater.inflate(R.layout.ch__home__item_btn, null);
				// Cells past the end of items are still inflated but made invisible, so a partial
				// last page keeps the same cell widths; with 9 items, page 1 shows item 8 and
				// seven invisible cells.
				if (i < items.size()) {
					DataNode node = items.get(i);
					ImageView inner_img = (ImageView) view.findViewById(R.id.inner_img);
					TextView inner_text = (TextView) view.findViewById(R.id.inner_text);

					inner_img.setImageResource(getIconResource(node.getRawValue("Name")));
					inner_text.setText(node.getRawValue("Name"));

					view.setTag(node);
					view.setOnClickListener(this);

					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.INVISIBLE);
				}
				lastRow.addView(view, cellParams);
			}
			return layout;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public void onClick(View v) {
			// The tag is the DataNode from buildFuncItems; its "Type" is parsed to an int and
			// passed as the search type.
			DataNode tag = (DataNode) v.getTag();
			ObjectCache.DataHolder bundle = EstateSearchFragment2.newArguments(getFragment(),
					NumberUtils.parseIntOrZero(tag.getRawValue("Type")), "");
			to(EstateSearchFragment2.class, bundle);
		}

	}

	private void setupFuncPager(List<DataNode> data) {
		// Clearing first keeps repeated calls from piling up dots.
		dotsLayout.removeAllViews();

		FuncPagerAdapter adapter = null;
		// With an empty list the adapter stays null, no dots are built and the pager is given a
		// null adapter.
		if (!CommonUtils.isEmptyList(data)) {
			adapter = new FuncPagerAdapter(context, data);

			// 监听滑动
			funcViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				// 实现滑动效果
				@Override
				public void onPageSelected(int position) {
					// Highlights the dot whose index equals the selected page and resets the rest,
					// so dots and pages are matched one to one.
					if (dotsLayout.getChildCount() > 0) {
						int count = dotsLayout.getChildCount();
						for (int i = 0; i < count; ++i)
							// 设置滑动到相应的小图标
							((ImageView) dotsLayout.getChildAt(i)).setImageResource(i == position
									? DOT_DRAWABLES[1]
									: DOT_DRAWABLES[0]);
					}
				}
			});

			// 初始化指示点
			if (adapter.getCount() > 1) {
				// Dots are built only when there is more than one page; buildFuncItems' 8 entries
				// make 1 page, so no dots are drawn and dotsLayout ends up INVISIBLE.
				int dotSize = ScreenUtils.getDimensionSize(R.dimen.dp_8);
				LinearLayout.LayoutParams params = ScreenUtils.createLayoutParams(dotSize, dotSize);
				params.leftMargin = ScreenUtils.getDimensionSize(R.dimen.dp_3);
				params.rightMargin = params.leftMargin;
				int count = adapter.getCount();
				for (int i = 0; i < count; ++i) {
					ImageView imageview = new ImageView(context);

					// The first dot, for the page shown first, starts selected and the others
					// normal; onPageSelected moves the selection.
					imageview.setImageResource(i == 0 ? DOT_DRAWABLES[1] : DOT_DRAWABLES[0]);

					dotsLayout.addView(imageview, params);
				}
			}
		}

		// INVISIBLE rather than GONE keeps the dot row's space in the layout.
		if (dotsLayout.getChildCount() > 0) dotsLayout.setVisibility(View.VISIBLE);
		else dotsLayout.setVisibility(View.INVISIBLE);

		funcViewPager.setAdapter(adapter);
	}

	/** 楼盘Adapter */
	public static class EstateGalleryAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode> {

		/**
		 * Holds, for each item whose image load is in flight, the latest position it was requested
		 * for; the entry is removed when the load finishes, so a present key means a load is
		 * pending.
		 */
		private HashMap<DataNode, Integer> positionMap = new HashMap<DataNode, Integer>();
		private BaseFragment host;

		private int imageWidth;
		private int imageHeight;

		public EstateGalleryAdapter(BaseFragment host, List<DataNode> data, int[] imageSize) {
			super(host.context, data);

			this.host = host;
			// imageSize is read as width then height and handed to each BitmapLoadTask.
			imageWidth = imageSize[0];
			imageHeight = imageSize[1];
		}

		@Override
		public View createView(ViewGroup container, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(this);

			// 用于动态绑定的数据绑定View
			imageView.setTag(position);
			// loadImage reads the view for this position from viewCache, so it must be cached
			// before loadImage runs.
			viewCache.put(position, imageView);
			// 加载位图
			loadImage(position, getItem(position));
			return imageView;
		}

		public File getImageFile(DataNode item) {
			// The local file for an item is derived from its "ImageID" and is passed to the load
			// task alongside the image URL.
			return Helpers.FilePaths.attentionHeaderFile(item.getRawValue("ImageID"));
		}

		@Override
		public String getDescription(int position) {
			return items.get(position).getRawValue("EstateName");
		}

		public void loadImage(final int position, final DataNode item) {
			// A load already pending for this item only has its target position moved, so no
			// second task is started.
			if (positionMap.containsKey(item)) {
				// 更新位置
				positionMap.put(item, position);
			}
			else {
				positionMap.put(item, position);

				ImageView imageView = (ImageView) viewCache.get(position);
				// The placeholder shows until the bitmap arrives.
				imageView.setImageResource(R.drawable.bg_default_photo);

				File file = getImageFile(item);

				BitmapLoadTask task = new BitmapLoadTask(context);
				task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {

					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						// A result arriving after the fragment is detached is dropped.
						if (host.isDetached()) return;

						// 如果下载完成时View可用则显示图片，否则忽略任务完成
						int p = positionMap.get(item);
						positionMap.remove(item);
						if (bitmap != null && viewCache.get(p) != null) {
							((ImageView) viewCache.get(p)).setImageBitmap(bitmap);
						}
						else if (viewCache.get(p) != null) {
							((ImageView) viewCache.get(p)).setImageResource(R.drawable.bg_default_photo);
						}
					}
				});
				task.setWidth(imageWidth);
				task.setHeight(imageHeight);
				task.execute(new String[] {
						App.getFullImageUrl(item), file.getAbsolutePath()
				});
			}
		}

		@Override
		public void onClick(View v) {
			// The tag is the Integer position set in createView.
			DataNode item = getItem((Integer) v.getTag());
			host.to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(
					host, item.getRawValue("EstateID"), item));
		}

	}

	@SuppressLint("InflateParams")
	private void initView() {
		// The null check makes initView build and attach the views only once.
		if (contentView == null) {
			contentView = getLayoutInflater().inflate(R.layout.ch__home, null);

			titleBar = contentView.findViewById(R.id.layout_title);
			titleBar.findViewById(R.id.btn_search).setOnClickListener(this);

			SpringbackScrollView scrollView = (com.cyrotor.cces.view.SpringbackScrollView) contentView
					.findViewById(R.id.scrollview);
			scrollView.setOnScroll(new MyScrollView.OnScrollListener() {
				@Override
				public void onScrolled(MyScrollView myScrollView, int scrollX, int scrollY) {
					updateTitleAlpha(scrollY);
				}
			});

			headerLayout = (RelativeLayout) scrollView.findViewById(R.id.layout_header);
			newsLayout = (LinearLayout) scrollView.findViewById(R.id.layout_news);
			funcLayout = scrollView.findViewById(R.id.layout_func);

			// 设置头部高度
			int[] size = App.getHeaderImageSize();
			// The header takes its height from App.getHeaderImageSize()[1].
			headerLayout.getLayoutParams().height = size[1];
			headerLayout.setLayoutParams(headerLayout.getLayoutParams());

			// The gallery is added to the header only if it does not exist yet.
			if (photoGallery == null) {
				photoGallery = new MyPhotoGallery(context);
				LinearLayout.LayoutParams params = ScreenUtils.createMatchParentLayoutParams();
				headerLayout.addView(photoGallery, params);
			}

			// headerHeight must be set before updateTitleAlpha and the gallery adapter use it;
			// updateTitleAlpha(0) then starts the title background fully transparent.
			headerHeight = headerLayout.getLayoutParams().height;

			// 设置初始值
			updateTitleAlpha(0);

			funcViewPager = (MyViewPager) funcLayout.findViewById(R.id.viewpager);
			dotsLayout = (LinearLayout) funcLayout.findViewById(R.id.layout_dots);

			// 动态修改功能栏高度
			int space = ScreenUtils.getDimensionSize(R.dimen.dp_8);
			int itemHeight = ScreenUtils.getDimensionSize(R.dimen.dp_160) + space;
			// Height is space + (dp_160 + space); with dp_8 = 8 and dp_160 = 160 that is 8 + 168 =
			// 176.
			funcLayout.getLayoutParams().height = space + itemHeight;
			funcLayout.setLayoutParams(funcLayout.getLayoutParams());

			setupFuncPager(buildFuncItems());

			// News cached from an earlier load is shown at once, before the network request
			// returns.
			DataNode cache = bundle.getItem(KEY_DATA_2);
			if (cache != null) showNews(cache.getChildren("Obj"));

			layoutRoot.addView(contentView, ScreenUtils.createMatchParentLayoutParams());
		}
	}

	private List<DataNode> buildFuncItems() {
		List<DataNode> results = new ArrayList<DataNode>();
		// names and types are parallel arrays: names[i] pairs with types[i], so "更多楼盘" gets Type
		// 0; names must match ICON_MAP keys to get icons.
		String[] names = {
				"最多转介", "最高佣金", "最新开盘", "最多关注",
				"地铁房", "学区房", "精装修", "更多楼盘"
		};
		int[] types = {
				10, 11, 12, 13, 3, 2, 4, 0
		};

		for (int i = 0; i < names.length; ++i) {
			DataNode item = new DataNode();
			item.putValue("Name", names[i]);
			item.putValue("Type", "" + types[i]);
			results.add(item);
		}

		return results;
	}

	/**
	 * Bundle key under which loadNews caches the whole news response.
	 */
	private static final String KEY_DATA_2 = "_Data_2";

	@SuppressLint("InflateParams")
	private void showNews(List<DataNode> nodes) {
		// Sums every row's RowCount; the progress flag at the end is set only when the total is
		// above 0.
		int count = 0;

		if (!CommonUtils.isEmptyList(nodes)) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout.LayoutParams divParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					ScreenUtils.getDimensionSize(R.dimen.line));
			divParams.leftMargin = ScreenUtils.getDimensionSize(R.dimen.dp_7);
			divParams.rightMargin = divParams.leftMargin;

			// Children alternate: item i sits at index 2i and its preceding divider at 2i-1.
			// childCount, taken before the loop, decides which views are reused and which
			// appended.
			int childCount = newsLayout.getChildCount();
			int size = nodes.size();
			for (int i = 0; i < size; ++i) {
				// 偶数位置为新闻项，奇数位置为分割线
				if (i > 0 && i + i > childCount)
					newsLayout.addView(inflater.inflate(R.layout.ch___line, null), divParams);

				DataNode node = nodes.get(i);

				View layout = null;
				if (i + i + 1 > childCount) {
					layout = inflater.inflate(R.layout.ch__home__item_news, null);
					newsLayout.addView(layout);
				}
				else layout = newsLayout.getChildAt(i + i);

				ImageView inner_img = (ImageView) layout.findViewById(R.id.inner_img);
				TextView inner_title = (TextView) layout.findViewById(R.id.inner_title);
				TextView inner_content = (TextView) layout.findViewById(R.id.inner_content);
				TextView inner_time = (TextView) layout.findViewById(R.id.inner_time);

				inner_img.setImageResource(getIconResource(node.getRawValue("MsgTypeText")));
				inner_title.setText(node.getRawValue("MsgTypeText"));
				inner_content.setText(node.getRawValue("MsgTitle"));
				inner_time.setText(node.getRawValue("MsgDate"));

				int rowCount = NumberUtils.parseIntOrZero(node.getRawValue("RowCount"));
				((TextView) layout.findViewById(R.id.inner_count)).setText(node.getRawValue("RowCount"));
				layout.findViewById(R.id.inner_count).setVisibility(rowCount > 0 ? View.VISIBLE : View.GONE);
				count += rowCount;

				layout.setTag(node);
				layout.setOnClickListener(itemClickListener);
			}
			// Keeps 2*size-1 children and drops the rest: 2 new items after 3 old (5 children)
			// remove children 3 and 4.
			int keepCount = size + size - 1;
			if (newsLayout.getChildCount() > keepCount)
				newsLayout.removeViews(keepCount, newsLayout.getChildCount() - keepCount);
		}
		else newsLayout.removeAllViews();
		getMainBaseAct().setShowProgress(count > 0);
	}

	private void loadHeader() {
		headerTask = new SafeTask(context) {

			// doInBackground and onPostExecute just forward to runInBackground and onResult.
			public Result runInBackground(XmlBuilder... params) {
				return App.sessionManager.getHomePageImage();
			}

			public void onResult(Result result) {
				if (result.isSuccess()) {
					// The headers are stored in bundle first because updateHeaderGallery reads
					// them from there; on failure the gallery is left as it was.
					bundle.getData().putChildren("Headers", result.getData().getChildren("Obj"));
					updateHeaderGallery();
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return runInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}
		};
		// An empty parameter array is passed, since the background call ignores params.
		headerTask.execute(new XmlBuilder[0]);
	}

	private void updateHeaderGallery() {
		List<DataNode> items = bundle.getData().getChildren("Headers");
		if (!CommonUtils.isEmptyList(items)) {
			// The adapter is rebuilt on each call with items, so later results stored under
			// "Headers" replace the ones shown before.
			galleryAdapter = new HomeFragment.EstateGalleryAdapter(this, items, new int[] {
					ScreenUtils.getScreenWidth(), headerHeight
			});
			photoGallery.setAdapter(galleryAdapter);
			photoGallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
			photoGallery.resetToInitialPage();
			photoGallery.startAutoPlay();
		}
		else {
			// With no items the gallery is cleared and its indicators rebuilt.
			galleryAdapter = null;
			photoGallery.setAdapter(galleryAdapter);
			photoGallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
		}
	}

	private void loadNews() {
		newsTask = new SafeTask(context) {

			public Result runInBackground(XmlBuilder... params) {
				DataNode node = new DataNode();
				// The request body is an empty DataNode serialized to JSON.
				return App.sessionManager.getMobileApi().getMobileFirstPageMsgList(node.toJsonString());
			}

			public void onResult(Result result) {
				if (result.isSuccess()) {
					// Caching the response lets initView show it again when the views are rebuilt.
					bundle.putData(KEY_DATA_2, result.getData());
					showNews(result.getData().getChildren("Obj"));
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return runInBackground(params);
			}

			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}
		};
		newsTask.execute(new XmlBuilder[0]);
	}

	@Override
	public void onActivityCreated(int index, Bundle savedInstanceState) {
		super.onActivityCreated(index, savedInstanceState);

		// Views are built only when ifCreateView allows it; both loads start either way.
		if (ifCreateView()) initView();

		loadNews();
		// Shows any headers already stored under "Headers" before loadHeader fetches new ones.
		updateHeaderGallery();
		loadHeader();
	}

	@Override
	public void onDestroy() {
		// Both tasks are removed before the base class is destroyed.
		removeTask(newsTask);
		removeTask(headerTask);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the search button reaches this handler; other ids fall through.
		switch (v.getId()) {
			case R.id.btn_search:
				to(SearchFragment.class, SearchFragment.newArguments(getFragment(), 0, ""));
				break;
		}
	}

	/**
	 * Attached to every news row by showNews and routed by the row's "MsgType"; a type not listed
	 * here does nothing on click.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DataNode node = (DataNode) v.getTag();
			String msgType = node.getValueOrEmpty("MsgType");
			if ("EstateDynamic".equals(msgType)) {
				to(EstateDynamicTabFragment.class, EstateDynamicTabFragment.createArguments(getFragment(), node));
			}
			else if ("EstateActivity".equals(msgType)) {
				to(HotActivityFragment.class, HotActivityFragment.createArguments(getFragment(), node));
			}
			else if ("NewsInfo".equals(msgType)) {
				to(NewsListFragment.class, NewsListFragment.newInstance(getFragment(), node));
			}
			else if ("RefDynamic".equals(msgType)) {
				to(RefDynamicListFragment.class, RefDynamicListFragment.newInstance(getFragment(), node));
			}
		}
	};

}
