package com.cyrotor.cces.mobile.rongim;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.image.ImageLoader;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;
import io.rong.push.RongPushClient;

import java.util.HashMap;
import java.util.List;

/**
 * Conversation list screen. It fills rows from the session service and reloads when the IM client
 * reports that a batch of incoming messages has finished arriving.
 */
public class MyConversationListFragment extends PagedListFragment implements
        RongIMClient.OnReceiveMessageListener {

    /**
     * Set false in onStop and true in onResume. onReceived only reloads the list while this is
     * true.
     */
    private boolean resumed = true;
    /**
     * When true, the next shouldShowProgress call returns false and resets the flag, so one reload
     * runs without the progress dialog.
     */
    private boolean hideNextProgress;
    private ConversationAdapter adapter;
    private SafeTask groupTask;
    private SafeTask pendingTask;

    /**
     * Runs the quit-group request in the background and removes the row only when the server
     * reports success. Any earlier groupTask is removed first, so only one request is in flight.
     */
    private void quitGroup(final DataNode item) {
        removeTask(groupTask);
        groupTask = new SafeTask(context) {

            public Result doInBackground(XmlBuilder... params) {

                DataNode node = new DataNode();
                node.putValue("UserID", App.empID);
                node.putValue("GroupID", item.getRawValue("GroupID"));
                return App.sessionManager.removeMsgSession(node.toJsonString(), App.buildUserParams());
            }

            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // On success the row is dropped from both the row list and the UserID lookup
                    // map.
                    adapter.removeRow(item);
                } else {
                    result.show(context);
                }
            }
        };
        groupTask.setProgressDialog("正在操作中...");
        groupTask.execute(new XmlBuilder[0]);
    }

    /**
     * Runs a reload only when a row was selected, which happens when a row was opened or
     * long-pressed before the screen came back. That reload shows no progress dialog.
     */
    private void refreshList(DataNode actionItem) {
        if (actionItem != null) {
            hideNextProgress = true;
            reload();
        }
    }

    private void resetData() {
        // Sets up the title bar. It must run before the adapter is attached.
        setupTitleBar();
        // The adapter starts with no rows; fetchPage supplies them through the paged-list
        // machinery.
        adapter = new ConversationAdapter(this, context, null);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(ColorPalette.GRAY_C5));
        listView.setDividerHeight(1);
    }

    private void setupTitleBar() {
        TextView tvBack = (TextView) findViewById(R.id.titlebar_back_text);
        tvBack.setVisibility(View.VISIBLE);
        tvBack.setText("返回");

        TextView tv = (TextView) findViewById(R.id.titlebar_title);
        tv.setText("会话列表");

        View vleft = findViewById(R.id.titlebar_btn_left);
        vleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    @Override
    public void applyPageResult(int pageSize, boolean refresh,
                                RecordAdapter adapter, Result result) {
        // The conversation list comes back as one full page. Pull-to-load-more is turned off and
        // paging is set to the total count.
        super.applyPageResult(pageSize, refresh, adapter, result);
        listView.setPullLoadEnable(false);
        updatePaging(totalCount, pageSize, totalCount);
        // Registers this fragment for incoming messages only after the first page is applied, so
        // onReceived never sees an unfilled list from here.
        RongIMHelper.setReceiveListener(this);
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        DataNode node = new DataNode();
        node.putValue("UserID", App.empID);

        Result r = App.sessionManager.getMsgSession(node.toJsonString(), App.buildUserParams());

        // On success the rows are rewrapped as a list result with the same code and message. A
        // failure result is returned unchanged.
        if (r.isSuccess()) {
            List<DataNode> rows = r.getRows();
            r = Result.buildListResult(r.getCode(), r.getMessage(), rows);
        }
        return r;
    }

    @Override
    protected boolean shouldShowProgress() {
        boolean show = false;
        // A one-shot flag set by refreshList. It suppresses the dialog for exactly one load.
        if (hideNextProgress) {
            hideNextProgress = false;
        } else {
            show = super.shouldShowProgress();
        }
        return show;
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        ContextUtils.init(context);
        if (ifCreateView()) {
            resetData();
        }
        // Reloads only when there is no cached data, so coming back to an existing fragment keeps
        // its rows.
        if (!hasCachedData()) {
            reload();
        }
        // Opening the list clears every pending IM push notification.
        RongPushClient.clearAllPushNotifications(RongContext.getInstance());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The menu group id carries the row position, but the action works on the selected row
        // that the context-menu listener stored.
        int position = item.getGroupId();
        DataNode dn = adapter.getSelectedRow();
        switch (item.getItemId()) {
            // Item id 1 is the "删除" entry added in onCreateContextMenu. It quits the group of the
            // selected row.
            case 1:
                quitGroup(dn);
                break;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rongim_conversationlist, null);
    }

    @Override
    public void onDestroy() {
        // Cancels both tasks and unregisters the message listener before teardown, so no callback
        // reaches a destroyed fragment.
        removeTask(pendingTask);
        removeTask(groupTask);
        RongIMHelper.setReceiveListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onReceived(Message message, int nLeft) {
        if (adapter != null) {
            // While stopped, incoming messages are not applied here; onResume refreshes the list
            // instead.
            if (resumed) {
                if (nLeft == 0) {
                    reload();
                }
            }
        } else if (adapter != null) {
            MessageContent content = message.getContent();
            int visible = resumed ? 1 : 0;
            if (content instanceof TextMessage) {
                TextMessage tm = (TextMessage) content;
                adapter.updateLastMessage(message.getTargetId(),
                        tm.getContent(), TimeUtils.formatTime(message.getSentTime()), visible);
            } else {
                adapter.markDirtyIfNew(message.getTargetId(), visible);
            }
            if (nLeft == 0) {
                runOnUiThread(new Runnable() {

                    public void run() {
                        if (resumed) {
                            if (!adapter.consumeDirty()) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        // Set before super.onResume so any message delivered during resume already counts as
        // visible.
        resumed = true;
        super.onResume();
        if (adapter != null) {
            refreshList(adapter.getSelectedRow());
            // Clears the dirty flag; the refresh above covers anything it marked.
            adapter.consumeDirty();
        }
    }

    @Override
    public void onStop() {
        // From here onReceived stops reloading until the next onResume.
        resumed = false;
        super.onStop();
    }

    /**
     * Adapter holding conversation rows plus a map from UserID to row, so message updates can find
     * their row.
     */
    private static class ConversationAdapter extends RecordAdapter {

        private boolean dirty;
        private ImageLoader imageLoader;
        private int avatarSizePx = 54;
        private MyConversationListFragment fragment;
        /**
         * Kept in step with the rows in replaceRows, appendRows and removeRow. A later row with
         * the same UserID replaces the earlier one.
         */
        private HashMap<String, DataNode> itemsByUser;

        private ConversationAdapter(MyConversationListFragment fragment,
                                    Context context, List<DataNode> items) {
            super(context, items);
            // 54 dp converted to pixels. This size is used when requesting avatar images.
            avatarSizePx = ScreenUtil.dpToPx(avatarSizePx);
            this.fragment = fragment;
            imageLoader = App.imageLoader;
            itemsByUser = new HashMap<>();
        }

        /**
         * Returns whether the flag was set and clears it, so each dirty mark is reported once.
         */
        private boolean consumeDirty() {
            boolean shouldRefresh = false;
            if (dirty) {
                shouldRefresh = true;
                dirty = false;
                if (fragment.resumed) {
                }
            }
            return shouldRefresh;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // holder.position is rewritten on every getView, so it follows the recycled row's
                // current data.
                DataNode item = rows.get(holder.position);
                setSelectedRow(item);
                // MsgType "2" is a group conversation. Other rows open either a message list, when
                // MesFlag is set, or a private chat.
                if ("2".equals(item.getRawValue("MsgType"))) {
                    RongIMHelper.startGroupChat(context, item.getRawValue("GroupID"), item.getRawValue("ShowTitle"));
                } else {
                    if (hasMesFlag(item)) {
                        if ("051".equals(item.getRawValue("MesFlag"))) {
                            DataNode node = new DataNode();
                            MainActForSecond.startWithRecord(context, "message_list_for_commission_infos", node);
                        } else if ("050".equals(item.getRawValue("MesFlag"))) {
                            DataNode node = new DataNode();
                            MainActForSecond.startWithRecord(context, "message_list_for_system", node);
                        } else {
                            DataNode node = new DataNode();
                            node.putValue("UserID", item.getRawValue("UserID"));
                            node.putValue("MesFlag", item.getRawValue("MesFlag"));
                            node.putValue("MesFlagName", item.getRawValue("ShowTitle"));
                            MainActForSecond.startWithRecord(context, "message_list", node);
                        }
                    } else {
                        RongIMHelper.startPrivateChat(context, item.getRawValue("UserID"), item.getRawValue("ShowTitle"));
                    }
                }

                // Clears the unread badge locally once the row is opened.
                item.putValue("NewMessageCount", "0");
                v.postInvalidate();
            }
        };
        private View.OnCreateContextMenuListener itemMenuListener = new View.OnCreateContextMenuListener() {

            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                ViewHolder holder = (ViewHolder) v.getTag();
                DataNode dn = rows.get(holder.position);
                setSelectedRow(dn);
                // Only rows without MesFlag get the delete entry; item id 1 is handled in
                // onContextItemSelected.
                if (!hasMesFlag(dn)) {
                    menu.setHeaderTitle("请选择操作");
                    menu.add(holder.position, 1, 0, "删除");
                }
            }
        };

        private boolean hasMesFlag(DataNode dn) {
            return !CommonUtils.isEmptyString(dn.getRawValue("MesFlag"));
        }

        class ViewHolder {
            int position;
            TextView unreadView;
            TextView nameView;
            TextView timeView;
            TextView descView;
            ImageView headerView;
        }

        /**
         * The last argument is unused. This marks dirty only when no row exists yet for the
         * sender.
         */
        public void markDirtyIfNew(String targetId, int visible) {
            DataNode node = itemsByUser.get(targetId);
            if (node == null) {
                dirty = true;
            }
        }

        /**
         * Updates the matching row's preview text and time in place. An unknown sender only marks
         * the list dirty.
         */
        public void updateLastMessage(String targetId, String tm, String format, int visible) {
            DataNode node = itemsByUser.get(targetId);
            if (node != null) {
                node.putValue("NewMessageContent", tm);
                node.putValue("NewMessageTime", format);
            } else {
                dirty = true;
            }
        }

        @Override
        public void replaceRows(List<DataNode> items) {
            // An empty or null list leaves the lookup map as it was, while super still receives
            // the list.
            if (!CommonUtils.isEmptyList(items)) {
                itemsByUser.clear();
                for (int i = 0, cnt = items.size(); i < cnt; i++) {
                    DataNode item = items.get(i);
                    itemsByUser.put(item.getRawValue("UserID"), item);
                }
            }
            super.replaceRows(items);
        }

        @Override
        public void appendRows(List<DataNode> items) {
            if (!CommonUtils.isEmptyList(items)) {
                for (int i = 0, cnt = items.size(); i < cnt; i++) {
                    DataNode item = items.get(i);
                    itemsByUser.put(item.getRawValue("UserID"), item);
                }
            }
            super.appendRows(items);
        }

        @Override
        public void removeRow(DataNode row) {
            rows.remove(row);
            itemsByUser.remove(row.getRawValue("UserID"));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row; callers need rows.get for the data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.rongim_item_conversation_list, null);
                holder = new ViewHolder();
                holder.unreadView = (TextView) convertView
                        .findViewById(R.id.inner_unread);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.inner_uname);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.inner_time);
                holder.descView = (TextView) convertView
                        .findViewById(R.id.inner_desc);
                holder.headerView = (ImageView) convertView
                        .findViewById(R.id.inner_header);
                convertView.setTag(holder);
                convertView.setOnClickListener(itemClickListener);
                convertView.setOnCreateContextMenuListener(itemMenuListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataNode item = rows.get(position);
            holder.position = position;
            holder.nameView.setText(item.getRawValue("ShowTitle"));
            holder.timeView.setText(item.getRawValue("NewMessageTime"));
            // Only non-group rows carry one user, so only they are cached as IM user info.
            if (!"2".equals(item.getRawValue("MsgType"))) {
                RongIMHelper.saveUserInfoNoHead(item.getRawValue("UserID"),
                        item.getRawValue("UserName"), item.getRawValue("HeadUrl"));
            }
            holder.descView.setText(item.getRawValue("NewMessageContent"));
            if (hasMesFlag(item)) {
                holder.nameView.setTextColor(ColorPalette.STEEL_BLUE);
            } else {
                holder.nameView.setTextColor(ColorPalette.DIM_GRAY);
            }
            // A missing or non-numeric count reads as 0 and the badge is hidden. INVISIBLE keeps
            // its space in the layout.
            int unread = NumberUtils.parseIntOrZero(item
                    .getRawValue("NewMessageCount"));
            holder.unreadView.setText(unread + "");
            if (unread > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
            } else {
                holder.unreadView.setVisibility(View.INVISIBLE);
            }

            String headUrl = item.getValueOrEmpty("HeadUrl");
            // The size parameters are added only to URLs that already have a query string. Other
            // URLs are loaded as given.
            if (headUrl.indexOf("?") >= 0) {
                headUrl = App.appendImageSize(item.getRawValue("HeadUrl"),
                        avatarSizePx, avatarSizePx, true);
            }

            imageLoader.displayImage(headUrl, holder.headerView,
                    "2".equals(item.getRawValue("MsgType")) ? R.drawable.rc_default_group_portrait : R.drawable.rc_ic_def_coversation_portrait);

            setRowBackground(convertView, position, isSelectedRow(item));

            return convertView;
        }
    }
}
