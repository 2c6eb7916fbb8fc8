/*
 * Shows a paged, searchable list of estates with a custom title bar, a horizontal menu selector
 * and per-row action buttons. onActivityCreated stores the vDefaultSearch and vMenuDto arguments
 * and sets the initial menu key and condition. createLayout builds the title bar and selector.
 * requestData then combines page, filter and title-keyword fields with a menu/search pair taken
 * either from those arguments or from the selected menu item kept in the bundle under
 * "EstateDepartPath". The shared bundle also carries CarList, FeatureColor, _SearchStr and
 * isTheFirstReplaceCondition, so state survives the view being rebuilt. EstateViewHolder binds
 * each row and sends its clicks to referral, follow toggling, browse history, sharing or estate
 * details.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.PreferenceStore;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.bagency.condition.TagStyler;
import com.cyrotor.bagency.fragment.BrowseHistoryFragment;
import com.cyrotor.bagency.fragment.transfer.TransferCustomerFragment;
import com.cyrotor.bagency.popup.DraneRen;
import com.cyrotor.bagency.views.CarSelectorView;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.BitmapUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.HashMap;
import java.util.List;

public class EstateSearchFragment extends DraneRenFragment {
    private View titleView;
    /**
     * Search keyword shown in the title bar; requestData reads it as an estate-name filter, and
     * onPause saves it to the bundle under "_SearchStr".
     */
    private TextView titleText;
    /**
     * Horizontal selector of menu items created once in resetMenus; its selected item supplies
     * DefaultSearch and SearchTable for the query.
     */
    private CarSelectorView menuView;
    /**
     * Last menu list given to showCarList; onPageChanged checks it for null to decide where the
     * reset condition comes from.
     */
    private List<DataNode> carList;
    private boolean showBackButton = true;
    /**
     * Argument value from vDefaultSearch, normalised to "" in onActivityCreated so requestData can
     * call equals on it.
     */
    private String defaultSearch;
    private boolean hasSelectedEstate;
    /**
     * Argument value from vMenuDto, used by requestData whenever no other menu item applies.
     */
    private String menuDto;
    /**
     * Built once in onResponse from the FeatureColor list and shared by every row holder to style
     * its tags.
     */
    private TagStyler featureAdapter;

    /**
     * 重置menu
     */
    private void resetMenus() {
        // The selector is built only on the first layout; later calls just refill it from the
        // bundle.
        if (menuView == null) {
            int menuHeight = ScreenUtil.dpToPx(56);
            menuView = new CarSelectorView(context);
            menuView.setShowFieldName("Title");
            menuView.setVisibility(View.GONE);
            // Picking a menu item stores it as the current path and marks
            // isTheFirstReplaceCondition, so onPageChanged will not overwrite this choice. It also
            // switches the menu key and vMenuDto condition to the item's DefaultSearch and
            // SearchTable, then reloads from the first page.
            menuView.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bundle.put("EstateDepartPath", menuView.getSelectItem());
                    bundle.put("isTheFirstReplaceCondition", "1");
                    setMenuKey(menuView.getSelectItem().getRawValue("DefaultSearch"));
                    DataNode con = new DataNode();
                    con.putValue("vMenuDto", menuView.getSelectItem().getRawValue("SearchTable"));
                    setCondition(con);
                    hideConditionList();
                    hasSelectedEstate = true;
                    if (!CommonUtils.isNull(getMenuList())) {
                        clearMenus();
                    }
                    reload();
                }
            });
            // createLayout adds the title view before calling this method, so the 56dp selector
            // sits directly under the title bar.
            layoutRoot.addView(menuView, ScreenUtil.LayoutParamsHelper.linearParams(-1, menuHeight));
        }
        // Restores the list cached by showCarList; showCarList ignores it when it is empty or the
        // selector already has items.
        carList = (List<DataNode>) bundle.get("CarList");
        showCarList(carList);
    }

    /**
     * 首次显示菜单车时展示操作引导
     */
    private void hasMenus() {
        // The guide appears only while the selector is visible, and only until the
        // "opguide_estatelist" preference holds "1".
        if (menuView.getVisibility() == View.VISIBLE) {
            String prefeKey = "opguide_estatelist";
            String pre = PreferenceStore.System.getString2(context, prefeKey);
            if (!"1".equals(pre)) {
                // The flag is written before the overlay is built, so the guide is shown at most
                // once even if building it fails.
                PreferenceStore.System.putString2(context, prefeKey, "1");
                final FrameLayout draneRen = getDraneRenView();
                DraneRen.clearContainer(draneRen);
                draneRen.scrollTo(0, 0);

                LinearLayout parentView = new LinearLayout(context);
                parentView.setOrientation(LinearLayout.VERTICAL);

                // Semi-transparent black shared by both dimmed areas of the overlay.
                int textBgColor = ColorPalette.argb(184, 0, 0, 0);

                // Height of the top dimmed strip, which matches the 44dp title bar.
                int menuHeight = ScreenUtil.dpToPx(44);

                View headView = new View(context);
                headView.setBackgroundColor(textBgColor);
                parentView.addView(headView, ScreenUtil.LayoutParamsHelper.linearParams(-1, menuHeight));
                LinearLayout.LayoutParams contentParams = ScreenUtil.LayoutParamsHelper.linearWeighted(-1, 0, 1);
                // The 56dp gap equals the selector height set in resetMenus, so the selector stays
                // undimmed between the two dark areas.
                contentParams.topMargin = ScreenUtil.dpToPx(56);

                LinearLayout contentView = new LinearLayout(context);
                contentView.setGravity(Gravity.CENTER_HORIZONTAL);
                contentView.setOrientation(LinearLayout.VERTICAL);
                contentView.setBackgroundColor(textBgColor);
                parentView.addView(contentView, contentParams);

                int textTopMargin = ScreenUtil.dpToPx(24);

                ImageView imgView = new ImageView(context);
                imgView.setImageResource(R.drawable.opguide_estatelist_desc);
                contentView.addView(imgView, ScreenUtil.LayoutParamsHelper.linearParams(-2, -2));

                //按钮
                int cornerRadius;
                int strokeWidth;
                int buttonYPadding;
                cornerRadius = ScreenUtil.dpToPx(4);
                strokeWidth = ScreenUtil.dpToPx(2);
                // Vertical padding is twice the 4dp radius (8dp) and horizontal padding is twice
                // that (16dp).
                buttonYPadding = cornerRadius + cornerRadius;
                TextView btnView = new TextView(context);
                btnView.setText("知道了");
                btnView.setTextSize(16);
                btnView.setTextColor(Color.WHITE);
                btnView.setBackgroundDrawable(BitmapUtils.createRoundedDrawable(Color.TRANSPARENT, cornerRadius, strokeWidth, Color.WHITE));
                btnView.setPadding(buttonYPadding * 2, buttonYPadding, buttonYPadding * 2, buttonYPadding);
                LinearLayout.LayoutParams buttonParams = ScreenUtil.LayoutParamsHelper.linearParams(-2, -2);
                buttonParams.topMargin = textTopMargin;
                contentView.addView(btnView, buttonParams);

                // A tap anywhere on the overlay container removes the guide, so the button needs
                // no listener of its own.
                draneRen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DraneRen.clearContainer(draneRen);
                    }
                });
                draneRen.addView(parentView, new FrameLayout.LayoutParams(-1, -1));
                draneRen.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Result requestData(ApiAsyncTask task, int pageIndex, boolean reset) {
        // Builds the request for one page. The menu key and condition come from argument values or
        // from the selected path, and the title keyword is added as a name filter.
        DataNode pageParams = SearchFieldHelper.pageParams(pageIndex);
        List<DataNode> searchFields = buildItems();
        DataNode fieldsParams = SearchFieldHelper.fieldsParams(searchFields);
        String menuDto, defaultSearch = null;
        DataNode departPath = (DataNode) bundle.get("EstateDepartPath");

        // Picks the menu pair. If the current menu key still equals the argument value, or no item
        // has been selected, the argument pair is used. Otherwise the selected item's pair is
        // used. Example: arguments give "A"; the user picks an item whose DefaultSearch is "B";
        // the key is "B", which is not "A", and a path exists, so "B" and that item's SearchTable
        // are sent.
        if (this.defaultSearch.equals(getMenuKey())) {
            defaultSearch = this.defaultSearch;
            menuDto = this.menuDto;
        } else if (CommonUtils.isNull((Object) departPath)) {
            defaultSearch = this.defaultSearch;
            menuDto = this.menuDto;
        } else {
            defaultSearch = departPath.getRawValue("DefaultSearch");
            menuDto = departPath.getRawValue("SearchTable");
        }

        String keyword = titleText.getText().toString().trim();
        // A blank or whitespace-only title adds no filter; otherwise a partial-match ("alllike")
        // filter on RefEstateName is added.
        if (!CommonUtils.isEmptyString(keyword)) {
            searchFields.add(SearchFieldHelper.buildSearchField("RefEstateName", "RefEstateName", null, keyword, "string", "alllike", "楼盘名"));
        }
        return App.bagencyManager.getEstateList(task, getMenuFlag(), pageParams, fieldsParams, menuDto, defaultSearch);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Each holder receives the shared featureAdapter; onResponse builds it before calling
        // super.onResponse.
        return new EstateViewHolder(this, inflater.inflate(R.layout.mo_item_estate_list, null), featureAdapter);
    }

    @Override
    public void createLayout() {
        // The title bar is inflated and wired only once; later calls only refresh the menu
        // selector and the base layout.
        if (titleView == null) {
            titleView = getLayoutInflater().inflate(R.layout.mo_inner_eastate_title, null);
            if (showBackButton) {
                titleView.findViewById(R.id.titlebar_back).setOnClickListener(this);
            } else {
                titleView.findViewById(R.id.titlebar_back).setVisibility(View.GONE);
            }
            titleText = (TextView) titleView.findViewById(R.id.titlebar_title);
            titleText.setText((String) bundle.get("_SearchStr"));//楼盘名
            // Tapping the centre opens EstateSearchFragment2 to edit the keyword; the right-hand
            // control opens the map search through titleRightOnClick.
            titleView.findViewById(R.id.titlebar_layout_center).setOnClickListener(this);
            titleView.findViewById(R.id.titlebar_other).setOnClickListener(this);
            ((TextView) titleView.findViewById(R.id.titlebar_title)).setText("请输入楼盘");
            layoutRoot.addView(titleView, ScreenUtils.createLayoutParams(-1, ScreenUtil.getDimensionPx(R.dimen.dp_44)));
        }
        // The title and the selector are added to layoutRoot before super.createLayout runs.
        resetMenus();
        super.createLayout();
        recyclerView.setBackgroundColor(ColorPalette.GREY_SURFACE);
    }

    @Override
    public void onPageChanged(int position) {
        // Acts only for position 1000, and only until isTheFirstReplaceCondition is "1".
        if (1000 == position) {
            if (!"1".equals((String) bundle.get("isTheFirstReplaceCondition"))) {
                // With no menu list, the condition is cleared to an empty key and vMenuDto.
                // Otherwise it follows the selector's current item.
                if (carList == null) {
                    setMenuKey("");
                    DataNode con = new DataNode();
                    con.putValue("vMenuDto", "");
                    setCondition(con);
                } else {
                    setMenuKey(menuView.getSelectItem().getRawValue("DefaultSearch"));
                    DataNode con = new DataNode();
                    con.putValue("vMenuDto", menuView.getSelectItem().getRawValue("SearchTable"));
                    setCondition(con);
                }
                // Setting the flag means later page changes keep whatever condition is in place.
                bundle.put("isTheFirstReplaceCondition", "1");
            }
        }
        super.onPageChanged(position);
    }

    @Override
    public void onResponse(Result result) {

        if (featureAdapter == null) {
            // The colour list is taken from the bundle first and read from the response only when
            // missing, then cached, so rebuilding the page does not depend on the response
            // containing it.
            List<DataNode> colorList = (List<DataNode>) bundle.get("FeatureColor");
            if (CommonUtils.isNull(colorList)) {
                colorList = result.getData().getChildren("FeatureColor");
                bundle.put("FeatureColor", colorList);
            }
            featureAdapter = new TagStyler(colorList);
            featureAdapter.setTagTextSize(8);
            featureAdapter.setTagRadius(ScreenUtil.getDimensionPx(R.dimen.dp_6));
            featureAdapter.setTagPaddingHorizontal(ScreenUtil.getDimensionPx(R.dimen.dp_6));
        }
        if (result.isOk()) {
            hasSelectedEstate = false;
        }
        // Each response may carry "btnList"; showCarList fills the selector only when the list is
        // non-empty and the selector has no items.
        showCarList(result.getData().getChildren("btnList"));
        super.onResponse(result);
        // The guide overlay is tried only after a successful response has been handed to the base
        // class.
        if (result.isOk()) {
            hasMenus();
        }
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        holder.a(position, item);
    }

    /**
     * 设置搜索条件ID
     */
    @Override
    public void filterItem(List<DataNode> searchFields, DataNode item) {
        // Adds an exact-match filter on the chosen row's EstateID.
        searchFields.add(SearchFieldHelper.buildSearchField("EstateID", "EstateID", null, item.getRawValue("EstateID"), "string", "=", "楼盘ID"));
    }

    @Override
    public String getTitleKey() {
        return "RefEstateList/GetEstatMoreSearchItem";
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    public String getFieldName() {
        return "楼盘搜索";
    }

    /**
     * Packs the values that onActivityCreated reads back under the same keys, with request code
     * 1001.
     */
    public static FragmentArgs buildArguments(BaseFragment sourceFragment, String defaultSearch, String menuDto) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("vDefaultSearch", defaultSearch);
        data.put("vMenuDto", menuDto);
        return newInstanceData(sourceFragment, 1001, data);
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> data) {
        super.onActivityCreated(requestCode, data);
        defaultSearch = (String) data.get("vDefaultSearch");
        // A missing value becomes "" so requestData can compare it with the menu key without a
        // null receiver.
        if (defaultSearch == null) {
            defaultSearch = "";
        }
        menuDto = (String) data.get("vMenuDto");
        // The argument condition is applied only before the first response, so a fragment that
        // already has data keeps the user's menu choice.
        if (!hasResponse()) {
            setMenuKey(defaultSearch);
            DataNode con = new DataNode();
            con.putValue("vMenuDto", menuDto);
            setCondition(con);
        }

        if (ifCreateView()) {
        }
        // The title view exists only after createLayout; the saved keyword from onPause is put
        // back when it does.
        if (titleText != null) {
            titleText.setText((String) bundle.get("_SearchStr"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> data) {
        // Result code 500 carries a new keyword in "_SearchStr"; reload makes requestData send it
        // as the name filter.
        if (resultCode == 500) {//更改title
            if (!CommonUtils.isNull(data)) {
                titleText.setText((String) data.get("_SearchStr"));
                reload();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back: {
                this.back();
            }
            break;
            case R.id.titlebar_layout_center: {
                // Passes the current keyword so the search screen starts from it.
                this.toFragment(EstateSearchFragment2.class, EstateSearchFragment2.newInstance(getFragment(), 1, titleText.getText().toString()));
            }
            break;
            case R.id.titlebar_other: {
                this.titleRightOnClick();
            }
            break;
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first page is requested only after the enter animation ends, and not again when data
        // is already present.
        if (!hasResponse()) {
            reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the keyword so createLayout and onActivityCreated can restore it after the view is
        // rebuilt.
        bundle.put("_SearchStr", titleText.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Always replaces carList, but fills the selector only with a non-empty list when it is still
     * empty, so later responses leave the user's current selection untouched.
     */
    private void showCarList(List<DataNode> data_CarList) {
        this.carList = data_CarList;
        if (!CommonUtils.isNull(carList) && menuView.getCarSize() == 0) {
            bundle.put("CarList", carList);
            DataNode EstateDepartPath = (DataNode) bundle.get("EstateDepartPath");
            // Without a stored path, the first item flagged "FlagChecked" becomes the default and
            // is stored. Example: for [X, Y(checked), Z], Y is stored and preselected. If none is
            // flagged, null is passed as the default.
            if (EstateDepartPath == null) {
                for (int i = 0, len_i = data_CarList.size(); i < len_i; i++) {
                    if (data_CarList.get(i).isChecked("FlagChecked")) {
                        if (i >= 0) {
                            EstateDepartPath = data_CarList.get(i);
                            bundle.put("EstateDepartPath", EstateDepartPath);
                        }
                        break;
                    }
                }
            }
            menuView.setItemDefault(EstateDepartPath);
            menuView.setDataList(carList);
            // The list is set before the selector is made visible.
            menuView.setNeedTreeObserver(false);
            menuView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getEmptyText() {
        return "没有找到楼盘信息";
    }

    @Override
    protected void titleRightOnClick() {
        this.toFragment(MapSearchFragment.class, MapSearchFragment.createArguments(getFragment()));
    }

    public static final String getThumbUrl(String imgUrl, String imageKey) {
        // Requests a 95 by 65 thumbnail and wraps the resulting URL with surroundWatermark.
        String url = BaseFragment.getDownloadUrlForThumb(imgUrl, imageKey, 95, 65, true);
        return surroundWatermark(url);
    }


    /**
     * Row holder that binds one estate's texts, counts, tags and extra feature rows, and routes
     * every click on the row through one shared listener.
     */
    public static class EstateViewHolder extends c {
        /**
         * The static sizing and colour values are shared by all holders and used when
         * createFeatureRow builds rows in code.
         */
        private static int padding = ScreenUtil.getDimensionPx(R.dimen.dp_4);
        private static int textSize = 10;
        private static int textColor = ScreenUtil.getColor(R.color.text_c0c0c0);
        private static LinearLayout.LayoutParams iconParams = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.getDimensionPx(R.dimen.dp_10), ScreenUtil.getDimensionPx(R.dimen.dp_10));
        /**
         * Full width and zero height, used for divider lines appended by bindAdditionalInfo.
         */
        private LinearLayout.LayoutParams fullWidthParams = ScreenUtil.LayoutParamsHelper.linearParams(-1, 0);

        private BaseListFragment fragment;
        private Context context;
        private DataNode item;
        /**
         * Stored by a but not read in the shown code.
         */
        private int position;
        private TagStyler tagStyler;
        private ImageView headerImage;
        private TextView unitText;
        private TextView titleText;
        private TextView priceText;
        private LinearLayout tagsLayout;
        private TextView descText;
        private TextView specialText;
        private LinearLayout additionalLayout;
        private View addressLayout;

        private LinearLayout referralButton;
        private LinearLayout focusButton;
        private LinearLayout browseButton;
        private LinearLayout shareButton;
        private TextView referralCount;
        private TextView focusCount;
        private TextView browseCount;
        private TextView shareCount;
        private ImageView focusIcon;


        /**
         * Each clickable view is tagged with its holder, so this one listener finds the row's
         * estate through the tag. The clicked view's identity then chooses the action. The row
         * itself and the tags area fall through to opening estate details.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final EstateViewHolder viewHolder = (EstateViewHolder) v.getTag();
                final DataNode estate = viewHolder.item;

                // The estate is recorded as the fragment's selection before any branch runs.
                fragment.setSelectObject(estate);
                if (v == viewHolder.referralButton) {
                    FragmentArgs args = TransferCustomerFragment.newInstance(fragment, estate.getRawValue("EstateID"));
                    fragment.toFragment(TransferCustomerFragment.class, args);
                } else if (v == viewHolder.focusButton) {
                    // Unfollowing asks for confirmation first; following is sent at once.
                    if (estate.isChecked("IsConcern")) {
                        UiUtils.showTitledConfirmDialog(context, "提示", "是否取消关注？", new UiUtils.ClickCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setConcern(estate, "0");
                            }
                        }, null);
                    } else {
                        setConcern(estate, "1");
                    }
                } else if (v == viewHolder.browseButton) {
                    FragmentArgs args = BrowseHistoryFragment.buildArgs(fragment, estate);
                    fragment.toFragment(BrowseHistoryFragment.class, args);
                } else if (v == viewHolder.shareButton) {
                    // Shares the estate name, its detail URL, the thumbnail URL and the selling
                    // point from the row's anchor view.
                    String imgThumUrl = getThumbUrl(estate.getRawValue("ImgUrl"), estate.getRawValue("ImageID"));
                    ShareUtils.share(fragment.getDraneRenView(), ShareUtils.buildShareData(estate.getRawValue("EstateName"), EstateInfoFragment.getEstateUrl(context, estate.getRawValue("EstateID")), imgThumUrl, estate.getRawValue("SellingPoint")));
                } else {
                    FragmentArgs args = EstateInfoFragment.buildEstateData(fragment, estate.getRawValue("EstateID"));//开启新的fragment
                    fragment.toFragment(EstateInfoFragment.class, args);
                }
            }
        };

        public EstateViewHolder(final BaseListFragment fragment, View view, final TagStyler tagStyler) {
            super(view);
            this.fragment = fragment;
            this.tagStyler = tagStyler;//已经初始化与colorList

            context = fragment.context;//所在activity

            headerImage = (ImageView) view.findViewById(R.id.inner_header);
            unitText = (TextView) view.findViewById(R.id.inner_unit);
            titleText = (TextView) view.findViewById(R.id.inner_title);
            priceText = (TextView) view.findViewById(R.id.inner_price);
            tagsLayout = (LinearLayout) view.findViewById(R.id.inner_tabs);
            descText = (TextView) view.findViewById(R.id.inner_desc);
            specialText = (TextView) view.findViewById(R.id.inner_special);
            additionalLayout = (LinearLayout) view.findViewById(R.id.inner_arrow_content);
            addressLayout = view.findViewById(R.id.layout_address);

            referralButton = (LinearLayout) view.findViewById(R.id.inner_btn);
            focusButton = (LinearLayout) view.findViewById(R.id.inner_btn_2);
            browseButton = (LinearLayout) view.findViewById(R.id.inner_btn_3);
            shareButton = (LinearLayout) view.findViewById(R.id.inner_btn_4);

            // Each action button is expected to hold an icon at child 0 and a count TextView at
            // child 1.
            referralCount = (TextView) referralButton.getChildAt(1);
            focusCount = (TextView) focusButton.getChildAt(1);
            browseCount = (TextView) browseButton.getChildAt(1);
            shareCount = (TextView) shareButton.getChildAt(1);

            focusIcon = (ImageView) focusButton.getChildAt(0);

            tagsLayout.setOnClickListener(clickListener);
            tagsLayout.setTag(this);

            referralButton.setOnClickListener(clickListener);
            referralButton.setTag(this);

            focusButton.setOnClickListener(clickListener);
            focusButton.setTag(this);

            browseButton.setOnClickListener(clickListener);
            browseButton.setTag(this);

            shareButton.setOnClickListener(clickListener);
            shareButton.setTag(this);

            // Share has no count, so its TextView is hidden. The other counts show the "0" hint
            // when their text is empty and keep a width of at least 2 ems.
            shareCount.setVisibility(View.GONE);
            referralCount.setHint("0");
            focusCount.setHint("0");
            browseCount.setHint("0");
            shareCount.setHint("0");
            referralCount.setMinEms(2);
            focusCount.setMinEms(2);
            browseCount.setMinEms(2);

            ((ImageView) referralButton.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
            ((ImageView) focusButton.getChildAt(0)).setImageResource(R.drawable.ch__state_focus);
            ((ImageView) browseButton.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
            ((ImageView) shareButton.getChildAt(0)).setImageResource(R.drawable.ch__state_share);

            view.setTag(this);
            view.setOnClickListener(clickListener);
        }

        private void bindFeatureTag(ViewGroup parentView, DataNode itemData) {
            // The row view must hold an ImageView at child 0 and a TextView at child 1, as
            // createFeatureRow builds them. Only the subway and school labels get an icon; any
            // other or empty label hides it. The value text is set in every case.
            final String label = itemData.getRawValue("name");
            if (CommonUtils.isEmptyString(label)) {
                parentView.getChildAt(0).setVisibility(View.GONE);
            } else if ("地铁".equals(label)) {
                ((ImageView) parentView.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
                parentView.getChildAt(0).setVisibility(View.VISIBLE);
            } else if ("学校".equals(label)) {
                ((ImageView) parentView.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
                parentView.getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                parentView.getChildAt(0).setVisibility(View.GONE);
            }
            ((TextView) parentView.getChildAt(1)).setText(itemData.getRawValue("value"));
        }

        /**
         * 1、如果不存在row直接隐藏
         * 2、如果存在row且数量超过view布局，则添加新的row与line，否则依次递增绑定
         */
        private void bindAdditionalInfo(DataNode item) {
            // additionalLayout holds rows at even indexes, each followed by a divider at the next
            // odd index. A divider is shown only when another row follows it.
            List<DataNode> additionalInfos = item.getChildren("Additional");
            if (additionalInfos == null || additionalInfos.size() == 0) {
                this.additionalLayout.setVisibility(View.GONE);
            } else {
                View vi;
                int len_i = (additionalInfos.size() + additionalInfos.size());
                int len_j = additionalLayout.getChildCount();
                int len_a = additionalInfos.size();
                // If there are more children than two per entry, existing pairs are walked. The
                // first entries' rows are shown and the rest hidden. Example: 3 entries and 10
                // children: rows 0, 2 and 4 shown, dividers 1 and 3 shown, 5 through 9 hidden.
                if (len_i < len_j) {
                    int index = 0;
                    for (int i = 0; i < len_j; i += 2) {
                        if (index < len_a) {
                            vi = additionalLayout.getChildAt(i);
                            bindFeatureTag((ViewGroup) vi, additionalInfos.get(index));
                            vi.setVisibility(View.VISIBLE);

                            if (index + 1 < len_a) {
                                additionalLayout.getChildAt(i + 1).setVisibility(View.VISIBLE);
                            } else {
                                additionalLayout.getChildAt(i + 1).setVisibility(View.GONE);
                            }
                        } else {
                            additionalLayout.getChildAt(i).setVisibility(View.GONE);
                            if (i + 1 < len_j) {
                                additionalLayout.getChildAt(i + 1).setVisibility(View.GONE);
                            }
                        }
                        index++;
                    }
                } else {
                    for (int i = 0; i < len_a; i++) {
                        if (i + i < len_j) {
                            vi = additionalLayout.getChildAt(i + i);
                            bindFeatureTag((ViewGroup) vi, additionalInfos.get(i));
                            vi.setVisibility(View.VISIBLE);
                        } else {
                            vi = createFeatureRow();
                            additionalLayout.addView(vi);
                            bindFeatureTag((ViewGroup) vi, additionalInfos.get(i));
                        }

                        if (i + i + 1 < len_j) {
                            if (i + 1 >= len_a) {
                                additionalLayout.getChildAt(i + i + 1).setVisibility(View.GONE);
                            } else {
                                additionalLayout.getChildAt(i + i + 1).setVisibility(View.VISIBLE);
                            }
                        } else {
                            additionalLayout.addView(createDividerLine(), fullWidthParams);
                            if (i + 1 >= len_a) {
                                additionalLayout.getChildAt(i + i + 1).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                this.additionalLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 关注（"1"）或取消关注（"0"）楼盘
         */
        private void setConcern(final DataNode estate, final String isConcern) {
            // The add or cancel call runs in the background with the employee id, estate name and
            // estate id. The result is handled in onResult.
            ApiAsyncTask task = new ApiAsyncTask(context) {
                @Override
                public Result runInBackground(Void... params) {
                    DataNode item = new DataNode();
                    item.putValue("EmpID", App.empID);
                    item.putValue("EstateName", estate.getRawValue("EstateName"));
                    item.putValue("EstateID", estate.getRawValue("EstateID"));
                    if ("1".equals(isConcern)) {
                        return App.bagencyManager.addConcernEstate(this, item);
                    } else {
                        return App.bagencyManager.cancelConcernEstate(this, item);
                    }
                }

                @Override
                public void onResult(Result h) {
                    // On success the row's follow flag and count are updated in place, then the
                    // list is redrawn. Example: FocusCount "12" becomes "13" after following, or
                    // "11" after unfollowing.
                    if (h.isOk()) {
                        estate.putValue("IsConcern", isConcern);
                        estate.putValue("FocusCount", ("" + (NumberUtils.parseIntOrZero(estate.getRawValue("FocusCount")) + ("1".equals(isConcern) ? 1 : -1))));
                        fragment.refreshListState();
                        UiUtils.showToast(context, h.getMessage());
                    } else {
                        h.handleError(context);
                    }
                }
            };
            // The progress dialog text matches the direction of the change and is set before the
            // task starts.
            if ("1".equals(isConcern)) {
                task.showDialog("正在关注中...");
            } else {
                task.showDialog("取消关注中...");
            }
            task.execute(new Void[0]);
        }

        /**
         * Builds a row with the same layout bindFeatureTag expects: a 10dp icon at child 0 and a
         * 10sp text at child 1, with 4dp padding.
         */
        private LinearLayout createFeatureRow() {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, padding, 0, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_START);
            row.addView(image, iconParams);

            TextView text = new TextView(context);
            text.setTextSize(textSize);
            text.setTextColor(textColor);
            text.setPadding(padding, 0, 0, 0);
            row.addView(text);
            return row;
        }

        private View createDividerLine() {
            // A dashed-line layout is inflated without a parent, and its background is removed
            // before it is added as a divider.
            View line = fragment.getLayoutInflater().inflate(R.layout.ch___line_dash, null);
            line.setBackgroundDrawable(null);
            return line;
        }

        @Override
        public void a(int position, DataNode item) {
            super.a(position, item);
            this.position = position;
            this.item = item;
            titleText.setText(item.getRawValue("EstateName"));
            priceText.setText(item.getRawValue("APrice"));//价格
            descText.setText(item.getRawValue("Address"));//地址
            specialText.setText(item.getRawValue("IntroPoint"));
            specialText.setTextColor(ColorPalette.ORANGE_RED);
            // The unit is shown only when APrice parses as an integer. Example: "15000" shows
            // APriceUnits, while a text price shows an empty unit.
            if (NumberUtils.isInteger(item.getRawValue("APrice"))) {
                unitText.setText(item.getRawValue("APriceUnits"));
            } else {
                unitText.setText("");
            }

            referralCount.setText(item.getRawValue("ReferralCount"));
            focusCount.setText(item.getRawValue("FocusCount"));
            browseCount.setText(item.getRawValue("BrowseCount"));

            // The active follow icon reflects IsConcern, which setConcern updates before the list
            // is refreshed.
            focusIcon.setImageResource(item.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);
            tagStyler.bindTags(tagsLayout, item.getRawValue("Tag_Info"));
            bindAdditionalInfo(item);
            // Loads the row thumbnail with ch__bg_pic as the placeholder image.
            BaseFragment.loadImageWithPicasso(headerImage, getThumbUrl(item.getRawValue("ImgUrl"), item.getRawValue("ImageID")), 0, 0, 0, R.drawable.ch__bg_pic, null);
        }
    }
}
