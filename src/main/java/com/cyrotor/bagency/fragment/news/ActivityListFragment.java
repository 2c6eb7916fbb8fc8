/*
 * A paged list screen. requestData fetches one page of referral dynamics through the web api
 * client. createViewHolder inflates a row layout, and bindViewHolder fills it with title, estate
 * name, date and a thumbnail; a row click opens EstateInfoFragment for that row's EstateID. The
 * first load starts when the enter animation ends, not at creation.
 */
package com.cyrotor.bagency.fragment.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;

import java.util.HashMap;

/**
 * 推荐动态 (referral dynamics): the paged list of RefEstateList/GetEstRefDynamicList, opened from
 * the "RefDynamic" news row of the estate home; a row opens its estate.
 */
public class ActivityListFragment extends BaseListFragment {

    /**
     * Builds the arguments for opening this screen from another fragment; the only value it
     * carries is the title shown in the title bar.
     */
    public static FragmentArgs newInstance(BaseFragment from, String title) {
        HashMap<String, Object> to = new HashMap<>();
        to.put("title", title);
        return newInstanceData(from, 1001, to);
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    public void onActivityCreated(int transition, HashMap<String, Object> to) {
        super.onActivityCreated(transition, to);
        // The title is read from the map that newInstance filled, so arguments built any other way
        // leave the title null.
        if (ifCreateView()) {
            setTitle((String) to.get("title"));
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits for the animation to finish and is skipped when a response is already
        // held, so a screen that has data is not fetched again.
        if (!hasResponse())
            reload();
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int page, boolean isRefresh) {
        // SearchFieldHelper turns the page number into the paging parameters of the request.
        return App.bagencyManager.getRefDynamicList(task, SearchFieldHelper.pageParams(page));
    }

    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new DynamicViewHolder(inflater.inflate(R.layout.mo_estate_good_news_layout_item, null));
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int position, DataNode item) {
        DynamicViewHolder viewHolder = (DynamicViewHolder) holder;
        viewHolder.titleView.setText(item.getRawValue("MsgTitle"));
        viewHolder.estateNameView.setText(item.getRawValue("EstateName"));
        viewHolder.timeView.setText(item.getRawValue("MsgDate"));
        // The row's DataNode is kept as the view's tag, so a click reads the item last bound to
        // that view, even after the view is recycled for another position.
        viewHolder.itemView.setTag(item);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataNode item = (DataNode) v.getTag();
                toFragment(EstateInfoFragment.class, EstateInfoFragment.buildEstateData(getFragment(), item.getRawValue("EstateID")));
            }
        });
        // The thumbnail url is built from the login reply's ShowImageUrl and the row's ImageID at
        // 300 by 200, and the loader is given the same size.
        loadImageWithPicasso(viewHolder.headerImage, getDownloadUrlForThumb(App.loginInfo.getRawValue("ShowImageUrl"),
                item.getRawValue("ImageID"), 300, 200, false), 300, 200, 0, R.drawable.ch__bg_pic, null);
    }

    class DynamicViewHolder extends com.jcodecraeer.xrecyclerview.c {
        ImageView headerImage;
        TextView titleView;
        TextView timeView;
        TextView estateNameView;

        DynamicViewHolder(View itemView) {
            super(itemView);
            headerImage = (ImageView) itemView.findViewById(R.id.inner_header);
            titleView = (TextView) itemView.findViewById(R.id.inner_title);
            timeView = (TextView) itemView.findViewById(R.id.inner_time);
            estateNameView = (TextView) itemView.findViewById(R.id.inner_estate_name);
        }
    }
}
