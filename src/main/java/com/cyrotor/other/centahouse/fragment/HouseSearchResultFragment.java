/*
 * Shows estate search results as a paged list whose queries combine a pull-down filter builder,
 * the company path and the keyword as a pinyin condition. createView builds each row once with a
 * ListItemHolder, and bindView fills it from an item, including the feature rows that
 * bindAdditionalRows reuses or appends. One shared click listener routes each row or button tap to
 * a target screen or to the follow toggle, and stores the tapped item as _SelectItem. When this
 * screen is shown again, onEnterAnimationEnd uses that item or the returned result to re-search or
 * refresh one entry. The scroll callbacks switch image loading off while flinging and rebind rows
 * when scrolling stops.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.FollowHelper;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;

import java.util.List;

/**
 * 搜索结果列表
 */
public class HouseSearchResultFragment extends PagedListFragment {
	/**
	 * Builds the argument holder for this screen, storing Type as text and the keyword as Search,
	 * linked to the caller's data; onActivityCreated reads both back from the relation data.
	 */
	public static ObjectCache.DataHolder createSearchArgs(BaseFragment context, int searchType, String searchText) {
		ObjectCache.DataHolder args = new ObjectCache.DataHolder();
		DataNode data = new DataNode();
		data.putValue("Type", searchType + "");
		data.putValue("Search", searchText);
		setRelationData(context.getMyData(), args, data);
		return args;
	}


	/**
	 * Read once, when the fragment is constructed; it selects which company condition requestPage
	 * and requestItem add, and whether they add CityCode.
	 */
	private boolean useQueryCompanyPath = MobileBaseFragment.useCityQuery();

