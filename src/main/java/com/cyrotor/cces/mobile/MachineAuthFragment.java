/*
 * Lists machine authorization records page by page from the server, filtered by the app's company
 * path, and lets the user switch each machine's access. Tapping a row's status image on an open
 * machine asks for confirmation, then posts a disable request and reloads the list. On a closed
 * machine it opens MachineEditFragment with that record. Machine type options arrive with each
 * page and are kept in a static list, which MachineEditFragment reads when it is constructed. That
 * list is cleared on back.
 */
package com.cyrotor.cces.mobile;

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
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

/**
 * 授权
 **/

public class MachineAuthFragment extends SearchListFragment {
    private MachineAdapter adapter;
    private SafeTask saveTask;
    /**
     * Static so the edit fragment can read it without a reference to this instance; set by
     * onPageLoaded and nulled by back().
     */
    private static List<DataNode> machineTypes;

    public final static List<DataNode> getMachineTypes() {
        return machineTypes;
    }

    private static class MachineAdapter extends SearchListAdapter {
        public MachineAdapter(MachineAuthFragment fragment, Context context, List<DataNode> dataList) {
            super(context, dataList);
            // Kept so the row click handler can reach the fragment's private disable and edit
            // methods.
            owner = fragment;
        }

        /**
         * Only the exact string "1" counts as open; null or any other value is treated as closed.
         */
        private boolean isOpen(DataNode theData) {
            return "1".equals(theData.getRawValue("IsOpen"));
        }

        private String getMachineFullName(DataNode theData) {
            return theData.getRawValue("MachineFullName");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated and wired once per new row. The holder is tagged on both the row
            // and the status image, so the click listener can find the row's current position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_auth__item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);  //最近使用时间
                holder.empView = (TextView) convertView.findViewById(R.id.inner_text); //使用员工
                holder.fullNameView = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.remarkView = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.statusImage = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.statusImage.setTag(holder);
                holder.statusImage.setOnClickListener(switchListener);
                convertView.setTag(holder);

                // Lets long machine names wrap across lines.
                holder.fullNameView.setSingleLine(false);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataNode theData = items.get(position);
            // Refreshed on every bind because recycled views move between positions.
            holder.position = position;
            holder.titleView.setText(theData.getRawValue("LastUseTime"));
            holder.empView.setText(theData.getRawValue("EmpName"));
            holder.fullNameView.setText(getMachineFullName(theData));
            holder.remarkView.setText(theData.getRawValue("Remark"));
            // Open machines show imageIds[1] and closed ones imageIds[0].
            if (isOpen(theData)) {
                holder.statusImage.setImageResource(imageIds[1]);
            } else {
                holder.statusImage.setImageResource(imageIds[0]);
            }

            // The highlight follows the adapter's selection, which the status click also updates.
            setRowBackground(convertView, position, isSelected(theData));
            return convertView;
        }

        private int[] imageIds = {R.drawable.bg_imgbtn_dispark, R.drawable.bg_imgbtn_forbidden};
        private MachineAuthFragment owner;

        /**
         * Marks the tapped row selected, then branches on its open state: an open machine asks
         * before disabling, a closed one goes straight to the edit screen.
         */
        private View.OnClickListener switchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                final DataNode node = MachineAdapter.this.items.get(holder.position);
                setSelected(node);
                if (isOpen(node)) {
                    DialogUtils.showConfirm(context, "是否禁用？", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            owner.disableMachine(node);
                        }
                    }, null);
                } else {
                    owner.clearStartDate(node);
                }
            }
        };

        private View.OnClickListener emptyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        private class ViewHolder {
            int position;
            TextView titleView;
            TextView empView;
            TextView fullNameView;
            TextView remarkView; // 备注


            ImageView statusImage;
        }
    }

    private void clearStartDate(DataNode machine) {
        // Editing needs the type list loaded by onPageLoaded; without it the user gets a toast and
        // no navigation.
        if (machineTypes == null) {
            showToast("服务器配置有误，请与开发者联系！");
        } else {
            toFragment(MachineEditFragment.class, machine);
        }
    }


    /**
     * Sends, on a background task with a progress dialog, an update for the record's ID with
     * IsOpen "0" and blank MachineType and Remark. Success shows the server message and reloads
     * the list; failure lets the Result display itself.
     */
    private void disableMachine(final DataNode machine) {
        saveTask = new SafeTask(context) {
            public Result request(XmlBuilder... xml) {
                DataNode node = new DataNode();
                node.putValue("ID", machine.getRawValue("ID"));
                node.putValue("IsOpen", "0");
                node.putValue("MachineType", "");
                node.putValue("Remark", "");
                String json = node.toJsonString();
                return App.sessionManager.saveAuthorizationInfo(json, App.buildUserParams());
            }

            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    MachineAuthFragment.this.reloadWithDialog();
                } else {
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return request(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        saveTask.setProgressDialog("正在操作中...");
        // request builds its own payload from the machine node, so no XmlBuilder is passed.
        saveTask.execute(new XmlBuilder[0]);
    }

    private void resetList() {
        setTitle("授权管理");
        setTitleLeftBtn("返回");
        // Starts with no items; rows arrive through onPageLoaded.
        adapter = new MachineAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    protected Result fetchPage(int page, boolean isNewQuery) {
        // Starts from the current search state, then narrows it to the requested page and to
        // records whose CompanyPath is like App.companyPath.
        QueryBuilder queryBuilder = buildQueryParams();
        queryBuilder.setPageIndex(page);
        queryBuilder.addLike("CompanyPath", App.companyPath);
        String json = queryBuilder.toJson();
        return App.sessionManager.getAuthorizationInfo(json, App.buildUserParams());
    }

    @Override
    public void onPageLoaded(int page, boolean isNewQuery, SearchListAdapter adapter, Result result) {
        List<DataNode> typeList = result.getData().getChildren("MachineType");
        // A page without a type list keeps the types loaded earlier.
        if (typeList != null && typeList.size() > 0) {
            machineTypes = typeList;
        }
        super.onPageLoaded(page, isNewQuery, adapter, result);
    }

    @Override
    public void back() {
        // Clears the shared types so the edit screen cannot pick up this screen's list after
        // leaving.
        machineTypes = null;
        super.back();
    }

    @Override
    public void onActivityCreated(int viewCode, Bundle savedInstanceState) {
        super.onActivityCreated(viewCode, savedInstanceState);
        // Records "4" as the current type in the backup on every activity creation.
        bundle.putBackupString("_CurType", "4");
        if (ifCreateView())
            resetList();
        // Saved search state wins; otherwise the search flag for this screen is set.
        if (!restoreSearchState())
            setSearchFlag("AuthorizationInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The default filter IsOpen "0" is added only when no search item exists, so a user's own
        // search item survives view recreation.
        if (bundle.getBackup().getChild("MySearchItem") == null) {
            DataNode item = new DataNode();
            item.putValue("IsOpen", "0");
            bundle.putBackup("MySearchItem", item);
        }
        setResultListener(new ResultListener() {
            @Override
            public void onResult(List<DataNode> resultList) {
                // Results coming back from the search screen are applied to this list.
                MachineAuthFragment.this.applyMySearch(resultList);
            }
        });
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The right title button has no action on this screen.
            case R.id.titlebar_btn_other:

                break;
            case R.id.titlebar_btn_left:
                back();
                break;
            default:
                super.onClick(v);
                break;

        }
    }

    @Override
    public void onDestroy() {
        removeTask(saveTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // With no search item, the first load goes to the server once the enter animation ends.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }
}
