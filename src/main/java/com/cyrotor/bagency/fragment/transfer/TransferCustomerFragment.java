/*
 * Shows a server-defined referral form for one estate and submits it. loadData fetches field
 * definitions ("Fields") and values ("List") for the estate ID and caches them in the fragment's
 * bundle, so a recreated view can skip the request. showFields builds one row per field, plus OK
 * and Cancel buttons, through a TransferFieldAdapter. Selecting the customer-phone field opens
 * CustomerSelectFragment, and the client chosen there comes back through onActivityResult to fill
 * the phone and name rows. On submit the adapter validates and collects values, the referral is
 * saved, a result is set and an SMS composer may open before the fragment closes.
 */
package com.cyrotor.bagency.fragment.transfer;

import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.bagency.fragment.customer.CustomerSelectFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

/** 转介客户
 * */
public class TransferCustomerFragment extends BaseFragment {

	/**
	 * Scroll container found as contentLayout's parent; used to bring a row with an error into
	 * view.
	 */
	private MyScrollView					scrollView;
	private LinearLayout 					contentLayout;
	/**
	 * fields drives which rows exist and items holds their values; both are restored from bundle
	 * when the view is recreated.
	 */
	private List<DataNode> 				fields, items;
	private TransferFieldAdapter 			fieldAdapter;
	/**
	 * Holds the last task started, load or save, so onDestroy can remove it.
	 */
	private ApiAsyncTask 					loadTask;
	private String							estateId;
	private View							buttonsView;

	/**
	 * The estate ID travels under "vEstateID", which onActivityCreated reads back; 3000 is passed
	 * to newInstanceData.
	 */
	public static ReferralDetailFragment.FragmentArgs newInstance(BaseFragment fragment, String estateId)
	{
		HashMap<String,Object>	args = new HashMap<>();
		args.put("vEstateID", estateId);
		return newInstanceData(fragment, 3000, args);
	}
	
    public static class TransferFieldAdapter extends FormAdapter
    {
    	private BaseFragment 		fragment;

		public TransferFieldAdapter(BaseFragment fragment, List<DataNode> fields, List<DataNode> items)
		{
			super(fragment, fields, items);
			this.fragment = fragment;
		}
		
		@Override
		public void onRecordSelected(DataNode field)
		{
			// Field ids come from the "fd1" key; only the "CustomerTel" row reacts to selection.
			String fieldId = field.getRawValue("fd1");
			if ("CustomerTel".equals(fieldId))
			{
				ReferralDetailFragment.FragmentArgs			args = CustomerSelectFragment.buildArgs(fragment);
				fragment.toFragment(CustomerSelectFragment.class, args);
			}
		}
    }
	private void initLayout() {
		contentLayout = addLinearLayoutParent(true);
		// The cast relies on addLinearLayoutParent(true) having placed the layout inside a
		// MyScrollView.
		scrollView = (MyScrollView) contentLayout.getParent();
		scrollView.setBackgroundColor(ColorPalette.GREY_PALE);
	}

