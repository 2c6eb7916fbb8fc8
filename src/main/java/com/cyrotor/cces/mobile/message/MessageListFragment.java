/*
 * Shows a paged, searchable list of estates and, when a row is tapped, asks the server to create a
 * message group for that estate and then opens a group chat for it. setupRecyclerView builds a
 * search header once and stores its text field in searchEdit. requestPage reads searchEdit on
 * every page load, so that setup must run before any page is requested. A page load runs when the
 * enter animation ends without a cached response, when the keyboard search action fires, or when
 * the clear button is pressed.
 */
package com.cyrotor.cces.mobile.message;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.dial.BaseListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.jcodecraeer.xrecyclerview.c;
import com.alvafen.task2.HttpTask;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

public class MessageListFragment extends BaseListFragment {

	
	private static int smallGap = ScreenUtil.getDimensionPx(R.dimen.dp_4);

	/**
	 * Four times smallGap; for example, if dp_4 resolves to 8px, this is 32px. It is used as the
	 * search box's left and right margin.
	 */
	private static int wideGap = smallGap + smallGap + smallGap + smallGap;
	
	/**
	 * Also serves as the built-once flag for the search header in setupRecyclerView.
	 */
	private LinearLayout headerLayout;
	/**
	 * Stays null until setupRecyclerView has run, and requestPage dereferences it.
	 */
	private EditText searchEdit;


	public static ObjectCache.DataHolder create(MobileBaseFragment from) {
		return newInstanceData(from, 0,null,null);
	}

