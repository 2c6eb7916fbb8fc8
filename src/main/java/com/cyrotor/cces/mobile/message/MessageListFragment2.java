/*
 * Shows the current user's message sessions (group chats, private chats and notification
 * categories) as a single list fetched from App.sessionManager for App.empID, and keeps it current
 * from incoming IM messages. onActivityCreated builds the adapter and reloads quietly unless the
 * list was restored from cache; fetchPage pulls every session at once, and applyPageResult turns
 * off pull-to-load and registers this fragment as the receive listener. onReceived either reloads
 * or patches rows in place through the adapter's messageMap, and sets pendingRefresh when a
 * message comes from a sender with no row. The resumed flag, set in onResume and cleared in
 * onStop, is shared with the adapter and decides between a full reload and an in-place patch.
 * Deleting a session from the context menu runs a background SafeTask, then drops the row locally.
 */
package com.cyrotor.cces.mobile.message;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.cyrotor.cces.base.ObjectCache;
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
import com.alvafen.image.loader.ImageLoadListener;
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

public class MessageListFragment2 extends PagedListFragment implements RongIMClient.OnReceiveMessageListener {

    /**
     * Created by resetData and null until then, which is why onReceived and onResume check it
     * before use.
     */
    private MessageAdapter adapter;

    /**
     * Holds the delete task; any previous one goes to removeTask before it is replaced, and again
     * in onDestroy.
     */
    private SafeTask loadTask;
    private SafeTask pendingTask;

    /**
     * Starts true, is set true in onResume and false in onStop; onReceived and its UI runnable
     * read it to choose between a full reload and patching rows.
     */
    private boolean resumed = true;
    /**
     * One-shot flag: set just before a reload and cleared by the next shouldShowProgress call,
     * which then returns false.
     */
    private boolean suppressProgress;

    /**
     * Keeps the given holder in the inherited bundle field.
     */
    public MessageListFragment2(ObjectCache.DataHolder bundle) {
        super();
        this.bundle = bundle;
    }

    public MessageListFragment2() {}

