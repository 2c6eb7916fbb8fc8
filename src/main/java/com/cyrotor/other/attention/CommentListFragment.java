/*
 * Shows a paged list of comments for one estate item, with each comment's likes and replies, and
 * lets the user post, reply, like and delete. Each edit updates the local DataNode and redraws the
 * list first, then sends the request in a SafeTask. Pages come from requestPageData through the
 * paged base class. A new comment arrives through onResume, which reads a "Message" child on the
 * base item and passes it to addComment. Replies go through an inline input layout: setReplyTarget
 * records the target and shows the input, and its send callback calls sendReply. The adapter marks
 * deleted replies and withdrawn likes with "__status" "2" instead of removing them, and binding
 * skips such nodes.
 */
package com.cyrotor.other.attention;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.form.PagedListFragment;
import com.cyrotor.view.face.FaceCollapsibleTextView;
import com.cyrotor.view.face.FaceMovementMethod;
import com.cyrotor.view.face.FaceParser;
import com.cyrotor.view.face.FaceRelativeLayout;
import com.cyrotor.view.face.FaceSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the inline reply input and the reply target, and talks to the server for comments and
 * replies; the nested adapter handles row binding, likes and deletes.
 */
public class CommentListFragment extends PagedListFragment {

	private CommentAdapter commentAdapter;
	/**
	 * Holds the estate item unpacked from "__Data" in onActivityCreated; requestPageData,
	 * addComment and sendReply read its "EstateID", so it must be set before any of them runs.
	 */
	private DataNode itemData;
	private SafeTask commentTask;
	
	private FaceRelativeLayout inputLayout;
	/**
	 * Set together with replyTarget by setReplyTarget and read by the input's send callback; a
	 * null replyTarget means the reply goes to the comment itself rather than to another reply.
	 */
	private DataNode targetComment;
	private DataNode replyTarget;
	
	/**
	 * Stores the base item through setBaseItemParam and the estate data under "__Data" in the
	 * holder's backup, which is where onActivityCreated reads itemData back from.
	 */
	public static final ObjectCache.DataHolder newInstance(DataNode baseItem, DataNode data) {
		ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
		setBaseItemParam(dataHolder, baseItem);
		dataHolder.getBackup().putChild("__Data", data);
		return dataHolder;
	}
	
	/**
	 * The input is made visible before requestInput so that it can take focus.
	 */
	private void showInputLayout() {
		inputLayout.setVisibility(View.VISIBLE);
		inputLayout.requestInput();
	}
	
	private void hideInputLayout() {
		inputLayout.setVisibility(View.GONE);
	}
	
	/**
	 * The adapter starts with no items and is also registered as the list's listener, so its
	 * onLoadMore runs on list load-more events.
	 */
	private void initView() {
		setTitle("评论列表");
		setTitleLeftBtn("返回");
		setTitleRightBtn("发表");
		
		commentAdapter = new CommentAdapter(this, null);
		listView.setAdapter(commentAdapter);
		listView.setMyListener(commentAdapter);
		stopLoadMore();
	}
	
	@Override
	protected Result requestPageData(int pageNo, boolean force) {
		QueryBuilder builder = new QueryBuilder();
		builder.setPageIndex(pageNo);
		builder.addLike("EstateID", itemData.getRawValue("EstateID"));
		String maxID = getMaxMsgId();
		if (pageNo > 1 && !isEmpty(maxID)) {
			builder.addLessOrEqual("MsgID", maxID);
		}
		return App.sessionManager
				.getEstateComment(builder.toJson(), App.buildUserParams());
	}
	