	private void submitTransfer()
	{
		// Nothing is sent until the form has been built and every field passes validateAll.
		if (fieldAdapter == null || !fieldAdapter.validateAll())
		{
			return;
		}
		final DataNode			record = new DataNode();
		fieldAdapter.collectValues(record);
		loadTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... arg0) {
				return App.bagencyManager.saveCustomerReferral(this, record);
			}
			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					UiUtils.showToast(context,result.getMessage());
					// Sets result code 100 with empty args before back() closes the page.
					setResult(100, new HashMap<String, Object>());
					String phone = result.getContentData().getRawValue("AcceptTel");
					if(!CommonUtils.isEmptyString(phone)){
						// Comma-separated numbers are rejoined with semicolons for the SMS
						// recipient list, e.g. "138,139" becomes "138;139".
						String p = phone.replaceAll(",","\\;");
						ActivityStarter.sendSms(context, p, result.getContentData().getRawValue("SMSContent"));
					}
					back();
				} else {
					result.handleError(context);
				}
			}
		};
		loadTask.showDialog("正在执行中...");
		loadTask.execute();
	}

	private void loadData() {
		loadTask = new ApiAsyncTask(context) {
			@Override
			public Result runInBackground(Void... arg0) {
				DataNode params = new DataNode();
				params.putValue("EstateID", estateId);
				return App.bagencyManager.customerReferral(this, params);
			}
			@Override
			public void onResult(Result result) {
				if (result.isOk()) {
					fields = result.getContentData().getChildren("Fields");
					items = result.getContentData().getChildren("List");
					// Caching both lists in bundle lets onActivityCreated restore them, so
					// onEnterAnimationEnd does not reload.
					bundle.put("Fields", fields);
					bundle.put("List", items);
					showFields();
				} else {
					result.handleError(context);
				}
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				// A cancel before any fields arrived leaves nothing to show, so the fragment
				// closes; a cancel during a later reload keeps the existing form.
				if(fields==null)
				{
					UiUtils.showToast(context,"已终止本次操作！");
					back();
				}
			}
		};
		loadTask.showDialog("正在加载数据！");
		loadTask.execute();
	}

	/**显示界面**/
	private void showFields() {
		// Also called before any data exists; an empty field list leaves the layout untouched.
		if (CommonUtils.isEmptyList(fields))
		{
			return;
		}
		// The first call builds the rows. Later calls only re-run the adapter's visibility rules
		// on the existing rows.
		if (fieldAdapter == null)
		{
			contentLayout.removeAllViews();
			fieldAdapter = new TransferFieldAdapter(getFragment(), fields, items);
			fieldAdapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
				@Override
				public void onChanged(DataNode field, String errorMessage)
				{
					// The row reporting the error is scrolled to the top, made editable, and shown
					// the message next to its first child.
					final FormRow			row = fieldAdapter.findView(field);
					scrollView.abortAndScrollTo(0, row.getTop());
					row.canEdit();
					UiUtils.showToastNearView(context, row.getChildAt(0), errorMessage);
				}
			});
			// Rows are built once with getView and no recycling, one per field in order.
			for (int i = 0, c = fields.size(); i < c; i++) {
				View view = fieldAdapter.getView(i, null, null);
				contentLayout.addView(view);
			}
			// The button bar is inflated once and appended after the rows.
			if (buttonsView == null)
			{
				View.OnClickListener		onClick = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (v.getId() == R.id.btn_cancel)
						{
							back();
						}
						else if (v.getId() == R.id.btn_ok)
						{
							submitTransfer();
						}
					}
				};
				buttonsView = getLayoutInflater().inflate(R.layout.mo_inner_btns, null);
				buttonsView.findViewById(R.id.btn_cancel).setOnClickListener(onClick);
				buttonsView.findViewById(R.id.btn_ok).setOnClickListener(onClick);
			}
			contentLayout.addView(buttonsView);
		}
		else
		{
			fieldAdapter.applyVisibilityRules();
		}
	}

	@Override
	protected void titleOnClick() {
		scrollView.scrollTo(0, 0);
	}
	
	@Override
	protected void titleOnDoubleClick() {
		// Double-tapping the title retries the load if the form was never built; otherwise it
		// resets the entered values.
		if (fieldAdapter == null)
		{
			loadData();
		} else {
			fieldAdapter.resetAllRecords();
		}
	}

	@Override
	protected void titleRightOnClick()
	{
		submitTransfer();
	}

	@Override
	public void onActivityCreated(int action, HashMap<String, Object> args) {
		super.onActivityCreated(action, args);
		estateId = (String) args.get("vEstateID");
		// Restored lists, if present, let showFields draw the form at once.
		fields = (List<DataNode>) bundle.get("Fields");
		items = (List<DataNode>) bundle.get("List");
		if (ifCreateView()) {
			setTitle("转介客户");
			setTitleLeftBtn(R.drawable.mo_btn_back);
			initLayout();
			showFields();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> args) {
		// Only requestCode 3001 with resultCode 1 is treated as a chosen client under "_ItemData";
		// anything else goes to the base class.
		if (resultCode == 1 && requestCode == 3001)
		{
			DataNode 			client = (DataNode) args.get("_ItemData");
			String				wayCode = fieldAdapter.getFieldValue("CustomerWay", "v1");
			// When the "CustomerWay" field's "v1" is "1", the phone row gets the
			// "ContactNumber_Hide" value as its third argument; otherwise both values are the
			// plain number.
			if ("1".equals(wayCode))
			{
				fieldAdapter.setRecordValues("CustomerTel", client.getRawValue("ContactNumber"), client.getRawValue("ContactNumber_Hide"));
			}else{
				fieldAdapter.setRecordValues("CustomerTel", client.getRawValue("ContactNumber"), client.getRawValue("ContactNumber"));
			}
			fieldAdapter.setRecordValues("CustomerName", client.getRawValue("CustName"), "");
		} else {
			super.onActivityResult(requestCode, resultCode, args);
		}
	}

	@Override
	public void onDestroy() {
		// Passes the last task to removeTask before the base teardown.
		removeTask(loadTask);
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// Loads only when no fields were restored from the bundle.
		if (CommonUtils.isEmptyList(fields)) {
			loadData();
		}
	}
}
