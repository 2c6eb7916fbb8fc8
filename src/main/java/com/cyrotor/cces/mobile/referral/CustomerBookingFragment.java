/*
 * Shows a paged, searchable list of booking records for the current estate. fetchPage adds the
 * page index and estate to the shared query, and adds the employee only when customer search is
 * hidden. BookingAdapter binds each record to a row. Tapping the inner layout opens the generic
 * detail screen with a permission node attached, while tapping elsewhere on the row opens
 * AuditDetailFragment. The title bar's right button opens FollowRecordFragment.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.mobile.SearchListFragment.SearchListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerBookingFragment extends SearchListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle arg1) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}
	
	private BookingAdapter adapter;
	
	@Override
	public void onActivityCreated(int state, Bundle extras) {
		// Declared before super.onActivityCreated runs; BookingDate is the only date filter.
		initDateSection(new String[][] { { "BookingDate", "认筹日期" }, });
		super.onActivityCreated(state, extras);
		if (ifCreateView()) resetList();
		// When no saved search state is restored, the search is tagged "BookingInfo".
		if (!restoreSearchState()) setSearchFlag("BookingInfo");
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			DataHolder holder = new DataHolder();
			// A fresh empty node is put under "_CanSearch" on each tap, so earlier contents there
			// are replaced.
			bundle.putData("_CanSearch", new DataNode());
			holder.setData(bundle.getItem("_CanSearch"));
			to(FollowRecordFragment.class, holder);
			break;
		default:
			super.onClick(view);
			break;
		}
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// The list is loaded from the server only when there is no search item.
		if (!hasSearchItem()) searchFromServer();
	}
	
	@Override
	protected Result fetchPage(int index, boolean reset) {
		QueryBuilder queryParams = buildQueryParams();
		queryParams.setPageIndex(index);
		queryParams.addEquals("EstateID", App.estateID);
		// With customer search hidden, results are limited to the signed-in employee.
		if (!MenuOptions.isCustomerSearchVisible())
			queryParams.addEquals("EmpID", App.empID);
		String json = queryParams.toJson();
		return App.sessionManager.getBookingList(json, App.buildUserParams());
	}
	
	private void resetList() {
		setTitle("认筹客户");
		setTitleLeftBtn("返回");
		// The adapter starts with no items, and rows arrive through setItems.
		adapter = new BookingAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}
	
	private static class BookingAdapter extends SearchListAdapter {
		private CustomerBookingFragment owner;
		
		public BookingAdapter(CustomerBookingFragment outerInstance, Context context, List<DataNode> items) {
			super(context, items);
			owner = outerInstance;
		}
		
		@Override
		public void setItems(List<DataNode> items) {
			// A null list becomes an empty one, so getView and the base never work on null.
			super.setItems((items == null) ? new ArrayList<DataNode>() : items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holders and listeners are set up only when a row view is first inflated; recycled
			// views reuse the holder stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_booking_list__item, null);
				holder.innerLayout = convertView.findViewById(R.id.inner_layout_1);
				holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
				holder.mobileView = (TextView) convertView.findViewById(R.id.inner_text);
				holder.textView2 = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.moneyView = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.squareView = (TextView) convertView.findViewById(R.id.inner_text_4);
				holder.propertyView = (TextView) convertView.findViewById(R.id.inner_text_5);
				holder.bookingInfoView = (TextView) convertView.findViewById(R.id.inner_text_6);
				holder.textView7 = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.actionIcon = (ImageView) convertView.findViewById(R.id.inner_img_2);
				
				convertView.setTag(holder);
				// Each clickable view carries the holder so listeners can find the row's current
				// position.
				holder.actionIcon.setTag(holder);
				holder.actionIcon.setOnClickListener(itemClickListener);
				// The icon starts hidden, so itemClickListener is wired but cannot be reached
				// while it stays hidden.
				holder.actionIcon.setVisibility(View.GONE);
				
				holder.innerLayout.setOnClickListener(detailClickListener);
				holder.innerLayout.setTag(holder);
				// The row and its inner layout share one listener, which tells them apart by view
				// identity.
				convertView.setOnClickListener(detailClickListener);
			} else holder = (ViewHolder) convertView.getTag();
			
			DataNode item = items.get(position);
			// Updated on every bind because a recycled holder may have belonged to another row.
			holder.position = position;
			holder.titleView.setText(item.getRawValue("CustName"));
			holder.mobileView.setText(item.getRawValue("CustMobile"));
			holder.moneyView.setText(item.getRawValue("BookingMoney"));
			holder.squareView.setText(item.getRawValue("Square"));
			holder.squareView.setVisibility(View.GONE);
			holder.propertyView.setText(item.getRawValue("PropertyName"));
			// Joins the two values as "A(B)", with the booking date in brackets after the employee
			// text.
			holder.bookingInfoView.setText(item.getRawValue("BookingEmpNameNo") + "(" + item.getRawValue("BookingDate") + ")");
			
			setRowBackground(convertView, position, isSelected(item));
			return convertView;
		}
		
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				DataNode item = items.get(holder.position);
				setSelected(item);
			}
		};
		
		private View.OnClickListener detailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				DataNode item = items.get(holder.position);
				setSelected(item);
				
				// The inner layout opens the generic detail screen, and the row itself opens the
				// audit detail with "1" passed as the extra argument.
				if (holder.innerLayout == view) {
					DataNode permissions = new DataNode();
					permissions.putValue("p_dianhua", "1");
					permissions.putValue("p_duanxin", "1");
					permissions.putValue("p_genjin", "1");
					permissions.putValue("p_yuyue", "1");
					permissions.putValue("p_zhaunjie", "1");
					// p_zhuanlaifang is granted only when isLowClass holds for this record; the
					// other flags are always "1".
					if (isLowClass(item)) permissions.putValue("p_zhuanlaifang", "1");
					permissions.putValue("p_wanshan", "1");
					// Replaces any earlier _Permissions child on the record each time it is
					// tapped.
					item.putChild("_Permissions", permissions);
					owner.toDetailFragment(item);
				} else {
					owner.toDetailFragment(AuditDetailFragment.class, item, "1");
					
				}
			}
		};
		
		private class ViewHolder {
			int position;
			View innerLayout;
			TextView titleView;
			TextView mobileView;
			TextView  textView2;
			TextView moneyView;
			TextView squareView;
			TextView propertyView;
			TextView bookingInfoView;
			TextView textView7;
			ImageView actionIcon;
		}
	}
}
