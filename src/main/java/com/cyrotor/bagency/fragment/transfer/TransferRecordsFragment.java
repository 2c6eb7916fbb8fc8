/*
 * Lists the current employee's referral records in a paged recycler view provided by
 * DraneRenFragment. For each page, requestData builds paging and search-field parameters and asks
 * the server for referral info. Each returned record is bound to a RecordViewHolder. The holder
 * shows customer, contact, target estate, employee and apply date, plus up to four progress steps,
 * each with an icon picked from statusIcons by its ThisProgress value. The first load runs after
 * the enter animation unless a response is already held.
 */
package com.cyrotor.bagency.fragment.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/** 转介记录
 */
public class TransferRecordsFragment extends DraneRenFragment {

	/**
	 * Caches the child views of one mo_item_referral_records row and stores itself as the view's
	 * tag, so a click can reach the bound record.
	 */
	public static class RecordViewHolder extends c
	{
		private BaseFragment 				fragment;
		private View 						rootView, statusRoot;
        private TextView 					fromName, fromWho, timeText, toName, toWho;
		private LinearLayout 				statusLayout1, statusLayout2, statusLayout3, statusLayout4,
											timeLayout1, timeLayout2, timeLayout3;
		private DataNode 					record;
		/**
		 * 8dp resolved to pixels once per holder and used for the row spacing.
		 */
		private int 						padding = ScreenUtil.getDimensionPx(R.dimen.dp_8);

		public RecordViewHolder(BaseFragment				fragment,
								View						view,
								View.OnClickListener		onClick)
		{
			super(view);
			this.fragment = fragment;
			this.rootView = view;
			this.fromName = (TextView) view.findViewById(R.id.inner_from);
			this.fromWho = (TextView) view.findViewById(R.id.inner_from_who);
			this.timeText = (TextView) view.findViewById(R.id.inner_time);
			this.toName = (TextView) view.findViewById(R.id.inner_to);
			this.toWho = (TextView) view.findViewById(R.id.inner_to_who);
			this.statusLayout1 = (LinearLayout) view.findViewById(R.id.inner_layout_status);
			this.statusLayout2 = (LinearLayout) view.findViewById(R.id.inner_layout_status2);
			this.statusLayout3 = (LinearLayout) view.findViewById(R.id.inner_layout_status3);
			this.statusLayout4 = (LinearLayout) view.findViewById(R.id.inner_layout_status4);
			this.timeLayout1 = (LinearLayout) view.findViewById(R.id.inner_layout_time);
			this.timeLayout2 = (LinearLayout) view.findViewById(R.id.inner_layout_time2);
			this.timeLayout3 = (LinearLayout) view.findViewById(R.id.inner_layout_time3);
			// The four status layouts share this parent, which is hidden as a whole when a record
			// has no progress.
			this.statusRoot = (View) statusLayout1.getParent();
			view.setTag(this);
			view.setOnClickListener(onClick);
		}