    /**
     * Sends the user's ID and the row's GroupID as JSON to removeMsgSession off the UI thread; on
     * success it shows the server message and removes only that row without reloading, otherwise
     * it shows the failed result.
     */
    private void deleteGroup(final DataNode group) {
        removeTask(loadTask);
        loadTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode child = new DataNode();
                child.putValue("UserID", App.empID);
                child.putValue("GroupID", group.getRawValue("GroupID"));
                return App.sessionManager.removeMsgSession(child.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // delete
                    adapter.removeRow(group);
                }
                else {
                    result.show(context);
                }
            }

        };
        // The progress dialog stays up while the server call runs.
        loadTask.setProgressDialog("正在操作中...");
        loadTask.execute();
    }

    /**
     * Called from onResume: a selected row means the user opened a session, so the list reloads
     * without a progress dialog to pick up changed counts and last messages.
     */
    private void refreshIfNotNull(DataNode selectedGroup) {
        if (selectedGroup != null) {
            suppressProgress = true;
            reload();
        }
    }

    /**
     * The adapter starts with no rows; zero divider height leaves spacing to the item layout.
     */
    private void resetData() {
        adapter = new MessageAdapter(this, context, null);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
    }

    /**
     * All sessions arrive in one page, so pull-to-load stays off and totalCount is passed as both
     * the total and the last argument; the receive listener is registered again after every
     * applied page.
     */
    @Override
    public void applyPageResult(int newPageNo, boolean reload, RecordAdapter adapter, Result result) {
        super.applyPageResult(newPageNo, reload, adapter, result);
        listView.setPullLoadEnable(false);
        updatePaging(totalCount, newPageNo, totalCount);
        RongIMHelper.setReceiveListener(this);
    }

    /**
     * Ignores pageno and reload and always asks for the full session list of App.empID; a
     * successful result is rebuilt as a list result with the same code and message, and a failed
     * one is returned as is.
     */
    @Override
    protected Result fetchPage(int pageno, boolean reload) {
        DataNode child = new DataNode();
        child.putValue("UserID", App.empID);
        Result result = App.sessionManager.getMsgSession(child.toJsonString(), App.buildUserParams());
        if (result.isSuccess()) {
            List<DataNode> rows = result.getRows();
            result = Result.buildListResult(result.getCode(), result.getMessage(), rows);
        }
        return result;
    }

    /**
     * Example: onActivityCreated sets the flag, the first check returns false and clears it, and
     * later reloads fall back to the base rule.
     */
    @Override
    protected boolean shouldShowProgress() {
        if (suppressProgress) {
            suppressProgress = false;
            return false;
        }
        return super.shouldShowProgress();
    }

    /**
     * The adapter is created only when ifCreateView says a fresh view was made; if the cache
     * cannot be restored the first load runs quietly with pull-to-load off, and all pending push
     * notifications are cleared.
     */
    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        ContextUtils.init(context);
        if (ifCreateView()) {
            resetData();
        }
        if (!restoreFromCache()) {
            suppressProgress = true;
            listView.setPullLoadEnable(false);
            reloadQuietly();
        }
        RongPushClient.clearAllPushNotifications(RongContext.getInstance());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The target row comes from the adapter's selected row, set when the menu was built, not
        // from the menu info or group ID.
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = item.getGroupId();
        DataNode group = adapter.getSelectedRow();
        switch (item.getItemId()) {
        // ID 1 is the only entry, the delete item added by the adapter's context menu listener.
        case 1:
            deleteGroup(group);
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root parameters are not applied against a
        // container.
        return inflater.inflate(R.layout.main_new_home__msglist, null);
    }

    /**
     * Cancels both tasks and unregisters the receive listener so IM callbacks stop reaching this
     * fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        removeTask(pendingTask);
        removeTask(loadTask);
        RongIMHelper.setReceiveListener(null);
        super.onDestroy();
    }

    /**
     * left is the number of messages still queued in this batch. While resumed, the last message
     * of a batch triggers a full reload; in every other case the row keyed by the target ID is
     * patched and the list is redrawn only after the batch ends. Returning false leaves the
     * message for other handlers.
     */
    @Override
    public boolean onReceived(Message message, int left) {
        if (adapter != null && resumed && left == 0) {
            reload();
        }
        else if (adapter != null) {
            MessageContent content = message.getContent();
            boolean unread = resumed;

            // Text messages update the last content and formatted send time of the sender's row;
            // other types only flag a refresh when that sender has no row.
            if (content instanceof TextMessage) {
                TextMessage text = (TextMessage) content;
                adapter.updateLastMessage(message.getTargetId(), text.getContent(),
                        TimeUtils.formatTime(message.getSentTime()), unread ? 1 : 0);
            }
            else {
                adapter.markPendingIfMissing(message.getTargetId(), unread ? 1 : 0);
            }
            // Waiting for left == 0 means one redraw per batch rather than one per message.
            if (left == 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // If the fragment has resumed by the time this runs, a pending flag is
                        // cleared and the redraw skipped; with no flag, or while still stopped,
                        // the patched rows are redrawn.
                        if (resumed) {
                            if (!adapter.consumePendingRefresh()) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            adapter.notifyDataSetChanged();
                        }
                    }

                });
            }
        }
        return false;
    }

    /**
     * resumed is set before super.onResume so callbacks from then on take the reload path; the
     * pending flag is cleared whether or not a reload started.
     */
    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        if (adapter != null) {
            DataNode group = adapter.getSelectedRow();
            refreshIfNotNull(group);
            adapter.consumePendingRefresh();
        }
    }

    @Override
    public void onStop() {
        // From here incoming messages patch rows instead of reloading.
        resumed = false;
        super.onStop();
    }

    /**
     * Binds session rows and keeps a UserID-to-row map so IM messages can find their row directly;
     * pendingRefresh records that a message arrived for a sender not in the list.
     */
    private static class MessageAdapter extends RecordAdapter {

        /**
         * position is rewritten on every bind, so the shared listeners always find the row the
         * recycled view currently shows.
         */
        class ViewHolder {

            ImageView headerView;
            TextView nameView;
            TextView timeView;
            TextView unreadView;
            TextView descView;
            int position;

        }

        private ImageLoader imageLoader;
        /**
         * Keyed by each row's UserID; if two rows share a UserID the later one wins the entry.
         */
        private HashMap<String, DataNode> messageMap;

        /**
         * 54 dp in pixels, used as both width and height when asking for a sized avatar.
         */
        private int rowHeight;

        private boolean pendingRefresh;

        private MessageListFragment2 owner;

        private MessageAdapter(MessageListFragment2 owner, Context context, List<DataNode> rows) {
            super(context, rows);
            this.rowHeight = ScreenUtil.dpToPx(54);
            this.owner = owner;
            this.imageLoader = new ImageLoader(context);
            this.messageMap = new HashMap<String, DataNode>();
        }

        /**
         * Routes by row type: MsgType "2" opens a group chat by GroupID; a non-empty MesFlag opens
         * a fixed screen for "051" or "050" and otherwise a generic list carrying UserID, MesFlag
         * and the title; any other row opens a private chat with its UserID.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder vh = (ViewHolder) v.getTag();
                final int position = vh.position;
                final DataNode group = rows.get(position);
                setSelectedRow(group);
                if ("2".equals(group.getRawValue("MsgType"))) {
                    RongIMHelper.startGroupChat(context, group.getRawValue("GroupID"), group.getRawValue("ShowTitle"));
                }
                else {
                    if (isNotificationRow(group)) {
                        if ("051".equals(group.getRawValue("MesFlag"))) {
                            DataNode child = new DataNode();
                            MainActForSecond.startWithRecord(context, "message_list_for_commission_infos", child);
                        }
                        else if ("050".equals(group.getRawValue("MesFlag"))) {
                            DataNode child = new DataNode();
                            MainActForSecond.startWithRecord(context, "message_list_for_system", child);
                        }
                        else {
                            DataNode child = new DataNode();
                            child.putValue("UserID", group.getRawValue("UserID"));
                            child.putValue("MesFlag", group.getRawValue("MesFlag"));
                            child.putValue("MesFlagName", group.getRawValue("ShowTitle"));
                            MainActForSecond.startWithRecord(context, "message_list", child);
                        }
                    }
                    else {
                        RongIMHelper.startPrivateChat(context, group.getRawValue("UserID"), group.getRawValue("ShowTitle"));
                    }

                }
                // Zeroing the local count hides the unread badge on the next bind without waiting
                // for a reload.
                group.putValue("NewMessageCount", "0");
                v.postInvalidate();
            }
        };

        /**
         * Marks the pressed row as selected so onContextItemSelected can find it; only
         * non-notification rows get the delete item, with the row position as group ID and 1 as
         * item ID.
         */
        private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final ViewHolder vh = (ViewHolder) v.getTag();
                final DataNode group = rows.get(vh.position);
                setSelectedRow(group);
                if (!isNotificationRow(group)) {
                    menu.setHeaderTitle("请选择操作");
                    menu.add(vh.position, 1, 0, "删除");
                }
            }

        };

        /**
         * Any non-empty MesFlag makes a row a notification category rather than a chat.
         */
        private boolean isNotificationRow(final DataNode group) {
            return !CommonUtils.isEmptyString(group.getRawValue("MesFlag"));
        }

        /**
         * Returns true at most once per flag: the first call after a flag was set clears it.
         */
        private boolean consumePendingRefresh() {
            if (pendingRefresh) {
                pendingRefresh = false;
                if (owner.resumed) {}
                return true;
            }
            return false;
        }

        /**
         * A known sender needs no change here; an unknown one means the list is out of date.
         */
        public void markPendingIfMissing(String targetId, int unreadInc) {
            DataNode messageDn = messageMap.get(targetId);
            if (messageDn == null) {
                pendingRefresh = true;
            }
        }

        /**
         * Writes straight into the row node also held by rows, so the next getView shows the new
         * text and time; an unknown sender only raises the pending flag.
         */
        public void updateLastMessage(String targetId, String content, String time, int unreadInc) {
            DataNode messageDn = messageMap.get(targetId);
            if (messageDn != null) {
                messageDn.putValue("NewMessageContent", content);
                messageDn.putValue("NewMessageTime", time);
            }
            else {
                pendingRefresh = true;
            }
        }

        /**
         * The map is rebuilt only for a non-empty list; a null or empty replacement leaves the old
         * entries in it.
         */
        @Override
        public void replaceRows(List<DataNode> rows) {
            if (!CommonUtils.isEmptyList(rows)) {
                messageMap.clear();
                int len = rows.size();
                for (int i = 0; i < len; i++) {
                    DataNode dn = rows.get(i);
                    messageMap.put(dn.getRawValue("UserID"), dn);
                }
            }
            super.replaceRows(rows);
        }

        /**
         * Adds entries without clearing, so appended rows overwrite earlier ones with the same
         * UserID.
         */
        @Override
        public void appendRows(List<DataNode> rows) {
            if (!CommonUtils.isEmptyList(rows)) {
                int len = rows.size();
                for (int i = 0; i < len; i++) {
                    DataNode dn = rows.get(i);
                    messageMap.put(dn.getRawValue("UserID"), dn);
                }
            }
            super.appendRows(rows);
        }

        /**
         * Removes from both the list and the map so later messages from that UserID are treated as
         * unknown.
         */
        @Override
        public void removeRow(DataNode group) {
            rows.remove(group);
            messageMap.remove(group.getRawValue("UserID"));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        /**
         * Returns the position, not the row node.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Listeners are attached only when a view is inflated; recycled views keep them and just
         * get a new holder position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_new_home_msg_list__item, null);
                holder = new ViewHolder();
                holder.unreadView = (TextView) convertView.findViewById(R.id.inner_unread);
                holder.nameView = (TextView) convertView.findViewById(R.id.inner_uname);
                holder.timeView = (TextView) convertView.findViewById(R.id.inner_time);
                holder.descView = (TextView) convertView.findViewById(R.id.inner_desc);
                holder.headerView = (ImageView) convertView.findViewById(R.id.inner_header);
                convertView.setTag(holder);

                convertView.setOnClickListener(itemClickListener);
                convertView.setOnCreateContextMenuListener(contextMenuListener);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            final DataNode row = rows.get(position);
            holder.position = position;
            holder.nameView.setText(row.getRawValue("ShowTitle"));
            holder.timeView.setText(row.getRawValue("NewMessageTime"));
            // For every non-group row, the UserID, UserName and HeadUrl are passed to
            // RongIMHelper.saveUserInfoNoHead.
            if (!"2".equals(row.getRawValue("MsgType"))) {
                RongIMHelper.saveUserInfoNoHead(row.getRawValue("UserID"), row.getRawValue("UserName"),
                        row.getRawValue("HeadUrl"));
            }
            holder.descView.setText(row.getRawValue("NewMessageContent"));
            if (isNotificationRow(row)) {
                holder.nameView.setTextColor(ColorPalette.STEEL_BLUE);
            }
            else {
                holder.nameView.setTextColor(ColorPalette.DIM_GRAY);
            }
            // The count is parsed with NumberUtils.parseIntOrZero; when it is not above zero the
            // badge is INVISIBLE, so it still takes up its space.
            int unreadCount = NumberUtils.parseIntOrZero(row.getRawValue("NewMessageCount"));
            holder.unreadView.setText("" + unreadCount);
            if (unreadCount > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
            }
            else {
                holder.unreadView.setVisibility(View.INVISIBLE);
            }
            // Only URLs already holding a query string get the size parameters appended; other
            // URLs load unchanged.
            String headerUrl = row.getValueOrEmpty("HeadUrl");
            if (headerUrl.indexOf("?") >= 0) {
                headerUrl = App.appendImageSize(row.getRawValue("HeadUrl"), rowHeight, rowHeight, true);
            }
            // When no bitmap comes back, the default group or private portrait is shown according
            // to MsgType.
            this.imageLoader.loadImage(headerUrl, holder.headerView, new ImageLoadListener() {

                @Override
                public void onLoaded(boolean isUrlChanged, ImageView loadedImage, String targetUrl, Bitmap bitmap) {
                    if (bitmap == null) {
                        if ("2".equals(row.getRawValue("MsgType"))) {
                            loadedImage.setImageResource(R.drawable.rc_default_group_portrait);
                        }
                        else {
                            loadedImage.setImageResource(R.drawable.rc_ic_def_coversation_portrait);
                        }
                    }
                }

            });
            // The selected row is drawn with the highlighted background.
            setRowBackground(convertView, position, isSelectedRow(row));
            return convertView;
        }

    }

}
