/*
 * Shows a paged list of messages for the current employee and estate, optionally narrowed by the
 * MesFlag carried in the fragment's backup bundle, and opens a detail screen chosen by each row's
 * flag. onActivityCreated reads that flag before any page is fetched, builds the title bar and
 * adapter when the view is new, then restores cached rows or reloads. The paged base class calls
 * fetchPage with a page index. The adapter draws each row's MesCon text with an icon looked up by
 * flag, and a row click marks the row selected and hands it to openDetailByFlag, which copies
 * MesOutID under a flag-specific key before navigating.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.adjust.ContractOperationFragment;
import com.cyrotor.cces.mobile.referral.AuditDetailFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment;
import com.cyrotor.cces.mobile.referral.ReserveDetailPage;
import com.cyrotor.cces.mobile.referral.TransferDetailFragment;
import com.cyrotor.cces.util.DateUtils;

import java.util.HashMap;
import java.util.List;

public class NotificationListFragment extends PagedListFragment {

	/**
	 * Filter read in onActivityCreated; when it is null, fetchPage adds no MesFlag condition, so
	 * rows of every flag are listed.
	 */
	private String mesFlag;

	/**
	 * HashMap accepts a null key, so the null entry serves as the fallback icon in getIconRes;
	 * flags 010 through 015, the empty string and null all share one drawable.
	 */
	public final static HashMap<String, Integer> ICON_BY_FLAG = new HashMap<String, Integer>();
	static {
		ICON_BY_FLAG.put("001", R.drawable.ic_option_genjin);
		ICON_BY_FLAG.put("002", R.drawable.ic_option_yuyue);
		ICON_BY_FLAG.put("010", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("011", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("012", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("013", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("014", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("015", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put("", R.drawable.ic_option_kehuzhuanjie);
		ICON_BY_FLAG.put(null, R.drawable.ic_option_kehuzhuanjie);
	}

	/**
	 * Known flags return their own entry, and anything else returns the null-key entry: "099" is
	 * not contained, so it gets the same icon as "010". Removing the null entry from this public
	 * map would make get(null) return null, and unboxing it to int would throw.
	 */
	public static int getIconRes(String mesFlag) {
		if (ICON_BY_FLAG.containsKey(mesFlag)) {
			return ICON_BY_FLAG.get(mesFlag);
		} else {
			return ICON_BY_FLAG.get(null);
		}
	}

	private NotificationAdapter adapter;

	/**
	 * Static, so it holds the fragment in an explicit field to reach openDetailByFlag on click.
	 */
	private static class NotificationAdapter extends RecordAdapter {
		private NotificationListFragment fragment;

		private NotificationAdapter(NotificationListFragment f, Context c, List<DataNode> rows) {
			super(c, rows);
			this.fragment = f;
		}

		@Override
		public int getCount() {
			return rows == null ? 0 : rows.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row; code that needs row data reads rows
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.my_notification__item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.inner_title);
				holder.contentView = (TextView) view.findViewById(R.id.inner_text);
				holder.imageView = (ImageView) view.findViewById(R.id.inner_img);
				view.setTag(holder);
				// The listener is attached once per inflated view and finds its row through
				// holder.position, which is rewritten on every bind, so a recycled view opens the
				// row it currently shows.
				view.setOnClickListener(clickListener);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			DataNode row = rows.get(position);
			holder.position = position;
			String title = row.getRawValue("MesCon");
			holder.titleView.setText(title);
			holder.imageView.setImageResource(getIconRes(row.getRawValue("MesFlag")));
			// The selection state is passed on every bind, so a reused view does not keep the
			// previous row's state.
			setRowBackground(view, position, isSelectedRow(row));
			return view;
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DataNode row = rows.get(holder.position);
				// Selecting before navigating leaves the row marked when the user returns to the
				// list.
				setSelectedRow(row);
				fragment.openDetailByFlag(row);
			}
		};

		class ViewHolder {
			TextView titleView;
			TextView contentView;
			ImageView imageView;
			int position;
		}
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);
		// Must run before reload, because fetchPage reads mesFlag to build its query.
		mesFlag = bundle.getBackup().getRawValue("MesFlag");

		if (ifCreateView()) {
			initViews();
		}
		// reload runs only when nothing is loaded yet, so returning to this screen keeps the rows
		// already fetched (restored from the cached result).
		if (!restoreFromCache()) {
			reload();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_notification_item_list, null);
	}

	/**
	 * Writes into the row node itself, so the added ID keys and _Permissions child stay on the
	 * cached row. Flags 001 and 002 share one path; 010, 011 and any unlisted flag, including
	 * null, share another.
	 */
	private void openDetailByFlag(DataNode node) {
		String flag = node.getRawValue("MesFlag");
		if ("001".equals(flag)) {
			node.putValue("CustomerID", node.getRawValue("MesOutID"));
			DataNode n = new DataNode();
			// The _Permissions child with _CurType "3" is attached only for 001 and 002, which use
			// the toDetailFragment overload that takes just the node.
			n.putValue("_CurType", "3");
			node.putChild("_Permissions", n);
			toDetailFragment(node);
		} else if ("002".equals(flag)) {
			node.putValue("CustomerID", node.getRawValue("MesOutID"));
			DataNode n = new DataNode();
			n.putValue("_CurType", "3");
			node.putChild("_Permissions", n);
			toDetailFragment(node);

		} else if ("015".equals(flag)) {
			node.putValue("ContractID", node.getRawValue("MesOutID"));
			node.putValue("QuerySource", "1");
			toDetailFragment(ContractOperationFragment.class, node, "1");
		} else if ("014".equals(flag)) {
			node.putValue("BookingID", node.getRawValue("MesOutID"));
			toDetailFragment(AuditDetailFragment.class, node, "1");
		} else if ("010".equals(flag) || "011".equals(flag)) {
			node.putValue("ReferralID", node.getRawValue("MesOutID"));
			toDetailFragment(TransferDetailFragment.class, node, "3");
		} else if ("012".equals(flag)) {
			node.putValue("FollowID", node.getRawValue("MesOutID"));
			toDetailFragment(FollowDetailFragment.class, node);
		} else if ("013".equals(flag)) {
			node.putValue("ReserveID", node.getRawValue("MesOutID"));
			toDetailFragment(ReserveDetailPage.class, node);
		} else {
			// Mirrors the 010/011 branch, so an unlisted flag still opens a transfer detail.
			node.putValue("ReferralID", node.getRawValue("MesOutID"));
			toDetailFragment(TransferDetailFragment.class, node, "3");
		}
	}

	@Override
	protected Result fetchPage(int pageIndex, boolean reload) {
		QueryBuilder query = new QueryBuilder();
		query.setPageIndex(pageIndex);
		query.addGreaterThan("STATE", "0");
		query.addEquals("ReceiveEmpID", App.empID);
		query.addEquals("EstateID", App.estateID);
		// Appending ":59" to the minute-precision current time extends the bound to the last
		// second of the current minute, so messages taking effect within this minute are included.
		query.addLessOrEqual("EffectDate", DateUtils.currentDateTimeMinute() + ":59");
		query.addEquals("MesType", "2");
		if (mesFlag != null) {
			// Only "01" is matched with addLike; every other flag value is matched exactly.
			if ("01".equals(mesFlag)) {
				query.addLike("MesFlag", mesFlag);
			} else {
				query.addEquals("MesFlag", mesFlag);
			}

		}

		return App.sessionManager.getMesInforByRecEmpId(query.toJson(), App.buildUserParams());
	}

	/** 设置标题 **/
	private void setupTitleBar() {
		TextView backTextView = (TextView) findViewById(R.id.titlebar_back_text);
		backTextView.setVisibility(View.VISIBLE);
		backTextView.setText("返回");
		((TextView) findViewById(R.id.titlebar_title)).setText(bundle.getBackup().getRawValue("MesFlagName"));
		findViewById(R.id.titlebar_btn_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	private void initViews() {
		setupTitleBar();
		// The adapter starts with a null row list, which getCount treats as empty until the paged
		// base class supplies rows.
		adapter = new NotificationAdapter(this, context, null);
		listView.setAdapter(adapter);
	}
}
