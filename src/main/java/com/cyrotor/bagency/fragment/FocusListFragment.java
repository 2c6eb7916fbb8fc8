/*
 * Shows the user's followed estates as a paged list, and each row can open the estate page, the
 * browse history or a WeChat share, or cancel the follow. requestData builds the search fields and
 * calls getMyFocus with the page and menu flag. onResponse sets up the tag styler once before
 * passing the result on, and bindViewHolder fills each recycled FocusViewHolder. A single click
 * listener reads the row's DataNode from the clicked view's tag and dispatches on the view id. A
 * successful cancel removes that item from the adapter.
 */
package com.cyrotor.bagency.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.bagency.condition.TagStyler;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.bagency.fragment.estate.EstateSearchFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.squareup.picasso.Picasso;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 带有搜索的关注列表
 * 可以取消关注
 */
public class FocusListFragment extends DraneRenFragment {

    /**
     * Used as the vertical padding of each additional-info line and as the gap between its icon
     * and text. tagTextSize is applied with TextView.setTextSize, whose default unit is sp.
     */
    private static int tagPadding = ScreenUtil.getDimensionPx(R.dimen.dp_4);
    private static int tagTextSize = 10;        // sp
    private static int grayTextColor = ScreenUtil.getColor(R.color.text_c0c0c0);
    /**
     * Zero height, and createDashLine clears the background: the divider only keeps the
     * alternating tag/divider order of the children and is never drawn.
     */
    private LinearLayout.LayoutParams dividerParams = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
    /**
     * A static 10dp square shared by the icon of every additional-info line that hasMenus creates.
     */
    private static LinearLayout.LayoutParams iconParams = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.getDimensionPx(R.dimen.dp_10), ScreenUtil.getDimensionPx(R.dimen.dp_10));

    /**
     * Created lazily in onResponse. bindViewHolder calls it without a null check, so it must exist
     * before any row is bound.
     */
    private TagStyler featureAdapter;       // 特点标签渲染

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.inner_btn_2:      // 取消关注
                    // Each tag is the row DataNode that bindViewHolder stored on the clicked view.
                    final DataNode item = (DataNode) v.getTag();
                    cancelFocus(item);
                    break;
                case R.id.inner_btn_3:      // 浏览记录
                    final DataNode browserData = (DataNode) v.getTag();
                    ReferralDetailFragment.FragmentArgs browseArgs = BrowseHistoryFragment.buildArgs(getFragment(), browserData);
                    toFragment(BrowseHistoryFragment.class, browseArgs);
                    Toast.makeText(context, "浏览", Toast.LENGTH_LONG).show();
                    break;
                case R.id.inner_btn_4:      // 微信分享
                    final DataNode shareData = (DataNode) v.getTag();
                    // The thumbnail URL comes from ImgUrl and ImageID. EstateName, the estate page
                    // URL built from EstateID, the thumbnail and SellingPoint go into
                    // buildShareData.
                    String shareImage = EstateSearchFragment.getThumbUrl(shareData.getRawValue("ImgUrl"), shareData.getRawValue("ImageID"));
                    ShareUtils.share(getDraneRenView(), ShareUtils.buildShareData(shareData.getRawValue("EstateName"), EstateInfoFragment.getEstateUrl(context, shareData.getRawValue("EstateID")), shareImage, shareData.getRawValue("SellingPoint")));
                    break;
                // The whole row opens the estate detail page; setSelectObject runs first so the base
                // class sees the open before navigation.
                case R.id.ll_root:          // 楼盘跳转
                    final DataNode item0 = (DataNode) v.getTag();
                    setSelectObject(item0);
                    String estateId = item0.getRawValue("EstateID");
                    ReferralDetailFragment.FragmentArgs estateArgs = EstateInfoFragment.buildEstateData(getFragment(), estateId);
                    toFragment(EstateInfoFragment.class, estateArgs);
                    break;
            }
        }
    };

    private ApiAsyncTask cancelFocusTask;


    private void resetMenus() {
        // Title bar changes apply only when a view has been created for this instance.
        if (ifCreateView()) {
            setTitle("我的关注");
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    /**
     * 无任何搜索条件
     */
    @Override
    public DataNode getCondition() {
        // Returns a new node on each call, with a single vMenuDto child that carries a blank
        // SearchFlag plus fixed tab and ShowTop values.
        DataNode data = new DataNode();
        DataNode vMenuDto = new DataNode();
        vMenuDto.putValue("SearchFlag", "");
        vMenuDto.putValue("Tab_Name", "Mobile_EstateListSearch");
        vMenuDto.putValue("ShowTop","EstateList");
        data.putChild("vMenuDto", vMenuDto);
        return data;
    }

    /**
     * api终点
     */
    @Override
    public String getTitleKey() {
        return "MyView/Get_FocusSearchMore";
    }


    /**
     * Builds one additional-info line with an ImageView icon at child 0 and a TextView at child 1.
     * bindTag relies on this order.
     */
    private LinearLayout hasMenus() {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, tagPadding, 0, tagPadding);
        line.setGravity(Gravity.CENTER_VERTICAL);

        ImageView subImv = new ImageView(context);
        subImv.setScaleType(ImageView.ScaleType.FIT_START);
        line.addView(subImv, iconParams);

        TextView subTv = new TextView(context);
        subTv.setTextSize(tagTextSize);
        subTv.setTextColor(grayTextColor);
        subTv.setPadding(tagPadding, 0, 0, 0);
        line.addView(subTv);

        return line;
    }

    private View createDashLine() {
        // Inflated without a parent, and its background is removed right after.
        View line = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
        line.setBackgroundDrawable(null);
        return line;
    }

    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Inflating with a null root drops the layout_ attributes of the row's root element.
        return new FocusViewHolder(inflater.inflate(R.layout.mo_mine_my_attention, null));
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int page, boolean reload) {
        // The items come from buildItems(). filterItem below shows one kind of item, an EstateID
        // equality field.
        DataNode searchDtos = SearchFieldHelper.fieldsParams(buildItems());
        String subPath = getMenuFlag();
        return App.bagencyManager.getMyFocus(task, searchDtos, page, subPath);
    }

    @Override
    public void onResponse(Result result) {
        // The styler is built only once. It prefers FeatureColor already cached in the bundle and
        // otherwise takes the list from the response and caches it. Tags get text size 8 and 6dp
        // horizontal padding and corner radius.
        if (featureAdapter == null) {
            List<DataNode> featureData = (List<DataNode>) bundle.get("FeatureColor");
            if (CommonUtils.isEmptyList(featureData)) {
                featureData = result.getData().getChildren("FeatureColor");
                bundle.put("FeatureColor", featureData);
            }
            featureAdapter = new TagStyler(featureData);
            featureAdapter.setTagTextSize(8);
            featureAdapter.setTagPaddingHorizontal(ScreenUtil.getDimensionPx(R.dimen.dp_6));
            featureAdapter.setTagRadius(ScreenUtil.getDimensionPx(R.dimen.dp_6));
        }
        super.onResponse(result);
    }

    @Override
    public void onActivityCreated(int savedState, HashMap<String, Object> savedInstanceState) {
        super.onActivityCreated(savedState, savedInstanceState);
        resetMenus();
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c i, int position, DataNode item) {
        FocusViewHolder holder = (FocusViewHolder) i;

        // 楼盘名称
        holder.titleView.setText(item.getRawValue("EstateName"));

        // 价格
        holder.priceView.setText(item.getRawValue("APrice"));
        // 价格单位
        if (NumberUtils.isInteger(item.getRawValue("APrice"))) {
            holder.unitView.setText(item.getRawValue("APriceUnits"));
        } else {
            // Cleared explicitly because holders are recycled, and otherwise the previous row's
            // unit would remain. The same reason applies to hiding specialView below.
            holder.unitView.setText("");
        }

        // 楼盘地址
        holder.descView.setText(item.getRawValue("Address"));
        // 特点
        String introPoint = item.getRawValue("IntroPoint");
        if (TextUtils.isEmpty(introPoint)) {
            holder.specialView.setVisibility(View.GONE);
        } else {
            holder.specialView.setVisibility(View.VISIBLE);
            holder.specialView.setText(introPoint);
            holder.specialView.setTextColor(ColorPalette.TANGERINE);
        }

        // 最近浏览时间
        String browseTime = item.getRawValue("BrowseTime");
        // Child 1 of each button layout is its count TextView, the same view the holder keeps as
        // btn3CountView. Here it shows the browse time.
        TextView subTv = (TextView) holder.btn3.getChildAt(1);
        subTv.setText(browseTime);
        //浏览记录
        holder.btn3.setTag(item);
        // Each clickable view gets the row item as its tag so that the shared listener knows which
        // row was clicked.
        holder.btn3.setOnClickListener(itemClickListener);
        //微信分享
        holder.btn4.setTag(item);
        holder.btn4.setOnClickListener(itemClickListener);

        // 代理数
        String referralCount = item.getRawValue("ReferralCount");
        // btn1 has the id inner_btn, which matches none of the listener's cases, so a click on it
        // takes no action in that switch.
        TextView refTv = (TextView) holder.btn1.getChildAt(1);
        refTv.setText(referralCount);
        holder.btn1.setTag(item);
        holder.btn1.setOnClickListener(itemClickListener);

        // 关注数
        String focusCount = item.getRawValue("FocusCount");
        TextView focusTv = (TextView) holder.btn2.getChildAt(1);
        focusTv.setText(focusCount);
        ImageView focusImv = (ImageView) holder.btn2.getChildAt(0);
        // Every row in this list gets the active focus icon.
        focusImv.setImageResource(R.drawable.ch__state_focus_active);
        holder.btn2.setTag(item);
        holder.btn2.setOnClickListener(itemClickListener);

        //楼盘跳转
        holder.rootLayout.setTag(item);
        holder.rootLayout.setOnClickListener(itemClickListener);

        // 构建图片路径
        String imgUrl = buildImageUrl(item.getRawValue("ImageID"));
        // RGB_565 uses half the memory per pixel of ARGB_8888. fit with centerCrop scales the
        // image to the view, and the same drawable serves as both placeholder and error image.
        Picasso.with(App.getContext()).load(imgUrl).config(Bitmap.Config.RGB_565).fit().placeholder(R
                .drawable.ch__bg_pic).error(R.drawable.ch__bg_pic).centerCrop().into(holder.pic);
        // 特色标签显示
        featureAdapter.bindTags(holder.tabsLayout, item.getRawValue("Tag_Info"));
        // 有附加信息则显示
        bindAdditionalTags(holder.arrowContent, item);
    }

    private String buildImageUrl(String imageID) {
        // Appends fixed 95x65 thumbnail parameters. For an imageID of 42 this gives the
        // ShowImageUrl base followed by ?ImageID=42&ImageWidth=95&ImageHeight=65&IsThumb=1.
        return App.loginInfo.getRawValue("ShowImageUrl") + "?ImageID=" + imageID + "&ImageWidth=95&ImageHeight=65&IsThumb=1";
    }

    private void bindAdditionalTags(LinearLayout layout, DataNode item) {
        // 有附加信息则显示
        List<DataNode> subData = item.getChildren("Additional");
        // A missing or empty Additional list hides the whole container.
        if (subData == null || subData.size() == 0) {
            layout.setVisibility(View.GONE);
        } else {
            // 设置子标签
            if (subData.size() + subData.size() < layout.getChildCount()) {
                // 现有孩子足够
                final int totalCount = layout.getChildCount();
                final int realCount = subData.size();
                int subCount = 0;

                // The loop steps over pairs; subCount counts pairs and is compared with realCount
                // to decide between binding and hiding.
                for (int i = 0; i < totalCount; i += 2) {
                    // 遍历所有的孩子
                    if (subCount < realCount) {
                        // 有足够的数据给此孩子
                        bindTag((ViewGroup) layout.getChildAt(i), subData.get(subCount));
                        layout.getChildAt(i).setVisibility(View.VISIBLE);
                        if ((subCount + 1) < realCount) {
                            // 下一个孩子还有数据
                            layout.getChildAt(i + 1).setVisibility(View.VISIBLE);
                        } else {
                            // 下一个孩子没有数据
                            layout.getChildAt(i + 1).setVisibility(View.GONE);
                        }
                    } else {
                        layout.getChildAt(i).setVisibility(View.GONE);
                        // Guards the divider index for the pairs that have no data.
                        if (i + 1 < totalCount)
                            layout.getChildAt(i + 1).setVisibility(View.GONE);
                    }
                    subCount++;
                }
            } else {
                // Runs when existing children number 2n or fewer: lines and dividers are reused
                // where present and appended otherwise. With 3 items and 2 children, child 0 and
                // divider 1 are reused and stay visible. Items 1 and 2 each append a line and a
                // divider, and the last divider, at index 5, is hidden.
                final int realCount = subData.size();
                final int totalCount = layout.getChildCount();
                for (int i = 0; i < realCount; i++) {
                    if ((i + i) < totalCount) {
                        // 孩子存在
                        bindTag((ViewGroup) layout.getChildAt(i + i), subData.get(i));
                        layout.getChildAt(i + i).setVisibility(View.VISIBLE);
                    } else {
                        // 需要创建孩子
                        LinearLayout linearLayout = hasMenus();
                        // Appending keeps the indices aligned, because totalCount is fixed before
                        // the loop and new children always go in line-then-divider order.
                        layout.addView(linearLayout);
                        bindTag(linearLayout, subData.get(i));
                    }
                    if ((i + i + 1) < totalCount) {
                        // 存在分割线，是否需要隐藏
                        if ((i + 1) < realCount) {
                            // 不需要隐藏
                            layout.getChildAt(i + i + 1).setVisibility(View.VISIBLE);
                        } else {
                            layout.getChildAt(i + i + 1).setVisibility(View.GONE);
                        }
                    } else {
                        // 不存在分割线
                        layout.addView(createDashLine(), dividerParams);
                        // The divider just appended sits at index i+i+1, so after the last item it
                        // is hidden.
                        if ((i + 1) >= realCount) {
                            // 需要隐藏
                            layout.getChildAt(i + i + 1).setVisibility(View.GONE);
                        }
                    }
                }
            }
            // The container is shown again after binding, since an earlier row bound to this
            // holder may have hidden it.
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A name of 地铁 or 学校 picks the subway or school drawable; an empty or other name hides the
     * icon. The value text is always written into child 1.
     */
    private void bindTag(ViewGroup line, DataNode subData) {
        final String icon = subData.getRawValue("name");
        if (CommonUtils.isEmptyString(icon)) {
            line.getChildAt(0).setVisibility(View.GONE);
        } else if ("地铁".equals(icon)) {
            ((ImageView) line.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
            line.getChildAt(0).setVisibility(View.VISIBLE);
        } else if ("学校".equals(icon)) {
            ((ImageView) line.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
            line.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            line.getChildAt(0).setVisibility(View.GONE);
        }
        ((TextView) line.getChildAt(1)).setText(subData.getRawValue("value"));
    }

    /**
     * Looks up every row view once so that bindViewHolder can reuse them on recycling.
     */
    public class FocusViewHolder extends com.jcodecraeer.xrecyclerview.c {
        public ImageView pic;
        public LinearLayout arrowContent;
        public LinearLayout tabsLayout;
        public TextView titleView;
        public TextView priceView;
        public TextView unitView;
        public ImageView locationIcon;
        public TextView descView;
        public TextView specialView;

        public LinearLayout btn1;
        public LinearLayout btn2;
        public LinearLayout btn3;
        public LinearLayout btn4;

        public TextView btn1CountView;
        public TextView btn2CountView;
        public TextView btn3CountView;
        public TextView btn4CountView;
        public LinearLayout rootLayout;

        public FocusViewHolder(View view) {
            super(view);
            pic = (ImageView) view.findViewById(R.id.inner_header);
            arrowContent = (LinearLayout) view.findViewById(R.id.inner_arrow_content);
            tabsLayout = (LinearLayout) view.findViewById(R.id.inner_tabs);
            titleView = (TextView) view.findViewById(R.id.inner_title);
            priceView = (TextView) view.findViewById(R.id.inner_price);
            unitView = (TextView) view.findViewById(R.id.inner_unit);
            locationIcon = (ImageView) view.findViewById(R.id.inner_loaction);
            descView = (TextView) view.findViewById(R.id.inner_desc);
            specialView = (TextView) view.findViewById(R.id.inner_special);

            btn1 = (LinearLayout) view.findViewById(R.id.inner_btn);
            btn2 = (LinearLayout) view.findViewById(R.id.inner_btn_2);
            btn3 = (LinearLayout) view.findViewById(R.id.inner_btn_3);
            btn4 = (LinearLayout) view.findViewById(R.id.inner_btn_4);

            btn1CountView = (TextView) btn1.getChildAt(1);
            btn2CountView = (TextView) btn2.getChildAt(1);
            btn3CountView = (TextView) btn3.getChildAt(1);
            btn4CountView = (TextView) btn4.getChildAt(1);

            // The hint shows 0 while a count is empty. The first three counts get a minimum width
            // of 2 ems, and btn4 gets the hint only.
            btn1CountView.setHint("0");
            btn2CountView.setHint("0");
            btn3CountView.setHint("0");
            btn4CountView.setHint("0");
            btn1CountView.setMinEms(2);
            btn2CountView.setMinEms(2);
            btn3CountView.setMinEms(2);

            rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        }

    }

    @Override
    public void filterItem(List<DataNode> buildItems, DataNode queryFilter) {
        // Adds an equality filter of type string on EstateID, taking its value from queryFilter
        // and labelled 楼盘ID.
        buildItems.add(SearchFieldHelper.buildSearchField("EstateID", "EstateID", null,
                queryFilter.getRawValue("EstateID"), "string", "=", "楼盘ID"));
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    public String getMenuKey() {
        return "";
    }

    /**
     * 取消关注
     */
    private void cancelFocus(final DataNode item) {
        cancelFocusTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... values) {
                // The request carries EstateID, EmpID and EstateName taken from the row item.
                DataNode dealData = new DataNode();
                dealData.putValue("EstateID", item.getRawValue("EstateID"));
                dealData.putValue("EmpID", item.getRawValue("EmpID"));
                dealData.putValue("EstateName", item.getRawValue("EstateName"));
                return App.bagencyManager.cancelConcernEstate(this, dealData);
            }

            @Override
            public void onResult(Result result) {
                // Only a successful result changes the list; other results leave the row in place.
                if (result.isOk()) {
                    onFocusCancelled(item);
                }
            }
        };
        cancelFocusTask.showDialog("取消关注中......");
        cancelFocusTask.execute();
    }

    /**
     * 取消关注的后续工作
     */
    private void onFocusCancelled(final DataNode item) {
        // Removes the same DataNode instance that was set as the row's tag.
        adapter.removeItem(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when no response has arrived yet, so a page that already has data is not
        // fetched again here.
        if (!hasResponse())
            reload();
    }

}