	/**
	 * Appends the reply to the comment locally before the request is sent, so it shows at once. In
	 * the local node, EmpID/EmpName are the person being replied to, copied from the target
	 * reply's ReplyEmp fields, and ReplyEmp fields are the current user; ItSelf "1" makes a later
	 * tap on it offer delete.
	 */
	public void sendReply(final DataNode comment, final DataNode reply, final String content) {
		inputLayout.clearInput();
		final DataNode request = new DataNode();
		if(reply != null){
			request.putValue("EmpID", reply.getRawValue("ReplyEmpID"));
			request.putValue("EmpName", reply.getRawValue("ReplyEmpName"));
		}
		request.putValue("ItSelf", "1");
		request.putValue("ReplyContent", content);
		request.putValue("ReplyEmpID", App.empID);
		request.putValue("ReplyEmpName", App.loginInfo.getRawValue("empName"));
		commentAdapter.addReply(comment, request);
		// Kept in a field so onDestroy can remove this task.
		commentTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dataNode = new DataNode();
				// A reply to the comment itself sends an empty EmpID, which matches buildReplyText
				// showing no "replied to" name for a blank EmpID.
				if(reply == null){
					dataNode.putValue("EmpID", "");
				}else{
					dataNode.putValue("EmpID", reply.getRawValue("ReplyEmpID"));
				}
				dataNode.putValue("MsgID", comment.getRawValue("MsgID"));
				dataNode.putValue("ReplyContent", content);
				dataNode.putValue("EstateID", itemData.getRawValue("EstateID"));
				return App.sessionManager.addEstateComment(dataNode.toJsonString(),App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				// The ReplyID from the first returned row is written into the already-shown local
				// node, so deleteReply can send it later.
				if (result.isSuccess()) {
					DataNode dataNode = result.getObj().getChildren("rows").get(0);
					request.putValue("ReplyID", dataNode.getRawValue("ReplyID"));
					commentAdapter.notifyDataSetChanged();
				}
			}
		};
		commentTask.execute();
	}
	
	public boolean isTouchOutsideInput(View parent, MotionEvent event) {
		// Returns true whenever the input is shown, without checking the event; only when it is
		// hidden does the touch position against parent decide.
		return inputLayout.isShown() ? true : BaseActivity.isOutOfView(parent, event);
	}
	
	public void addComment(final DataNode comment){
		// On an empty list the comment goes through onPageLoaded as a one-item page 1 result, so
		// the list is set up the same way as a first page; otherwise it is inserted at the top,
		// index 0.
		if(commentAdapter.getCount() == 0){
			List<DataNode> items = new ArrayList<>();
			items.add(comment);
			hideEmptyViews();
			onPageLoaded(1, true, commentAdapter, Result.buildListResult("1", "", items));
		}else{
			commentAdapter.insertItem(comment, 0);
		}
		new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				DataNode dataNode = new DataNode();
				dataNode.putValue("Content", comment.getRawValue("Content"));
				dataNode.putValue("EstateID", itemData.getRawValue("EstateID"));
				return App.sessionManager.addEstateMessage(dataNode.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				// MsgID, AddDate and BeforeDay come back from the server; MsgID is what later
				// replies, likes and deletes send for this comment.
				if (result.isSuccess()) {
					DataNode dataNode = result.getObj().getChildren("rows").get(0);
					comment.putValue("MsgID", dataNode.getRawValue("MsgID"));
					comment.putValue("AddDate", dataNode.getRawValue("AddDate"));
					comment.putValue("BeforeDay", dataNode.getRawValue("BeforeDay"));
					commentAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
	/**
	 * Called with reply null for a plain comment reply; with a reply given, the hint names that
	 * reply's author. The tab layout is hidden while the input is open, and resetInput, back and
	 * isOK show it again.
	 */
	public void setReplyTarget(DataNode comment, DataNode reply) {
		targetComment = comment;
		replyTarget = reply;
		if(replyTarget == null){
			inputLayout.setHint("");
		}else{
			inputLayout.setHint("回复 " + replyTarget.getRawValue("ReplyEmpName"));
		}
		hiddenTabLayout();
		showInputLayout();
	}

	@Override
	public void back() {
		hideInputLayout();
		showTabLayout();
		super.back();
	}
	
	@Override
	protected void ensureView() {
		super.ensureView();
		
		// The input layout is created and attached to layoutRoot only once, even if ensureView
		// runs again, and starts hidden until setReplyTarget shows it.
		if(inputLayout == null){
			inputLayout = FaceRelativeLayout.create(getLayoutInflater());
			layoutRoot.addView(inputLayout);
			inputLayout.setOnMyListener(new FaceRelativeLayout.FaceInputListener() {
				@Override
				public void onSend(String content) {
					// Reads the target fields at send time, so the most recent setReplyTarget call
					// decides where the text goes.
					sendReply(targetComment, replyTarget, content);
					resetInput();
				}
			});
			addEditListItem(inputLayout.getSendMessageView());
			hideInputLayout();
		}
	}
	
	/**
	 * Undoes setReplyTarget: hides the keyboard and input, clears the hint and brings the tab
	 * layout back.
	 */
	public void resetInput() {
		BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
		hideInputLayout();
		inputLayout.setHint("");
		showTabLayout();
	}
	
	/**
	 * Always reports the touch as handled. The input is reset only when it is shown and the
	 * touch falls outside it.
	 */
	@Override
	public boolean deactivationInputMethod(MotionEvent event) {
		if (inputLayout.isShown() && BaseActivity.isOutOfView(inputLayout, event)) {
			resetInput();
		}
		return true;
	}
	
	/**
	 * Returns null when there is no extra or its MaxMsgID is empty, so requestPageData then adds
	 * no MsgID cap.
	 */
	public String getMaxMsgId(){
		DataNode maxMsg = bundle.getExtra();
		if(maxMsg == null || isEmpty(maxMsg.getRawValue("MaxMsgID"))){
			return null;
		}else{
			return maxMsg.getRawValue("MaxMsgID");
		}
	}
	@Override
	public boolean isOK() {
		if(inputLayout.isFaceViewShown()){
			inputLayout.hideFaceView();
			return false;
		}else{
			hideInputLayout();
			showTabLayout();
			return super.isOK();
		}
	}
	
	@Override
	public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
		super.onActivityCreated(requestCode, savedInstanceState);
		// itemData is restored here on every creation, before the first page request can read
		// EstateID.
		itemData = bundle.getBackup().getChild("__Data");
		if (ifCreateView()) {
			initView();
		}
		if(!restoreCachedPage()){
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			hideInputLayout();
			showTabLayout();
			// The input is closed before leaving for the post screen, which gets the base item so
			// it can pass a new message back through it.
			to(CommentPostFragment.class, CommentPostFragment.newInstance(
					getBaseItem()));
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		removeTask(commentTask);
		super.onDestroy();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Loads from the server only when the base class has no cached page to show.
		if (!hasCachedData()) {
			reload();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A "Message" child on the base item marks a newly posted comment.
		DataNode message = getBaseItem().getChild("Message");
		if(message != null){
			// The child is cleared first so that a later resume does not add the same comment
			// again.
			getBaseItem().putChild("Message", (DataNode)null);
			DataNode node = new DataNode();
			node.putValue("EmpID", App.empID);
			node.putValue("EmpName", App.loginInfo.getRawValue("empName"));
			node.putValue("Content", message.getRawValue("Content"));
			// The local node has an empty AddDate and a placeholder BeforeDay until addComment's
			// request returns the server's values.
			node.putValue("AddDate", "");
			node.putValue("BeforeDay", "刚刚");
			node.putValue("ItSelf", "1");
			addComment(node);
			//点击发布之后回到列表首位项
			listView.setSelection(0);
		}
	}

	/**
	 * Each row shows one comment, the names of those who liked it and one line per reply. Flags on
	 * the DataNodes drive the display: "ItSelf" marks the current user's entries, "__status" "2"
	 * hides a like or reply, and "__position" on each reply is the row index written during
	 * binding.
	 */
	public static class CommentAdapter extends PagedAdapter {

		private View.OnClickListener deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the ViewHolder set in getView, so the delete targets whatever comment
				// the row shows now.
				ViewHolder holder = (ViewHolder) v.getTag();
				deleteComment(holder.data);
			}
		};
		private FaceMovementMethod movementMethod = new FaceMovementMethod();

		private FaceSpan.FaceSpanListener commendSpanListener = new FaceSpan.FaceSpanListener() {
			
			@Override
			public void onSpanClick(View text, Object tag) {
			}
		};
		
		private FaceSpan.FaceSpanListener replySpanListener = new FaceSpan.FaceSpanListener() {
			
			@Override
			public void onSpanClick(View text, Object tag) {
				
			}
		};
		
		private View.OnClickListener replyClickListener = FaceSpan.wrapClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataNode reply = (DataNode) v.getTag();
				
				// Tapping your own reply asks to delete it; tapping someone else's opens the input
				// aimed at that reply, finding its comment by the "__position" that bindReplies
				// wrote (a missing value parses to row 0).
				if(reply.isChecked("ItSelf")){
					deleteReply(v, reply);
				}else{
					int posi = NumberUtils.parseIntOrZero(reply.getRawValue("__position"));
					DataNode comment = items.get(posi);
					owner.setReplyTarget(comment, reply);
				}
			}
		});
		
		private View.OnClickListener commendClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				// The first menu label depends on whether the current user's like is active;
				// choice 0 toggles the like and choice 1 opens the input for a reply to the
				// comment itself.
				String commendLabel = isNotCommendedByMe(holder.data) ? "点赞" : "取消";
				showPopupMenu(v, holder.data, new ActionItem[] {
						new ActionItem(0, commendLabel,
								context.getResources().getDrawable(R.drawable.btn_commend_icon))
								.setTag(Color.parseColor("#6e82ab")),
						new ActionItem(1, "评论",
								context.getResources().getDrawable(R.drawable.btn_comment_icon))
						.setTag(Color.parseColor("#6e82ab"))}, new ActionItem.IndexListener() {
					@Override
					public void onSelected(int which) {
						if(which == 0){
							toggleCommend(holder);
						}else if(which == 1){
							owner.setReplyTarget(holder.data, null);
						}
					}
				});
			}
		};
		private CommentListFragment owner;
		
		
		public CommentAdapter(CommentListFragment fragment,
						   List<DataNode> items) {
			super(fragment, items);
			owner = fragment;
		}

		/**
		 * After confirmation the reply is only marked "__status" "2" and kept in ReplyList;
		 * bindReplies then skips it. The request sends the ReplyID that sendReply filled in, and
		 * its result is not checked.
		 */
		private void deleteReply(View v,final DataNode reply) {
			
				DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reply.putValue("__status", "2");
						notifyDataSetChanged();
						new SafeTask(context) {
							@Override
							public Result doInBackground(XmlBuilder... params) {
								DataNode dataNode = new DataNode();
								dataNode.putValue("ReplyID", reply.getRawValue("ReplyID"));
								return App.sessionManager.deleteEstateMsgReply(dataNode.toJsonString(), App.buildUserParams());
							}

							@Override
							public void onPostExecute(Result result) {
							}
						}.execute();
					}
				}, null);
		}

		/**
		 * Reads the visibility set by bindCommendList and bindReplies, so it must run after both:
		 * the divider shows only when likes and replies are both visible, and the outer container
		 * when either is.
		 */
		private void updateReplyLines(ViewHolder holder){
			if(holder.replyListLayout.getVisibility() == View.VISIBLE && holder.commendLayout.getVisibility() == View.VISIBLE){
				 holder.replyLine.setVisibility(View.VISIBLE);
			}else{
				 holder.replyLine.setVisibility(View.GONE);
			}
			
			if(holder.replyListLayout.getVisibility() == View.VISIBLE || holder.commendLayout.getVisibility() == View.VISIBLE){
				holder.listAllLayout.setVisibility(View.VISIBLE);
			}else{
				holder.listAllLayout.setVisibility(View.GONE);
			}
		}
		/**
		 * Builds a comma-separated name line with one span per active like. For names "Ann" and
		 * "Bo" the loop builds ",Ann,Bo" and records indexes 3 and 6; after the leading comma is
		 * dropped, "Ann,Bo" gets spans [0,3) and [4,6).
		 */
		private void bindCommendList(ViewHolder holder, DataNode item) {
			List<DataNode> commendList = item.getChildren("CommendList");
			if (commendList == null || commendList.size() == 0) {
				holder.commendLayout.setVisibility(View.GONE);
			} else {
				
				holder.commendText.setMovementMethod(movementMethod);
				StringBuilder text = new StringBuilder();

				List<FaceSpan> spans = new ArrayList<FaceSpan>();
				// end index of each name in the text without its leading comma
				List<Integer> textIndex = new ArrayList<Integer>();

				int cmdCount = 0;
				final int listSize = commendList.size();
				for (int i =0; i < listSize; i++) {
					final DataNode commend = commendList.get(i);
					// Likes marked "2" are withdrawn locally and are left out of both the text and
					// the span lists.
					if ("2".equals(commend.getRawValue("__status"))) {
						continue;
					}
					cmdCount++;
					FaceSpan span = new FaceSpan();
					span.setListener(commendSpanListener);
					span.setTag(commend);
					text.append(",").append(commend.getRawValue("EmpName"));
					spans.add(span);
					// length - 1 turns the end offset in the comma-prefixed text into the end
					// offset in the text without its first comma.
					textIndex.add(text.length() - 1);
				}

				if (cmdCount > 0) {
					SpannableString result = new SpannableString(text.substring(1));
					final int spanSize = spans.size();
					for(int i = 0; i<spanSize; i++){
						FaceSpan span = spans.get(i);
						if(i == 0){
							result.setSpan(span, 0, textIndex.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}else{
							result.setSpan(span,  textIndex.get(i-1) + 1, textIndex.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}					
					
					holder.commendText.setText(result);
					holder.commendLayout.setVisibility(View.VISIBLE);
				} else {
					holder.commendLayout.setVisibility(View.GONE);
				}
			}
		}
		private void toggleCommend(final ViewHolder holder) {
			DataNode itself = null;
			// true when my commend is currently active ("__status" other than "2")
			boolean commended = false;
			List<DataNode> commendList = holder.data.getChildren("CommendList");
			if(commendList == null || commendList.size()==0){
				if (commendList == null) {
					commendList = new ArrayList<DataNode>();
					holder.data.putChildren("CommendList", commendList);
				}
			}else{
				final int listSize = commendList.size();
				for(int i = 0; i < listSize; i++){
					final DataNode commend = commendList.get(i);
					if (commend.isChecked("ItSelf")) {
						itself = commend;
						commended = !"2".equals(commend.getRawValue("__status"));
						break;
					}
				}
			}
			
			if (itself == null) {
				itself = new DataNode();
				itself.putValue("EmpID", App.empID);
				itself.putValue("EmpName", App.loginInfo.getRawValue("empName"));
				itself.putValue("ItSelf", "1");
				itself.putValue("__status", "1");
				commendList.add(itself);
			}
			itself.putValue("__status", commended ? "2" : "1");
			notifyDataSetChanged();
			new SafeTask(context) {
				@Override
				public Result doInBackground(XmlBuilder... params) {
					DataNode dataNode = new DataNode();
					dataNode.putValue("MsgID", holder.data.getRawValue("MsgID"));
					return App.sessionManager.updateEstateMegCommend(dataNode.toJsonString(), App.buildUserParams());
				}

				@Override
				public void onPostExecute(Result result) {
				}
			}.execute();
		}
		/**
		 * Rows are recycled, so all reply views are rebuilt on each bind. Each shown reply gets
		 * the row index as "__position" for replyClickListener; if every reply is marked "2", the
		 * section is hidden.
		 */
		private void bindReplies(ViewHolder holder, DataNode item){
			
			List<DataNode> replies = item.getChildren("ReplyList");
			if(replies == null || replies.size() == 0){
				holder.replyListLayout.setVisibility(View.GONE);
			}else{
				holder.replyListLayout.removeAllViews();
				final int listSize = replies.size();
				int count = 0;
				for(int i = 0; i<listSize;i++){
					DataNode reply = replies.get(i);
					if("2".equals(reply.getRawValue("__status"))){
						continue;
					}
					count ++;
					TextView textView = new TextView(context);
					textView.setText(buildReplyText(reply));
					textView.setTag(reply);
					reply.putValue("__position", holder.position + "");
					textView.setBackgroundResource(R.drawable.bg_btn_comment_list);
					textView.setMovementMethod(movementMethod);
					textView.setOnClickListener(replyClickListener);
					holder.replyListLayout.addView(textView);
				}
				if(count > 0){
					// An already shown section only needs a redraw; otherwise it is made visible.
					if(holder.replyListLayout.isShown()){
						holder.replyListLayout.postInvalidate();
					}else{
						holder.replyListLayout.setVisibility(View.VISIBLE);
					}
				}else{
					holder.replyListLayout.setVisibility(View.GONE);
				}
			}
			
		}
		
		/**
		 * Unlike replies, a confirmed comment is removed from items outright; when that empties
		 * the list the owner's status view 0 is shown instead of a redraw. The delete request
		 * sends the comment's MsgID.
		 */
		private void deleteComment(final DataNode data) {
			DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					items.remove(data);
					if(getCount() == 0){
						owner.showStatusView(0);
					}else{
						notifyDataSetChanged();
					}
					new SafeTask(context) {
						@Override
						public Result doInBackground(XmlBuilder... params) {
							DataNode dataNode = new DataNode();
							dataNode.putValue("MsgID", data.getRawValue("MsgID"));
							return App.sessionManager.deleteEstateMessage(dataNode.toJsonString(), App.buildUserParams());
						}

						@Override
						public void onPostExecute(Result result) {
						}
					}.execute();
					
				}
			}, null);
		}

		/**
		 * True when there is no like list, no entry marked ItSelf, or the user's own entry is
		 * marked "2"; only the first ItSelf entry is checked.
		 */
		private boolean isNotCommendedByMe(DataNode item) {
			List<DataNode> commendList = item.getChildren("CommendList");
			if (commendList == null || commendList.size() == 0) {
				return true;
			}
			final int listSize = commendList.size();
			for (int i = 0; i < listSize; i++) {
				final DataNode commend = commendList.get(i);
				if (commend.isChecked("ItSelf")) {
					return "2".equals(commend.getRawValue("__status"));
				}
			}
			return true;
		}		
		
		/**
		 * Hands the menu to the owning fragment's pull-up menu, with item and listener passed
		 * through.
		 */
		protected void showPopupMenu(View anchor, final DataNode item, ActionItem[] actionItems, ActionItem.IndexListener listener){
			owner.showPullUpMenu(item, actionItems, listener);
		}	
		
		/**
		 * Creates ReplyList on the comment if needed and adds the reply at the end, so it shows as
		 * the last line of that row.
		 */
		public void addReply(DataNode item, DataNode reply){
			List<DataNode> list = item.getChildren("ReplyList");
			if(list == null){
				list = new ArrayList<DataNode>();
				item.putChildren("ReplyList", list);
			}
			list.add(reply);
			this.notifyDataSetChanged();
		}
		
		@Override
		public void setItems(List<DataNode> items) {
			super.setItems(items);
		}
		
		public void onLoadMore() {
			// Closes any open reply input when the list asks for more.
			owner.resetInput();
		}
		
		/**
		 * Builds "author: content", or "author回复target: content" when EmpID is set, with a
		 * clickable span on each name. For ReplyEmpName "Li" and EmpName "Wang", targetIndex is 2
		 * + 2 = 4 (the 2 being the length of "回复") and the prefix is "Li回复Wang", length 8. Spans
		 * then cover [0,2) tagged "ReplyEmpID" and [4,8) tagged "EmpID". With a blank EmpID the
		 * text is "Li: content" and one span covers [0,2).
		 */
		public SpannableString buildReplyText(DataNode reply) {
			String empName = reply.getRawValue("ReplyEmpName");
			int targetIndex = -1;
			if (isBlank(reply.getRawValue("EmpID"))) {
				targetIndex = -1;
			} else {
				targetIndex = empName.length() + 2;
				empName = empName + "回复" + reply.getRawValue("EmpName");
			}
			String text = empName + ": " + reply.getRawValue("ReplyContent");
			// The prefix length is passed to the parser along with the full text.
			SpannableString result = FaceParser.getInstance().parseFrom(context, text,
					empName.length());
			FaceSpan span = new FaceSpan();
			span.setTag("ReplyEmpID");
			span.setListener(replySpanListener);
			if (targetIndex == -1) {
				result.setSpan(span, 0, empName.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				result.setSpan(span, 0, targetIndex - 2,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span = new FaceSpan();
				span.setTag("EmpID");
				span.setListener(replySpanListener);
				result.setSpan(span, targetIndex, empName.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return result;
		}
		
		public SpannableString buildContentText(DataNode item){
			return FaceParser.getInstance().parse(context, item.getValueOrEmpty("Content"));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views and listeners are set up only when a new row view is inflated. The buttons
			// carry the holder as their tag, so a recycled row's listeners reach whatever comment
			// it now shows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.nh_inner_comment_list, null);
				holder.headerImage = (ImageView) convertView
						.findViewById(R.id.inner_header);
				holder.commendButton = (ImageView) convertView
						.findViewById(R.id.inner_btn);
				holder.titleText = (FaceCollapsibleTextView) convertView
						.findViewById(R.id.inner_title);
				holder.nameText = (TextView) convertView.findViewById(R.id.inner_name);
				holder.commendText = (TextView) convertView
						.findViewById(R.id.inner_commend);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.inner_time);
				holder.deleteButton = (TextView) convertView
						.findViewById(R.id.inner_btn_del);
				holder.replyLine = convertView
						.findViewById(R.id.inner_reply_line);
				holder.listAllLayout = convertView
						.findViewById(R.id.inner_layout_all_list);
				holder.commendLayout = (LinearLayout) convertView
						.findViewById(R.id.inner_commend_layout);
				holder.replyListLayout = (LinearLayout) convertView
						.findViewById(R.id.inner_replylist);


				holder.commendButton.setTag(holder);
				holder.deleteButton.setTag(holder);

				holder.commendButton.setOnClickListener(commendClickListener);
				holder.deleteButton.setOnClickListener(deleteListener);
				convertView.setTag(holder);
				convertView.setOnClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DataNode item = items.get(position);

			// position and data are reassigned on every bind, because a recycled holder still
			// holds the previous row's values.
			holder.position = position;
			holder.data = item;
			holder.nameText.setText(item.getValueOrEmpty("EmpName"));
			holder.titleText.setDesc(buildContentText(item));
			holder.timeText.setText(item.getRawValue("BeforeDay"));

			// Only the current user's own comments get a delete button.
			if (item.isChecked("ItSelf")) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}

			bindCommendList(holder, item);

			bindReplies(holder, item);
			
			updateReplyLines(holder);

			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
				owner.resetInput();
		}
		/**
		 * Caches a row's views plus the position and DataNode it currently shows, which the click
		 * listeners read through the view tags.
		 */
		class ViewHolder {
			int position;
			DataNode data;

			ImageView headerImage, commendButton;
			FaceCollapsibleTextView titleText;
			TextView nameText, commendText, timeText, deleteButton;
			View replyLine, listAllLayout;
			LinearLayout commendLayout, replyListLayout;
		}
	}
}
