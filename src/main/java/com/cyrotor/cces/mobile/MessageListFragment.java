/*
 * Shows a paged list of messages for the current employee and estate, filtered by the MesFlag that
 * the tab screen puts in its backup, and opens a detail screen when a row is tapped. fetchPage
 * builds the server query from fixed conditions plus that flag; the paging base class calls it,
 * and the adapter draws the rows. The adapter's click listener hands the tapped row back to
 * openDetail. openDetail picks the target screen from the row's MesFlag and copies MesOutID into
 * the key that screen reads.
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

public class MessageListFragment extends PagedListFragment
{
	private MyAdapter adapter;
	private String mesFlag;

	public MessageListFragment()
	{
	}
	
	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState)
	{
		super.onActivityCreated(type, savedInstanceState);
		// Read before any loading so that fetchPage filters with it; null means no flag condition.
		mesFlag = bundle.getBackup().getRawValue("MesFlag");
		// A new adapter is set only when the view was just created; cached pages are then
		// restored, or a fresh load starts if there are none.
		if(ifCreateView())
			resetData();
		if (!restoreFromCache()) reload();
	}
	
	@Override
	protected Result fetchPage(int pageIndex, boolean reload)
	{
		QueryBuilder qb = new QueryBuilder();
		qb.setPageIndex(pageIndex);
		// Conditions: state above 0, addressed to this employee and estate, effect time already
		// passed (to the minute), and message type 2.
		qb.addGreaterThan("STATE", "0");
		qb.addEquals("ReceiveEmpID", App.empID);
		qb.addEquals("EstateID", App.estateID);
		qb.addLessThan("EffectDate", DateUtils.currentDateTimeMinute());
		qb.addEquals("MesType", "2");
		if(mesFlag != null)
		{
			if("01".equals(mesFlag))
				qb.addLike("MesFlag", mesFlag);
			else
				qb.addEquals("MesFlag", mesFlag);
		}
		return App.sessionManager.getMesInforByRecEmpId(qb.toJson(), App.buildUserParams());
	}
	
	private void openDetail(DataNode item)
	{
		// Each branch copies the row's MesOutID into the key the target screen expects, changing
		// the row itself before passing it on. Unknown or missing flags take the same path as
		// "010" and "011".
		String mesFlag = item.getRawValue("MesFlag");
		if("001".equals(mesFlag))
		{
			item.putValue("CustomerID", item.getRawValue("MesOutID"));
			DataNode p = new DataNode();
			p.putValue("_CurType", "3");
			item.putChild("_Permissions", p);
			toDetailFragment(item);
		}
		else if("002".equals(mesFlag))
		{
			item.putValue("CustomerID", item.getRawValue("MesOutID"));
			DataNode p = new DataNode();
			p.putValue("_CurType", "3");
			item.putChild("_Permissions", p);
			toDetailFragment(item);
		}
		else if("015".equals(mesFlag))
		{
			item.putValue("ContractID", item.getRawValue("MesOutID"));
			item.putValue("QuerySource", "1");
			toDetailFragment(ContractOperationFragment.class, item, "1");
		}
		else if("014".equals(mesFlag))
		{
			item.putValue("BookingID", item.getRawValue("MesOutID"));
			toDetailFragment(AuditDetailFragment.class, item,"1");
		}
		else if("010".equals(mesFlag) || "011".equals(mesFlag))
		{
			item.putValue("ReferralID", item.getRawValue("MesOutID"));
			toDetailFragment(TransferDetailFragment.class, item, "3");
		}
		else if("012".equals(mesFlag))
		{
			item.putValue("FollowID",item.getRawValue("MesOutID"));
			toDetailFragment(FollowDetailFragment.class, item);
		}
		else if("013".equals(mesFlag))
		{
			item.putValue("ReserveID",item.getRawValue("MesOutID"));
			toDetailFragment(ReserveDetailPage.class, item);
		}
		else
		{
			item.putValue("ReferralID", item.getRawValue("MesOutID"));
			toDetailFragment(TransferDetailFragment.class, item, "3");
		}
	}
	
	private void resetData()
	{
		adapter = new MyAdapter(this, context, null);
		listView.setAdapter(adapter);
	}

	/**
	 * Maps a MesFlag to its row icon; getIcon relies on the null entry as the fallback for any
	 * flag not listed.
	 */
	public static final HashMap<String, Integer> iconMap = new HashMap<String, Integer>();
	static
	{
		iconMap.put("001", R.drawable.ic_option_genjin);
		iconMap.put("002", R.drawable.ic_option_yuyue);
		iconMap.put("010", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("011", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("012", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("013", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("014", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("015", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put("", R.drawable.ic_option_kehuzhuanjie);
		iconMap.put(null, R.drawable.ic_option_kehuzhuanjie);
	}

	public static int getIcon(String key)
	{
		// Example: flag "099" is not a key, so the null entry's icon is returned; a null flag
		// finds the null key directly.
		return iconMap.containsKey(key) ? iconMap.get(key) : iconMap.get(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.my_notification_item, null);
	}
	
	private static class MyAdapter extends RecordAdapter
	{
		private MessageListFragment owner;
		
		private MyAdapter(MessageListFragment owner, Context context, List<DataNode> rows)
		{
			super(context, rows);
			this.owner = owner;
		}

		/**
		 * One listener is shared by all row views. It finds the row through the ViewHolder tag,
		 * and getView updates that position on every bind, so recycled views point at their
		 * current row.
		 */
		private View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ViewHolder tag = (ViewHolder) v.getTag();
				DataNode row = rows.get(tag.position);
				setSelectedRow(row);
				owner.openDetail(row);
			}
		};

		@Override
		public int getCount()
		{
			return rows.size();
		}

		@Override
		public Object getItem(int index)
		{
			// Returns the index, not the row; rows are reached through rows.get.
			return index;
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			// A row view is inflated only when no recycled view is given; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.my_notification__item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.inner_title);
				holder.textView = (TextView) view.findViewById(R.id.inner_text);
				holder.imageView = (ImageView) view.findViewById(R.id.inner_img);
				view.setTag(holder);
				view.setOnClickListener(clickListener);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			DataNode row = rows.get(index);
			holder.position = index;
			// The row shows MesCon as its title and an icon chosen from MesFlag; its background
			// reflects whether it is the selected row.
			String title = row.getRawValue("MesCon");
			holder.titleView.setText(title);
			String flag = row.getRawValue("MesFlag");
			holder.imageView.setImageResource(getIcon(flag));
			setRowBackground(view, index, isSelectedRow(row));
			return view;
		}

		class ViewHolder
		{
			int position;
			TextView titleView;
			TextView textView;
			ImageView imageView;
		}
	}
}
