/*
 * Shows the detail of one referral message: a title bar plus a footer card with the deal summary
 * and an estate item with action buttons. The entry data arrives through relation data set up by
 * newInstance; onActivityCreated reads it and builds the title bar and a hidden footer. When the
 * enter animation ends, onEnterAnimationEnd either reuses the detail cached in the bundle extra or
 * fetches it through loadData. Either way the detail reaches showDetail, which caches it, creates
 * the shared TagBinder and fills the footer through refreshItemView. The per-item MyHolder ties
 * the footer's views to the estate node, so the click listener and follow toggling can update that
 * same node.
 */
package com.cyrotor.other.centahouse.fragment.notmix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.DialogUtils.ClickListener;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.FollowHelper;
import com.cyrotor.other.centahouse.FollowHelper.CompletionCallback;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.fragment.AddReferralFragment;
import com.cyrotor.other.centahouse.fragment.BrowseListFragment;
import com.cyrotor.other.centahouse.fragment.NearbyMapFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

public class CH_ShowRefInfoFragment extends BaseFragment
{
    private View titleView;
    private View footView;
    /**
     * Fixed 10dp by 10dp size for the icon at the start of every feature row built by
     * createFeatureRow.
     */
    private LayoutParams featureLayoutParams = ScreenUtils.createLayoutParams(ScreenUtils.getDimensionSize(R.dimen.dp_10), ScreenUtils.getDimensionSize(R.dimen.dp_10));
    private SafeTask task;
    private TagBinder tagBinder;

    /** 来源类型 **/
    private int from;
    /**
     * relationData is the node that newInstance packed; dataRecord is its "_Data" child, the
     * message record whose IDs drive loading and the title.
     */
    private DataNode relationData, dataRecord;
    private ImageLoader mImageLoader = new ImageLoader(App.getContext());
    private int defaultPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
    private int defaultTextSize = 10;
    private int defaultTextColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
    /**
     * Full-width, zero-height params used for every divider that setArrowContent appends after a
     * feature row.
     */
    private LayoutParams lineLayoutParams = ScreenUtils.createLayoutParams(LayoutParams.MATCH_PARENT, 0);

    /**
     * Divider view that setArrowContent places at each odd child index of the feature list; its
     * background is cleared after inflation.
     */
    private View createDividerLine()
    {
        View v = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
        v.setBackgroundDrawable(null);
        return v;
    }

    /**
     * Builds a feature row with its child order fixed: index 0 is the icon and index 1 is the
     * text. bindFeatureItem relies on that order when it casts getChildAt(0) and getChildAt(1).
     */
    private LinearLayout createFeatureRow()
    {
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setPadding(0, defaultPadding, 0, defaultPadding);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setScaleType(ScaleType.FIT_START);
        itemLayout.addView(icon, featureLayoutParams);
        TextView description = new TextView(context);
        description.setTextSize(defaultTextSize);
        description.setTextColor(defaultTextColor);
        description.setPadding(defaultPadding, 0, 0, 0);
        itemLayout.addView(description);
        return itemLayout;
    }

    /**
     * Fetches the detail in the background under a progress dialog, then hands the result data to
     * showDetail on success or shows the failure. The task is stored in a field so onDestroy can
     * remove it.
     */
    private void loadData()
    {
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params)
            {
                DataNode node = new DataNode();
                // IntroID was copied from MsgID in onActivityCreated, so this sends the message ID
                // under the name the API expects.
                node.putValue("IntroID", dataRecord.getRawValue("IntroID"));
                return App.sessionManager.getMobileApi().getMobileRefDetailInfo(node.toJsonString());
            }

