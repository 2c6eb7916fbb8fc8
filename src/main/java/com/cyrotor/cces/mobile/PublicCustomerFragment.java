/*
 * Lists public customers in a paged search list and lets the user pick several of them to assign
 * or to pull into a personal pool. resetList chooses the bulk action from menu options: assignment
 * (allotType 1) wins over pulling (allotType 2), and when neither applies the right button is
 * hidden. Mass mode switches the adapter to checkboxes. onStop saves the check flags in
 * App.signCache under the class name and the mode flag in the bundle backup, and onActivityCreated
 * restores both. Confirming sends the checked rows to CustomerAssignFragment and leaves a marker
 * so that onEnterAnimationEnd reloads once on return.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.referral.CustomerAssignFragment;
import com.cyrotor.cces.mobile.referral.CustomerReportPage;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

public class PublicCustomerFragment extends SearchListFragment{
	private PublicCustomerAdapter adapter;
	/**
	 * Starts as the assign menu option, set in onActivityCreated; resetList may turn it on for
	 * pulling instead.
	 */
	private boolean allotMode;
	private boolean massMode;
	private String rightBtnText;
	private String actionText;
	/**
	 * 1 means assign and 2 means pull; it stays 0 when neither applies. It also selects the _From
	 * value and the permission keys passed to the detail screen.
	 */
	private int allotType;

	private void resetList() {
		setTitle("公客");

		selectAllBtn = (TextView) findViewById(R.id.titlebar_btn_other2);
		selectAllBtn.setText("全选");
		selectAllBtn.setOnClickListener(this);

		adapter = new PublicCustomerAdapter(this,context,null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
		// Relies on onActivityCreated having set allotMode just before this call.
		if (allotMode) {
			rightBtnText = "客户分配";
			actionText = "分配";
			setTitleRightBtn(rightBtnText);
			
			allotType = 1;
		} else {
			allotMode = MenuOptions.isPublicCustomerPullEnabled();
			if (allotMode) {
				rightBtnText = "拉入个人池";
				actionText = "拉入";
				setTitleRightBtn(rightBtnText);
				
				allotType = 2;
				
			} else {
				showTitleRightBtn(false);
			}
		}
	}

	private static class PublicCustomerAdapter extends SearchListAdapter {
		/**
		 * Applied once when a row view is created, since every row's text1 uses it.
		 */
		private int grayColor = Color.parseColor("#9b9b9b");
		public PublicCustomerAdapter(PublicCustomerFragment fragment,Context context,
				List<DataNode> rows) {
			super(context, rows);
			this.owner=fragment;
			followPermission=MenuOptions.isPublicFollowEnabled();
		}
		private PublicCustomerFragment owner;
		/**
		 * While true, rows show checkboxes backed by checkedFlags instead of the single-selection
		 * highlight.
		 */
		private boolean selectMode;
		private boolean followPermission;
		
		private class ViewHolder {
			int position;
			TextView title, text1, text2, text3, text4,text7,text8;
			CheckBox checkBox;
			ImageView image2;
		}
		
		@Override
		public void setRowBackground(View view, int position,
				boolean selected) {
			// In select mode rows never draw as highlighted, because the checkboxes show the
			// choice.
			super.setRowBackground(view, position, selectMode?false:selected);
		}
		
		@Override
		public void setSelected(DataNode item) {
			// In select mode null is passed, so a tap clears the single selection instead of
			// setting it.
			super.setSelected(selectMode?null:item);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(
						R.layout.main_customer_public__item_2, null);
				holder.checkBox=(CheckBox)view.findViewById(R.id.inner_check);
				holder.title = (TextView) view.findViewById(R.id.inner_title);
				holder.text1 = (TextView) view.findViewById(R.id.inner_text);
				holder.text2 = (TextView) view.findViewById(R.id.inner_text_2);
				holder.text3 = (TextView) view.findViewById(R.id.inner_text_3);
				holder.text4 = (TextView) view.findViewById(R.id.inner_text_4);
				holder.image2 = (ImageView) view.findViewById(R.id.inner_img_2);
				holder.text7 = (TextView) view.findViewById(R.id.inner_text_7);
				holder.text8 = (TextView) view.findViewById(R.id.inner_text_8);
				holder.text1.setTextColor(grayColor);//set gray color
				view.setTag(holder);
				holder.checkBox.setTag(holder);
				view.setOnClickListener(onRowClickListener);
				// The row and its checkbox share one listener, so in select mode a tap on either
				// flips the same flag.
				holder.checkBox.setOnClickListener(onRowClickListener);
				holder.image2.setTag(holder);
				holder.image2.setOnClickListener(onMoreClickListener);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			final DataNode row = items.get(position);
			holder.position = position;
			holder.title.setText(row.getRawValue("CustName"));
			// Prefixed with three full-width spaces; getValueOrEmpty keeps a missing total from
			// showing as text.
			String value=String.format("　　　%s", row.getValueOrEmpty("ContractTotal"));
			holder.text1.setText(value);
			holder.text2.setText(row.getRawValue("CustomerLevelText"));
			bindBuyTextInfo(holder.text3,holder.text7, holder.text8, row);
			holder.text4.setText(row.getRawValue("LastFollowTime"));
			
			if(selectMode){
				holder.checkBox.setVisibility(View.VISIBLE);
				// Indexed by list position; the array's size is fixed at the moment select mode
				// was set.
				holder.checkBox.setChecked(checkedFlags[position]);
			}
			else{
				holder.checkBox.setVisibility(View.GONE);
			}

			setRowBackground(view, position, isSelected(row));
			return view;
		}
		
		private View.OnClickListener onMoreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode row = items.get(holder.position);
				setSelected(row);
				
				final ActionItem.IndexListener listener=new ActionItem.IndexListener() {
					@Override
					public void onSelected(int index) {
						if (index == 0) {
							// The follow screen gets the row plus a holder carrying _CurType "1"
							// and the owner bundle's data.
							DataHolder holder=new DataHolder();
							holder.putBackupString("_CurType", "1");
							holder.setData(owner.bundle.getData());
							owner.toFollowFragment(holder, row);

						} else if (index == 1) {
							DataHolder holder=new DataHolder();
							holder.putBackupString("_CurType", "1");
							holder.setData(owner.bundle.getData());
							owner.toDetailFragment(CustomerReportPage.class, row);
						}
					}
				};
				
				// Without follow permission only the entry with index 1 is offered; it keeps index
				// 1, so the shared listener still maps it correctly.
				if(followPermission){
					owner.showCallMenu(v, row, new ActionItem[]{
							ActionItem.createItem(context, 4, 0),
							ActionItem.createItem(context, 31, 1)
					},listener);
				}
				else{
					owner.showCallMenu(v, row, new ActionItem[]{
							ActionItem.createItem(context, 31, 1)
					},listener);
				}
			}
		};

		private View.OnClickListener onRowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				if(selectMode){
					// Toggles only the flag array and the checkbox; the row is not opened while in
					// select mode.
					checkedFlags[holder.position]=!checkedFlags[holder.position];
					holder.checkBox.setChecked(checkedFlags[holder.position]);
				}
				else{
					final DataNode row = items.get(holder.position);
					setSelected(row);

					// The detail screen reads these flags from the row's _Permissions child:
					// _CurType is "1", g_genjin is added with follow permission, and allotType
					// adds g_fenpei or g_laru. For example, type 2 with follow permission yields
					// _CurType, g_genjin and g_laru.
					DataNode permissions=new DataNode();
					permissions.putValue("_CurType", "1");

					if(followPermission){
						permissions.putValue("g_genjin", "1");
					}

					if (owner.allotType == 1) {
						permissions.putValue("g_fenpei", "1");
					} else if (owner.allotType == 2) {
						permissions.putValue("g_laru", "1");
					}

					row.putChild("_Permissions", permissions);

					owner.toDetailFragment(row);
				}
			}
		};
		
		public void setSelectMode(boolean selectMode){
			this.selectMode=selectMode;
			// A new array sized to the current items, so every row starts unchecked when entering
			// or leaving select mode.
			checkedFlags=new boolean[items.size()];
			notifyDataSetChanged();
		}
		
		public void setSelectModeWithChecks(boolean selectMode,boolean[] flags){
			this.selectMode=selectMode;
			// Takes the saved array as is, including the length it had when onStop stored it.
			checkedFlags=flags;
			notifyDataSetChanged();
		}
		
		@Override
		public void checkAll(boolean checked) {
			if(checked){
				// Checking loops over the item count, while clearing loops over the array length;
				// the two can differ when a saved array is reused.
				int count=items.size();
				for(int i=0;i<count;i++){
					checkedFlags[i]=true;
				}
			}
			else{
				int length=checkedFlags.length;
				for(int i=0;i<length;i++){
					checkedFlags[i]=false;
				}
			}
			notifyDataSetChanged();
		}
		
	}

	private TextView selectAllBtn;
	/**
	 * The key is the class's simple name, so every instance of this fragment shares one slot in
	 * signCache.
	 */
	private String stateKey=this.getClass().getSimpleName();
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle data) {
		return inflater.inflate(R.layout.main_customer_public, null);
	}

	@Override
	protected Result fetchPage(int pageIndex,boolean reload) {
		Helpers.QueryBuilder queryParams=buildQueryParams();
		queryParams.setPageIndex(pageIndex);
		// Unlike the contract list, only the company path restricts this query.
		queryParams.addEquals("CompanyPath", App.companyPath);
		String criteria=queryParams.toJson();
		return App.sessionManager.queryPublicCustomer(criteria, App.buildUserParams());
	}

	@Override
	protected Result loadFirstPage(DataNode... params) {
		Helpers.QueryBuilder queryParams=createQueryParams();
		// Only the first argument's CustomerID is used, so at least one node must be passed.
		queryParams.addEquals("CustomerID", params[0].getRawValue("CustomerID"));
		String criteria=queryParams.toJson();
		return App.sessionManager.queryPublicCustomer(criteria, App.buildUserParams());
	}

	@Override
	public void onActivityCreated(int type, Bundle data) {
		initDateSection(new String[][] { { "ReceptionDate", "来访日期" } });
		initEditSection(new String[][] { { "ContactNumber2", "联系电话2" } });
        super.onActivityCreated(type, data);
        
        // Must be read before resetList, which branches on it.
        allotMode=MenuOptions.isPublicCustomerAssignEnabled();

		if (this.ifCreateView()) {
			resetList();
		}

		// The list and search are set up only when canBrowsePublicCustomer() returns false; when
		// it returns true, both title buttons are hidden and a message is shown instead.
		if (!MenuOptions.canBrowsePublicCustomer()) {
	        // Reads the marker that onStop writes; only "1" turns mass mode back on.
	        massMode="1".equals(bundle.getBackup().getRawValue("_ifMass"));

			if (!restoreSearchState()) {
				setSearchFlag("PubliceCustomer");
			} else if (massMode) {
				// Saved flags are used once and then cleared; without them a fresh unchecked array
				// is made.
				if(App.signCache.get(stateKey) != null){
					adapter.setSelectModeWithChecks(true, App.signCache.get(stateKey));
					App.signCache.put(stateKey, null);
				}
				else{
					adapter.setSelectMode(true);
				}

				setTitleLeftBtn("取消", false);
				setTitleRightBtn(actionText);
			}
		} else {
			showTitleLeftBtn(false);
			showTitleRightBtn(false);
			showOthersButton("亲，您没有访问公客的权限！");
		}
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.titlebar_btn_left) {
			// Cancel leaves mass mode completely: it drops the saved flags, restores the original
			// button text and hides select-all.
			if(massMode){
				App.signCache.put(stateKey, null);
				massMode=false;
				showTitleLeftBtn(false);
				setTitleRightBtn(rightBtnText);
								
				adapter.setSelectMode(false);
				
				selectAllBtn.setVisibility(View.GONE);
			}
		} else if (viewId == R.id.titlebar_btn_other2) {
			if (adapter.getCount() > 0) {
				// The first row's flag decides the direction. If rows 1 and 3 are checked but row
				// 0 is not, everything becomes checked; if row 0 is checked, everything is
				// cleared.
				if(adapter.checkedFlags[0]){
					adapter.checkAll(false);
				}
				else{
					adapter.checkAll(true);
				}
			}
		} else if (viewId == R.id.titlebar_btn_other) {
			if(adapter!=null){
				if (massMode) {
					List<DataNode> items = adapter.getCheckedItems();
					if (items.size() == 0) {
						DialogUtils.showToast(context, "请先选择！");
						return;
					}
					DataHolder holder = new DataHolder();
					holder.setData(bundle.getData());
					holder.putList("LItem", items);
					// _From is "2" for assigning and "3" for pulling into the personal pool.
					if (allotType == 1) {
						holder.putString("_From", "2");
					} else if (allotType == 2) {
						holder.putString("_From", "3");
					}
					// onEnterAnimationEnd checks this marker when the fragment is shown again and
					// reloads the list if the search flag was set.
					bundle.putBackupString("_RequestType", "typeAllot");
					to(CustomerAssignFragment.class, holder);
				} else {
					// The first tap on the right button only enters mass mode; a later tap with
					// checked rows confirms the action.
					massMode = true;
					adapter.setSelectMode(true);

					setTitleLeftBtn("取消", false);
					setTitleRightBtn(actionText);
					
					selectAllBtn.setVisibility(View.VISIBLE);
				}
			}			
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		boolean autoLoad=false;
		// The reload request may come back as a plain string, inside an item node, or both. Each is
		// consumed (set to "0") so it fires only once.
		if ("typeAllot".equals(bundle.getBackup().getRawValue("_RequestType"))) {
			// The marker is cleared at once, so at most one reload follows each trip to the assign
			// screen.
			bundle.putBackupString("_RequestType", null);			
			if ("1".equals(bundle.getString("_CanSearch"))) {
				bundle.putString("_CanSearch", "0");
				autoLoad=true;
			}
			DataNode item=bundle.getItem("_CanSearch");
			if(item !=null && "1".equals(item.getRawValue("_CanSearch"))){
				item.putValue("_CanSearch", "0");
				autoLoad=true;
			}
			if (autoLoad) {
				reloadWithDialog();
			}
		}
		super.onEnterAnimationEnd();
		// Uses the same negated permission check as onActivityCreated.
		if(!MenuOptions.canBrowsePublicCustomer()){
			if (!hasSearchItem()) {
				searchFromServer();
			}
		}
	}

	@Override
	public void onStop() {
		// keep the check states so the mass-select mode can be restored
		App.signCache.put(stateKey,adapter.checkedFlags);
		// Writes null rather than "0" when mass mode is off, since onActivityCreated only tests
		// for "1".
		bundle.putBackupString("_ifMass", massMode?"1":null);
		super.onStop();
	}
}
