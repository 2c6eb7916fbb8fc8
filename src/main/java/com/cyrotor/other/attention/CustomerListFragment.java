/*
 * Lists the current employee's customers for the current estate, with an all / visited /
 * not-visited tab filter and multi-select for referral. When no search items exist,
 * requestPageData first tries the search list flagged "PersonCustomer". Otherwise it builds a
 * query from the search conditions, the employee and estate ids, and a CustomerClass bound chosen
 * by selectedIndex. selectedIndex comes from "MySearchItem" or "_RadioPosition" in
 * onActivityCreated, from the CustomerClass search condition in onConsume, or from a tab tap, and
 * it indexes both filterLabels and radioButtons. The adapter keeps one checked flag per row, and
 * the title-bar right button passes the checked rows to the referral screen.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.other.form.PagedListFragment;
import com.cyrotor.other.form.SearchConditionFragment;

import java.util.List;

/**
 * 我的客户列表
 *
 */
public class CustomerListFragment extends SearchConditionFragment {

	/**
	 * Index order must match the radio buttons and the selectedIndex switch in requestPageData: 0 is
	 * all, 1 is visited, 2 is not visited. Labels double as the CustomerClass search-condition
	 * text.
	 */
	private static final String[] filterLabels = { "所有", "已到访", "未到访" };

	private CustomerAdapter adapter;

	/**
	 * Passed unchanged to the referral screen together with the checked rows.
	 */
	private DataNode customerData;

	private String logTag = getClass().getSimpleName();

	/**
	 * Same packing as other list screens; the "__Data" key must match the read in
	 * onActivityCreated.
	 */
	public static final DataHolder buildParam(DataNode mainItem, DataNode data) {
		DataHolder result = new DataHolder();
		setBaseItemParam(result, mainItem);
		result.getBackup().putChild("__Data", data);
		return result;
	}

	private SegmentedRadioGroup radioGroup;

	private SegmentedRadioButton[] radioButtons;

	/**
	 * Index into filterLabels and radioButtons: 0 all, 1 visited, 2 not visited.
	 */
	private int selectedIndex;
	@Override
	protected Result requestPageData(int pageIndex, boolean freshNeeded) {
		// If the flagged search list returns a non-null result, that result is used as the page
		// and the customer query below is skipped.
		if (!this.hasSearchItems()) {
			Result result = this.loadSearchListByFlag("PersonCustomer");
			if (result != null) {
				return result;
			}
		}
		QueryBuilder builder = this.buildQuery();
		builder.setPageIndex(pageIndex);
		builder.addEquals("OwnedEmpID", App.empID);
		builder.addEquals("EstateID", App.estateID);
		switch (selectedIndex) {
		case 0: // 所有
			break;
		case 1: // 已到访
			// Visited means a CustomerClass of 2 or more and not visited means 1 or less; both
			// bounds are passed as strings.
			builder.addGreaterOrEqual("CustomerClass", "2");
			break;
		case 2: // 未到访
			builder.addLessOrEqual("CustomerClass", "1");
			break;
		}
		// The tab's label fills the condition only when none is set, so an explicit choice is not
		// overwritten; for example selectedIndex 2 writes "未到访".
		if (this.getSearchItem().getRawValue("CustomerClass") == null && selectedIndex > 0) {
			this.getSearchItem().putValue("CustomerClass", filterLabels[selectedIndex]);
		}
		return App.sessionManager.getMyCustomerInfo(builder.toJson(), App.buildUserParams());
	}
	
	@Override
	protected void ensureView() {
		// radioGroup is assigned only in initViews, so the condition bar is inflated while that
		// field is still null.
		if (this.radioGroup == null) {
			layoutRoot.addView(this.getLayoutInflater().inflate(R.layout.main_customer_private_conditions, null));
		}
		super.ensureView();
	}

	/**
	 * The label is passed as both arguments of replaceCondition; index 0 clears the condition
	 * instead. Either way the list reloads.
	 */
	private void applyFilter(int index) {
		this.selectedIndex = index;
		if (this.selectedIndex > 0) {
			this.replaceCondition("CustomerClass", filterLabels[this.selectedIndex], filterLabels[this.selectedIndex]);
		} else {
			this.clearCondition("CustomerClass");
		}
		this.reload();
	}

