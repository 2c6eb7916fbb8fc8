/*
 * Shows a paged list of estate news items for one estate and message type, fetched from the mobile
 * message-list API, and opens the item's web page on tap. createView builds each row once and tags
 * it with a holder. bindView refreshes the texts and the row position each time a row is reused,
 * and the shared click listener reads that position back to find the item. requestPage supplies
 * the query for each page, and the first page is requested as soon as the activity is created.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowUrlFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

public class EstateDynamicListFragment extends PagedListFragment {

    /**
     * Estate whose news is listed; it is sent as an EstateID filter only when it is not empty.
     */
    private String estateId;
    /**
     * Message type for the chosen tab, taken from EstateDynamicTabFragment.queryTypes; it is sent
     * as OutMsgType only when it is not empty.
     */
    private String outMsgType;

    public EstateDynamicListFragment(String estateId, String outMsgType) {
        this.estateId = estateId;
        this.outMsgType = outMsgType;
    }

    @Override
    public View createView(Context context, int layout, LayoutInflater inflater, DataNode item) {
        // Each recycled row is built only once, and the holder kept on its tag lets bindView and
        // the click listener reach the child views without new lookups.
        View result = getLayoutInflater().inflate(R.layout.ch__item__estate_dynamic, null);
        DynamicHolder holder = new DynamicHolder();
        holder.titleView = (TextView) result.findViewById(R.id.inner_title);
        holder.timeView = (TextView) result.findViewById(R.id.inner_time);
        holder.estateView = (TextView) result.findViewById(R.id.inner_estate);
        holder.introView = (TextView) result.findViewById(R.id.inner_intro_point);

        // One listener serves every row and tells rows apart through the position kept in the
        // holder.
        result.setOnClickListener(itemClickListener);
        result.setTag(holder);
        return result;
    }

    @Override
    public View bindView(Context context, int position, View view, DataNode item) {
        DynamicHolder holder = (DynamicHolder) view.getTag();
        // The position must be rewritten on every bind, because a recycled row can now show a
        // different item and the click listener relies on this value.
        holder.position = position;

        holder.titleView.setText(item.getRawValue("MsgTitle"));
        holder.timeView.setText(item.getRawValue("MsgDate"));
        holder.estateView.setText(item.getRawValue("EstateName"));
        holder.introView.setText(item.getRawValue("IntroPoint"));
        return view;
    }

    private static class DynamicHolder {
        int position;

        TextView titleView;
        TextView timeView;
        TextView estateView;
        TextView introView;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DynamicHolder holder = (DynamicHolder) view.getTag();
            // Looks the item up in the adapter by the position stored at the last bind.
            final DataNode dataNode = adapter.getItemAt(holder.position);

            String queryType = dataNode.getRawValue("QueryType");
            if (EstateDynamicTabFragment.queryTypes[1].equals(queryType)) {
            } else if (EstateDynamicTabFragment.queryTypes[2].equals(queryType)) {
            }

            // Opens the item's ShowHotActivityUrl in a web page fragment; the share data reuses
            // the message title and the same URL, with no image.
            to(CH_ShowUrlFragment.class, CH_ShowUrlFragment
                    .newInstance(getFragment(), dataNode.getRawValue("ShowHotActivityUrl"),
                            ShareUtils.buildShareData(dataNode.getRawValue("MsgTitle"),
                                    dataNode.getRawValue("ShowHotActivityUrl"), null, "")));

        }
    };

    @Override
    protected Result requestPage(SafeTask task,
                                 int pageIndex, boolean reload) {
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(pageIndex);
        if (!CommonUtils.isEmptyString(outMsgType))
            builder.addEqual("OutMsgType", outMsgType);
        if (!CommonUtils.isEmptyString(estateId))
            builder.addEqual("EstateID", estateId);
        // CompanyPath and the EstateDynamic query type are always sent; the activity list uses the
        // same endpoint with a different QueryType.
        builder.addEqual("CompanyPath", App.companyPath);
        builder.addExtraCondition("QueryType", "EstateDynamic");
        // The builder's JSON is the request body, and the Result goes back to PagedListFragment,
        // which calls this method for each page index.
        return App.sessionManager.getMobileApi().getMobileMsgList(builder.toJson());
    }

    @Override
    public void initViews() {
        super.initViews();
        // A 12dp divider on a smoke-white background sets the rows apart as separate cards.
        listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));
        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        // Fetches page one as soon as the activity exists, with no cached-data check, so each new
        // instance starts with a fresh request.
        loadInitialPage();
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
    public String getEmptyText() {
        return "没有找到楼盘动态";
    }


}
