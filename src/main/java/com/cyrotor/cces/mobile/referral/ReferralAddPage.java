/*
 * Builds the referral screen for one customer. The screen shows read-only customer rows and a list
 * of chosen receiving estates and employees, and it sends them together as one referral request.
 * Picking or editing a target opens ReferralSelectPage through openTransferSelect, and the result
 * comes back as "_AddSelect" in the bundle, where onResume adds it. The adapter's list is also
 * kept in the backup under "_SelectList", so onActivityCreated can hand the same list back after
 * the view is rebuilt. onDestroy saves the form under "_Cache" unless back() ran first, and back()
 * also clears the shared lists.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReferralAddPage extends MobileBaseFragment {

	private LinearLayout container;

	private FormBuilder rowForm;

	private SafeTask submitTask;

	/**
	 * Customer record read from the backup key "_Data" in onActivityCreated; the rows and the
	 * request fields are filled from it, so it must be set before initViews or submit runs.
	 */
	private DataNode customer;
	private ListView listView;
	private ReferralListAdapter adapter;
	/**
	 * True from onActivityCreated until back() runs. onDestroy writes the "_Cache" snapshot only
	 * while this is true, so leaving with back discards the form, while being destroyed on the way
	 * to the select page keeps it.
	 */
	private boolean canCache;

	private void initViews() {
		container = (LinearLayout) findViewById(R.id.layout_parent);

		// 标题栏
		setTitle("转介");
		setTitleLeftBtn("返回");
		setTitleRightBtn("保存");

		// Rows are keyed by field name, and buildRecord/validateAndCollect2 on "_Cache" rely on these keys
		// staying as they are.
		rowForm = new FormBuilder(this, container);
		// 基本信息
		rowForm.addTextRow("客户姓名", customer.getRawValue("CustName"), "CustomerID");
		rowForm.addTextRow("联系电话", customer.getRawValue("ContactNumber"), "ContactNumber");
		rowForm.addTextRow("客户来源", LookupTables.getCustomerSourceLabel(customer.getRawValue("CustomerSource")), "CustomerSource");

		// The list header row: tapping anywhere on it opens the select page with no item, which
		// means adding a new target rather than editing one.
		View view = getLayoutInflater().inflate(R.layout._row_item, null);
		TextView title = (TextView) view.findViewById(R.id.row_title);
		title.setText("接收列表");
		ImageView row_img = (ImageView) view.findViewById(R.id.row_img);
		row_img.setImageResource(R.drawable.ic_inner_btn_zhuanjie_add);
		row_img.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openTransferSelect(null);
			}
		});
		container.addView(view);
		listView = new ListView(context);
		listView.setCacheColorHint(0);
		((ViewGroup) view).addView(listView);
		adapter = new ReferralListAdapter(this, context);
		listView.setAdapter(adapter);

		// Only the first build stores the adapter's fresh list as "_SelectList". Later builds keep
		// the stored list, which onActivityCreated gives back to the adapter, so the picks survive
		// the page being rebuilt.
		if (bundle.getBackup().getChildren("_SelectList") == null) {
			bundle.getBackup().putChildren("_SelectList", adapter.items);
		}

	}

	/**
	 * Adapter over the chosen targets; each row shows estate, employee and remark, opens that
	 * target for editing on tap, and deletes it after a confirm dialog.
	 */
	public static class ReferralListAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater inflater;

		/**
		 * Replaced from outside by onActivityCreated with the list kept in the backup, and read
		 * directly by submit.
		 */
		private List<DataNode> items;

		class ViewHolder {
			TextView estateNameView, empNameView, remarkView;
			ImageView actionImage;
			/**
			 * Refreshed on every getView, so both click listeners, which read the holder from a
			 * tag, act on the row's current item even when the view is recycled.
			 */
			int position;
		}

		private ReferralAddPage ownerPage;

		public ReferralListAdapter(ReferralAddPage ownerPage, Context context) {
			this.ownerPage = ownerPage;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			items = new ArrayList<DataNode>();
		}

		/**
		 * Appends only when the list does not already contain the item, but refreshes in both
		 * cases, so an item already in the list is just redrawn.
		 */
		public void addItem(DataNode item) {
			if (!items.contains(item)) {
				items.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.home_customer_referral_add__item, null);
				holder.estateNameView = (TextView) convertView.findViewById(R.id.inner_title);
				holder.empNameView = (TextView) convertView.findViewById(R.id.inner_text);
				holder.remarkView = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.actionImage = (ImageView) convertView.findViewById(R.id.inner_img);
				holder.actionImage.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
				convertView.setOnClickListener(itemClickListener);
				// The delete image carries the same holder as the row, so deleteClickListener can
				// find the position without a separate tag.
				holder.actionImage.setTag(holder);
				holder.actionImage.setOnClickListener(deleteClickListener);
				holder.actionImage.setImageResource(R.drawable.ic_inner_btn_del);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.position = position;
			DataNode item = items.get(position);
			holder.estateNameView.setText(item.getRawValue("EstateName"));
			holder.empNameView.setText(item.getRawValue("EmpName"));
			holder.remarkView.setText(item.getRawValue("Remark"));

			// Backgrounds alternate by parity: position 3 gives 3 & 1 = 1, and position 4 gives 0.
			convertView.setBackgroundResource(FormBuilder.rowBackgrounds[position & 1]);
			return convertView;
		}

		private View.OnClickListener itemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder vh = (ViewHolder) v.getTag();
				ownerPage.openTransferSelect(items.get(vh.position));
			}
		};

		private View.OnClickListener deleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ViewHolder vh = (ViewHolder) v.getTag();
				DialogUtils.showConfirmWithTitle(context, "提示", "确认删除？", new DialogUtils.ClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes by the index the row showed when it was last bound, as stored in
						// holder.position.
						items.remove(vh.position);
						notifyDataSetChanged();
					}
				}, null);
			}
		};

	}

	/**
	 * Reports whether two targets share an estate and employee, keyed as EstateID_EmpID. A null
	 * EmpID is joined as the text null, so estate 12 chosen twice with no employee gives 12_null
	 * both times and counts as a duplicate.
	 */
	private boolean hasDuplicateSelection(List<DataNode> sels) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		int count = sels.size();
		for (int i = 0; i < count; i++) {
			DataNode item = sels.get(i);
			String key = item.getRawValue("EstateID") + "_" + item.getRawValue("EmpID");
			if (map.containsKey(key)) {
				return true;
			}
			map.put(key, null);
		}
		return false;
	}

	/**
	 * Sends the referral only when at least one target is listed and no estate and employee pair
	 * repeats; otherwise it shows a toast and sends nothing.
	 */
	private void submit() {
		if (adapter.items.size() > 0) {
			if (hasDuplicateSelection(adapter.items)) {
				DialogUtils.showToast(context, "同一项目同一业务员只能选择一次！");
			} else {
				submitTask = new SafeTask(context) {
					public Result requestInBackground(XmlBuilder... xmls) {

						// The request body holds the applicant (the logged-in employee and
						// estate), the customer, and one AcceptInfoItem child per listed target,
						// and it is sent as JSON.
						DataNode builder = new DataNode();
						builder.putValue("ApplyEmpID", App.empID);
						builder.putValue("ApplyEstateID", App.estateID);
						builder.putValue("ApplyEmpName", App.loginInfo.getRawValue("empName"));
						builder.putValue("ApplyEstateName", App.currentEstate.getRawValue("estateName"));

						builder.putValue("CompanyPath", App.companyPath);

						builder.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
						builder.putValue("CustomerID_Apply", customer.getRawValue("CustomerID"));
						builder.putValue("CustomerPlatform", "2");

						List<DataNode> acceptItems = adapter.items;
						List<DataNode> acceptInfoItems = new ArrayList<DataNode>();

						builder.putValue("CustName", customer.getRawValue("CustName"));
						for (int i = 0; i < acceptItems.size(); i++) {
							DataNode acceptItem = acceptItems.get(i);
							DataNode node = new DataNode();
							node.putValue("AcceptEstateID", acceptItem.getRawValue("EstateID"));
							node.putValue("AcceptEstateName", acceptItem.getRawValue("EstateName"));

							// Targets without an EmpID send no employee fields at all, rather than
							// empty ones.
							if (acceptItem.getRawValue("EmpID") != null) {
								node.putValue("AcceptEmpName", acceptItem.getRawValue("EmpName"));
								node.putValue("AcceptEmpID", acceptItem.getRawValue("EmpID"));
							}
							node.putValue("Remark", acceptItem.getRawValue("Remark"));
							acceptInfoItems.add(node);

						}
						builder.putChildren("AcceptInfoItem", acceptInfoItems);
						String jsonString = builder.toJsonString();
						return App.sessionManager.customerReferralApply(jsonString, App.buildUserParams());
					}

					public void handleResult(Result result) {
						// On success, isOk picks between a toast followed by an immediate back,
						// and a dialog whose button runs back; on failure only the message is
						// shown and the page stays.
						if (result.isSuccess()) {
							setCanCacheStatus("1");
							if (result.isOk()) {
								showToast(result.getMessage());
								back();
							} else {
								DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(),
										new DialogUtils.ClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												back(); // 关闭当前页面
											}
										});
							}
						} else {
							DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener) null);
						}
					}

					@Override
					public Result doInBackground(XmlBuilder... params) {
						return requestInBackground(params);
					}

					@Override
					public void onPostExecute(Result result) {
						handleResult(result);
					}
				};
				submitTask.setProgressDialog("正在操作中...");
				submitTask.execute(new XmlBuilder[] { new XmlBuilder() });
			}
		} else {
			DialogUtils.showToast(context, "请先选择接收项目！");

		}

	}

	/**
	 * A null item means a new target; a given item goes into the backup as "_CacheBase" so the
	 * select page can prefill and update it. The holder takes this page's bundle data plus the
	 * customer ID that the select page sends with its queries.
	 */
	public void openTransferSelect(DataNode item) {
		ObjectCache.DataHolder dh = new ObjectCache.DataHolder();
		dh.setData(bundle.getData());
		dh.putString("CustomerID", customer.getRawValue("CustomerID"));
		if (item != null) {
			dh.putBackup("_CacheBase", item);
		}

		to(ReferralSelectPage.class, dh);
	}

	// //////////////////////////////////////////////////////////
	// Activity的生命周期
	// //////////////////////////////////////////////////////////

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.public_customer_2, null);
	}

	@Override
	public void onActivityCreated(int what, Bundle data) {
		super.onActivityCreated(what, data);
		// customer is read before initViews because the rows are filled from it.
		customer = bundle.getBackup().getChild("_Data");
		if (ifCreateView()) {
			initViews();
		}
		canCache = true;
		// A snapshot left by onDestroy refills the rows once and is then cleared, so a later
		// create starts from the data again.
		DataNode cache = bundle.getBackup().getChild("_Cache");
		if (cache != null) {
			rowForm.validateAndCollect2(cache);
			bundle.getBackup().putChild("_Cache", (DataNode) null);
		}

		if (bundle.getBackup().getChildren("_SelectList") != null) {
			adapter.items = bundle.getBackup().getChildren("_SelectList");
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onDestroy() {
		removeTask(submitTask);
		if (canCache) {
			DataNode cache = rowForm.buildRecord();
			bundle.getBackup().putChild("_Cache", cache);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			submit();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// "_AddSelect" is set by the select page's submit and cleared here after use, so a second
		// resume does not add it again.
		DataNode addSelect = bundle.getItem("_AddSelect");
		if (addSelect != null) {
			adapter.addItem(addSelect);
			bundle.putData("_AddSelect", (DataNode) null);
		}
	}

	@Override
	public void back() {
		// canCache goes false before super.back, so the destroy that follows saves no snapshot.
		// Clearing "_SelectList" and "_EstateList" makes the next visit start with an empty list
		// and load the estates again.
		canCache = false;
		bundle.getBackup().putChildren("_SelectList", (List<DataNode>) null);
		bundle.putList("_EstateList", (List<DataNode>) null);
		super.back();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
	}

}