            @Override
            public void onPostExecute(Result result)
            {
                if(result.isSuccess())
                {
                    showDetail(result.getData());
                }
                else
                {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在加载中");
        task.execute();
    }

    /**
     * Packs the source type under "Type" and the record under "_Data" into one node, then attaches
     * it to the calling fragment's data. onActivityCreated reads both keys back, parsing "Type"
     * into the from field (0 if it does not parse).
     */
    public static DataHolder newInstance(BaseFragment from, int type, DataNode data)
    {
        DataHolder data2 = new DataHolder();
        DataNode node = new DataNode();
        node.putValue("Type", type + "");
        node.putChild("_Data", data);
        setRelationData(from.getMyData(), data2, node);
        return data2;
    }

    /**
     * Shows an icon only for the "地铁" and "学校" names, mapping them to the subway and school
     * drawables. An empty or any other name hides the icon but still sets the text from "value",
     * so the row keeps its label.
     */
    private void bindFeatureItem(ViewGroup layout, DataNode data)
    {
        String type = data.getRawValue("name");

        if(CommonUtils.isEmptyString(type))
        {
            layout.getChildAt(0).setVisibility(View.GONE);
        }
        else if("地铁".equals(type))
        {
            ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
            layout.getChildAt(0).setVisibility(View.VISIBLE);
        }
        else if("学校".equals(type))
        {
            ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
            layout.getChildAt(0).setVisibility(View.VISIBLE);
        }
        else
        {
            layout.getChildAt(0).setVisibility(View.GONE);
        }

        ((TextView) layout.getChildAt(1)).setText(data.getRawValue("value"));
    }

    /**
     * Caches the node as the bundle extra so a later onEnterAnimationEnd can redraw it without
     * another request. The node must hold "Obj" with at least one "rows" child, because only the
     * first row is read as the estate.
     */
    private void showDetail(DataNode node)
    {
        bundle.setExtra(node);
        // The tag binder must exist before refreshItemView calls tagBinder.bindTags.
        handleResult(node);
        // Only the first row is used; a result with an empty "rows" list throws here instead of
        // showing an empty card.
        DataNode estate = node.getChild("Obj").getChildren("rows").get(0);
        String activities = estate.getValueOrEmpty("ActivitiesCons");
        // The activity text is a list of labelled lines joined by "<br>". Each line whose label
        // matches one of three known prefixes fills one footer field, and all other lines are
        // ignored.
        String[] str = activities.split("<br>");
        DataNode other = new DataNode();

        if(!CommonUtils.isNull(str))
        {
            for(String string : str)
            {
                if(string.startsWith("成交单位："))
                {
                    // Each prefix is four characters plus a full-width colon, so substring(5)
                    // keeps only the value: "成交价格：300万" stores "300万" under "Prices".
                    other.putValue("EstateName", string.substring(5));
                }
                else if(string.startsWith("成交面积："))
                {
                    other.putValue("Area", string.substring(5));
                }
                else if(string.startsWith("成交价格："))
                {
                    other.putValue("Prices", string.substring(5));
                }
            }
        }

        ((TextView) footView.findViewById(R.id.txt_estate)).setText(other.getRawValue("EstateName"));
        ((TextView) footView.findViewById(R.id.txt_area)).setText(other.getRawValue("Area"));
        ((TextView) footView.findViewById(R.id.txt_price)).setText(other.getRawValue("Prices"));
        // Rebuilds the holder and the click wiring on every call, including redraws from the
        // cached extra; the feature views inside the item are reused by setArrowContent.
        refreshItemView(footView.findViewById(R.id.layout_item), estate);

        // The footer is added INVISIBLE in initViews and becomes visible only once the first
        // detail has been bound.
        if(!footView.isShown())
        {
            footView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the feature list in the layout row, divider, row, divider: item i uses the row at
     * child 2i and the divider at 2i+1. A divider is visible only if another item follows it. Rows
     * are reused from earlier calls and created only when too few exist.
     */
    private void setArrowContent(MyHolder holder, DataNode record)
    {
        List<DataNode> list = record.getChildren("Additional");

        if(list == null || list.size() == 0)
        {
            holder.arrowContent.setVisibility(View.GONE);
        }
        else
        {
            // This branch runs when there are more children than 2n items need, so all rows
            // already exist and leftover children are hidden. For example, with 7 children and 2
            // items: rows 0 and 2 are bound, divider 1 is shown, divider 3 is hidden, and children
            // 4 to 6 are hidden.
            if(list.size() + list.size() < holder.arrowContent.getChildCount())
            {
                int m = holder.arrowContent.getChildCount(),n = list.size();
                View view;
                // j steps over the row indices while i counts items; i rises by one per pass, so
                // item i always lands at row 2i.
                for(int i=0,j=0;j<m;j+=2)
                {
                    if(i < n)
                    {
                        bindFeatureItem((ViewGroup) (view = holder.arrowContent.getChildAt(j)), list.get(i));
                        view.setVisibility(View.VISIBLE);

                        // The divider at j + 1 always exists here, because j + 1 is at most 2n -
                        // 1, which is below the child count.
                        if(i + 1 < n)
                        {
                            holder.arrowContent.getChildAt(j + 1).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.arrowContent.getChildAt(j + 1).setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        holder.arrowContent.getChildAt(j).setVisibility(View.GONE);

                        // With an odd child count, the last pass reaches a row that has no divider
                        // after it, so this check prevents reading past the end.
                        if(j + 1 < m)
                        {
                            holder.arrowContent.getChildAt(j + 1).setVisibility(View.GONE);
                        }
                    }

                    i ++;
                }
            }
            else
            {
                // With 2n children or fewer, some rows may be missing. For example, with 0
                // children and 2 items, the pass for item 0 appends row 0 and divider 1, and the
                // pass for item 1 appends row 2 and divider 3, hiding divider 3.
                int n = list.size(), m = holder.arrowContent.getChildCount();
                View view;

                for(int j=0;j<n;j++)
                {
                    // A reused row may have been hidden by an earlier call with fewer items, so it
                    // is made visible again; a newly created row is already visible.
                    if(j + j < m)
                    {
                        bindFeatureItem((ViewGroup) (view = holder.arrowContent.getChildAt(j + j)), list.get(j));
                        view.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        view = createFeatureRow();
                        holder.arrowContent.addView(view);
                        bindFeatureItem((ViewGroup) view, list.get(j));
                    }

                    // The divider after the last item is hidden, whether it was reused or just
                    // appended.
                    if(j + j + 1 < m)
                    {
                        if(j + 1 >= n)
                        {
                            holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Appending keeps the child count in step, so the appended divider lands
                        // at index j + j + 1, which the next line reads.
                        holder.arrowContent.addView(createDividerLine(), lineLayoutParams);

                        if(j + 1 >= n)
                        {
                            holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.GONE);
                        }
                    }
                }
            }

            holder.arrowContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the follow state of the estate node. A follow is sent at once, while an unfollow first
     * needs the user to confirm a dialog. On success the node's flag and count are updated in
     * place, so a later redraw of the same node shows the new values.
     */
    private void toggleFollow(MyHolder holder, final DataNode data)
    {
        // The target state is fixed before the request is sent, so the callback applies the state
        // that was asked for rather than reading the node again.
        final boolean toFocus = !data.isChecked("IsConcern");
        CompletionCallback callback = new CompletionCallback() {
            
            @Override
            public void completed(Result result)
            {
                if(result.isSuccess())
                {
                    data.putValue("IsConcern", toFocus ? "1" : "0");
                    // A missing or non-numeric count is taken as 0, so the first follow stores
                    // "1". Unfollowing from "0" would store "-1".
                    data.putValue("FocusCount", (NumberUtils.parseIntOrZero(data.getRawValue("FocusCount")) + (toFocus ? 1 : -1)) + "");
                    
                    DialogUtils.showToast(context, result.getMessage());
                    holder.focusCountText.setText(data.getRawValue("FocusCount"));
                    holder.focusView.setImageResource(data.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);
                }
                else
                {
                    result.show(context);
                }
            }
        };

        // The same callback serves both paths; only the unfollow path is guarded by the
        // confirmation dialog, whose cancel button is given no listener.
        if(toFocus)
        {
            FollowHelper.followOrUnfollow(getFragment(), toFocus, data.getRawValue("EstateID"), data.getRawValue("EstateName"), callback);
        }
        else
        {
            DialogUtils.showConfirm(context, "是否取消关注？", new ClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    FollowHelper.followOrUnfollow(getFragment(), toFocus, data.getRawValue("EstateID"), data.getRawValue("EstateName"), callback);
                }
            }, null);
        }
    }

    /**
     * Builds the TagBinder only once, from the first result's "FeatureColor" children; later
     * results reuse that binder and their colors are ignored.
     */
    public void handleResult(DataNode result)
    {
        if(tagBinder == null)
        {
            tagBinder = new TagBinder(result.getChildren("FeatureColor"));
            tagBinder.setTextSize(8);
            tagBinder.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            tagBinder.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }
    }

    /**
     * Both views are created only when their field is null, so a repeated call does not add a
     * second title bar or footer.
     */
    public void initViews()
    {
        if(titleView == null)
        {
            titleView = addTitlebar(0, dataRecord.getRawValue("MsgTitle"), true);
        }

        if(footView == null)
        {
            footView = getLayoutInflater().inflate(R.layout.ch_footer_attention_info, null);
            // The footer is added to layoutRoot with match-parent params; showDetail makes it
            // visible once data is bound.
            footView.setVisibility(View.INVISIBLE);
            layoutRoot.addView(footView, ScreenUtils.createMatchParentLayoutParams());
        }
    }

    @Override
    public void onActivityCreated(int layoutID, Bundle savedInstanceState)
    {
        super.onActivityCreated(layoutID, savedInstanceState);
        // The relation data comes from the bundle backup, so the "_Data" record set up by
        // newInstance is reached here before any view work.
        relationData = getRelationData(bundle.getBackup());
        dataRecord = relationData.getChild("_Data");
        // Copies the message's IDs under the names that other methods read: "EstateID" is used
        // when following and sharing, and "IntroID" is used by loadData.
        dataRecord.putValue("EstateID", dataRecord.getRawValue("OutID"));
        dataRecord.putValue("IntroID", dataRecord.getRawValue("MsgID"));
        from = NumberUtils.parseIntOrZero(relationData.getRawValue("Type"));

        if(ifCreateView())
        {
            initViews();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.titlebar_back:
            exit();
            break;

        default:
            break;
        }
    }

    @Override
    public void onDestroy()
    {
        removeTask(task);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();

        // A non-null extra means showDetail has already run once, so the cached detail is redrawn
        // instead of being requested again.
        if(bundle.getExtra() == null)
        {
            loadData();
        }
        else
        {
            showDetail(bundle.getExtra());
        }

        // Reads the result left in the bundle data, presumably by a page opened from here. It is
        // reset to -1 so the same result is handled only once, and a response of "21" triggers a
        // fresh load.
        final DataNode relation = getRelationData(bundle.getData());
        if(isResultSuccess(relation))
        {
            setResultSuccess(relation, -1);

            if(compareResultResponse(relation, "21"))
            {
                loadData();
            }
        }
    }

    /**
     * Shared by the item and its buttons, each of which carries the MyHolder as its tag. The view
     * is matched against the holder's fields; the tag strip and the item itself match none of them
     * and open the estate detail.
     */
    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            MyHolder holder = (MyHolder) v.getTag();
            DataNode object = holder.data;

            if(v == holder.layoutAddress)
            {
                to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(getFragment(), object));
            }
            else if(v == holder.referralButton)
            {
                to(AddReferralFragment.class, AddReferralFragment.createReferralRelation(getFragment(), object));
            }
            else if(v == holder.focusButton)
            {
                toggleFollow(holder, object);
            }
            else if(v == holder.browseButton)
            {
                to(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(getFragment(), object));
            }
            else if(v == holder.shareButton)
            {
                // Shares the estate name, its page URL from CH_EstateInfoFragment, the thumbnail
                // URL and the selling point.
                final DataNode data = ShareUtils.buildShareData(object.getRawValue("EstateName"), CH_EstateInfoFragment.getEstateUrl(context, object.getRawValue("EstateID")), getDownloadUrlForEstateThumb(object.getRawValue("Default_Img")), object.getRawValue("SellingPoint"));
                ShareUtils.share(getMyBaseAct(), data);
            }
            else
            {
                to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(getFragment(), object.getRawValue("EstateID"), object));
            }
        }
    };

