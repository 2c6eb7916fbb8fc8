/*
 * Shows a paged, searchable list of contracted customers whose records still need completing, and
 * opens either a completion screen or contract operations for a chosen row. fetchPage builds the
 * query from global App session values: estate, company path, and the current employee unless a
 * menu option lifts that limit. onActivityCreated registers the date filters, builds the views
 * when a view was created, and then either restores an earlier search or sets the search flag.
 * onEnterAnimationEnd searches the server only when no search item exists yet.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.adjust.ContractOperationFragment;

import java.util.List;

public class ContractCompleteFragment extends SearchListFragment{
	private ContractCompleteAdapter adapter;

	@Override
	protected Result fetchPage(int pageIndex,boolean reload) {
		// Starts from the base class builder; the caller supplies the page index and this method
		// adds the fixed filters.
		Helpers.QueryBuilder queryParams=buildQueryParams();
		queryParams.setPageIndex(pageIndex);
		queryParams.addEquals("OwnedEstateID", App.estateID);
		queryParams.addLike("CompanyPath", App.companyPath);
		// When this menu option is off, results are limited to the signed-in employee's own
		// records; when it is on, only estate and company path restrict them.
		if(!MenuOptions.isContractCustComplete()){
			queryParams.addEquals("OwnedEmpID", App.empID);
		}
		String criteria=queryParams.toJson();
		return App.sessionManager.getContractCompleteList(criteria, App.buildUserParams());
	}

	private void setupViews() {
		setTitle("成交待完善客户");
		setTitleLeftBtn("返回");
		adapter = new ContractCompleteAdapter(this,context,null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}
	@Override
	public void back() {
		super.back();
	}

	@Override
	public void onNoSearch() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(int type, Bundle data) {
		// Each pair is a field name and its display label; they are registered before
		// super.onActivityCreated runs and before any state is restored below.
		initDateSection(new String[][] { { "ReceptionDate", "到访日期" },
				{ "AuditDate", "审核日期" }, { "ContractDate", "成交日期" } });
		super.onActivityCreated(type, data);
		// The adapter is only created in setupViews, so onNoSearch depends on this branch having
		// run.
		if (this.ifCreateView()) {
			setupViews();
		}
		
		// A restored search state takes priority; the search flag is set only when nothing was
		// restored.
		if (!restoreSearchState()) {
			setSearchFlag("ContractComplete");
		}
	}

	@Override
	public void onClick(View view) {
		int viewId=view.getId();
		if(viewId == R.id.titlebar_btn_left){
			back();
		}
		else if(viewId == R.id.titlebar_btn_other){
			
		}
		else{
			super.onClick(view);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle data) {
		return inflater.inflate(R.layout.home_customer_referral, null);
	}

	@Override
	public void onDestroy() {
		// Removes the pending page task before the base class tears down.
		removeTask(pageTask);
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Restored or existing results are kept; a server search runs only when there is no search
		// item.
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	/**
	 * Static, so it holds no hidden fragment reference; the fragment is passed in as owner and
	 * used to open menus and screens.
	 */
	private static class ContractCompleteAdapter extends SearchListAdapter {
		public ContractCompleteAdapter(ContractCompleteFragment fragment,Context context,
				List<DataNode> rows) {
			super(context, rows);
			this.owner=fragment;
		}

		private ContractCompleteFragment owner;
		private class ViewHolder {
			int position;
			TextView title, text1, text2, text3, text4,text7,text8;
			ImageView image2,image5;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.main_contract_cust_complete__item, null);
				holder.title = (TextView) view.findViewById(R.id.inner_title);
				holder.text1 = (TextView) view.findViewById(R.id.inner_text);
				holder.text2 = (TextView) view.findViewById(R.id.inner_text_2);
				holder.text3 = (TextView) view.findViewById(R.id.inner_text_3);
				holder.text4 = (TextView) view.findViewById(R.id.inner_text_4);
				holder.text7 = (TextView) view.findViewById(R.id.inner_text_7);
				holder.text8 = (TextView) view.findViewById(R.id.inner_text_8);
				holder.image2 = (ImageView) view.findViewById(R.id.inner_img_2);
				holder.image5 = (ImageView) view.findViewById(R.id.inner_img_5);
				
				view.setTag(holder);
				// The row and the action image share one holder, so each listener reads
				// holder.position to find the row the recycled view currently shows.
				holder.image2.setTag(holder);

				holder.image2.setOnClickListener(onActionClickListener);

				view.setOnClickListener(onItemClickListener);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final DataNode row = items.get(position);
			// Set on every bind because a recycled view keeps its old holder.
			holder.position = position;
			holder.title.setText(row.getRawValue("CustName"));
			holder.text1.setText(getPhone(row));
			holder.text2.setText(row.getRawValue("CompletePercent")+"%");
			String value = row.getRawValue("Price");
			holder.text3.setText(value);
			
			String square = row.getRawValue("Square");
			// A null or empty area shows a blank field rather than a bare unit; for example "89"
			// shows as "89㎡".
			if (square == null || square.length() <= 0) {
				holder.text7.setText("");
				
			} else {
				holder.text7.setText(square+ "㎡");
			}
			
			String propertyinfo = row.getRawValue("PropertyInfo");
			holder.text8.setText(propertyinfo);
			holder.text4.setText(row.getRawValue("ContractDate"));

			setRowBackground(view, position, isSelected(row));
			return view;
		}
		
		private View.OnClickListener onActionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode row = items.get(holder.position);
				setSelected(row);
				
				// ActionItem codes 9 and 20 are given indices 0 and 1, and onSelected receives
				// that index.
				ActionItem[] items=new ActionItem[]{
						ActionItem.createItem(context, 9, 0),
						ActionItem.createItem(context, 20, 1)
				};
				owner.showSimpleMenu(v, row, items, new ActionItem.IndexListener() {
					@Override
					public void onSelected(int index) {
						if(index==0){
							owner.toInforPerfectFragment(row, "2");
						}
						else if(index==1){
							// The flag is written onto the row node itself, which is then handed
							// to the contract operation screen.
							row.putValue("QuerySource", "1");
							owner.toDetailFragment(ContractOperationFragment.class, row,"1");
						}
					}
				});
			}
		};
		
		private View.OnClickListener onItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				final DataNode row = items.get(holder.position);
				setSelected(row);
				
				// A tap on the row goes straight to the same completion screen as menu index 0,
				// with the same "2" argument.
				owner.toInforPerfectFragment(row, "2");
			}
		};

	}
}
