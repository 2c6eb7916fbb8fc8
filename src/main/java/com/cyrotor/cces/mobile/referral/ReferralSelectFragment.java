/*
 * Lists the current employee's own customers at the current estate so one can be picked for
 * referral. fetchPage narrows the shared search conditions to that employee and estate. In the
 * adapter, tapping a row or choosing the icon's single menu item opens the referral form with the
 * bundle's data, and tapping the name opens the customer detail with a set of permission flags.
 * The right title button opens ReferralRecordFragment to show past referrals.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import app.draneren.ActionItem;

import java.util.List;

public class ReferralSelectFragment extends SearchListFragment {
	private ReferralSelectAdapter adapter;

	private void resetList() {
		setTitle("请选择客户转介");
		setTitleLeftBtn("返回");
		setTitleRightBtn("转介记录");

		// The adapter starts with no items; rows arrive once the first search runs.
		adapter = new ReferralSelectAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}

	@Override
	protected Result fetchPage(int pindex, boolean reload) {
		// Adds App.estateID and App.empID as equality conditions on top of the shared search
		// conditions. Only this employee's customers at this estate are returned.
		QueryBuilder qb = buildQueryParams();
		qb.setPageIndex(pindex);
		qb.addEquals("EstateID", App.estateID);
		qb.addEquals("OwnedEmpID", App.empID);
		String json = qb.toJson();

		Result r = App.sessionManager.getMyCustomerInfo(json, App.buildUserParams());
		return r;
	}

	@Override
	public void onActivityCreated(int pos, Bundle annex) {
		super.onActivityCreated(pos, annex);

		if (ifCreateView()) {
			resetList();
		}
		// Without a restored search state, the search flag is set to "CustomerRef".
		if (!restoreSearchState())
			setSearchFlag("CustomerRef");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_btn_left:
				back();
				break;
			case R.id.titlebar_btn_other:
				to(ReferralRecordFragment.class, null);
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Searches once the enter animation ends, only when hasSearchItem reports no existing
		// search state.
		if (!hasSearchItem())
			searchFromServer();
	}

	private static class ReferralSelectAdapter extends SearchListAdapter {
		private ReferralSelectFragment owner;

		public ReferralSelectAdapter(ReferralSelectFragment owner,
		                             Context context,
		                             List<DataNode> items) {
			super(context, items);
			this.owner = owner;
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and the holder is tagged on the row, checkbox, icon and
			// name view, so all three listeners can find the row's position from whichever view
			// was tapped.
			if (reuseView == null) {
				holder = new ViewHolder();
				reuseView = inflater.inflate(R.layout.main_customer_private__item_2_new,
						null);
				holder.checkBox = (CheckBox) reuseView.findViewById(R.id.inner_check);
				holder.titleView = (TextView) reuseView.findViewById(R.id.inner_title);
				holder.contentView = (TextView) reuseView.findViewById(R.id.inner_text);
				holder.levelView = (TextView) reuseView.findViewById(R.id.inner_text_2);
				holder.estateView = (TextView) reuseView.findViewById(R.id.inner_text_3);
				holder.timeView = (TextView) reuseView.findViewById(R.id.inner_text_4);
				holder.sealIconView = (ImageView) reuseView.findViewById(R.id.inner_img_2);
				holder.sourceView = (TextView) reuseView.findViewById(R.id.inner_text_7);
				holder.classView = (TextView) reuseView.findViewById(R.id.inner_text_8);

				// vip印章
				holder.sealView = (ImageView) reuseView.findViewById(R.id.inner_img_seal);

				reuseView.setTag(holder);
				holder.checkBox.setTag(holder);
				holder.sealIconView.setTag(holder);
				holder.sealIconView.setOnClickListener(referralMenuClickListener);
				holder.checkBox.setVisibility(View.GONE);
				reuseView.setOnClickListener(itemClickListener);
				holder.checkBox.setOnClickListener(itemClickListener);
				holder.titleView.setTag(holder);
				holder.titleView.setOnClickListener(detailClickListener);
			} else {
				holder = (ViewHolder) reuseView.getTag();
			}

			DataNode item = items.get(position);
			// The position is reset on every bind because recycled views are reused for other
			// rows.
			holder.position = position;
			holder.titleView.setText(item.getRawValue("CustName"));
			holder.contentView.setText(getPhone(item));
			holder.levelView.setText(item.getRawValue("CustomerLevelName"));
			bindBuyInfo(holder.estateView, holder.sourceView,
					holder.classView, item);
			holder.timeView.setText(item.getRawValue("LastFollowTime"));
			// The VIP seal appears only when VIP power is enabled and the customer's "FlagVIP" is
			// checked; in every other case it is hidden.
			if (MenuOptions.isVipPowerEnabled()) {//vip印章设置
				if (item.isChecked("FlagVIP")) holder.sealView.setVisibility(View.VISIBLE);
				else holder.sealView.setVisibility(View.GONE);
			} else {
				holder.sealView.setVisibility(View.GONE);
			}

			setRowBackground(reuseView, position, isSelected(item));

			return reuseView;
		}

		private class ViewHolder {
			int position;
			CheckBox checkBox;
			TextView titleView;
			TextView contentView;
			TextView levelView;
			TextView estateView;
			TextView timeView;
			ImageView sealIconView;
			TextView sourceView;
			TextView classView;
			//vip印章
			ImageView sealView;
		}

		// 点击“转介”按钮
		private OnClickListener referralMenuClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode customer = items.get(holder.position);
				setSelected(customer);
				// The menu holds one item; index 0 is its only selection, and it opens the
				// referral form for this customer, just as a row tap does.
				ActionItem yaoqianItem = null;
				yaoqianItem = yaoqianItem.createItem(context, 8, 0);
				ActionItem action[] = new ActionItem[]{yaoqianItem};
				owner.showCallMenu(v, customer, action, new ActionItem.IndexListener() {
					@Override
					public void onSelected(int index) {
						if (index == 0) {
							DataHolder data = new DataHolder();
							data.setData(owner.bundle.getData());
							owner.toReferralFragment(data, customer);
						}

					}
				});

			}
		};

		private OnClickListener itemClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DataNode customer = items.get(holder.position);
				setSelected(customer);
				// The bundle's data goes to the referral screen inside a DataHolder together with
				// the tapped customer.
				DataHolder data = new DataHolder();
				data.setData(owner.bundle.getData());
				owner.toReferralFragment(data, customer);
			}
		};

		private OnClickListener detailClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DataNode customer = items.get(holder.position);
				setSelected(customer);

				// Every permission flag is set to "1" except "p_zhuanlaifang", which is added only
				// when isLowClass accepts the customer. The flags are attached as a "_Permissions"
				// child on the list's own item node, so that node carries them after the detail
				// screen opens.
				DataNode premission = new DataNode();
				premission.putValue("p_dianhua", "1");
				premission.putValue("p_duanxin", "1");
				premission.putValue("p_genjin", "1");
				premission.putValue("p_yuyue", "1");
				premission.putValue("p_zhaunjie", "1");//转介
				if (isLowClass(customer)) {
					premission.putValue("p_zhuanlaifang", "1");
				}
				premission.putValue("p_wanshan", "1");//完善信息
				customer.putChild("_Permissions", premission);
				owner.toDetailFragment(customer);
			}
		};
	}
}