    /**
     * Holds one item's views and the estate node they show, so the listener and toggleFollow can
     * find both from a clicked view's tag.
     */
    private class MyHolder
    {
        /** 位置 **/
        private View layoutAddress;
        /** 标题 **/
        private TextView title;
        /** 价格 **/
        private TextView price, unit;
        /** 标签 **/
        private LinearLayout tabs;
        /** 描述 **/
        private TextView desc;
        /** 特色 **/
        private TextView special;
        /** 图片 **/
        private ImageView header;
        /** 按钮 **/
        private LinearLayout referralButton, focusButton, browseButton, shareButton;
        /** 文本 **/
        private TextView referralCountText, focusCountText, browseCountText, shareCountText;
        /** 关注图标 **/
        private ImageView focusView;
        /** 额外的行 **/
        private LinearLayout arrowContent;
        /** 数据 **/
        private DataNode data;
    }

    /**
     * Binds one estate node to the item view and returns the same view. tagBinder must already
     * exist, which showDetail ensures by calling handleResult first.
     */
    public View refreshItemView(View item, DataNode data)
    {
        MyHolder holder = new MyHolder();
        item.setTag(holder);

        holder.header = (ImageView) item.findViewById(R.id.inner_header);
        holder.unit = (TextView) item.findViewById(R.id.inner_unit);
        holder.title = (TextView) item.findViewById(R.id.inner_title);
        holder.price = (TextView) item.findViewById(R.id.inner_price);
        holder.tabs = (LinearLayout) item.findViewById(R.id.inner_tabs);
        holder.desc = (TextView) item.findViewById(R.id.inner_desc);
        holder.special = (TextView) item.findViewById(R.id.inner_special);
        holder.arrowContent = (LinearLayout) item.findViewById(R.id.inner_arrow_content);
        holder.layoutAddress = item.findViewById(R.id.layout_address);

        holder.referralButton = (LinearLayout) item.findViewById(R.id.inner_btn);
        holder.focusButton = (LinearLayout) item.findViewById(R.id.inner_btn_2);
        holder.browseButton = (LinearLayout) item.findViewById(R.id.inner_btn_3);
        holder.shareButton = (LinearLayout) item.findViewById(R.id.inner_btn_4);
        // Each button layout must hold its icon at child 0 and its count text at child 1.
        holder.referralCountText = (TextView) holder.referralButton.getChildAt(1);
        holder.focusCountText = (TextView) holder.focusButton.getChildAt(1);
        holder.browseCountText = (TextView) holder.browseButton.getChildAt(1);
        holder.shareCountText = (TextView) holder.shareButton.getChildAt(1);

        holder.focusView = (ImageView) holder.focusButton.getChildAt(0);

        holder.tabs.setOnClickListener(itemClickListener);
        holder.tabs.setTag(holder);
        holder.layoutAddress.setOnClickListener(itemClickListener);
        holder.layoutAddress.setTag(holder);
        holder.referralButton.setOnClickListener(itemClickListener);
        holder.referralButton.setTag(holder);
        holder.focusButton.setOnClickListener(itemClickListener);
        holder.focusButton.setTag(holder);
        holder.browseButton.setOnClickListener(itemClickListener);
        holder.browseButton.setTag(holder);
        holder.shareButton.setOnClickListener(itemClickListener);
        holder.shareButton.setTag(holder);

        holder.shareCountText.setVisibility(View.GONE);

        // The hint "0" appears whenever the count text is empty, so a missing count reads as 0
        // without changing the data.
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
        item.setOnClickListener(itemClickListener);

        holder.data = data;
        holder.title.setText(data.getRawValue("EstateName"));
        holder.price.setText(data.getRawValue("APrice"));
        holder.desc.setText(data.getRawValue("Address"));
        holder.special.setText(data.getRawValue("IntroPoint"));
        holder.special.setTextColor(ColorPalette.ORANGE);

        // The unit is shown only for a whole-number price: "350" gets its unit, while a text price
        // gets a blank unit.
        if(NumberUtils.isInteger(data.getRawValue("APrice")))
        {
            holder.unit.setText(data.getRawValue("APriceUnits"));
        }
        else
        {
            holder.unit.setText("");
        }

        holder.referralCountText.setText(data.getRawValue("ReferralCount"));
        holder.focusCountText.setText(data.getRawValue("FocusCount"));
        holder.browseCountText.setText(data.getRawValue("BrowseCount"));
        holder.focusView.setImageResource(data.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);
        tagBinder.bindTags(holder.tabs, data.getRawValue("Tag_Info"));

        setArrowContent(holder, data);

        mImageLoader.displayImage(getDownloadUrlForEstateThumb(data.getRawValue("ImageID")), holder.header, true);

        // The image size is passed to the loader only once the header has been laid out; before
        // layout the width is 0 and the loader's current size is kept.
        if(holder.header.getWidth() > 0)
        {
            mImageLoader.setImageSize(holder.header.getWidth(), holder.header.getHeight());
        }

        return item;
    }
}