	private void initViews() {
		this.setTitle(R.string.title_customer);
		this.setTitleLeftBtn(R.string.btn_back);
		this.setTitleRightBtn(R.string.btn_referral);
		this.radioGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
		// The array is sized from the group's children but labeled from filterLabels, so the
		// layout must have no more than three buttons.
		this.radioButtons = new SegmentedRadioButton[this.radioGroup.getChildCount()];
		int length = this.radioButtons.length;
		for (int i = 0; i < length; i++) {
			this.radioButtons[i] = (SegmentedRadioButton) this.radioGroup.getChildAt(i);
			this.radioButtons[i].setTag(i);
			this.radioButtons[i].setText(filterLabels[i]);
			this.radioButtons[i].setOnClickListener(this);
		}
		// selectedIndex is already set by onActivityCreated before this runs.
		this.radioButtons[this.selectedIndex].setChecked(true);
		adapter = new CustomerAdapter(this, null);
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(int pos, Bundle savedInstanceState) {
		super.onActivityCreated(pos, savedInstanceState);
		searchKey = "1";
		this.customerData = this.bundle.getBackup().getChild("__Data");
		DataNode data = this.bundle.getBackup().getChild("MySearchItem");
		if (data != null && data.getRawValue("CustomerClass") != null) {
			// The incoming value is a class number, not a tab index: "3" maps to tab 1 (visited),
			// "0" or "1" to tab 2, and a negative or unparsable value to tab 0.
			int index = NumberUtils.parseIntOrDefault(data.getRawValue("CustomerClass"), -1);
			if (index >= 2) {
				this.selectedIndex = 1;
			} else if (index >= 0) {
				this.selectedIndex = 2;
			} else {
				this.selectedIndex = 0;
			}
		} else {
			// With no incoming search item the tab comes from "_RadioPosition" and defaults to 1
			// (visited).
			this.selectedIndex = NumberUtils.parseIntOrDefault(
					this.bundle.getBackup().getRawValue("_RadioPosition"), 1);
		}
		if(ifCreateView()){
			initViews();
		}

		if(!hasOnConsumed()){
		}
	}
	
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasCachedData()) {
			reload();
		}
	}

	@Override
	protected void onConsume() {
		super.onConsume();
		DataNode searchItem = this.getSearchItem();
		// The condition may hold a display name; the loop swaps it for the Value of the
		// CustomerClass SelectItem with that Name. For example, a match with Value "3" gives index
		// 3 and selects tab 1.
		if (searchItem.getRawValue("CustomerClass") != null) {
			String customerClassName = searchItem.getRawValue("CustomerClass");
			List<DataNode> items = this.getSearchList();
			int n = items.size();
			for (int i = 0; i < n; i++) {
				DataNode item = items.get(i);
				if ("CustomerClass".equals(item.getRawValue("ItemCode"))) {
					List<DataNode> selectItems = item.getChildren("SelectItem");
					int m = selectItems.size();
					for (int j = 0; j < m; j++) {
						DataNode selectItem = selectItems.get(j);
						if (selectItem.getRawValue("Name").equals(customerClassName)) {
							customerClassName = selectItem.getRawValue("Value");
							break;
						}
					}
				}
			}
			// A name with no matching SelectItem is parsed as is, and a non-numeric result falls
			// back to tab 0.
			int index = NumberUtils.parseIntOrDefault(customerClassName, -1);
			if (index >= 2) {
				this.selectedIndex = 1;
			} else if (index >= 0) {
				this.selectedIndex = 2;
			} else {
				this.selectedIndex = 0;
			}
			// radioButtons exists only after initViews, so this relies on the view having been
			// created.
			this.radioButtons[selectedIndex].setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof SegmentedRadioButton) {
			// The tag is the Integer index set in initViews.
			int index = (Integer) v.getTag();
			// Without search items the tab change sets selectedIndex and reloads, and
			// requestPageData reads selectedIndex directly.
			if (this.hasSearchItems()) {
				applyFilter(index);
			} else {
				this.selectedIndex = index;
				reload();
			}
		} else {
			switch (v.getId()) {
			case R.id.titlebar_btn_left:
				this.back();
				break;
			case R.id.titlebar_btn_other:
				List<DataNode> checkedItems = adapter.getCheckedItems();
				// With nothing checked, a toast appears instead of opening the referral screen.
				if (checkedItems.size() == 0) {
					this.showToast(R.string.warn_select);
				} else {
					this.toNotPush(ReferralActivity.class,
							ReferralActivity.createArgs(getBaseItemParam(), checkedItems, customerData));
				}
				break;
			}
		}
	}

	public static class CustomerAdapter extends PagedListFragment.PagedAdapter {

		/**
		 * Date prefix from the first row's LastFollowTime; rows whose time starts with it can show
		 * the follow flag. It stays unset until a non-empty list arrives.
		 */
		private String lastFollowDate;

		public CustomerAdapter(CustomerListFragment fragment, List<DataNode> items) {
			super(fragment, items);
			if (this.items.size() > 0) {
				lastFollowDate = DateUtils.completeDate(this.items.get(0).getRawValue("LastFollowTime"));
			}
		}

		class ViewHolder {
			CheckBox checkBox;

			TextView titleText; // 客户名称

			TextView contactText; // 手机

			TextView levelText; // 客户等级

			TextView budgetText; // 购房预算

			TextView lastFollowText; // 最后跟进

			TextView unitsText;
			
			TextView areaText;

			ImageView statusImage;

			ImageView sourceIcon;

			ImageView img3;

			ImageView img4;

			ImageView followFlag;

			int position;
		}

		private void bindSource(DataNode data, ViewHolder holder) {
			// A missing or unparsable source becomes -1 and falls to default, which hides the
			// icon.
			int type = NumberUtils.parseIntOrDefault(data.getRawValue("CustomerSource"), -1);
			int iconId;
			switch (type) {
			case 4: // 转接
				iconId = R.drawable.ic_warn_zhuan;
				break;
			case 6: // 公客
			case 7:
				iconId = R.drawable.ic_warn_gong;
				break;
			case 1: // 电话
				iconId = R.drawable.ic_warn_dian;
				break;
			case 5: // 同行
				iconId = R.drawable.ic_warn_tong;
				break;
			default:
				iconId = -1;
			}
			if (iconId != -1) {
				holder.sourceIcon.setImageResource(iconId);
				holder.sourceIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space so rows stay aligned.
				holder.sourceIcon.setVisibility(View.INVISIBLE);
			}
		}

		private boolean isRecentFollow(DataNode item) {
			String time = item.getRawValue("LastFollowTime");
			// All three must hold: a non-null time, IsFlow equal to "1", and a time starting with
			// the first row's date.
			return time != null && "1".equals(item.getRawValue("IsFlow")) && time.startsWith(this.lastFollowDate);
		}

		public void bindBudget(TextView budgetText, TextView areaText, TextView unitsText, DataNode item) {

			String budget = item.getRawValue("BuyBudgetName");
			// Empty values write "" so a recycled row drops the previous customer's budget;
			// non-empty ones get the "万" unit.
			if (budget != null && budget.length() > 0) {
				budgetText.setText(budget + "万");
			} else {
				budgetText.setText("");
			}
			String area = item.getRawValue("BuyAreaName");
			if (area != null && area.length() > 0) {
				areaText.setText(area + "㎡");
			} else {
				areaText.setText("");
			}
			unitsText.setText(item.getRawValue("BuyUnitsName"));
		}

		@Override
		public void setItems(List<DataNode> items) {
			super.setItems(items);
			// The flag date is recomputed from each new list's first row.
			if (this.items.size() > 0) {
				lastFollowDate = DateUtils.completeDate(this.items.get(0).getRawValue("LastFollowTime"));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.main_customer_private__item_2, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
				holder.titleText = (TextView) convertView.findViewById(R.id.inner_title);
				holder.contactText = (TextView) convertView.findViewById(R.id.inner_text);
				holder.levelText = (TextView) convertView.findViewById(R.id.inner_text_2);
				holder.budgetText = (TextView) convertView.findViewById(R.id.inner_text_3);
				holder.lastFollowText = (TextView) convertView.findViewById(R.id.inner_text_4);
				holder.areaText = (TextView) convertView.findViewById(R.id.inner_text_7);
				holder.unitsText = (TextView) convertView.findViewById(R.id.inner_text_8);
				holder.statusImage = (ImageView) convertView.findViewById(R.id.inner_img_2);
				holder.sourceIcon = (ImageView) convertView.findViewById(R.id.inner_img);
				holder.img3 = (ImageView) convertView.findViewById(R.id.inner_img_3);
				holder.img4 = (ImageView) convertView.findViewById(R.id.inner_img_4);
				holder.followFlag = (ImageView) convertView.findViewById(R.id.inner_img_5);
				convertView.setTag(holder);
				// The checkbox shares the holder as its tag, so onClick handles a row tap and a
				// checkbox tap the same way.
				holder.checkBox.setTag(holder);
				convertView.setOnClickListener(this);
				holder.checkBox.setOnClickListener(this);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DataNode item = items.get(position);
			holder.position = position;
			// checked is indexed by list position, so the recycled checkbox shows this row's
			// state, not the previous row's.
			holder.checkBox.setChecked(checked[position]);
			// Only Status "9" shows the badge.
			if ("9".equals(item.getRawValue("Status"))) {
				holder.statusImage.setVisibility(View.VISIBLE);
				holder.statusImage.setImageResource(R.drawable.ic_inner_btn_goover);
			} else {
				holder.statusImage.setVisibility(View.INVISIBLE);
			}
			holder.titleText.setText(item.getRawValue("CustName"));
			holder.contactText.setText(App.maskPhone(item.getRawValue("ContactNumber")));
			holder.levelText.setText(item.getRawValue("CustomerLevelName"));
			this.bindSource(item, holder);
			this.bindBudget(holder.budgetText, holder.areaText, holder.unitsText, item);
			holder.lastFollowText.setText(item.getRawValue("LastFollowTime"));
			if (this.isRecentFollow(item)) {
				// 显示标签
				holder.followFlag.setVisibility(View.VISIBLE);
			} else {
				// GONE, unlike the other hidden views, frees the flag's space.
				holder.followFlag.setVisibility(View.GONE);
			}
			convertView.setBackgroundResource(rowBackgrounds[position & 1]);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			// Toggles the stored flag first, then mirrors it onto the checkbox, so a tap on the
			// row or on the box gives the same state.
			checked[holder.position] = ! checked[holder.position];
			holder.checkBox.setChecked(checked[holder.position]);
		}
	}
}
