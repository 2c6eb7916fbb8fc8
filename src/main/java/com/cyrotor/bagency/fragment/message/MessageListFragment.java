package com.cyrotor.bagency.fragment.message;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.fragment.notmix.WebBrowserFragment;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.popup.PopupMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;
import io.rong.push.RongPushClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageListFragment extends BaseListFragment implements RongIMClient.OnReceiveMessageListener {

	/**
	 * Starts true and is cleared in onStop, set again in onResume; onReceived reads it to decide
	 * whether to refresh on incoming messages.
	 */
	private boolean resumed = true;
	/**
	 * Each visible row is stored under two keys, its UserID and its GroupID, so one record can be
	 * found by either a private-chat or a group target id. Rebuilt from scratch on every
	 * showItems.
	 */
	private HashMap<String, DataNode> conversations = new HashMap<String, DataNode>();

	@Override
	protected Result requestData(ApiAsyncTask task, int page, boolean isRefresh) {
		DataNode paging = SearchFieldHelper.pageParams(page);
		DataNode params = new DataNode();
		params.putValue("UserID", App.empID);
		return App.bagencyManager.getMsgSession(task, paging, params);
	}

	@Override
	public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
		View convertView = inflater.inflate(R.layout.mo_item_message_list, null);
		return new MessageViewHolder(this, convertView);
	}

	@Override
	public void createLayout() {
		super.createLayout();
		this.recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
	}

	@Override
	public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int position, DataNode item) {
		holder.a(position, item);
	}

	public void increaseUnreadCount(String conversationKey, int count) {
		DataNode item = conversations.get(conversationKey);
		if (item != null && count > 0) {
			// Adds exactly 1 whenever count is positive, whatever the value of count; a count of 3
			// still raises the stored "NewMessageCount" by one.
			item.putValue("NewMessageCount", "" + (NumberUtils.parseIntOrZero(item.getRawValue("NewMessageCount")) + 1));
		}
	}

	public void updateLastMessage(String conversationKey, String message, String time, int count) {
		DataNode item = conversations.get(conversationKey);
		if (item != null) {
			item.putValue("NewMessageContent", message);
			item.putValue("NewMessageTime", time);
			if (count > 0) {
				// Unlike increaseUnreadCount, this adds the full count, e.g. stored "2" plus count
				// 3 gives "5". The count is kept as a string because the record stores strings.
				item.putValue("NewMessageCount", "" + (NumberUtils.parseIntOrZero(item.getRawValue("NewMessageCount")) + count));
			}
		}
	}

	@Override
	public void showItems(List<DataNode> items, boolean hasMore) {
		super.showItems(items, hasMore);

		if (adapter != null) {
			// Cleared before re-indexing so rows removed by a reload or delete are no longer
			// reachable by key.
			conversations.clear();
			List<DataNode> list = adapter.getItems();
			// index each conversation by both its user id and its group id
			for (int i = 0, size = list.size(); i < size; i++) {
				DataNode item = list.get(i);
				conversations.put(item.getRawValue("UserID"), item);
				conversations.put(item.getRawValue("GroupID"), item);
			}
		}
	}

	@Override
	public void onActivityCreated(int opCode, HashMap<String, Object> args) {
		super.onActivityCreated(opCode, args);
		// Opening the list clears every pending push notification, not only those for shown
		// conversations.
		RongPushClient.clearAllPushNotifications(RongContext.getInstance());
		if (ifCreateView()) {
			setTitle("消息");
			setTitleRightBtn(R.drawable.mo_btn_menu_add, null);
		}
		// Registers this fragment as the receive listener; onDestroy sets it back to null, so only
		// one list instance receives callbacks at a time.
		RongIMHelper.setReceiveListener(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The context menu item was added with the row position as its group id, so getGroupId()
		// gives back the adapter index of the long-pressed row.
		DataNode holder = adapter.getItem(item.getGroupId());
		switch (item.getItemId()) {
		default:
			break;
		case 1: {
			deleteConversation(holder);
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	private void deleteConversation(final DataNode item) {
		ApiAsyncTask deleteTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... value) {
				DataNode params = new DataNode();
				params.putValue("UserID", item.getRawValue("UserID"));
				params.putValue("GroupID", item.getRawValue("GroupID"));
				return App.bagencyManager.removeMsgSession(this, params);
			}

			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					UiUtils.showToast(this.context, result.getMessage());
					// The row is removed locally only after the server confirms; on failure the
					// list is left unchanged.
					adapter.removeItem(item);
					refreshListState();
				} else {
					result.handleError(this.context);
				}
			}
		};
		deleteTask.showDialog("正在删除中...");
		deleteTask.execute();
	}

	@Override
	public void onDestroy() {
		RongIMHelper.setReceiveListener(null);
		// Listener removal comes before the disconnect so no callback can reach this fragment
		// while it is torn down.
		RongIMHelper.disconnect();
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();

		// Loads only on the first entry; returning to a fragment that already holds a response
		// keeps its current data.
		if (!hasResponse())
			reload();

		// The IM connection is re-established every time the enter animation ends, even when data
		// is already present.
		RongIMHelper.reconnect(context, false);
	}

	@Override
	public boolean onReceived(Message message, int left) {

		if (adapter != null && !conversations.containsKey(message.getTargetId())) {
			// A message for a conversation the list does not show yet reloads the list, once per
			// batch: left counts the messages still to be delivered, so left == 0 marks the last of
			// the batch. Nothing refreshes while the fragment is stopped.
			if (this.resumed && left == 0) {
				this.reload();
			}
		} else if (adapter != null) {
			MessageContent content = message.getContent();
			int count = this.resumed ? 1 : 0;
			if (content instanceof TextMessage) {
				TextMessage msg = (TextMessage) content;
				updateLastMessage(
					message.getTargetId(),
					msg.getContent(),
					TimeUtils.formatTime(message.getSentTime()),
					count);
			} else {
				increaseUnreadCount(message.getTargetId(), count);
			}

			if (left == 0) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (resumed)
							MessageListFragment.this.refreshListState();
					}
				});
			}
		}
		// Returning false does not consume the message.
		return false;
	}

	@Override
	public void onResume() {
		resumed = true;
		super.onResume();
	}

	@Override
	public void onStop() {
		resumed = false;
		super.onStop();
	}

	@Override
	protected void titleRightOnClick() {
		List<ActionItem> mActionItems = new ArrayList<ActionItem>();
		mActionItems.add(new ActionItem(1, "发起聊天", ScreenUtil.getDrawable(R.drawable.mo_btn_to_chat)));

		final PopupMenu popup = new PopupMenu(context);
		popup.setBackgroundColor(ColorPalette.HALF_BLACK);
		popup.setAdapter(new MenuAdapter(this.context, mActionItems) {

			@Override
			public void onItemClick(MenuItemHolder holder) {
				popup.dismiss();
				// Code 1 matches the single ActionItem created above.
				if (holder.item.getCode() == 1) {
					FragmentArgs args = EstateSearchFragment.newInstance(getFragment());
					toFragment(EstateSearchFragment.class, args);
				}
			}
		});
		popup.show(titleBarRightImg);
	}

	public static abstract class MenuAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<ActionItem> items;

		public MenuAdapter(Context context, List<ActionItem> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public abstract void onItemClick(MenuItemHolder holder);

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself rather than the ActionItem; click handling reads the
			// item from the row's holder tag instead.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup viewGroup) {

			MenuItemHolder holder;

			if (view == null) {
				view = inflater.inflate(R.layout.mo__item_menu, null);
				holder = new MenuItemHolder();
				holder.titleView = (TextView) view.findViewById(R.id.inner_title);
				holder.iconView = (ImageView) view.findViewById(R.id.inner_img);
				// One shared listener serves every row; it finds the row's item through the holder
				// stored as the view tag.
				view.setOnClickListener(clickListener);
				view.setTag(holder);

				holder.titleView.setTextColor(Color.WHITE);
			} else {
				holder = (MenuItemHolder) view.getTag();
			}

			ActionItem item = items.get(pos);
			holder.titleView.setText(item.getLabel());
			holder.iconView.setImageDrawable(item.getIcon());

			// Set on every bind because recycled views keep the holder from their previous
			// position.
			holder.position = pos;
			holder.item = item;

			return view;
		}

		class MenuItemHolder {
			int position;
			ActionItem item;
			TextView titleView;
			ImageView iconView;
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick((MenuItemHolder) v.getTag());
			}
		};
	}

	public static class MessageViewHolder extends com.jcodecraeer.xrecyclerview.c {

		private BaseFragment fragment;
		private TextView titleView;
		private TextView contentView;
		private ImageView avatarView;
		private TextView timeView;
		private TextView countView;
		private int position;
		private DataNode item;
		private int iconSize = ScreenUtil.getDimensionPx(R.dimen.dp_48);

		public MessageViewHolder(BaseFragment fragment, View view) {
			super(view);
			this.fragment = fragment;
			this.titleView = (TextView) view.findViewById(R.id.inner_title);
			this.contentView = (TextView) view.findViewById(R.id.inner_content);
			this.avatarView = (ImageView) view.findViewById(R.id.inner_header);
			this.countView = (TextView) view.findViewById(R.id.inner_count);
			this.timeView = (TextView) view.findViewById(R.id.inner_time);
			this.timeView.setVisibility(View.VISIBLE);

			view.setOnCreateContextMenuListener(contextMenuListener);
			// The listeners read position and item through this tag, so the holder must be tagged
			// before any click or long press.
			view.setTag(this);
			view.setOnClickListener(clickListener);
		}

		@Override
		public void a(int position, DataNode item) {
			this.position = position;
			this.item = item;
			this.titleView.setText(item.getRawValue("ShowTitle"));
			this.contentView.setText(item.getRawValue("NewMessageContent"));
			this.timeView.setText(item.getRawValue("NewMessageTime"));
			int count = NumberUtils.parseIntOrZero(item.getRawValue("NewMessageCount"));
			if (count > 0) {
				this.countView.setText("" + count);
				this.countView.setVisibility(View.VISIBLE);
			} else {
				this.countView.setVisibility(View.INVISIBLE);
			}

			String imageUrl = BaseFragment.getDownloadUrlForThumb(item.getRawValue("HeadUrl"), 48, 48, true);
			BaseFragment.loadImageWithPicasso(
				this.avatarView,
				imageUrl,
				this.iconSize,
				this.iconSize,
				R.drawable.mo_small_header_for_person,
				R.drawable.mo_small_header_for_person,
				null);
		}

		private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(
				ContextMenu menu,
				View view,
				ContextMenu.ContextMenuInfo menuInfo) {
				MessageViewHolder holder = (MessageViewHolder) view.getTag();
				DataNode item = holder.item;
				// Rows with a non-empty "MesFlag" are web links and get no delete option.
				if (!isWebLink(item)) {
					menu.setHeaderTitle("请选择操作");
					// The group id carries the row position; onContextItemSelected uses it to find
					// the record. Item id 1 means delete.
					menu.add(holder.position, 1, 0, "删除");
				}
			}
		};

		private boolean isWebLink(DataNode item) {
			return !CommonUtils.isEmptyString(item.getRawValue("MesFlag"));
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageViewHolder holder = (MessageViewHolder) v.getTag();
				DataNode item = holder.item;
				// "MsgType" of "2" opens a group chat, and that test comes before the web-link
				// check, so a group row never opens the browser.
				if ("2".equals(item.getRawValue("MsgType"))) {
					RongIMHelper.startGroupChat(fragment.context, item.getRawValue("GroupID"), item.getRawValue("ShowTitle"));
				} else if (isWebLink(item)) {
					DataNode arguments = WebBrowserFragment.newDataRecord(
						"",
						item.getRawValue("WebUrl"),
						null);
					FragmentArgs openArgs = WebBrowserFragment.newInstance(
						fragment.getFragment(),
						1001,
						arguments);
					fragment.toFragment(WebBrowserFragment.class, openArgs);
				} else {
					RongIMHelper.startPrivateChat(fragment.context, item.getRawValue("UserID"), item.getRawValue("ShowTitle"));
				}

				// The unread badge is cleared in the local record as soon as the row is tapped,
				// then the row is rebound to hide it. The server is not informed here.
				item.putValue("NewMessageCount", "0");
				holder.a(holder.position, holder.item);
			}
		};
	}
}
