/*
 * Shows a paged, searchable list of estate records awaiting audit, and lets the user approve one
 * or open a return form for it. Pages come from getEstateCheckList through fetchPage, while
 * loadFirstPage fetches the single record matching a given EstateID. The nested adapter draws the
 * rows. Tapping a row opens a web detail view. Tapping a row's image opens a pull-up menu built
 * from the record's CanOperType permissions: approve goes through a confirm dialog to
 * approveEstate, and return opens EstateReturnFragment.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import app.draneren.ActionItem;

public class EstateCheckFragment extends SearchListFragment
{
    private EstateCheckAdapter adapter;
    /**
     * Holds the most recent approval task and is replaced on each approval.
     */
    private SafeTask auditTask;

    /**
     * Sends an approval for the item's EstateID to checkEstateInfo. On success it shows the server
     * message as a toast and reloads the selected item; on failure the result shows itself. It is
     * reached only through the confirm dialog in the adapter's audit menu.
     */
    private void approveEstate(final DataNode item)
    {
        auditTask = new SafeTask(context)
        {
            public Result executeRequest(XmlBuilder... params)
            {
                DataNode data = new DataNode();
                data.putValue("EstateID", item.getRawValue("EstateID"));
                // OperType "1" marks approval, with an empty ReturnReason. EstateReturnFragment
                // sends "2" and a reason through the same checkEstateInfo call.
                data.putValue("OperType", "1");
                data.putValue("ReturnReason", "");
                return App.sessionManager.checkEstateInfo(data.toJsonString(), App.buildUserParams());
            }

            public void onResult(Result result)
            {
                if (result.isSuccess())
                {
                    DialogUtils.showToast(context, result.getMessage());
                    EstateCheckFragment.this.loadSelectedItem();
                }
                else
                {
                    result.show(context);
                }
            }

            // Bridges the task callbacks to the executeRequest/onResult pair above.
            @Override
            public Result doInBackground(XmlBuilder... params)
            {
                return executeRequest(params);
            }

            @Override
            public void onPostExecute(Result result)
            {
                onResult(result);
            }
        };

        auditTask.setProgressDialog("正在审核中...");
        // The params array is empty because executeRequest builds its payload from the captured
        // item instead.
        auditTask.execute(new XmlBuilder[0]);
    }

    /**
     * Rebuilds the list with a fresh adapter whose item list starts as null, then enables pull
     * gestures.
     */
    private void resetList()
    {
        setTitle("项目立项审核");
        setTitleLeftBtn("返回");
        adapter = new EstateCheckAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    /**
     * Reuses the current search query and changes only the page index, so every page is fetched
     * with the same filters.
     */
    @Override
    protected Result fetchPage(int pageIndex, boolean isReload)
    {
        Helpers.QueryBuilder qb = buildQueryParams();
        qb.setPageIndex(pageIndex);
        String json = qb.toJson();
        return App.sessionManager.getEstateCheckList(json, App.buildUserParams());
    }

    /**
     * Fetches page 1 restricted to the EstateID of params[0], so callers must pass at least one
     * node.
     */
    @Override
    protected Result loadFirstPage(DataNode... params)
    {
        Helpers.QueryBuilder qb = buildQueryParams();
        qb.setPageIndex(1);
        qb.addEquals("EstateID", params[0].getRawValue("EstateID"));
        String json = qb.toJson();
        return App.sessionManager.getEstateCheckList(json, App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int flag, Bundle bundle)
    {
        // Writes _CurType "3" into the backup bundle before the base setup runs.
        // EstateReturnFragment reads a _CurType value and pops an extra level only when it is 2.
        this.bundle.getBackup().putValue("_CurType", "3");
        super.onActivityCreated(flag, bundle);
        // The list is rebuilt only when the view was freshly created; a reused view keeps its
        // adapter.
        if (ifCreateView())
        {
            resetList();
        }

        // The default search tab is set only when no earlier search state could be restored.
        if (!restoreSearchState())
        {
            this.setSearchTab("EstateCheck", "Mobile_EstateCheck");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.titlebar_btn_left:
                back();
                break;

            // The other title-bar button is absorbed here and not passed to the base class.
            case R.id.titlebar_btn_other:
                break;

            default:
                super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle data)
    {
        return inflater.inflate(R.layout.main_customer_public, null);
    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        // The first server search waits until the enter animation ends, and is skipped when a
        // search item already exists.
        if (!hasSearchItem())
        {
            searchFromServer();
        }
    }

    /**
     * Binds estate rows and handles their two click targets. Both shared listeners find their
     * record through the ViewHolder tag and its stored position.
     */
    private static class EstateCheckAdapter extends SearchListFragment.SearchListAdapter
    {
        private class ViewHolder
        {
            /**
             * Rewritten on every bind because rows are recycled; listeners read it at click time
             * to look up the item.
             */
            int position;
            TextView titleText;
            TextView deptText;
            TextView typeText;
            TextView timeText;
            ImageView thumbImage;
        }

        private EstateCheckFragment fragment;

        private View.OnClickListener detailClickListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                EstateCheckAdapter.ViewHolder holder = (EstateCheckAdapter.ViewHolder) view.getTag();
                DataNode item = items.get(holder.position);
                setSelected(item);
                fragment.toDetailFragment(WebViewFragment.class, item);
            }
        };

        /**
         * Builds the menu from CanOperType, which is matched as a comma-wrapped list. For example,
         * ",EstateAudit,EstateReturn," yields both actions, while "EstateAudit" without
         * surrounding commas yields none.
         */
        private View.OnClickListener auditClickListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                EstateCheckAdapter.ViewHolder holder = (EstateCheckAdapter.ViewHolder) view.getTag();
                final DataNode item = items.get(holder.position);
                setSelected(item);
                List<ActionItem> actions = new ArrayList<>();
                String perms = item.getRawValue("CanOperType");
                if (perms.indexOf(",EstateAudit,") >= 0)
                {
                    // The third argument, 1 here and 2 for return, is the index that onSelected
                    // compares against below.
                    actions.add(ActionItem.createItem(context, 25, 1));
                }
                if (perms.indexOf(",EstateReturn,") >= 0)
                {
                    actions.add(ActionItem.createItem(context, 32, 2));
                }
                fragment.showPullUpMenu(item, actions, new ActionItem.IndexListener()
                {
                    @Override
                    public void onSelected(int index)
                    {
                        if (index == 1)
                        {
                            DialogUtils.showConfirm(context, "是否确认审核？", new DialogUtils.ClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    fragment.approveEstate(item);
                                }
                            }, null);
                        }
                        else if (index == 2)
                        {
                            // Opens the return form for this item, passing "1" as an extra
                            // argument.
                            fragment.toDetailFragment(EstateReturnFragment.class, item, "1");
                        }
                    }
                });
            }
        };

        public EstateCheckAdapter(EstateCheckFragment fragment, Context context, List<DataNode> items)
        {
            super(context, items);
            this.fragment = fragment;
        }

        /**
         * A null list is replaced with an empty one, so getView and the listeners' items.get calls
         * have a list to read.
         */
        @Override
        public void setItems(List<DataNode> items)
        {
            if (items == null)
            {
                items = new ArrayList<>();
            }
            super.setItems(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            EstateCheckAdapter.ViewHolder holder;
            // A new row is inflated and its listeners are attached once. Recycled rows keep their
            // listeners and only rebind data below.
            if (convertView == null)
            {
                holder = new EstateCheckAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.estate_check_list, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.inner_title);
                holder.deptText = (TextView) convertView.findViewById(R.id.inner_text2);
                holder.typeText = (TextView) convertView.findViewById(R.id.inner_text3);
                holder.timeText = (TextView) convertView.findViewById(R.id.inner_time);
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.inner_img_2);
                convertView.setTag(holder);
                // The image carries the same holder as the row, so auditClickListener can read the
                // position from the image itself.
                holder.thumbImage.setTag(holder);
                holder.thumbImage.setOnClickListener(auditClickListener);
                holder.thumbImage.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(detailClickListener);
            }
            else
            {
                holder = (EstateCheckAdapter.ViewHolder) convertView.getTag();
            }

            DataNode item = this.items.get(position);
            holder.position = position;
            holder.titleText.setText(item.getRawValue("EstateName"));
            // Department and input employee are joined by a full-width space.
            holder.deptText.setText(item.getRawValue("DeptFullName") + "　" + item.getRawValue("InputEmpName"));
            holder.typeText.setText(item.getRawValue("AuditTypeText"));
            holder.timeText.setText(item.getRawValue("RegDate"));
            // The audit image is hidden when no operation is allowed. It is explicitly made
            // visible otherwise, because a recycled row may still be GONE from an earlier item.
            if (item.isEmpty("CanOperType"))
            {
                holder.thumbImage.setVisibility(View.GONE);
            }
            else
            {
                holder.thumbImage.setVisibility(View.VISIBLE);
            }

            // The row background reflects whether this item is the selected one.
            setRowBackground(convertView, position, isSelected(item));
            return convertView;
        }
    }
}