	private View titlebarView;
	private TagBinder tagStyle;
	private int searchType;
	private String searchText;
	/**
	 * Set in onActivityCreated; onPause writes the current keyword back into it under Search, the
	 * key onActivityCreated reads.
	 */
	private DataNode relationData;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every clickable view in a row carries the same holder as its tag, and
			// holder.position is refreshed in bindView, so the item matches the row as it is
			// currently bound.
			ListItemHolder holder = (ListItemHolder) v.getTag();
			// The lookup relies on holder.position, which bindView refreshes every time a row is
			// rebound.
			DataNode item = (DataNode) adapter.getItemAt(holder.position);
			if (v == holder.addressLayout) {
				to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(getFragment(), item));
			} else if (v == holder.referralButton) {
				to(AddReferralFragment.class, AddReferralFragment.createReferralRelation(getFragment(), item));
			} else if (v == holder.focusButton) {
				toggleFollow(item);
			} else if (v == holder.browseButton) {
				to(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(getFragment(), item));
			} else if (v == holder.shareButton) {

				DataNode data = ShareUtils.buildShareData(
						item.getRawValue("EstateName"),
						CH_EstateInfoFragment.getEstateUrl(context,item.getRawValue("EstateID")),
						getDownloadUrlForEstateThumb(item.getRawValue("Default_Img")),
						item.getRawValue("SellingPoint"));
				ShareUtils.share(getMyBaseAct(), data);

			} else {
				// Reached for the row itself and for the tag strip, since both carry the holder
				// and this listener.
				to(CH_EstateInfoFragment.class,
						CH_EstateInfoFragment.newInstance(getFragment(), item.getRawValue("EstateID"), item));
			}

			// 记录当前item索引，以便返回时自动刷新数据
			bundle.putData("_SelectItem", item);
		}
	};

	/**
	 * One per inflated row, stored as the tag of the row and of each clickable child so that the
	 * listener can tell which child was tapped.
	 */
	private class ListItemHolder {
		private int position;
		private ImageView headerImage;
		private TextView titleText;
		private TextView priceText;
		private TextView unitText;
		private LinearLayout tagLayout;
		private TextView descText;
		private TextView specialText;
		private View addressLayout;
		private LinearLayout additionalContainer;
		private LinearLayout referralButton;
		private LinearLayout focusButton;
		private LinearLayout browseButton;
		private LinearLayout shareButton;
		private TextView referralCountText;
		private TextView focusCountText;
		private TextView browseCountText;
		private TextView shareCountText;
		private ImageView focusIcon;
	}

	/**
	 * Turned off during a fling so bindView shows the placeholder image; onScrollIdle turns it
	 * back on and rebinds the visible rows to load the real thumbnails.
	 */
	private boolean loadImages = true;
	private ImageLoader imageLoader = new ImageLoader(App.getContext());

	/**
	 * These sizes and params are used by createFeatureRow and bindAdditionalRows for the feature
	 * rows and dividers they create in code.
	 */
	private int smallPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
	private int featureTextSize = 10;
	private int featureTextColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
	private LinearLayout.LayoutParams featureIconParams =
			ScreenUtils.createLayoutParams(ScreenUtils.getDimensionSize(R.dimen.dp_10), ScreenUtils.getDimensionSize(R.dimen.dp_10));
	private LinearLayout.LayoutParams additionalRowParams =
			ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

	/**
	 * Expects the shape createFeatureRow builds: an ImageView at child 0 and a TextView at child
	 * 1. The icon is shown only for the names 地铁 and 学校, each with its own drawable, and is hidden
	 * for any other or empty name. The value text is always set.
	 */
	private void bindFeatureItem(ViewGroup layout, DataNode item) {
		String name = item.getRawValue("name");
		if (CommonUtils.isEmptyString(name)) {
			layout.getChildAt(0).setVisibility(View.GONE);
		} else if("地铁".equals(name)){
			((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
			layout.getChildAt(0).setVisibility(View.VISIBLE);
		}else if("学校".equals(name)){
			((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
			layout.getChildAt(0).setVisibility(View.VISIBLE);
		}else{
			layout.getChildAt(0).setVisibility(View.GONE);
		}
		((TextView) layout.getChildAt(1)).setText(item.getRawValue("value"));
	}

	/**
	 * The container's children alternate between feature row and divider, so row r sits at index
	 * 2r and its divider at 2r+1. A null or empty Additional list hides the whole container.
	 */
	private void bindAdditionalRows(ListItemHolder holder, DataNode item) {
		List<DataNode> rows = item.getChildren("Additional");
		if (rows == null || rows.size() == 0) {
			holder.additionalContainer.setVisibility(View.GONE);
			return;
		}

		// 循环修改已有控件，不够数量的新建并添加
		if (rows.size() + rows.size() < holder.additionalContainer.getChildCount()) {
			int totalChild = holder.additionalContainer.getChildCount();
			int descCount = rows.size();
			for (int i = 0, r = 0; i < totalChild; ++r, i += 2) {// 行数
				if (r < descCount) {
					View itemView = holder.additionalContainer.getChildAt(i);
					bindFeatureItem((ViewGroup) itemView, rows.get(r));
					itemView.setVisibility(View.VISIBLE);
					if (r + 1 < descCount) {// 还有下一项，显示分隔线
						itemView = holder.additionalContainer.getChildAt(i + 1);
						itemView.setVisibility(View.VISIBLE);
					} else {
						itemView = holder.additionalContainer.getChildAt(i + 1);
						itemView.setVisibility(View.GONE);
					}
				} else {// 隐藏
					holder.additionalContainer.getChildAt(i).setVisibility(View.GONE);
					if (i + 1 < totalChild) {// 下一个
						holder.additionalContainer.getChildAt(i + 1).setVisibility(View.GONE);
					}
				}
			}
		} else{// 显示

			// Reuses existing children and appends new ones in pairs. Example: 3 rows and 2
			// children; row 0 reuses indexes 0 and 1, rows 1 and 2 each append a new row and
			// divider, and the divider at index 5 is hidden because it follows the last row.
			// totalChild is counted before the loop, so only children that existed before the loop
			// are reused.
			int descCount = rows.size();
			int totalChild = holder.additionalContainer.getChildCount();
			for (int r = 0; r < descCount; ++r) {// 行数
				// feature item
				if (r + r < totalChild) {
					View itemView = holder.additionalContainer.getChildAt(r + r);
					bindFeatureItem((ViewGroup) itemView, rows.get(r));
					itemView.setVisibility(View.VISIBLE);
				} else {
					LinearLayout itemView = createFeatureRow();
					holder.additionalContainer.addView(itemView);
					bindFeatureItem(itemView, rows.get(r));
				}
				// divider
				if (r + r + 1 < totalChild) {
					if(r+1>=descCount){
						holder.additionalContainer.getChildAt(r+r + 1).setVisibility(View.GONE);
					}else{
						holder.additionalContainer.getChildAt(r+r + 1).setVisibility(View.VISIBLE);
					}

				} else {
					View divider = createDividerView();
					holder.additionalContainer.addView(divider, additionalRowParams);
					if(r+1>=descCount){
						holder.additionalContainer.getChildAt(r+r + 1).setVisibility(View.GONE);
					}
				}


			}
		}

		// Shown again here because an earlier bind with no rows may have hidden it.
		holder.additionalContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public View createView(Context context, int position, LayoutInflater inflater, DataNode item) {
		// Inflated without a parent; the adapter attaches the returned view.
		View itemView = inflater.inflate(R.layout.ch__item__looking_new, null);

		ListItemHolder holder = new ListItemHolder();
		itemView.setTag(holder);


		holder.headerImage = (ImageView) itemView.findViewById(R.id.inner_header);
		holder.unitText = (TextView) itemView.findViewById(R.id.inner_unit);
		holder.titleText = (TextView) itemView.findViewById(R.id.inner_title);
		holder.priceText = (TextView) itemView.findViewById(R.id.inner_price);
		holder.tagLayout = (LinearLayout) itemView.findViewById(R.id.inner_tabs);
		holder.descText = (TextView) itemView.findViewById(R.id.inner_desc);
		holder.specialText = (TextView) itemView.findViewById(R.id.inner_special);
		holder.additionalContainer = (LinearLayout) itemView.findViewById(R.id.inner_arrow_content);
		holder.addressLayout = itemView.findViewById(R.id.layout_address);
		holder.referralButton = (LinearLayout) itemView.findViewById(R.id.inner_btn);
		holder.focusButton = (LinearLayout) itemView.findViewById(R.id.inner_btn_2);
		holder.browseButton = (LinearLayout) itemView.findViewById(R.id.inner_btn_3);
		holder.shareButton = (LinearLayout) itemView.findViewById(R.id.inner_btn_4);

		// Each button layout is expected to hold its icon at child 0 and its count text at child
		// 1.
		holder.referralCountText = (TextView) holder.referralButton.getChildAt(1);
		holder.focusCountText = (TextView) holder.focusButton.getChildAt(1);
		holder.browseCountText = (TextView) holder.browseButton.getChildAt(1);
		holder.shareCountText = (TextView) holder.shareButton.getChildAt(1);
		holder.focusIcon = (ImageView) holder.focusButton.getChildAt(0);

		holder.tagLayout.setOnClickListener(itemClickListener);
		holder.tagLayout.setTag(holder);
		holder.addressLayout.setOnClickListener(itemClickListener);
		holder.addressLayout.setTag(holder);

		// 用户类型为4时转介按钮不响应点击
		String userType = App.roleItem.getRawValue("UserType");
		// When UserType is "4", the referral button gets neither the listener nor the holder tag,
		// so tapping it does nothing.
		if (!"4".equals(userType)) {
			holder.referralButton.setOnClickListener(itemClickListener);
			holder.referralButton.setTag(holder);
		}

		holder.focusButton.setOnClickListener(itemClickListener);
		holder.focusButton.setTag(holder);
		holder.browseButton.setOnClickListener(itemClickListener);
		holder.browseButton.setTag(holder);
		holder.shareButton.setOnClickListener(itemClickListener);
		holder.shareButton.setTag(holder);
		holder.shareCountText.setVisibility(View.GONE);

		// The hint "0" appears whenever bindView sets an empty count.
		holder.referralCountText.setHint("0");
		holder.focusCountText.setHint("0");
		holder.browseCountText.setHint("0");
		holder.shareCountText.setHint("0");

		holder.referralCountText.setMinEms(2);
		holder.focusCountText.setMinEms(2);
		holder.browseCountText.setMinEms(2);

		((ImageView) holder.referralButton.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
		((ImageView) holder.focusButton.getChildAt(0)).setImageResource(R.drawable.ch__state_focus);
		((ImageView) holder.browseButton.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
		((ImageView) holder.shareButton.getChildAt(0)).setImageResource(R.drawable.ch__state_share);

		// A tap on the row outside the tagged children falls through to the estate detail branch.
		itemView.setOnClickListener(itemClickListener);
		return itemView;
	}

	@Override
	public View bindView(Context context, int position, View itemView, DataNode item) {
		ListItemHolder holder = (ListItemHolder) itemView.getTag();
		holder.position = position;
		holder.titleText.setText(item.getRawValue("EstateName"));
		holder.priceText.setText(item.getRawValue("APrice"));
		holder.descText.setText(item.getRawValue("Address"));

		holder.specialText.setText(item.getRawValue("IntroPoint"));
		//设置推荐理由为橘色
		holder.specialText.setTextColor(ColorPalette.ORANGE);

		// The unit is shown only when NumberUtils.isInteger accepts the price text; otherwise it
		// is cleared, so a recycled row keeps no stale unit.
		if (NumberUtils.isInteger(item.getRawValue("APrice"))) {
			holder.unitText.setText(item.getRawValue("APriceUnits"));
		} else {
			holder.unitText.setText("");
		}

		holder.referralCountText.setText(item.getRawValue("ReferralCount"));
		holder.focusCountText.setText(item.getRawValue("FocusCount"));
		holder.browseCountText.setText(item.getRawValue("BrowseCount"));

		// The icon must be set in both states because rows are recycled.
		holder.focusIcon.setImageResource(
				item.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);

		tagStyle.bindTags(holder.tagLayout, item.getRawValue("Tag_Info"));

		bindAdditionalRows(holder, item);

		// The placeholder branch runs during a fling; onScrollIdle later rebinds with loadImages
		// true.
		if (loadImages) {
			imageLoader.displayImage(getDownloadUrlForEstateThumb(item.getRawValue("Default_Img")), holder.headerImage, true);
		} else {
			imageLoader.displayImage(null, holder.headerImage, R.drawable.bg_default_photo);
		}
		return itemView;
	}

	@Override
	public String getEmptyText() {
		return "没有搜索到楼盘信息";
	}

	/**
	 * Needs titlebarView, which initViews creates.
	 */
	private void applySearchText(String keyword) {
		// 搜索栏显示关键字，有关键字时才显示清除按钮
		((TextView) titlebarView.findViewById(R.id.titlebar_title)).setText(keyword);
		titlebarView.findViewById(R.id.titlebar_clear)
				.setVisibility(CommonUtils.isEmptyString(keyword) ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * 首次加载时根据返回的特征颜色创建标签样式
	 */
	@Override
	public void onPageLoaded(Result result) {
		// The tag style is built once, from the FeatureColor list of the first page loaded.
		// bindView uses tagStyle without a null check, so it must be set before super shows
		// any items.
		if (tagStyle == null) {
			tagStyle = new TagBinder(result.getData().getChildren("FeatureColor"));
			tagStyle.setTextSize(8);
			tagStyle.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
			tagStyle.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
		}

		super.onPageLoaded(result);
	}

	@Override
	public void showItems(List<DataNode> list, boolean initial) {
		// Every new list starts with images on, even if the last scroll state was a fling.
		loadImages = true;
		super.showItems(list, initial);
	}

	@Override
	protected Result requestPage(SafeTask task, int targetPage, boolean initial) {
		// Starts from the builder returned by createPullDownMenu and sets the requested page
		// number on it.
		SearchQuery.QueryBuilder query = createPullDownMenu();
		query.setPageIndex(targetPage);

		if (useQueryCompanyPath) {
			query.addExtraCondition("CityCode", PreferenceScope.System.getString(context, "CityCode"));
			query.addEqual("QueryCompanyPath", App.companyPath);
		} else {
			query.addEqual("CompanyPath", App.companyPath);
		}
		// The keyword is added even when it is empty, for example after the clear button.
		query.addPyQuery("Spell", searchText);

		return App.sessionManager.getMobileApi().getMobileEstateListPy(query.toJson());
	}

	@Override
	protected Result requestItem(SafeTask task, DataNode latest) {
		// Uses the same filters as requestPage, but fixed to page 1 and the EstateID of latest, so
		// the response carries that one estate's current row.
		SearchQuery.QueryBuilder query = createPullDownMenu();
		query.setPageIndex(1);
		query.addEqual("EstateID", latest.getRawValue("EstateID"));

		if (useQueryCompanyPath) {
			query.addExtraCondition("CityCode", PreferenceScope.System.getString(context, "CityCode"));
			query.addEqual("QueryCompanyPath", App.companyPath);
		} else {
			query.addEqual("CompanyPath", App.companyPath);
		}
		query.addPyQuery("Spell", searchText);

		return App.sessionManager.getMobileApi().getMobileEstateListPy(query.toJson());
	}

	@Override
	public void initViews() {
		// The guard keeps repeated initViews calls from adding a second title bar; its clear
		// button is handled by onClick.
		if (titlebarView == null) {
			titlebarView = addTitlebar(1, "搜索结果", true);
			titlebarView.findViewById(R.id.titlebar_clear).setOnClickListener(this);
		}

		super.initViews();
		listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
		listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();

		// With no cached data this is the first entry and the first page is loaded. Otherwise the
		// screen is being returned to.
		if (!hasCachedData()) {// 创建
			loadInitialPage();
		} else {
			DataNode result = getRelationData(bundle.getData());
			if (isResultSuccess(result)) {
				setResultSuccess(result, -1);
				// Result code "2" carries a new keyword and restarts the search; code "21" carries
				// a single item under _Data to load.
				if (compareResultResponse(result, "2")) {// 重新搜索
					searchText = result.getRawValue("Search");
					applySearchText(searchText);
					loadInitialPage();
				} else if (compareResultResponse(result, "21")) {
					loadDetail(result.getChild("_Data"));
				}
			} else {
				// With no successful result, the item recorded by the click listener is refreshed
				// and then cleared, so that the same item is only refreshed once.
				DataNode item = bundle.getItem("_SelectItem");
				bundle.putData("_SelectItem", (DataNode) null);
				fetchDetail(item, false);
			}
		}
	}

	/**
	 * On success, the item is updated in place rather than reloaded. For example, FocusCount "5"
	 * becomes "6" on follow and "4" on unfollow; a count that cannot be parsed counts as 0, giving
	 * "1" or "-1". notifyDataSetChanged then rebinds the icon and count.
	 */
	private FollowHelper.CompletionCallback createFollowCallback(final boolean follow, final DataNode item) {
		return new FollowHelper.CompletionCallback() {
			@Override
			public void completed(Result result) {
				if (result.isSuccess()) {
					// 更新显示
					item.putValue("IsConcern", follow ? "1" : "0");
					int current = NumberUtils.parseIntOrZero(item.getRawValue("FocusCount"));
					item.putValue("FocusCount", "" + (current + (follow ? 1 : -1)));
					adapter.notifyDataSetChanged();
					DialogUtils.showToast(context, result.getMessage());
				} else {
					result.show(context);
				}
			}
		};
	}

	/**
	 * The new state is the opposite of IsConcern. A follow is sent at once, while an unfollow
	 * first asks for confirmation; the negative button has a null listener, so cancelling sends
	 * nothing.
	 */
	private void toggleFollow(final DataNode item) {
		final boolean follow = !item.isChecked("IsConcern");
		final FollowHelper.CompletionCallback callback = createFollowCallback(follow, item);
		if (follow) {
			FollowHelper.followOrUnfollow(getFragment(), follow, item.getRawValue("EstateID"), item.getRawValue("EstateName"), callback);
		} else {
			DialogUtils.showConfirm(context, "是否取消关注？", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FollowHelper.followOrUnfollow(getFragment(), follow, item.getRawValue("EstateID"), item.getRawValue("EstateName"), callback);
				}
			}, null);
		}
	}

	/**
	 * The dashed-line layout is inflated without a parent and its background is removed.
	 */
	private View createDividerView() {
		View divider = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
		divider.setBackgroundDrawable(null);
		return divider;
	}

	/**
	 * Child order must stay icon then text, because bindFeatureItem reads the children by index.
	 */
	private LinearLayout createFeatureRow() {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);

		row.setPadding(0, smallPadding, 0, smallPadding);
		row.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_START);

		row.addView(icon, featureIconParams);
		TextView desc = new TextView(context);
		desc.setTextSize(featureTextSize);
		desc.setTextColor(featureTextColor);
		desc.setPadding(smallPadding, 0, 0, 0);
		row.addView(desc);
		return row;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// layoutRoot is checked so the status bar colour is only reset once the view exists.
		if (!hidden && layoutRoot != null) {
			setStatusBarColorDefault();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// 离开时缓存
		relationData.putValue("Search", searchText);
	}
	@Override
	public void onResume() {
		super.onResume();
		setStatusBarColorDefault();
	}
	/**
	 * Restores the search type and keyword from the arguments built by createSearchArgs; a missing
	 * or non-numeric Type parses to 0.
	 */
	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		relationData = getRelationData(bundle.getBackup());
		searchType = NumberUtils.parseIntOrZero(relationData.getRawValue("Type"));
		searchText = relationData.getValueOrEmpty("Search");

		// The title is only filled for a non-empty keyword.
		if (!CommonUtils.isEmptyString(searchText)) {
			applySearchText(searchText);
		}

		restoreState();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.titlebar_back:
				exit();
				break;
			case R.id.titlebar_layout_center:
				// Reopens the search screen with type 1 and the current keyword.
				to(SearchFragment.class, SearchFragment.newArguments(getFragment(), 1, searchText));
				break;
			case R.id.titlebar_clear:
				// Clearing empties the keyword, hides the clear button and reloads from the first
				// page.
				searchText = "";
				applySearchText(searchText);
				loadInitialPage();
				break;
			case R.id.titlebar_other:// 地图找房
		        // Coordinates that are missing or cannot be parsed count as 0. The map opens
		        // unless both are 0; otherwise a toast is shown.
		        if(NumberUtils.parseDoubleOrZero(App.getSetting("YPoint")) == 0d && NumberUtils.parseDoubleOrZero(App.getSetting("XPoint")) == 0d){
		            DialogUtils.showToast(context,"登录的时候没有返回经纬度信息");
			    }else{// 有一个值就进入地图找房
			        to(MapHouseFragment.class,MapHouseFragment.createRelationData(getFragment(), null));
			    }
				break;
		}
	}

	@Override
	public void onScrollTouch() {
		loadImages = true;
	}

	@Override
	public void onScrollFling() {
		// Only a fling disables image loading; touch and idle turn it back on.
		loadImages = false;
	}

	@Override
	public void onScrollIdle() {
		loadImages = true;
		// Rebinds the visible rows so the thumbnails skipped during the fling are requested.
		adapter.notifyDataSetChanged();
	}
}
