/*
 * Shows a paged, searchable list of the current estate's customers owned by the signed-in
 * employee, and leads to following up on one of them. fetchPage always filters by both estate and
 * owning employee. FollowAdapter binds each customer to a row and sets up three kinds of tap. A
 * row or checkbox tap goes straight to the follow screen, a name tap opens the detail screen with
 * a permission node, and the follow icon shows a one-entry menu that also leads to the follow
 * screen. The title bar's right button opens FollowRecordFragment.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.cyrotor.cces.util.DateUtils;

import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class CustomerFollowFragment extends SearchListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle arg1) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}
	
	private FollowAdapter adapter;
	
	@Override
	public void onActivityCreated(int state, Bundle extras) {
		super.onActivityCreated(state, extras);
		if (ifCreateView()) resetList();
		// When no saved search state is restored, the search is tagged "CustomerFollow".
		if (!restoreSearchState()) setSearchFlag("CustomerFollow");
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			DataHolder holder = new DataHolder();
			// A fresh empty node is put under "_CanSearch" on each tap, replacing what was stored
			// there.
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
		// Unlike the booking list, the owner filter is always added here.
		queryParams.addEquals("OwnedEmpID", App.empID);
		String json = queryParams.toJson();
		return App.sessionManager.getEstateCustomerInfor(json, App.buildUserParams());
	}
	
	private void resetList() {
		setTitle("请选择客户跟进");
		setTitleLeftBtn("返回");
		setTitleRightBtn("跟进记录");
		adapter = new FollowAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}
	
	private static class FollowAdapter extends SearchListAdapter {
		private CustomerFollowFragment owner;
		/**
		 * Completed date of the first item's LastFollowTime, set in the constructor and in
		 * setItems.
		 */
		private String lastFollowTime;
		
		public FollowAdapter(CustomerFollowFragment outerInstance, Context context, List<DataNode> items) {
			super(context, items);
			owner = outerInstance;
			// Reads the base class's list, not the constructor argument.
			if (this.items.size() > 0) lastFollowTime = DateUtils.completeDate(
					this.items.get(0).getRawValue("LastFollowTime"));
		}
		
		private boolean isFlowFlagShown(DataNode item) {
			// Only the exact string "1" shows the flag.
			return ("1".equals(item.getRawValue("IsShowFlowFlag")));
		}
		
		@Override
		public void setItems(List<DataNode> items) {
			// A null list becomes an empty one before its size is checked.
			if (items == null) items = new ArrayList<DataNode>();
			// An empty list leaves lastFollowTime at its earlier value.
			if (items.size() > 0)
				lastFollowTime = DateUtils.completeDate(items.get(0).getRawValue("LastFollowTime"));
			super.setItems(items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holders and listeners are set up only when a row view is first inflated; recycled
			// views reuse the holder from their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_customer_private__item_3, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
				holder.nameView = (TextView) convertView.findViewById(R.id.inner_title);
				holder.phoneView = (TextView) convertView.findViewById(R.id.inner_text);
				holder.levelView = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.areaView = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.lastFollowView = (TextView) convertView.findViewById(R.id.inner_text_4);
				holder.followIcon = (ImageView) convertView.findViewById(R.id.inner_img_2);
				holder.flagImage = (ImageView) convertView.findViewById(R.id.inner_img);
				holder.vipImage=(ImageView)convertView.findViewById(R.id.inner_img_seal);
				holder.textView7 = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.textView8 = (TextView) convertView.findViewById(R.id.inner_text_8);
				
				convertView.setTag(holder);
				// Tagging each clickable view with the holder lets the listeners find the row's
				// current position.
				holder.checkBox.setTag(holder);
				holder.followIcon.setTag(holder);
				holder.followIcon.setOnClickListener(reminderClickListener);
				
				// The checkbox is hidden but still wired to the follow action.
				holder.checkBox.setVisibility(View.GONE);
				convertView.setOnClickListener(followClickListener);
				holder.checkBox.setOnClickListener(followClickListener);
				holder.nameView.setTag(holder);
				// The name's own listener takes taps on the name, so those open the detail screen
				// instead of the follow screen.
				holder.nameView.setOnClickListener(detailClickListener);
			} else holder = (ViewHolder) convertView.getTag();
			
			DataNode item = items.get(position);
			// Updated on every bind because a recycled holder may have belonged to another row.
			holder.position = position;
			holder.nameView.setText(item.getRawValue("CustName"));
			holder.phoneView.setText(getPhone(item));
			holder.levelView.setText(item.getRawValue("CustomerLevelName"));
			bindBuyInfo(holder.areaView, holder.textView7, holder.textView8, item);
			holder.lastFollowView.setText(item.getRawValue("LastFollowTime"));
			// Both branches set visibility, so a recycled view never keeps the flag state of an
			// earlier row.
			if (isFlowFlagShown(item))  holder.flagImage.setVisibility(View.VISIBLE);
			else  holder.flagImage.setVisibility(View.GONE);
			// The VIP badge shows only when the VIP option is enabled and FlagVIP is checked;
			// otherwise it is hidden.
			if(MenuOptions.isVipPowerEnabled()){
				if(item.isChecked("FlagVIP")){
					holder.vipImage.setVisibility(View.VISIBLE);
				}else{
					holder.vipImage.setVisibility(View.GONE);
				}
			}else {
				holder.vipImage.setVisibility(View.GONE);
			}

			setRowBackground(convertView, position, isSelected(item));
			return convertView;
		}
		
		private View.OnClickListener detailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				DataNode item = items.get(holder.position);
				setSelected(item);
				
				// Builds the same permission set as the booking list, with p_zhuanlaifang only
				// when isLowClass holds.
				DataNode permissions = new DataNode();
				permissions.putValue("p_dianhua", "1");
				permissions.putValue("p_duanxin", "1");
				permissions.putValue("p_genjin", "1");
				permissions.putValue("p_yuyue", "1");
				permissions.putValue("p_zhaunjie", "1");
				if (isLowClass(item)) permissions.putValue("p_zhuanlaifang", "1");
				permissions.putValue("p_wanshan", "1");
				// Replaces any earlier _Permissions child on the customer each time the name is
				// tapped.
				item.putChild("_Permissions", permissions);
				owner.toDetailFragment(item);
			}
		};
		
		private View.OnClickListener reminderClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode item = items.get(holder.position);
				setSelected(item);
				// This local array hides the adapter's items list inside the listener; the
				// customer was already read into item above.
				ActionItem[] items = new ActionItem[] {
						ActionItem.createItem(context, 4, 0),
				};
				owner.showCallMenu(v, item, items, new ActionItem.IndexListener() {
					@Override
					public void onSelected(int index) {
						// Only index 0, the menu's only entry, is handled; other indexes do
						// nothing.
						switch (index) {
						case 0:
							DataHolder holder = new DataHolder();
							// The fragment's bundle data is passed on to the follow screen through
							// a new holder.
							holder.setData(owner.bundle.getData());
							owner.toFollowFragment(holder, item);
							break;
						}
					}
				});
			}
		};
		
		private View.OnClickListener followClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = (ViewHolder) view.getTag();
				DataNode item = items.get(holder.position);
				setSelected(item);
				
				// Does the same navigation as the menu's first entry, without showing the menu.
				DataHolder dh = new DataHolder();
				dh.setData(owner.bundle.getData());
				owner.toFollowFragment(dh, item);
			}
		};
		
		private class ViewHolder {
			int position;
			CheckBox checkBox;
			ImageView flagImage;
			TextView nameView;
			TextView phoneView;
			TextView levelView;
			TextView areaView;
			TextView lastFollowView;
			ImageView followIcon;
			TextView textView7;
			TextView textView8;
			ImageView vipImage;
		}
	}
}
