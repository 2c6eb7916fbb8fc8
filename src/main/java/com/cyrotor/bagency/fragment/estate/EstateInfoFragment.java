/*
 * Shows the detail page of one estate. onActivityCreated reads the estate id from the arguments
 * and any cached record stored in bundle under "_Data", then builds the scrolling layout in
 * initViews. If a cached record exists it binds at once; otherwise onEnterAnimationEnd starts
 * loadEstateData, which stores the response's "Obj" child in estateData and bundle and then calls
 * bindEstateData to fill the title bar, map, action buttons, room types, info sections, news
 * lists, image banner and consultants. estateData is the state shared by the click handlers, so
 * most of them read it at click time. Following or unfollowing goes through setConcernState, which
 * patches the cached counts and icons after the server accepts. The lifecycle callbacks pass
 * pause, resume, save and destroy on to the map view and start or stop banner auto-play.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.dialog.PhoneCallDialog;
import com.cyrotor.bagency.fragment.BrowseHistoryFragment;
import com.cyrotor.bagency.fragment.estate.EstatePhotoFragment;
import com.cyrotor.bagency.fragment.estate.PoiMapFragment;
import com.cyrotor.bagency.fragment.estate.ReportEditFragment;
import com.cyrotor.bagency.fragment.estate.RoomTypeFragment;
import com.cyrotor.bagency.fragment.news.GoodNewsFragment;
import com.cyrotor.bagency.fragment.news.HotActivityFragment;
import com.cyrotor.bagency.fragment.notmix.WebBrowserFragment;
import com.cyrotor.bagency.fragment.transfer.TransferCustomerFragment;
import com.cyrotor.bagency.views.MyScrollView;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.mobile.common.MortgageCalculatorAct;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.ScreenUtil.LayoutParamsHelper;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyViewPager;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 楼盘详情Fragment
 */
public class EstateInfoFragment extends BaseFragment {

	/**
	 * Width and height of the banner, with the height three quarters of the screen width. For
	 * example, a 1080 px screen gives 1080 × 810. It is computed once when the class loads and is
	 * reused for the header height, the banner thumbnails and the title-bar fade.
	 */
	private static int bannerSize[] = { ScreenUtil.getScreenWidth(), ScreenUtil.getScreenWidth() * 3 / 4 };
	/**
	 * Kept from onCreate because the map view is only created later, in initMap, and
	 * MapView.onCreate needs this bundle then.
	 */
	private Bundle savedState;

	/**
	 * The "Obj" child of the estate-info response, or the copy cached in bundle. It stays null
	 * until a load succeeds, and updateTitleBar, onCancelled and the error path test that null to
	 * decide whether the page has anything to show.
	 */
	private DataNode estateData;
	/**
	 * Read from the "vEstateID" argument. It is sent with every request and passed to each child
	 * page this one opens.
	 */
	private String estateId;
	/**
	 * Set from "ShowImageUrl" at the start of bindEstateData, so every thumbnail URL built later
	 * in that pass, and in the adapters, uses it as its base.
	 */
	private String imageBaseUrl;

	/**
	 * 构建楼盘详情信息参数
	 */
	public static FragmentArgs buildEstateData(BaseFragment fragment, String estateId) {
		// The key "vEstateID" must match the one onActivityCreated reads back from args; 1001 goes
		// to newInstanceData as the request code.
		final HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("vEstateID", estateId);
		return newInstanceData(fragment, 1001, args);
	}

	/**
	 * 获取楼盘详情H5页Url。
	 */
	public static String getEstateUrl(Context context, String estateId) {
		// Delegates to buildEstateUrl with the flag set to true; the share actions in initButtons
		// and onClick use this result.
		return buildEstateUrl(context, estateId, true);
	}

	/**
	 * 构建楼盘详情H5页Url
	 */
	public static String buildEstateUrl(Context context, String estateId, boolean isGetAppIdUrl) {
		// Starts empty so that if any encoding step throws, only the base URL from
		// App.getEstateInfoUrl() is returned, without a query part.
		String path = "";
		try {
			// All four parameters are built in one expression, so a single failure drops the whole
			// query rather than one field; a null estateId makes URLEncoder.encode throw and ends
			// up on that path. Example: id "E 1" encodes as "&EstateID=E+1", and the fixed
			// "&Platform=2" comes last.
			path = "&EstateID=" + URLEncoder.encode(estateId, "UTF-8") //
					+ "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8") //
					+ "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8") //
					+ "&Platform=" + URLEncoder.encode("2", "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return App.getEstateInfoUrl() + path;
	}

