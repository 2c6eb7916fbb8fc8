/*
 * Shows a paged list of estate activity messages and opens a tapped item's activity page in a
 * web-view fragment with share data. requestPage builds the query for each page, and the base
 * paged-list class passes items through createView and bindView. createView stores a holder as the
 * row's tag, and bindView records the row's position, which the shared click listener uses to
 * fetch the item from the adapter. The first page loads after the enter animation only when
 * nothing is cached. A tag binder is built once from the first loaded page's FeatureColor nodes.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowUrlFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

public class HotActivityFragment extends PagedListFragment {
    private View titlebar;
    private TagBinder tagBinder;

    private DataNode data;
    private DataNode relationData;

    /**
     * Divider left margins: index 0 indents rows between items by dp_14, and index 1 (zero) is
     * used for the last row.
     */
    private int[] margins = {ScreenUtils.getDimensionSize(R.dimen.dp_14), 0};

    /**
     * Wraps data under "_Data" in a new relation node linked to the caller's data;
     * onActivityCreated reads the same key back.
     */
    public static DataHolder createArguments(BaseFragment fromFragment,
                                             DataNode data) {
        DataHolder holder = new DataHolder();

        DataNode dataNode = new DataNode();
        dataNode.putChild("_Data", data);

        setRelationData(fromFragment.getMyData(), holder, dataNode);

        return holder;
    }

    @Override
    public View createView(Context context, int position, LayoutInflater inflater,
                           DataNode item) {
        // Each row gets its own holder stored as the view's tag; bindView and itemClickListener
        // both cast the tag back, so it must stay an ActivityHolder.
        View result = getLayoutInflater().inflate(R.layout.ch__item__estate_activity, null);
        ActivityHolder holder = new ActivityHolder();
        holder.titleView = (TextView) result.findViewById(R.id.inner_title);
        holder.contentView = (TextView) result.findViewById(R.id.inner_content);
        holder.divider = result.findViewById(R.id.inner_line);
        holder.timeView = (TextView) result.findViewById(R.id.inner_time);

        // One listener serves every row and finds its item through the tag, not through a per-row
        // closure.
        result.setOnClickListener(itemClickListener);
        result.setTag(holder);
        return result;
    }

    @Override
    public View bindView(Context context, int position, View view, DataNode item) {
        ActivityHolder holder = (ActivityHolder) view.getTag();
        // Stored on every bind because a reused view can show a different row; the click listener
        // reads this position.
        holder.position = position;

        holder.titleView.setText(item.getRawValue("MsgTitle"));
        holder.timeView.setText(item.getRawValue("MsgDate"));
        holder.contentView.setText(item.getRawValue("EstateName"));

        // The last row's divider spans the full width and the others are indented; with 10 items,
        // position 9 gets margins[1] = 0 and positions 0 to 8 get the dp_14 inset.
        if (position + 1 == adapter.getCount()) {
            ((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = margins[1];
        } else {
            ((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = margins[0];
        }

        // Setting the same params object again makes the view lay out with the changed margin.
        holder.divider.setLayoutParams(holder.divider.getLayoutParams());
        holder.divider.setVisibility(View.VISIBLE);
        return view;
    }

    private static class ActivityHolder {
        int position;

        TextView titleView;
        TextView contentView;
        TextView timeView;
        View divider;

    }

    /**
     * Builds the page address as ShowHotActivityUrl + "?HotActivity=" + MsgID, so base U with
     * MsgID 42 gives U?HotActivity=42. It converts the image to a 150 by 150 download URL and uses
     * EstateName and MsgTitle as the share title and text. It then opens CH_ShowUrlFragment with
     * that address and the share data.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityHolder holder = (ActivityHolder) v.getTag();
            final DataNode data = adapter.getItemAt(holder.position);

            String url = data.getRawValue("ShowHotActivityUrl") + "?HotActivity=" + data.getRawValue("MsgID");
            String image = data.getRawValue("HotActivityImage");
            image = getDownloadUrl(image, 150, 150, false);

            String title = data.getRawValue("EstateName");
            String text = data.getRawValue("MsgTitle");

            DataNode shareData = ShareUtils.buildShareData(title, url, image, text);
            to(CH_ShowUrlFragment.class, CH_ShowUrlFragment
                    .newInstance(getFragment(), url, shareData));
        }
    };

    @Override
    protected Result requestPage(SafeTask task,
                                 int pageIndex, boolean reload) {
        // Starts from createPullDownMenu's builder, adds the page index, the company path and
        // query type EstateActivity, and sends the builder's JSON to the mobile message-list API.
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(pageIndex);
        builder.addEqual("CompanyPath", App.companyPath);
        builder.addExtraCondition("QueryType", "EstateActivity");
        return App.sessionManager.getMobileApi().getMobileMsgList(builder.toJson());
    }

    @Override
    public void onPageLoaded(Result result) {
        // Built only from the first loaded page's FeatureColor nodes; later pages reuse it. It is
        // set up before the result is handed to the base class.
        if (tagBinder == null) {
            tagBinder = new TagBinder(result.getData()
                    .getChildren("FeatureColor"));
            tagBinder.setTextSize(8);
            tagBinder.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            tagBinder.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }
        super.onPageLoaded(result);
    }

    @Override
    public void initViews() {
        // The title bar is added once, before the base class builds the list.
        if (titlebar == null)
            titlebar = addTitlebar(0, "楼盘活动", true);
        super.initViews();
        // The list's own dividers are turned off because each row draws its own divider view,
        // whose margin bindView adjusts.
        listView.setDividerHeight(0);
        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        relationData = getRelationData(bundle.getBackup());
        data = relationData.getChild("_Data");

        restoreState();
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

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // When pages are already cached, nothing is requested, so returning to this screen keeps
        // the loaded list.
        if (!hasCachedData()) {
            loadInitialPage();
        }
    }

    @Override
    public String getEmptyText() {
        return "没有找到楼盘活动";
    }
}
