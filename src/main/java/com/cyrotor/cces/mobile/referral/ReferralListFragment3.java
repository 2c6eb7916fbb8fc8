/*
 * Shows a paged, pull-enabled list of referral records for the current estate and opens
 * ReferralFormFragment for them. fetchPage queries one page filtered by App.estateID, and
 * onEnterAnimationEnd reloads only when no cached data exists. Tapping a row opens the form with
 * type "3" (edit), and the title button opens it with an empty DataNode and type "2" (publish).
 * Each row's image opens a menu offering edit or delete; a delete is confirmed first and runs
 * deleteReferral, which reloads the list on success.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

/**
 * Lists the estate's referrals and routes every edit, publish and delete action to the form screen
 * or the delete request.
 */
public class ReferralListFragment3 extends PagedListFragment
{

    /**
     * Rebuilt with no rows in resetData; the paging base class fills it.
     */
    private ReferralListAdapter adapter;
    private SafeTask asyncTask;

    /**
     * Sends only the item's IntroID. An isOk result shows the message and reloads the list,
     * success without isOk shows the message in an alert, and any other result uses its own
     * display.
     */
    private void deleteReferral(final DataNode item)
    {
        asyncTask = new SafeTask(context)
        {
            @Override
            public Result doInBackground(XmlBuilder... builders)
            {
                DataNode dataNode = new DataNode();
                dataNode.putValue("IntroID", item.getRawValue("IntroID"));
                return App.sessionManager.deleteEstateIntroInfos(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result)
            {
                if (result.isOk())
                {
                    showToast(result.getMessage());
                    reload();
                } else
                {
                    if (result.isSuccess())
                    {
                        DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                    } else
                    {
                        result.show(context);
                    }
                }
            }
        };
        asyncTask.setProgressDialog("正在保存中...");
        asyncTask.execute(new XmlBuilder());
    }

    /**
     * Sets up the title bar and an empty adapter, then turns on pull refresh.
     */
    private void resetData()
    {
        setTitle("转介维护");
        setTitleLeftBtn("返回");
        setTitleRightBtn("发布");
        adapter = new ReferralListAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    /**
     * Each page is requested with its index and an equality filter on the current App.estateID,
     * serialized to JSON.
     */
    @Override
    protected Result fetchPage(int pageIndex, boolean reload)
    {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setPageIndex(pageIndex);
        queryBuilder.addEquals("EstateID", App.estateID);
        String json = queryBuilder.toJson();
        return App.sessionManager.getEstateIntroInfos(json, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int category, Bundle savedInstanceState)
    {
        super.onActivityCreated(category, savedInstanceState);
        // Views are configured only when ifCreateView() reports the view was just created.
        if (ifCreateView())
        {
            resetData();
        }
        if (!restoreFromCache())
        {
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                // Opens the form with an empty record and type "2", which the form treats as
                // publish mode.
                toDetailFragment(ReferralFormFragment.class, new DataNode(), "2");
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.home_customer_referral, null);
        return view;
    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        // Skips the network load when the base class already holds cached rows.
        if (!hasCachedData())
        {
            reload();
        }
    }

    private static class ReferralListAdapter extends RecordAdapter
    {

        /**
         * Gives the row listeners access to the fragment's menu, navigation and deleteReferral.
         */
        private ReferralListFragment3 owner;

        public ReferralListAdapter(ReferralListFragment3 owner, Context context, List<DataNode> rows)
        {
            super(context, rows);
            this.owner = owner;
        }

        /**
         * Recycles row views through a ViewHolder. The holder is tagged on both the row and its
         * image, so each click listener can find the row's position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_estate_intro_infos__item, null);

                viewHolder.title = (TextView) convertView.findViewById(R.id.inner_title);
                viewHolder.text = (TextView) convertView.findViewById(R.id.inner_text);
                viewHolder.modDate = (TextView) convertView.findViewById(R.id.inner_text_2);
                viewHolder.validity = (TextView) convertView.findViewById(R.id.inner_text_4);
                viewHolder.avgPrice = (TextView) convertView.findViewById(R.id.inner_text_5);
                viewHolder.totalPrice = (TextView) convertView.findViewById(R.id.inner_text_6);
                viewHolder.roomTypes = (TextView) convertView.findViewById(R.id.inner_text_7);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.inner_img_2);
                convertView.setTag(viewHolder);
                viewHolder.image.setTag(viewHolder);
                viewHolder.image.setOnClickListener(imageClickListener);
                convertView.setOnClickListener(itemClickListener);
            } else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final DataNode item = rows.get(position);
            // Set on every bind, because a recycled view keeps its listeners but now shows a
            // different row.
            viewHolder.position = position;
            viewHolder.title.setText(item.getRawValue("IntroPointText"));
            viewHolder.modDate.setText(item.getRawValue("ModDates"));
            viewHolder.validity.setText(formatValidity(item.getRawValue("BeginDate"), item.getRawValue("EndDate")));
            viewHolder.avgPrice.setText("均价：" + item.getRawValue("AvePrice"));
            viewHolder.totalPrice.setText("总价：" + item.getRawValue("TotalPrice"));
            // Total price text is filled but the view is always hidden.
            viewHolder.totalPrice.setVisibility(View.GONE);
            viewHolder.roomTypes.setText(item.getRawValue("RoomTypes"));
            showImage(viewHolder, item, false);
            // Highlights the row if it is the one last marked by a click.
            setRowBackground(convertView, position, isSelectedRow(item));
            return convertView;
        }

        /**
         * With begin B and end E this gives "B 至 E"; an empty begin gives "E之前", an empty end
         * gives "B之后", and both empty give "长期有效".
         */
        private String formatValidity(String beginDate, String endDate)
        {
            if (TextUtils.isEmpty(beginDate))
            {
                return TextUtils.isEmpty(endDate) ? "长期有效" : endDate + "之前";
            }
            return TextUtils.isEmpty(endDate) ? beginDate + "之后" : beginDate + " 至 " + endDate;
        }

        private void showImage(ViewHolder viewHolder, final DataNode item, boolean sync)
        {
            viewHolder.image.setVisibility(View.VISIBLE);
        }

        /**
         * Marks the row selected and opens a two-item menu: which 0 opens the form in edit mode,
         * and any other value asks to confirm before deleteReferral runs.
         */
        private View.OnClickListener imageClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ViewHolder holder = (ViewHolder) v.getTag();

                final DataNode item = rows.get(holder.position);
                setSelectedRow(item);
                owner.showPullUpMenu(item, new ActionItem[]{ActionItem.createItem(context, 21, 0),
                        ActionItem.createItem(context, 22, 1)}, new ActionItem.IndexListener()
                {
                    @Override
                    public void onSelected(int which)
                    {
                        if (which == 0)
                        {
                            owner.toDetailFragment(ReferralFormFragment.class, item, "3");
                        } else
                        {
                            DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which2)
                                {
                                    owner.deleteReferral(item);
                                }
                            }, null);
                        }
                    }
                });

            }
        };

        /**
         * A tap on the row body skips the menu and opens the form in edit mode.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ViewHolder holder = (ViewHolder) v.getTag();

                DataNode item = rows.get(holder.position);
                setSelectedRow(item);
                owner.toDetailFragment(ReferralFormFragment.class, item, "3");
            }
        };

        private class ViewHolder
        {
            /**
             * Row index set on each bind; the click listeners read it to find the record.
             */
            int position;
            TextView title;
            TextView text; // 暂未使用
            TextView modDate;
            TextView validity;
            TextView avgPrice;
            TextView totalPrice;
            TextView roomTypes;
            ImageView image;
        }
    }
}