		/**
		 * Fills one progress slot; a null record hides the slot and its time line. timeLayout is
		 * null for the first slot, which shows no date.
		 */
		private void bindStatus(	DataNode 			record,
									LinearLayout 		statusLayout,
									LinearLayout 		timeLayout)
		{
			if (record == null)
			{
				statusLayout.setVisibility(View.GONE);
				if (timeLayout != null)
				{
					timeLayout.setVisibility(View.GONE);
				}
				return;
			}
			String  			progress = record.getRawValue("ThisProgress");
			int 				icon;
			// ThisProgress "1" picks statusIcons[1] and "-1" picks statusIcons[2]; any other
			// value, including a missing one, picks statusIcons[0].
			if ("1".equals(progress))
			{
				icon = statusIcons[1];
			}
			else if ("-1".equals(progress))
			{
				icon = statusIcons[2];
			}
			else
			{
				icon = statusIcons[0];
			}
			((ImageView)statusLayout.getChildAt(0)).setImageResource(icon);
			((TextView)statusLayout.getChildAt(1)).setText(record.getRawValue("DoText"));
			statusLayout.setVisibility(View.VISIBLE);
			if (timeLayout != null)
			{
				((TextView)timeLayout.getChildAt(0)).setText(record.getRawValue("DoDateText"));
				timeLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void a(int position, DataNode record) {
			this.record = record;
			if (position == 0)
			{
				rootView.setPadding(padding, padding, padding, padding);
			}
			else
			{
				rootView.setPadding(padding, 0, padding, padding);
			}
            fromName.setText(record.getRawValue("CustName"));
            fromWho.setText(record.getRawValue("ContactNumberText"));
            toName.setText(record.getRawValue("AcceptEstateName"));
            toWho.setText(record.getRawValue("AcceptEmpName"));
            timeText.setText(record.getRawValue("ApplyDateText"));
            List<DataNode> 			progressList = record.getChildren("ReferralProgress");
            // INVISIBLE rather than GONE keeps the row's height when a record has no progress.
            if (CommonUtils.isEmptyList(progressList))
            {
				statusRoot.setVisibility(View.INVISIBLE);
			}
            else
            {
				// Progress entries fill the slots in order. With two entries, slots 1 and 2 show,
				// and slots 3 and 4 are hidden with their time lines. Entries past the fourth are
				// not shown.
				bindStatus(progressList.get(0), statusLayout1, null);
				bindStatus(progressList.size() > 1 ? progressList.get(1) : null, statusLayout2, timeLayout1);
				bindStatus(progressList.size() > 2 ? progressList.get(2) : null, statusLayout3, timeLayout2);
				bindStatus(progressList.size() > 3 ? progressList.get(3) : null, statusLayout4, timeLayout3);
				statusRoot.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Index order matters: bindStatus uses 1 for progress "1", 2 for "-1" and 0 for anything else.
	 */
	public static final int 			statusIcons[] = new int[] {
		R.drawable.ic_status_finance_undo, 
		R.drawable.ic_status_finance_completed,
		R.drawable.ic_status_finance_refuse
	};

	@Override
	protected Result requestData(ApiAsyncTask task, int start, boolean newData)
	{
		// start is the paging offset handed in by the base list; condition holds the current
		// search fields.
		DataNode 			pageParams = SearchFieldHelper.pageParams(start);
		List<DataNode> 	condition = buildItems();
		DataNode			postParams = new DataNode();
		// The menu flag goes out as "IsGetQueryCondition", and App.empID as "EmpID".
		postParams.putValue("IsGetQueryCondition", getMenuFlag());
		postParams.putValue("EmpID", App.empID);
		return App.bagencyManager.getReferralInfo(task, pageParams, SearchFieldHelper.fieldsParams(condition), postParams);
	}

	/**
	 * Shared by every row; it finds the tapped record through the holder stored in the view's tag.
	 */
	private View.OnClickListener 		itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecordViewHolder 		holder = (RecordViewHolder) v.getTag();
            DataNode 				record = holder.record;
        }
    };

	@Override
	public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
		// Each new holder inflates its own row and is given the shared click listener.
		return new RecordViewHolder(this, inflater.inflate(R.layout.mo_item_referral_records, null), itemClickListener);
	}

	@Override
	public void createLayout() {
		super.createLayout();
		recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
	}

	@Override
	public void bindViewHolder(c holder, int position, DataNode record) {
		holder.a(position, record);
	}

	@Override
	public void onActivityCreated(int action, HashMap<String, Object> params) {
		super.onActivityCreated(action, params);
		if (ifCreateView()) {
			setTitle("转介记录");
			setTitleLeftBtn(R.drawable.mo_btn_back);
		}
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Skips the reload when a response is already held, such as when returning to this page.
		if (hasResponse()) {
			return;
		}
		reload();
	}
}