	/**
	 * 构建气泡布局
	 */
	private View buildMarkerView(DataNode data) {
		String houseName = data.getRawValue("EstateName");
		String apriceString = data.getRawValue("APrice");
		View view = null;
		// When the record has neither a name nor a price, no bubble is built and null is returned
		// to the caller, initMap.
		if (TextUtils.isEmpty(houseName) && TextUtils.isEmpty(apriceString)) {
			return view;
		}
		// Builds a vertical, centred layout on the marker background drawable, with the estate
		// name above the price.
		view = new LinearLayout(context);
		((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
		((LinearLayout) view).setGravity(Gravity.CENTER);
		view.setBackgroundResource(R.drawable.bg_mark_for_map);
		{
			TextView tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setText(houseName);
			// The name is limited to 150 dp wide and two lines and is cut with an ellipsis at the
			// end, so a long name cannot widen the marker.
			int width = ScreenUtil.dpToPx(150);
			int ph = ScreenUtil.dpToPx(4);
			int pv = ScreenUtil.dpToPx(2);
			tv.setPadding(ph, pv, ph, pv);
			tv.setMaxWidth(width);
			tv.setMaxLines(2);
			tv.setEllipsize(TruncateAt.END);
			tv.setTextSize(12f);
			((LinearLayout) view).addView(tv);
		}
		{
			TextView tv = new TextView(context);
			tv.setTextColor(Color.WHITE);
			// Only a price that CommonUtils treats as an integer gets the unit appended. For
			// example, "25000" plus its unit becomes "25000 " followed by the unit. Any other
			// price text is shown unchanged.
			if (CommonUtils.isInteger(apriceString)) {
				tv.setText(apriceString + " " + data.getRawValue("APriceUnits"));
			} else {
				tv.setText(apriceString);
			}
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(11f);
			((LinearLayout) view).addView(tv);
		}

		return view;
	}

	/**
	 * Index 0 is the normal dot and index 1 the selected one; fillImageBanner and its page
	 * listener pick drawables by these indexes.
	 */
	public static final int[] dotIcons = { R.drawable.mo_dot_normal, R.drawable.mo_dot_select };

	/**
	 * Looping pager adapter over the "ImageInfo" nodes. It reads the fragment's imageBaseUrl,
	 * which bindEstateData has set before fillImageBanner creates this adapter.
	 */
	public static class BannerAdapter extends MyViewPager.LoopPagerAdapter<DataNode> {

		private EstateInfoFragment estateFragment;

		public BannerAdapter(EstateInfoFragment fragment, List<DataNode> newData) {
			// The fragment's context and the image list go to the looping base class; the fragment
			// is kept for the inflater, the image base URL and navigation.
			super(fragment.context, newData);
			this.estateFragment = fragment;
		}

		@Override
		public View createView(ViewGroup container, int index) {
			View view = null;
			if (view == null) {
				// Each page is inflated afresh from the header item layout.
				view = estateFragment.getLayoutInflater().inflate(R.layout.mo_estate_info__header_item, null);
			}

			// index is the adapter's own item index, so getItemAt returns the ImageInfo node shown
			// on this page.
			DataNode item = getItemAt(index);

			ImageView ivEstateShow = (ImageView) view.findViewById(R.id.iv_estate_show);
			// Requests a watermarked thumbnail sized exactly to bannerSize and displays it at that
			// size, with ch__bg_pic_big as the fallback drawable.
			BaseFragment.loadImageWithPicasso(ivEstateShow, //
					BaseFragment.surroundWatermark(BaseFragment.getDownloadUrlForThumb(estateFragment.imageBaseUrl, item.getRawValue("ImageID"), bannerSize[0], bannerSize[1], true)), //
					bannerSize[0], bannerSize[1], //
					0, R.drawable.ch__bg_pic_big, null);

			// The index is stored as the tag because the adapter itself is the single click
			// listener for all pages and needs the tag to find which image was tapped.
			view.setTag(Integer.valueOf(index));
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			// Recovers the index from the tag and opens the photo page for this estate, starting
			// at the tapped image node.
			int index = (Integer) v.getTag();
			DataNode item = getItemAt(index);
			FragmentArgs args = EstatePhotoFragment.newInstance(estateFragment.getFragment(), estateFragment.estateId, item);
			estateFragment.toFragment(EstatePhotoFragment.class, args);
		}

	}

	private View rootView;
	/**
	 * Section containers found in initViews; each fill method hides its section with GONE when its
	 * data list is empty and shows it again when there is data.
	 */
	private View  headerView,
			baseInfoView,
			roomTypeView,
			moreView,
			titleBarView,
			locationView,
			callWayView,
			introPointView,
			dynamicView,
			hotListView,
			gladTidingsView,
			counselorView;
	private LinearLayout otherButtonsLayout;
	private MyScrollView scrollView;
	
	/**
	 * The most recently started load. loadEstateData removes it before starting another, and
	 * onDestroy removes it too.
	 */
	private ApiAsyncTask loadTask;
	private TextView rightsDeclarationView;
	
	/**
	 * 初始化界面。
	 */
	private void initViews() {
		// Inflated without a parent and attached at the end of initViews through addViewToRoot.
		rootView = getLayoutInflater().inflate(R.layout.mo_estate_info, null);

		scrollView = (MyScrollView) rootView.findViewById(R.id.myscroller);

		titleBarView = rootView.findViewById(R.id.titlebar_layout);
		rootView.findViewById(R.id.btn_report).setOnClickListener(this);

		headerView = scrollView.findViewById(R.id.layout_header);
		baseInfoView = scrollView.findViewById(R.id.layout_baseinfo);
		roomTypeView = scrollView.findViewById(R.id.layout_room_type);
		moreView = scrollView.findViewById(R.id.layout_more);
		locationView = scrollView.findViewById(R.id.layout_location);
		callWayView = scrollView.findViewById(R.id.layout_callway);
		introPointView = scrollView.findViewById(R.id.layout_intro_point);
		dynamicView = scrollView.findViewById(R.id.layout_dynamic);
		counselorView = scrollView.findViewById(R.id.layout_counselor);
		hotListView = scrollView.findViewById(R.id.layout_hot_list);
		gladTidingsView = scrollView.findViewById(R.id.layout_glad_tidings);
		otherButtonsLayout = (LinearLayout) scrollView.findViewById(R.id.layout_other_btns);
		rightsDeclarationView = (TextView) rootView.findViewById(R.id.tv_rights_declaration_info);//权属声明

		// 初始化顶部控件
		headerView.getLayoutParams().height = bannerSize[1];
		// Fixes the header height to the banner height before layout, so the pager and cover image
		// keep the 4:3 area that the thumbnails are requested at.
		headerView.setLayoutParams(headerView.getLayoutParams());
		// The dot row, pager, image-count text and cover image live inside the header and are
		// filled later by fillImageBanner and bindEstateData.
		dotsLayout = (LinearLayout) headerView.findViewById(R.id.layout_dots);
		bannerPager = (MyViewPager) headerView.findViewById(R.id.viewpager);
		imageCountView = (TextView) headerView.findViewById(R.id.tv_total_count);
		bgTopImage = (ImageView) headerView.findViewById(R.id.bg_top);
		// Every scroll position is passed to updateTitleBarAlpha, which fades the title-bar
		// background in as the banner scrolls away.
		scrollView.setOnScroll(new MyScrollView.OnScrollListener() {

			@Override
			public void onScrollChanged(MyScrollView v, int x, int y) {
				updateTitleBarAlpha(y);
			}
		});

		// 初始化地理位置View
		mapContainer = (LinearLayout) locationView.findViewById(R.id.inner_layout_content);
		// The map preview is half the screen width tall; for example, 1080 px wide gives 540 px.
		mapContainer.getLayoutParams().height = ScreenUtil.getScreenWidth() / 2;
		mapContainer.setLayoutParams(mapContainer.getLayoutParams());
		// Tapping the location title opens the full map page, just as tapping the map or its
		// marker does through the listeners in initMap.
		locationView.findViewById(R.id.inner_layout_title).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});

		// 初始化TitleBar
		titleBarView.findViewById(R.id.titlebar_back).setOnClickListener(this);
		// The share and follow buttons are routed to this fragment's onClick; updateTitleBar keeps
		// them invisible until data exists.
		titleBarView.findViewById(R.id.titlebar_btn).setOnClickListener(this);
		titleBarView.findViewById(R.id.titlebar_other).setOnClickListener(this);
		moreView.findViewById(R.id.inner_btn_more).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is read at click time, so it reflects the latest loaded record; the page
				// opens with request code 1001.
				String url = estateData.getRawValue("MoreEstateInfoUrl");

				FragmentArgs args = WebBrowserFragment.newInstance(getFragment(), 1001, WebBrowserFragment.newDataRecord("", url, null));
				toFragment(WebBrowserFragment.class, args);
			}
		});

		dynamicView.findViewById(R.id.inner_btn_more).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		hotListView.findViewById(R.id.inner_btn_more).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity list page gets its title text and the estate id, so it can load
				// more entries for the same estate.
				FragmentArgs args = HotActivityFragment.newInstance(getFragment(), "最新活动", estateId);
				toFragment(HotActivityFragment.class, args);
			}
		});

		gladTidingsView.findViewById(R.id.inner_btn_more).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the news list page for this estate with its own title text.
				FragmentArgs args = GoodNewsFragment.newInstance(getFragment(), "最新喜报", estateId);
				toFragment(GoodNewsFragment.class, args);
			}
		});

		baseInfoView.findViewById(R.id.btn_calculator_estate).setOnClickListener(this);
		callWayView.findViewById(R.id.inner_btn_copy).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the raw CallWay value at click time.
				ActivityStarter.copyText(v.getContext(), estateData.getRawValue("CallWay"));
			}
		});

		// Called before any data exists, so it clears the title and hides the share and follow
		// buttons.
		updateTitleBar();

		// Stays invisible until bindEstateData finishes, so empty sections are never shown
		// half-filled.
		rootView.setVisibility(View.INVISIBLE);

		addViewToRoot(rootView, LayoutParamsHelper.linearMatchFill());
	}

	/**
	 * 填充部分信息。
	 */
	private void fillInfoSection(View sectionView, List<DataNode> infos) {

		// A null or empty list hides the whole section, including its title.
		if (CommonUtils.isEmptyList(infos)) {
			sectionView.setVisibility(View.GONE);
			return;
		}

		// The key column wraps its text; the value column takes the remaining width through weight
		// 1 and sits spacing pixels to the right.
		LinearLayout.LayoutParams keyParams = LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams valueParams = LayoutParamsHelper.linearWeighted(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		valueParams.leftMargin = spacing;
		final LinearLayout layout = (LinearLayout) sectionView.findViewById(R.id.inner_layout_content);
		// Clears earlier rows so a reload after onActivityResult does not append duplicates.
		layout.removeAllViews();
		layout.setPadding(0, spacing, 0, spacing);
		int keyColor = ColorPalette.GRAPHITE;
		int valueColor = ColorPalette.BLACK_BROWN;
		int size = infos.size();
		for (int i = 0; i < size; i++) {
			DataNode info = infos.get(i);
			// Each node is used as one label/value pair: only the first entry its value map
			// iterates to becomes the row, with the key as the label and the value as the text.
			Map.Entry<String, String> ent = (Map.Entry) info.getValues().entrySet().iterator().next();
			if (ent != null) {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// Rows get tripleSpacing on the sides and spacing above and below; the container
				// adds spacing at its top and bottom.
				row.setPadding(tripleSpacing, spacing, tripleSpacing, spacing);
				TextView key = new TextView(context);
				key.setTextSize(11);
				// With minimum and maximum both at 4 ems, every label has the same width, so the
				// values line up in one column.
				key.setMinEms(4);
				key.setMaxEms(4);
				key.setTextColor(keyColor);
				key.setText(ent.getKey());
				row.addView(key, keyParams);
				TextView value = new TextView(context);
				value.setTextSize(11);
				value.setTextColor(valueColor);
				value.setText(ent.getValue());
				row.addView(value, valueParams);
				layout.addView(row);
			}
		}
		sectionView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置楼盘关注状态下的模式
	 */
	private void setConcernState(final String isConcern) {
		// isConcern "1" sends a follow request; any other value sends an unfollow request.
		ApiAsyncTask task = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... params) {
				// The request carries the employee id and the estate's name and id, taken from the
				// loaded record.
				DataNode vParam = new DataNode();
				vParam.putValue("EmpID", App.empID);
				vParam.putValue("EstateName", estateData.getRawValue("EstateName"));
				vParam.putValue("EstateID", estateData.getRawValue("EstateID"));

				if ("1".equals(isConcern)) {
					return App.bagencyManager.addConcernEstate(this, vParam);
				} else {
					return App.bagencyManager.cancelConcernEstate(this, vParam);
				}
			}

			@Override
			public void onResult(Result result) {

				if (result.isOk()) {
					// Local state changes only after the server reports success: the new flag is
					// stored first, so the icon choices below read it.
					estateData.putValue("IsConcern", isConcern);

					// The count is parsed from the server string and then moved by one; an empty
					// or non-numeric value is treated by NumberUtils.parseIntOrZero, so the result depends
					// on that default.
					int attentionCnt = 1;
					String strAttentionCnt = estateData.getRawValue("Attention_Cnt");
					attentionCnt = NumberUtils.parseIntOrZero(strAttentionCnt);
					// For example, a stored count of "12" becomes 13 after a follow and 11 after
					// an unfollow, and is written back as a string.
					attentionCnt += "1".equals(isConcern) ? 1 : -1;
					estateData.putValue("Attention_Cnt", "" + attentionCnt);
					// Refreshes the title-bar follow icon; the lines after it refresh the follow
					// column in the button row, so both places stay in step.
					updateTitleBar();

					LinearLayout col_2 = (LinearLayout) otherButtonsLayout.findViewById(R.id.inner_btn_2);
					((ImageView) col_2.getChildAt(0)).setImageResource(estateData.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);
					((TextView) col_2.getChildAt(1)).setText(estateData.getRawValue("Attention_Cnt"));

					UiUtils.showToast(context, result.getMessage());
					// Reports result code 100 to the page that opened this one.
					setResult(100, new HashMap<String, Object>());
				} else {
					// On failure the error is shown, and the flag and count stay as they were.
					result.handleError(context);
				}
			}

		};

		// The progress text depends on the direction of the change.
		if ("1".equals(isConcern)) {
			task.showDialog("正在关注中...");
		} else {
			task.showDialog("取消关注中...");
		}

		task.execute(new Void[0]);
	}

	/**
	 * 填充活动信息。
	 * 
	 * @param items
	 */
	private void fillActivities(List<DataNode> items) {

		// No activities hides the section.
		if (CommonUtils.isEmptyList(items)) {
			dynamicView.setVisibility(View.GONE);
			return;
		}

		LinearLayout layout = (LinearLayout) dynamicView.findViewById(R.id.inner_layout_content);
		layout.removeAllViews();
		layout.setPadding(0, spacing, 0, spacing);

		// One listener serves every row; it reads the row's DataNode from the view tag and opens
		// its ShowActivitiesUrl in the web browser page with request code 0.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataNode info = (DataNode) v.getTag();
				FragmentArgs args = WebBrowserFragment.newInstance(getFragment(), 0, WebBrowserFragment.newDataRecord("", info.getRawValue("ShowActivitiesUrl"), null));
				toFragment(WebBrowserFragment.class, args);
			}
		};

		int size = items.size();
		for (int i = 0; i < size; i++) {
			DataNode item = items.get(i);
			// Each row uses the shared inner item layout, with ActivitiesTitle as the title and
			// AddDateText as the time.
			View rootView = inflater.inflate(R.layout.mo_estate_info__inner_item, null);
			((TextView) rootView.findViewById(R.id.inner_title)).setText(item.getRawValue("ActivitiesTitle"));
			((TextView) rootView.findViewById(R.id.inner_time)).setText(item.getRawValue("AddDateText"));

			if (i + 1 == size) {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			}
			// The node is stored as the tag so the shared listener can find it.
			rootView.setTag(item);
			rootView.setOnClickListener(listener);
			layout.addView(rootView);
		}
		dynamicView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same pattern as fillActivities, but for hot-list items: HotActivityTitle, CreateDateText and
	 * ShowHotActivityUrl.
	 */
	private void fillHotList(List<DataNode> items) {
		if (CommonUtils.isEmptyList(items)) {
			hotListView.setVisibility(View.GONE);
			return;
		}

		LinearLayout layout = (LinearLayout) hotListView.findViewById(R.id.inner_layout_content);
		layout.removeAllViews();
		layout.setPadding(0, spacing, 0, spacing);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataNode info = (DataNode) v.getTag();
				FragmentArgs args = WebBrowserFragment.newInstance(getFragment(), 0,
						WebBrowserFragment.newDataRecord("", info.getRawValue("ShowHotActivityUrl"), null));
				toFragment(WebBrowserFragment.class, args);
			}
		};

		// One inflated row per item, appended in list order.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			DataNode item = items.get(i);
			View rootView = inflater.inflate(R.layout.mo_estate_info__inner_item, null);
			((TextView) rootView.findViewById(R.id.inner_title)).setText(item.getRawValue("HotActivityTitle"));
			((TextView) rootView.findViewById(R.id.inner_time)).setText(item.getRawValue("CreateDateText"));

			if (i + 1 == size) {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			}
			rootView.setTag(item);
			rootView.setOnClickListener(listener);
			layout.addView(rootView);
		}
		hotListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same pattern again for good-news items: NewsTitle, AddDateText and ShowGoodNewsUrl.
	 */
	private void fillGladTidings(List<DataNode> items) {
		if (CommonUtils.isEmptyList(items)) {
			gladTidingsView.setVisibility(View.GONE);
			return;
		}

		LinearLayout layout = (LinearLayout) gladTidingsView.findViewById(R.id.inner_layout_content);
		layout.removeAllViews();
		layout.setPadding(0, spacing, 0, spacing);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataNode info = (DataNode) v.getTag();
				FragmentArgs args = WebBrowserFragment.newInstance(getFragment(), 0,
						WebBrowserFragment.newDataRecord("", info.getRawValue("ShowGoodNewsUrl"), null));
				toFragment(WebBrowserFragment.class, args);
			}
		};

		// One inflated row per item, appended in list order.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			DataNode item = items.get(i);
			View rootView = inflater.inflate(R.layout.mo_estate_info__inner_item, null);
			((TextView) rootView.findViewById(R.id.inner_title)).setText(item.getRawValue("NewsTitle"));
			((TextView) rootView.findViewById(R.id.inner_time)).setText(item.getRawValue("AddDateText"));

			if (i + 1 == size) {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.inner_line).setVisibility(View.GONE);
			}
			rootView.setTag(item);
			rootView.setOnClickListener(listener);
			layout.addView(rootView);
		}
		gladTidingsView.setVisibility(View.VISIBLE);
	}

	private LinearLayout mapContainer;
	/**
	 * Created lazily in initMap and destroyed and removed in onDestroy; null means there is
	 * currently no map view, which the lifecycle callbacks test.
	 */
	private MapView mapView;
	/**
	 * Obtained from mapView in initMap; used there and in setupMapUi.
	 */
	private AMap map;

	/**
	 * Turns the small map into a static preview: gestures, zoom controls, compass and scale bar
	 * are off and the my-location layer is disabled. Taps reach openMap through the listeners set
	 * in initMap.
	 */
	private void setupMapUi() {
		// 设置默认定位按钮是否显示，非必需设置。
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setScaleControlsEnabled(false);
		map.setMyLocationEnabled(false);
	}

	private void fillConsultants(List<DataNode> items) {

		if (CommonUtils.isEmptyList(items)) {
			counselorView.setVisibility(View.GONE);
			return;
		}

		// The colour used for the divider above every consultant row, including the first one,
		// where the divider is hidden.
		final int color = ColorPalette.SILVER;

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataNode info = (DataNode) v.getTag();
				// Dispatches on the id of the tapped view. The call button opens PhoneCallDialog
				// with Mobile and ShortMobile, and the chat button starts a private chat with the
				// consultant's EmpID and EmpName.
				if (v.getId() == R.id.inner_btn) {
					PhoneCallDialog.show(getFragmentManager(), "选择呼叫",
							info.getRawValue("Mobile"),
							info.getRawValue("ShortMobile"));
				} else if (v.getId() == R.id.inner_zixun_btn) {
					RongIMHelper.startPrivateChat(context, info.getRawValue("EmpID"), info.getRawValue("EmpName"));
				}
			}
		};

		LinearLayout layout = (LinearLayout) counselorView.findViewById(R.id.inner_layout_content);
		layout.removeAllViews();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			DataNode item = items.get(i);
			final View itemView = getLayoutInflater().inflate(R.layout.mo_estate_info__consultant, null);
			// The first row's divider is INVISIBLE rather than GONE, so it keeps its space and all
			// rows have the same height.
			if (i == 0) {
				itemView.findViewById(R.id.inner_line).setVisibility(View.INVISIBLE);
				itemView.findViewById(R.id.inner_line).setBackgroundColor(color);
			} else {
				itemView.findViewById(R.id.inner_line).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.inner_line).setBackgroundColor(color);
			}

			((TextView) itemView.findViewById(R.id.inner_title)).setText(item.getRawValue("EmpName"));
			if (item.isEmpty("ShortMobile")) {
				((TextView) itemView.findViewById(R.id.inner_content)).setText(item.getRawValue("Mobile"));
			} else {
				((TextView) itemView.findViewById(R.id.inner_content)).setText(item.getRawValue("Mobile"));
			}

			ImageView ivIcon = (ImageView) itemView.findViewById(R.id.inner_header);
			// The avatar is a 64 × 64 non-watermarked thumbnail of PicID, with mo_bg_person as
			// both drawable fallbacks.
			loadImageWithPicasso(ivIcon, //
					getDownloadUrlForThumb(imageBaseUrl, item.getRawValue("PicID"), 64, 64, false), //
					64, 64, //
					R.drawable.mo_bg_person, R.drawable.mo_bg_person, null);

			// Both buttons carry the consultant node as a tag and share one listener, which tells
			// them apart by view id.
			itemView.findViewById(R.id.inner_zixun_btn).setTag(item);
			itemView.findViewById(R.id.inner_zixun_btn).setOnClickListener(listener);

			itemView.findViewById(R.id.inner_btn).setTag(item);
			itemView.findViewById(R.id.inner_btn).setOnClickListener(listener);

			layout.addView(itemView);
		}

		counselorView.setVisibility(View.VISIBLE);
	}

	private void openMap() {
		// The name and the raw XPoint and YPoint strings go to the full map page; these are the
		// same fields initMap parses for the preview.
		FragmentArgs args = PoiMapFragment.buildDescribeData(getFragment(), //
				estateData.getRawValue("EstateName"), estateData.getRawValue("XPoint"), estateData.getRawValue("YPoint"));
		toFragment(PoiMapFragment.class, args);
	}

	private BannerAdapter bannerAdapter;
	private TextView imageCountView;
	private MyViewPager bannerPager;
	private LinearLayout dotsLayout;
	private ImageView bgTopImage;

	/**
	 * 填充顶部内容
	 */
	private void fillImageBanner(final List<DataNode> items) {

		// With no images, the pager is detached and hidden, the dots are hidden, and the single
		// cover image built from Default_Img is shown instead.
		if (CommonUtils.isEmptyList(items)) {
			bannerAdapter = null;
			this.bannerPager.setAdapter(null);
			bannerPager.setVisibility(View.GONE);
			dotsLayout.setVisibility(View.GONE);
			bgTopImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			String top_url = getDownloadUrlForThumb(imageBaseUrl, estateData.getRawValue("Default_Img"), bannerSize[0], bannerSize[1], true);
			top_url = surroundWatermark(top_url);
			loadImageWithPicasso(bgTopImage,
					top_url, //
					bannerSize[0], bannerSize[1], //
					0, R.drawable.ch__bg_pic_big, null);
			bgTopImage.setVisibility(View.VISIBLE);
			bgTopImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The photo page opens only when ImageCount parses to more than 0. The cover
					// id is wrapped in a new node under "ImageID", the same key banner items
					// carry.
					if (NumberUtils.parseIntOrZero(estateData.getRawValue("ImageCount")) > 0) {
						DataNode data = new DataNode();
						data.putValue("ImageID", estateData.getRawValue("Default_Img"));
						FragmentArgs args = EstatePhotoFragment.newInstance(getFragment(), estateId, data);
						toFragment(EstatePhotoFragment.class, args);
					}
				}
			});
		} else {

			// One dot per image, each dp_5 square with dp_8 to its right, all starting in the
			// normal state.
			dotsLayout.removeAllViews();
			int size = ScreenUtil.getDimensionPx(R.dimen.dp_5);
			int margin = ScreenUtil.getDimensionPx(R.dimen.dp_8);
			LinearLayout.LayoutParams dotParams = LayoutParamsHelper.linearParams(size, size);
			dotParams.rightMargin = margin;
			int count = items.size();
			for (int i = 0; i < count; i++) {
				ImageView dot = new ImageView(context);
				dot.setImageResource(dotIcons[0]);
				dotsLayout.addView(dot, dotParams);
			}

			bannerAdapter = new BannerAdapter(this, items);
			// Stops any running auto-play before the new adapter is installed.
			bannerPager.stopAutoPlay();
			bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int currentPoint) {

					// Turns the looping pager position into an index from 0 to count − 1, so it
					// can be compared with the dot positions.
					currentPoint = bannerAdapter.getRealPosition(currentPoint);

					final int size = dotsLayout.getChildCount();
					for (int i = 0; i < size; i++) {
						ImageView iv = (ImageView) dotsLayout.getChildAt(i);
						if (currentPoint == i) {
							iv.setImageResource(dotIcons[1]);
						} else {
							iv.setImageResource(dotIcons[0]);
						}
					}
				}
			});
			// Hides the cover image because the pager takes its place.
			bgTopImage.setVisibility(View.GONE);
			if (bannerPager.getVisibility() != View.VISIBLE) {
				bannerPager.setVisibility(View.VISIBLE);
			}
			dotsLayout.setVisibility(View.VISIBLE);
			bannerPager.setLoop(true);
			bannerPager.setAdapter(bannerAdapter);
			// The adapter is set with looping on before the position is reset, so the reset
			// applies to the new data.
			bannerPager.resetPosition();

			// With only one real image there is no auto-play.
			if (bannerAdapter == null || bannerAdapter.getRealCount() <= 1) {
				return;
			}

			// The interval is read from the first image's RollTime only and saved in rollTime, so
			// onResume restarts auto-play at the same interval.
			String time = items.get(0).getRawValue("RollTime");
			rollTime = NumberUtils.parseIntOrZero(time);
			//滚动时间>0为设定滚动时间，否则使用默认滚动时间
			if (rollTime>0) {
				bannerPager.startAutoPlayWithInterval(rollTime);
			} else {
				bannerPager.startAutoPlay();
			}
		}

	}

	/**
	 * Auto-play interval from the first image's RollTime; 0 when missing or not a number, which
	 * selects the default interval.
	 */
	private int rollTime;

	private void initMap() {
		// The map view is built once, on the first bind. Later binds, such as a reload, reuse it
		// and only add a marker and move the camera.
		if (mapView == null) {
			mapView = new MapView(context);
			mapContainer.addView(mapView, LayoutParamsHelper.frameMatchFill());
			// Gets the bundle saved in onCreate, so the map can restore its own state.
			mapView.onCreate(savedState);
			map = mapView.getMap();
			setupMapUi();
			map.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {
					openMap();
				}
			});
			map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					openMap();
					// Returning true consumes the marker tap after opening the full map.
					return true;
				}
			});
		}
		// YPoint is used as latitude and XPoint as longitude; a missing or non-numeric value
		// becomes 0.
		LatLng pos = new LatLng(NumberUtils.parseDoubleOrZero(estateData.getRawValue("YPoint")), NumberUtils.parseDoubleOrZero(estateData.getRawValue("XPoint")));
		// The marker icon is rendered from the name/price bubble built by buildMarkerView.
		map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromView(buildMarkerView(estateData))).position(pos));
		// Zooms two levels below the map's maximum; for example, a maximum of 19 gives 17.
		CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(pos, map.getMaxZoomLevel() - 2.0F));
		map.animateCamera(update);
	}

	/**
	 * Builds each room-type card in code. The static sizes are computed once, and fillRoomTypes
	 * uses itemPadding as the divider width and itemWidth as the list height.
	 */
	public static class RoomTypeAdapter extends BaseAdapter {

		private static int itemPadding = ScreenUtil.getDimensionPx(R.dimen.dp_10);
		/**
		 * The image is a square of dp_124 plus padding on both sides. For example, if dp_10 is 30
		 * px and dp_124 is 372 px, the image is 432 px square.
		 */
		private static int imageWidth = ScreenUtil.getDimensionPx(R.dimen.dp_124) + itemPadding + itemPadding;
		private static int imageHeight = imageWidth;
		/**
		 * Despite its name this is the card height, used as the horizontal list's height: the
		 * image height plus dp_40 plus one padding.
		 */
		private static int itemWidth = imageHeight + ScreenUtil.getDimensionPx(R.dimen.dp_40) + itemPadding;
		private static LinearLayout.LayoutParams imageParams = LayoutParamsHelper.linearParams(imageWidth, imageHeight);
		private static LinearLayout.LayoutParams textParams = LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		private Context context;
		private EstateInfoFragment fragment;
		private List<DataNode> items;

		public RoomTypeAdapter(EstateInfoFragment fragment, List<DataNode> newItems) {
			this.fragment = fragment;
			this.context = fragment.context;
			items = newItems;
			// A null list becomes empty, so getCount returns 0 instead of failing.
			if (items == null) {
				items = new ArrayList<DataNode>();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position, not the node; the click handler in fillRoomTypes reads
			// adapter.items directly.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			DataNode item = items.get(position);
			// Builds a new card on every call, without reusing the passed-in view.
			LinearLayout rootView = new LinearLayout(context);
			rootView.setPadding(itemPadding, 0, itemPadding, 0);
			rootView.setGravity(Gravity.CENTER);
			rootView.setOrientation(LinearLayout.VERTICAL);
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The position is stored on the image view as a tag.
			image.setTag(Integer.valueOf(position));
			rootView.addView(image, imageParams);

			TextView type = new TextView(context);
			type.setGravity(Gravity.CENTER_HORIZONTAL);
			type.setEllipsize(TruncateAt.END);
			type.setSingleLine(true);
			type.setTextSize(11);
			type.setTextColor(ColorPalette.GRAPHITE);
			type.setText(item.getValueOrEmpty("RoomTypeInfo"));
			// textParams is one shared static instance, so this top margin applies to both text
			// lines of every card.
			textParams.topMargin = ScreenUtil.dpToPx(4);
			rootView.addView(type, textParams);

			TextView area = new TextView(context);
			area.setGravity(Gravity.CENTER_HORIZONTAL);
			area.setEllipsize(TruncateAt.END);
			area.setSingleLine(true);
			area.setTextSize(11);
			area.setTextColor(ColorPalette.GRAPHITE);
			// Area and price are joined by an ideographic space (U+3000).
			area.setText(item.getValueOrEmpty("Squares") + "\u3000" + item.getValueOrEmpty("RoomTypePrices"));
			rootView.addView(area, textParams);

			BaseFragment.loadImageWithPicasso(image,
					BaseFragment.surroundWatermark(BaseFragment.getDownloadUrlForThumb(fragment.imageBaseUrl, item.getRawValue("PicID"), imageWidth, imageHeight, true)),
					imageWidth, imageHeight, 0, R.drawable.ch__bg_pic, null);

			return rootView;
		}
	}

	/**
	 * 填充户型列表。
	 * 
	 * @param roomTypes
	 */
	private void fillRoomTypes(final List<DataNode> roomTypes) {

		// No room types hides the section.
		if (CommonUtils.isEmptyList(roomTypes)) {
			roomTypeView.setVisibility(View.GONE);
			return;
		}

		final HorizontalListView listView = (HorizontalListView) roomTypeView.findViewById(R.id.horizontallistview);
		listView.setDividerWidth(RoomTypeAdapter.itemPadding);
		final RoomTypeAdapter adapter = new RoomTypeAdapter(this, roomTypes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The tapped node is taken by position; the room-type page gets the estate id, the
				// whole estate record and that node.
				DataNode type = adapter.items.get(position);
				FragmentArgs args = RoomTypeFragment.newInstance(getFragment(), estateId, estateData, type);
				toFragment(RoomTypeFragment.class, args);
			}
		});

		// A horizontal list needs a fixed height, so it is set to the card height computed in
		// RoomTypeAdapter.
		listView.getLayoutParams().height = RoomTypeAdapter.itemWidth;
		listView.setLayoutParams(listView.getLayoutParams());

		listView.setVisibility(View.VISIBLE);
		if (roomTypeView.getVisibility() != View.VISIBLE) {
			roomTypeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化推荐/关注/浏览/分享按钮。
	 */
	private void initButtons() {
		// Does nothing before data exists. Each of the four columns is a LinearLayout with its
		// icon as child 0 and its count text as child 1.
		if (estateData != null) {
			LinearLayout col_1 = (LinearLayout) otherButtonsLayout.findViewById(R.id.inner_btn);
			((ImageView) col_1.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
			((TextView) col_1.getChildAt(1)).setText(estateData.getRawValue("ReferralCount"));
			col_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentArgs args = TransferCustomerFragment.newInstance(getFragment(), estateId);
					toFragment(TransferCustomerFragment.class, args);
				}
			});

			LinearLayout col_2 = (LinearLayout) otherButtonsLayout.findViewById(R.id.inner_btn_2);
			((ImageView) col_2.getChildAt(0)).setImageResource(estateData.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);
			((TextView) col_2.getChildAt(1)).setText(estateData.getRawValue("Attention_Cnt"));
			col_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Follow logic also used by the title-bar button in onClick: unfollowing first
					// asks for confirmation, while following is sent at once.
					if (estateData.isChecked("IsConcern")) {
						UiUtils.showTitledConfirmDialog(context, "提示", "是否取消关注？", new UiUtils.ClickCallback() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setConcernState("0");
							}
						}, null);
					} else {
						setConcernState("1");
					}
				}
			});

			LinearLayout col_3 = (LinearLayout) otherButtonsLayout.findViewById(R.id.inner_btn_3);
			((ImageView) col_3.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
			((TextView) col_3.getChildAt(1)).setText(estateData.getRawValue("Browse_Cnt"));
			col_3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentArgs args = BrowseHistoryFragment.buildArgs(getFragment(), estateData);
					toFragment(BrowseHistoryFragment.class, args);
				}
			});

			LinearLayout col_4 = (LinearLayout) otherButtonsLayout.findViewById(R.id.inner_btn_4);
			((ImageView) col_4.getChildAt(0)).setImageResource(R.drawable.ch__state_share);
			// The share column has no count, so its text child is hidden.
			col_4.getChildAt(1).setVisibility(View.GONE);
			col_4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = getEstateUrl(context, estateId);
					// Shares the estate's web URL with a 150 × 150 non-watermarked thumbnail of
					// Default_Img, the name as title and SellingPoint as text.
					String image = getDownloadUrlForThumb(imageBaseUrl, estateData.getRawValue("Default_Img"), 150, 150, false);
					ShareUtils.share(getDraneRenView(),
							ShareUtils.buildShareData(estateData.getValueOrEmpty("EstateName"), url, image, estateData.getValueOrEmpty("SellingPoint")));
				}
			});
		}
	}

	/**
	 * 绑定楼盘基本信息。
	 */
	private void bindBaseInfo() {

		((TextView) baseInfoView.findViewById(R.id.estate_name)).setText(estateData.getRawValue("EstateName"));
		((TextView) baseInfoView.findViewById(R.id.estate_desc)).setText(estateData.getRawValue("SellingPoint"));
		((TextView) baseInfoView.findViewById(R.id.price)).setText(estateData.getRawValue("APrice"));
		((TextView) baseInfoView.findViewById(R.id.price_unit)).setText(estateData.getRawValue("APriceUnits"));
		((TextView) baseInfoView.findViewById(R.id.estate_desc_state)).setText(estateData.getRawValue("Status"));

		// The address row goes through this fragment's onClick, which opens the full map page.
		View addressView = baseInfoView.findViewById(R.id.layout_address);
		addressView.setOnClickListener(this);
		((TextView) addressView.findViewById(R.id.inner_title)).setText(estateData.getRawValue("Address"));

		baseInfoView.findViewById(R.id.btn_calculator_estate).setOnClickListener(this);
	}

	private void bindEstateData() {

		// Set first, because room types, the banner and consultants all build image URLs from it
		// later in this method.
		imageBaseUrl = estateData.getRawValue("ShowImageUrl");

		imageCountView.setText(estateData.getRawValue("ImageCount"));
		rightsDeclarationView.setText(estateData.getRawValue("RightsDeclarationInfo"));

		// Creates the map on the first bind, or adds a marker to the existing map on later binds.
		initMap();
		updateTitleBar();
		initButtons();
		fillRoomTypes(estateData.getChildren("RoomType"));
		fillInfoSection(moreView, estateData.getChildren("Detail"));
		fillInfoSection(introPointView, estateData.getChildren("IntroPoint"));
		bindBaseInfo();

		// An empty CallWay hides the call-way section; otherwise its text is shown and the copy
		// button copies it.
		if (estateData.isEmpty("CallWay")) {
			callWayView.setVisibility(View.GONE);
		} else {
			TextView callWay = (TextView) callWayView.findViewById(R.id.inner_content);
			callWay.setText(estateData.getRawValue("CallWay"));
			callWayView.setVisibility(View.VISIBLE);
		}

		/** 开盘信息/样板房/地铁/学校 */
		int topCount = 4;
		// topCount starts at four and drops by one for each of the open-info, model-room, metro
		// and school rows that is hidden. For example, with only metro present it ends at 1 and
		// the rows' container stays visible.
		View openinfoView = baseInfoView.findViewById(R.id.layout_openinfo);
		DataNode openinfo = estateData.getChild("OpenInfo");
				
		// A row is shown only when its child node exists and has a non-empty HotActivityTitle.
		if (CommonUtils.isNull(openinfo) || CommonUtils.isEmptyString(openinfo.getRawValue("HotActivityTitle"))) {
			openinfoView.setVisibility(View.GONE);
			topCount--;
		} else {
			((TextView) openinfoView.findViewById(R.id.inner_text)).setText(openinfo.getRawValue("HotActivityTitle"));
			openinfoView.setVisibility(View.VISIBLE);
		}

		View modelView = baseInfoView.findViewById(R.id.layout_modelroom);
		DataNode model = estateData.getChild("ModelRoom");
		if (CommonUtils.isNull(model) || CommonUtils.isEmptyString(model.getRawValue("HotActivityTitle"))) {
			modelView.setVisibility(View.GONE);
			topCount--;
		} else {
			((TextView) modelView.findViewById(R.id.inner_text)).setText(model.getRawValue("HotActivityTitle"));
			modelView.setVisibility(View.VISIBLE);
		}

		String metro = null;
		String school = null;
		// Scans the name/value pairs under "Additional": name "地铁" fills metro and name "学校" fills
		// school. A later entry with the same name overwrites an earlier one.
		List<DataNode> others = estateData.getChildren("Additional");
		if (!CommonUtils.isEmptyList(others)) {
			int size = others.size();
			for (int i = 0; i < size; i++) {
				String name = others.get(i).getRawValue("name");
				if ("地铁".equals(name)) {
					metro = others.get(i).getRawValue("value");
				} else if ("学校".equals(name)) {
					school = others.get(i).getRawValue("value");
				}
			}
		}
		View metroView = baseInfoView.findViewById(R.id.layout_metro);
		if (CommonUtils.isEmptyString(metro)) {
			metroView.setVisibility(View.GONE);
			topCount--;
		} else {
			((TextView) metroView.findViewById(R.id.inner_text)).setText(metro);
			metroView.setVisibility(View.VISIBLE);
		}

		View schoolView = baseInfoView.findViewById(R.id.layout_school);
		if (CommonUtils.isEmptyString(school)) {
			schoolView.setVisibility(View.GONE);
			topCount--;
		} else {
			((TextView) schoolView.findViewById(R.id.inner_text)).setText(school);
			schoolView.setVisibility(View.VISIBLE);
		}

		// All four rows share the school row's parent, which is hidden only when all four rows are
		// gone.
		if (topCount > 0) {
			((ViewGroup) schoolView.getParent()).setVisibility(View.VISIBLE);
		} else {
			((ViewGroup) schoolView.getParent()).setVisibility(View.GONE);
		}

		fillActivities(estateData.getChildren("Activities"));
		fillHotList(estateData.getChildren("HotList"));
		fillGladTidings(estateData.getChildren("GladTidings"));
		// The banner is filled after imageBaseUrl is set, and the page becomes visible only after
		// every section is bound.
		fillImageBanner(estateData.getChildren("ImageInfo"));

		fillConsultants(estateData.getChildren("Consultant"));

		rootView.setVisibility(View.VISIBLE);
	}

	private void loadEstateData() {
		// Removes the previous load so a reload from onActivityResult does not leave two loads
		// running.
		ApiAsyncTask task = loadTask;
		removeTask(task);
		task = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... params) {
				DataNode data = new DataNode();
				data.putValue("EstateID", estateId);
				data.putValue("EmpID", App.empID);
				// Asks for the estate record by estate id and employee id.
				return App.bagencyManager.getEstateInfo(this, data);
			}

			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					try {
						// If reading "Obj" throws, the page shows a toast and closes.
						estateData = result.getData().getChild("Obj");
					} catch (Exception e) {
						UiUtils.showToast(context, "数据异常！");
						back();
						return;
					}
					// Cached under "_Data" so that onActivityCreated can rebind from it without a
					// request.
					bundle.put("_Data", estateData);
					bindEstateData();
				} else {
					result.handleError(context);
					// The page closes only when it has never shown data; a failed reload keeps the
					// old content on screen.
					if (estateData == null) {
						back();
					}
				}
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				// Cancelling the first load closes the page; cancelling a reload keeps the
				// existing content.
				if (estateData == null) {
					UiUtils.showToast(context, "已终止本次操作！");
					back();
				}
			}
		};
		// Remembered so the next load or onDestroy can remove it.
		loadTask = task;
		task.showDialog("正在加载数据！");
		task.execute(new Void[0]);
	}

	private void updateTitleBar() {
		int state = View.VISIBLE;
		// Without data the title is cleared and the share and follow buttons are INVISIBLE, so
		// they keep their layout space.
		if (estateData == null) {
			state = View.INVISIBLE;
			((TextView) titleBarView.findViewById(R.id.titlebar_title)).setText("");
		} else {
			((TextView) titleBarView.findViewById(R.id.titlebar_title)).setText(estateData.getRawValue("EstateName"));
			((ImageView) titleBarView.findViewById(R.id.titlebar_other)).setImageResource(estateData.isChecked("IsConcern") ? R.drawable.mo_btn_attention_estate : R.drawable.mo_btn_attention_focus_estate);
		}
		titleBarView.findViewById(R.id.titlebar_btn).setVisibility(state);
		titleBarView.findViewById(R.id.titlebar_other).setVisibility(state);
	}

	private void updateTitleBarAlpha(int y) {
		int alpha;
		if (y < bannerSize[1]) {
			// The alpha rises linearly from 64 to 255 across the banner height. For example, with
			// an 810 px banner, y = 405 gives 64 + 77355 / 810 = 64 + 95 = 159, and any y of 810
			// or more gives 255.
			alpha = 64 + (y * 191) / bannerSize[1];
		} else {
			alpha = 255;
		}
		// A negative y can push the result below 64; for example, y = −100 gives 64 − 23 = 41,
		// which this step raises back to 64.
		if (alpha < 64) {
			alpha = 64;
		}
		((ImageView) titleBarView.findViewById(R.id.titlebar_bg)).setAlpha(alpha);
	}

	/**
	 * Base gap of dp_4 used for section padding and the value column's left margin.
	 */
	private int spacing = ScreenUtil.getDimensionPx(R.dimen.dp_4);
	private int doubleSpacing = spacing + spacing;
	/**
	 * Three gaps, used as the side padding of info-section rows.
	 */
	private int tripleSpacing = spacing + spacing + spacing;

	@Override
	protected void finalize() throws Throwable {
		// The map view is also destroyed here if it still exists when this object is collected;
		// any error there is ignored.
		if (mapView != null) {
			try {
				mapView.onDestroy();
			} catch (Exception e) {
			}
		}
		super.finalize();
	}

	@Override
	public boolean hasTitleBar() {
		// This page draws its own title bar, which initViews builds from titlebar_layout.
		return false;
	}

	/**
	 * 初始化，需要调用来创建布局。
	 */
	@Override
	public void onActivityCreated(int requestCode, HashMap<String, Object> args) {
		super.onActivityCreated(requestCode, args);

		// Read on every call, so the id is known before any view or load uses it.
		estateId = (String) args.get("vEstateID");
		estateData = (DataNode) bundle.get("_Data");

		// Views are built only when ifCreateView() returns true.
		if (ifCreateView()) {
			setTitle("");
			initViews();
		}
		// With a cached record the page binds immediately, and onEnterAnimationEnd then skips
		// loading.
		if (estateData != null) {
			bindEstateData();
		}
	}

	/**
	 * 处理活动返回结果。
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> returnArgs) {
		// With result code 1 or 100, only request code 3000 passes result 100 back to the caller
		// and reloads; other request codes with those results are not passed to super. Other
		// result codes go to the base class.
		if (resultCode == 1 || resultCode == 100) {
			if (requestCode == 3000) {
				setResult(100, new HashMap<String, Object>());
				loadEstateData();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, returnArgs);
		}
	}

	/**
	 * 处理点击事件。
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_back:
				back();
				break;
			case R.id.titlebar_other:
				// Same confirm-before-unfollow logic as the follow column in initButtons; ignored
				// until data exists.
				if (estateData != null) {
					if (estateData.isChecked("IsConcern")) {
						UiUtils.showTitledConfirmDialog(context, "提示", "是否取消关注？", new UiUtils.ClickCallback() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setConcernState("0");
							}
						}, null);
					} else {
						setConcernState("1");
					}
				}
				break;

			case R.id.layout_address:
				openMap();
				break;

			case R.id.btn_calculator_estate:
				// Opens the mortgage calculator as a separate activity.
				ActivityStarter.start(context, MortgageCalculatorAct.class);
				break;

			case R.id.btn_report:

				// Opens the report editor for this estate id.
				toFragment(ReportEditFragment.class, ReportEditFragment.newInstance(getFragment(), estateId));

				break;

			case R.id.titlebar_btn:
				// Same share as the share column in initButtons; it reads estateData, which is
				// loaded by the time updateTitleBar has made this button visible.
				String url = getEstateUrl(context, estateId);
				String image = getDownloadUrlForThumb(imageBaseUrl, estateData.getRawValue("Default_Img"), 150, 150, false);
				ShareUtils.share(getDraneRenView(), //
						ShareUtils.buildShareData(estateData.getValueOrEmpty("EstateName"), url, image, estateData.getValueOrEmpty("SellingPoint")));
				break;
		}
	}

	/**
	 * 创建时初始化。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved for initMap, which runs later than this call.
		savedState = savedInstanceState;
	}

	@Override
	public void onDestroy() {
		// Stops a pending load before the base teardown.
		removeTask(loadTask);
		super.onDestroy();
		// The page keeps its views when it comes back from the page stack, so the destroyed map
		// leaves its container and initMap builds a new one then.
		if (mapView != null) {
			mapView.onDestroy();
			mapContainer.removeView(mapView);
			mapView = null;
		}
	}

	/**
	 * 当动画结束时加载数据。
	 */
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();

		// Loading waits for the enter animation to finish and happens only when no cached record
		// exists.
		if (estateData == null) {
			loadEstateData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			// The map view follows the fragment's pause; auto-play stops too, and onResume starts
			// it again.
			mapView.onPause();
		}
		bannerPager.stopAutoPlay();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		// Auto-play restarts only when a banner with more than one image exists, using the saved
		// RollTime interval or the default.
		if(bannerAdapter != null&&bannerAdapter.getRealCount()>1){
			if (rollTime > 0) {
				bannerPager.startAutoPlayWithInterval(rollTime);
			} else {
				bannerPager.startAutoPlay();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			// Lets the map view add its own state to the saved bundle.
			mapView.onSaveInstanceState(outState);
		}
	}

}