	/**
	 * Loads only when there is no cached response, so a screen that already has data does not
	 * fetch again here.
	 */
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasCachedResponse())
			this.reload();
	}

	/**
	 * Holds the most recently started group-creation task; each tap replaces the reference.
	 */
	private HttpTask createTask;

	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view's tag is the holder that the MessageViewHolder constructor sets, and its
			// data is the row that was bound last.
			DataNode estate = ((MessageViewHolder) v.getTag()).data;
			createEstateGroup(estate);
		};

	};

	/**
	 * Sends the employee ID with the estate's name, ID and image (EstateImg is sent under the key
	 * EstateImgUrl). On success it shows the server's message and opens the chat using the
	 * returned GroupID and GroupName; otherwise it shows the error.
	 */
	private void createEstateGroup(final DataNode estate) {
		createTask = new HttpTask(context) {

			@Override
			public ApiResult doInBackground2(Void... params) {
				DataNode queryData = new DataNode();
				queryData.putValue("EmpID", App.empID);
				queryData.putValue("EstateName", estate.getRawValue("EstateName"));
				queryData.putValue("EstateID", estate.getRawValue("EstateID"));
				queryData.putValue("EstateImgUrl", estate.getRawValue("EstateImg"));
				ApiResult result = App.oldBagencyClient.createMsgGroup(this, queryData);
				return result;
			}

			@Override
			public void onResult(ApiResult r) {
				if (r.isSuccess()) {
					UiUtils.showToast(context, r.getMessageText());
					RongIMHelper.startGroupChat(context,r.getContentData().getRawValue("GroupID"),r.getContentData().getRawValue("GroupName"));					
				} else {
					r.showError(context);
				}
			}

		};
		// The progress message is set before execute so that it applies to this run.
		createTask.showMessage("正在创建中...");
		createTask.execute();
	}

	@Override
	protected ApiResult requestPage(HttpTask task, int pageIndex,
			boolean replace) {
		DataNode pageParam = QueryParams.buildPageIndex(pageIndex);
		DataNode datanode=new DataNode();
		String input = searchEdit.getText().toString().trim();
		// Blank input becomes null rather than an empty string; for example, "   " trims to "" and
		// is sent as a null EstateName, which requests the unfiltered list.
		String searchName = CommonUtils.isEmptyString(input) ? null
				: input;
		datanode.putValue("EstateName", searchName);
		datanode.putValue("EmpID", App.empID);
		return App.oldBagencyClient.getAddressBook(task, pageParam, datanode);
		
	}

	
	@Override
	public c createViewHolder(Context context, LayoutInflater inflater,
			int viewType) {
		// The row is inflated with no parent.
		return new MessageViewHolder(this, inflater.inflate(
				R.layout.mo_item_message_list, null), itemClickListener);
	}


	public static class MessageViewHolder extends c {

		private TextView titleView;
		private TextView contentView;
		private ImageView headerView;		
		private DataNode data;
		private BaseFragment fragment;
		/**
		 * The display size in pixels, while the thumbnail URL in bind is built with the literal 48
		 * × 48.
		 */
		private int thumbSize = ScreenUtil.getDimensionPx(R.dimen.dp_48);
		
		public MessageViewHolder(BaseFragment fragment, View itemView,
				View.OnClickListener itemClickListener) {
			super(itemView);
			this.fragment = fragment;
			this.titleView = (TextView) itemView.findViewById(R.id.inner_title);
			this.contentView = (TextView) itemView
					.findViewById(R.id.inner_content);
			this.headerView = (ImageView) itemView
					.findViewById(R.id.inner_header);
			// The tag lets the one shared click listener find this holder and its current data.
			itemView.setTag(this);
			itemView.setOnClickListener(itemClickListener);
			
		}

		/**
		 * position is not used; the method stores data so that a click can reach the row it shows.
		 */
		public void bind(int position, DataNode data) {
			this.data = data;

			this.titleView.setText(data.getRawValue("EstateName"));
			this.contentView.setText(data.getRawValue("NewMessageContent"));
			String thumbUrl = com.cyrotor.bagency.condition.BaseFragment.getDownloadUrlForThumb(data.getRawValue("EstateImg"), 48 , 48 , true);
			com.cyrotor.bagency.condition.BaseFragment.loadImageWithPicasso(headerView, thumbUrl,thumbSize, thumbSize , R.drawable.mo_small_header_for_project , R.drawable.mo_small_header_for_project , null);
		}


	}


	@Override
	public void setupRecyclerView() {
		// Because of this null check the header is built only once, even if setupRecyclerView runs
		// again.
		if(headerLayout==null){
			headerLayout= new LinearLayout(context);
			LinearLayout searchbox=new LinearLayout(context);
			EditText edit=new EditText(context);
			ImageView clearButton=new ImageView(context);

			final int widePadding=ScreenUtil.dpToPx(14);
			final int smallPadding=ScreenUtil.getDimensionPx(R.dimen.dp_4);
			// Twice 14dp in pixels; this is both the clear button's square size and the search
			// box's height.
			final int clearButtonSize=widePadding+widePadding;
			edit.setTextColor(Color.WHITE);
			edit.setHintTextColor(Color.WHITE);
			edit.setTextSize(12);
			edit.setHint("请输入楼盘");
			edit.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			edit.setBackgroundDrawable(null);
			edit.setPadding(smallPadding+smallPadding+widePadding,0,0,0);
			edit.addTextChangedListener(new ClearButtonWatcher(clearButton){
				@Override
				public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
				}
			});

			edit.setSingleLine(true);
			edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the search action is consumed: it hides the keyboard, then reloads with
					// the current text. Other actions return false.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						ContextUtils.hideSoftInput(context);
						reload();
						return true;
					}
					return false;
				}
			});


			clearButton.setPadding(smallPadding,smallPadding,smallPadding,smallPadding);
			// Starts hidden; the ClearButtonWatcher attached above is handed this button.
			clearButton.setVisibility(View.INVISIBLE);
			clearButton.setImageResource(R.drawable.btn_clear);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Emptying the text and reloading requests the unfiltered list, because
					// requestPage turns empty input into null.
					edit.setText("");
					reload();
				}
			});

			//search box
			searchbox.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.TRANSLUCENT_WHITE,widePadding,0,0));
			// The text field takes the remaining width through its weight, and the clear button
			// keeps a fixed square.
			searchbox.addView(edit, ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			searchbox.addView(clearButton, ScreenUtil.LayoutParamsHelper.linearParams(clearButtonSize, clearButtonSize));
			LinearLayout.LayoutParams lp2=ScreenUtil.LayoutParamsHelper.linearWeighted(0, clearButtonSize, 1);
			lp2.topMargin= ScreenUtil.getDimensionPx(R.dimen.dp_4);
			lp2.leftMargin=wideGap;
			lp2.rightMargin=wideGap;
			headerLayout.addView(searchbox, lp2);

			headerLayout.setBackgroundResource(R.drawable.titlebar_bg);
			LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getDimensionPx(R.dimen.dp_44) );
			addViewToRoot(headerLayout, lp);
			// After this assignment, requestPage can read the search text.
			searchEdit=edit;
			addEditListItem(searchEdit);
		}

		super.setupRecyclerView();
		recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
	}



	@Override
	public void bindViewHolder(c holder, int position,
			DataNode data) {
		((MessageViewHolder) holder).bind(position, data);
		
	}

	@Override
	public void onActivityCreated(int phase, DataNode bundle) {
		super.onActivityCreated(phase, bundle);
		// The title and back button are set only when ifCreateView returns true.
		if (ifCreateView()) {
			setTitle("通讯录");
			setTitleLeftBtn(R.drawable.mo_btn_back);
		}
	}

}
