package com.cyrotor.bagency.fragment.message;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.HashMap;

public class EstateSearchFragment extends BaseListFragment {

	private static int margin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
	/**
	 * Four times the dp_4 margin, used as the left and right inset of the search box.
	 */
	private static int inset = margin + margin + margin + margin;

	private LinearLayout container;
	private EditText searchEdit;

	private ApiAsyncTask createTask;

	/**
	 * Tapping any estate row creates a group chat for that estate, which the server confirms, and
	 * then opens it.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EstateViewHolder holder = (EstateViewHolder) v.getTag();
			DataNode item = holder.estate;
			createEstateGroup(item);
		}
	};

	public static FragmentArgs newInstance(BaseFragment fragment) {
		// Opcode 0 and an empty argument map; this fragment reads no arguments.
		return newInstanceData(fragment, 0, new HashMap<String, Object>());
	}

	private void createEstateGroup(final DataNode estate) {

		// The field holds only the latest task; tapping again starts another request without
		// cancelling the previous one.
		createTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... value) {
				DataNode params = new DataNode();
				params.putValue("EmpID", App.empID);
				params.putValue("EstateName", estate.getRawValue("EstateName"));
				params.putValue("EstateID", estate.getRawValue("EstateID"));
				params.putValue("EstateImgUrl", estate.getRawValue("EstateImg"));
				return App.bagencyManager.createMsgGroup(this, params);
			}

			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					UiUtils.showToast(this.context, result.getMessage());
					RongIMHelper.startGroupChat(
						this.context,
						result.getData().getRawValue("GroupID"),
						result.getData().getRawValue("GroupName"));
				} else {
					result.handleError(this.context);
				}
			}
		};
		createTask.showDialog("正在创建中...");
		createTask.execute();
	}

	@Override
	protected Result requestData(ApiAsyncTask task, int page, boolean isRefresh) {
		DataNode paging = SearchFieldHelper.pageParams(page);
		DataNode params = new DataNode();
		String estateName = this.searchEdit.getText().toString().trim();
		// A blank or whitespace-only query is sent as null, so it is not sent as an empty string.
		params.putValue("EstateName", CommonUtils.isEmptyString(estateName) ? null : estateName);
		params.putValue("EmpID", App.empID);
		return App.bagencyManager.getAddressBook(task, paging, params);
	}

	@Override
	public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
		View convertView = inflater.inflate(R.layout.mo_item_message_list, null);
		return new EstateViewHolder(this, convertView, itemClickListener);
	}

	@Override
	public void createLayout() {
		// Guards against building the search bar twice when createLayout runs again for the same
		// fragment instance.
		if (this.container == null) {
			final LinearLayout container = new LinearLayout(context);
			final LinearLayout searchLayout = new LinearLayout(context);

			final EditText searchEdit = new EditText(context);
			final ImageView searchClearImg = new ImageView(context);

			int itemMargin = ScreenUtil.dpToPx(14);
			int clearMarginMargin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
			// Twice the 14dp margin; it sets both the clear button size and the search bar height.
			int imgWidth = itemMargin + itemMargin;

			searchEdit.setTextColor(Color.WHITE);
			searchEdit.setHintTextColor(Color.WHITE);
			searchEdit.setTextSize(12F);
			searchEdit.setHint("请输入楼盘");
			searchEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			searchEdit.setBackgroundDrawable(null);
			// The left padding, two dp_4 margins plus 14dp, keeps the text away from the rounded
			// left edge of the background.
			searchEdit.setPadding(clearMarginMargin + clearMarginMargin + itemMargin, 0, 0, 0);
			searchEdit.addTextChangedListener(new ClearButtonWatcher(searchClearImg) {
				@Override
				public void afterTextChanged(Editable editable) {
					super.afterTextChanged(editable);
				}
			});
			searchEdit.setSingleLine(true);
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the keyboard's search action triggers a reload; other editor actions
					// are passed on by returning false.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						ContextUtils.hideSoftInput(context);
						EstateSearchFragment.this.reload();
						return true;
					}
					return false;
				}
			});

			searchClearImg.setPadding(clearMarginMargin, clearMarginMargin, clearMarginMargin, clearMarginMargin);
			searchClearImg.setVisibility(View.INVISIBLE);
			searchClearImg.setImageResource(R.drawable.btn_clear);
			searchClearImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text reloads the list immediately, so it shows the unfiltered
					// results again.
					searchEdit.setText("");
					EstateSearchFragment.this.reload();
				}
			});

			searchLayout.setBackgroundDrawable(
				BitmapUtils.createFilledDrawable(ColorPalette.TRANSLUCENT_WHITE, itemMargin, 0, 0));
			searchLayout.addView(
				searchEdit,
				ScreenUtil.LayoutParamsHelper.linearWeighted(0, -1, 1));
			searchLayout.addView(
				searchClearImg,
				ScreenUtil.LayoutParamsHelper.linearParams(imgWidth, imgWidth));

			LinearLayout.LayoutParams searchParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0, imgWidth, 1);
			searchParams.topMargin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
			searchParams.leftMargin = inset;
			searchParams.rightMargin = inset;
			container.addView(searchLayout, searchParams);
			container.setBackgroundColor(ColorPalette.SCARLET);

			LinearLayout.LayoutParams containerParams = ScreenUtil.LayoutParamsHelper.linearParams(
				LayoutParams.MATCH_PARENT,
				ScreenUtil.getDimensionPx(R.dimen.dp_44));

			this.addViewToRoot(container, containerParams);
			this.container = container;
			this.searchEdit = searchEdit;
			// Registers the search field with the base list; activeEditListItem returning true
			// turns that behaviour on for this fragment.
			this.addEditListItem(this.searchEdit);
		}
		// The search bar is added to the root before the base layout is built, so it sits above
		// the list.
		super.createLayout();
		this.recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
	}

	@Override
	public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int position, DataNode item) {
		holder.a(position, item);
	}

	@Override
	public boolean activeEditListItem() {
		return true;
	}

	@Override
	public void onActivityCreated(int opCode, HashMap<String, Object> args) {
		super.onActivityCreated(opCode, args);
		if (ifCreateView()) {
			setTitle("通讯录");
			setTitleLeftBtn(R.drawable.mo_btn_back);
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasResponse())
			reload();
	}

	public static class EstateViewHolder extends com.jcodecraeer.xrecyclerview.c {

		private BaseFragment fragment;
		private TextView titleView;
		private TextView contentView;
		private ImageView imageView;
		private int iconSize = ScreenUtil.getDimensionPx(R.dimen.dp_48);
		private DataNode estate;

		public EstateViewHolder(BaseFragment fragment, View view, View.OnClickListener clickListener) {
			super(view);
			this.fragment = fragment;
			this.titleView = (TextView) view.findViewById(R.id.inner_title);
			this.contentView = (TextView) view.findViewById(R.id.inner_content);
			this.imageView = (ImageView) view.findViewById(R.id.inner_header);

			view.setTag(this);
			view.setOnClickListener(clickListener);
		}

		@Override
		public void a(int position, DataNode estate) {
			this.estate = estate;
			this.titleView.setText(estate.getRawValue("EstateName"));
			// Estate records are shown with the same row layout as messages; "NewMessageContent"
			// is read from the estate record for the second line.
			this.contentView.setText(estate.getRawValue("NewMessageContent"));

			String imageUrl = BaseFragment.getDownloadUrlForThumb(estate.getRawValue("EstateImg"), 48, 48, true);
			BaseFragment.loadImageWithPicasso(
				this.imageView,
				imageUrl,
				this.iconSize,
				this.iconSize,
				R.drawable.mo_small_header_for_project,
				R.drawable.mo_small_header_for_project,
				null);
		}

	};
}
