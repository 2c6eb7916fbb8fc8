/*
 * Shows a paged, searchable list of employee accounts filtered by the current company path and
 * lets the operator change each account's audit status. Each row's action image depends on
 * EmpAuditStatus. Tapping it either opens a two-item menu, opens AccountAuditActionFragment to
 * disable or reject, or asks for confirmation and re-enables the account directly. Re-enabling
 * runs in a SafeTask kept in the task field, changes the row's node in place and refreshes the
 * adapter, while pages are loaded through fetchPage using the saved search state.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

public class AccountAuditListFragment extends SearchListFragment {
	private SafeTask task;
	private AccountListAdapter adapter;

	/**
	 * Type 1 passes status "1" to the action page and any other type passes null; this file opens
	 * the page with 1 to disable an enabled account and with 0 to reject one waiting for review.
	 */
	private void openAuditPage(int type, DataNode userNode) {
		String status = null;
		if (type == 1) {
			status = "1";
		}
		toFragment(AccountAuditActionFragment.class, userNode, status);
	}

	// 确认后启用该账号
	private void clearStartDate(final DataNode userNode) {

		// Nothing is sent until the confirm dialog's positive callback runs; the task is built
		// there and kept in the task field so onDestroy can remove it.
		DialogUtils.ClickListener listener = new DialogUtils.ClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				task = new SafeTask(AccountAuditListFragment.this.context) {

					public Result doRequest(XmlBuilder... requests) {
						DataNode dn = new DataNode();
						dn.putValue("empID", userNode.getRawValue("EmpID"));
						// Status 0 with an empty reason re-enables the account and clears any
						// earlier reason.
						dn.putValue("EmpAuditStatus", "0");
						dn.putValue("CheckReason", "");
						return App.sessionManager.updateSjEmployee(
								dn.toJsonString(), App.buildUserParams());
					}

					public void handleResult(Result result) {
						// The node is the adapter's own item, so changing it in place and
						// notifying the adapter redraws the row without refetching.
						if (result.isSuccess()) {
							userNode.putValue("EmpAuditStatus", "0");
							userNode.putValue("EmpAuditStatusText", "已启用");
							adapter.notifyDataSetChanged();
						} else {
							result.show(context);
						}
					}

					@Override
					public Result doInBackground(XmlBuilder... params) {
						return doRequest(params);
					}

					@Override
					public void onPostExecute(Result result) {
						handleResult(result);
					}

				};
				task.setProgressDialog("正在操作中...", false);
				task.execute(new XmlBuilder[0]);
			}
		};

		DialogUtils.showConfirm(context, "是否启用？", listener, null);
	}

	private void resetList() {
		setTitle("账号审核");
		setTitleLeftBtn("返回");

		// Items start as null; pages from fetchPage fill the list later.
		adapter = new AccountListAdapter(this, context, null);
		listView.setAdapter(adapter);
		setPullEnabled(true);
	}

	@Override
	protected Result fetchPage(int pageIndex, boolean isInit) {
		// The query starts from the current search settings, then adds the page index and a
		// like-filter on CompanyPath against the user's company path.
		Helpers.QueryBuilder qb = buildQueryParams();
		qb.setPageIndex(pageIndex);
		qb.addLike("CompanyPath", App.companyPath);
		final String json = qb.toJson();
		return App.sessionManager
				.getSjEmployee(json, App.buildUserParams());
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
	public void onActivityCreated(int reqID, Bundle savedInstanceState) {
		super.onActivityCreated(reqID, savedInstanceState);

		bundle.putBackupString("_CurType", "3");
		if (ifCreateView()) {
			resetList();
		}

		// Saved search state takes priority; the default search flag is set only when nothing
		// could be restored.
		if (!restoreSearchState()) {
			setSearchFlag("SJ_EmployeeInfo");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_other:
			// The right title button has no action here and is consumed so it never reaches the
			// base class handler.
			break;
		case R.id.titlebar_btn_left:
			back();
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
	public void onDestroy() {
		removeTask(task);
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		// A server search starts after the enter animation, and only when hasSearchItem reports
		// nothing loaded, so a restored list is kept as is.
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	/**
	 * Static adapter that reaches back to the fragment through owner to show menus, open the
	 * action page and run the enable flow.
	 */
	private static class AccountListAdapter extends SearchListAdapter {

		/**
		 * One listener serves every row's action image; the holder stored as the image's tag
		 * supplies the current row position.
		 */
		private View.OnClickListener actionClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AccountViewHolder holder = (AccountViewHolder) v.getTag();
				final DataNode userNode = items.get(holder.position);
				// The row is marked selected before branching so setRowBackground highlights it on
				// the next redraw.
				setSelected(userNode);

				String status = userNode.getRawValue("EmpAuditStatus");

				// Status 2 offers enable (index 0) or reject (index 1); status 0 goes straight to
				// the disable page; any other status, including 3 and 4, goes to the enable
				// confirmation.
				if ("2".equals(status)) {
					ActionItem.IndexListener listener = new ActionItem.IndexListener() {

						@Override
						public void onSelected(int index) {
							if (index == 0) {
								owner.clearStartDate(userNode);
							} else if (index == 1) {
								owner.openAuditPage(0, userNode);
							}
						}
					};

					owner.showSimpleMenu(v, userNode, new ActionItem[] {
							new ActionItem(0, "启用", context.getResources()
									.getDrawable(
											R.drawable.action3d_btn_wancheng_2))
									.setTag(ActionItem.COLOR_GREEN),
							new ActionItem(1, "拒绝", context.getResources()
									.getDrawable(
											R.drawable.action3d_btn_quxiao_2))
									.setTag(ActionItem.COLOR_RED) }, listener);
				} else if ("0".equals(status)) {
					owner.openAuditPage(1, userNode);
				} else {
					owner.clearStartDate(userNode);
				}

			}
		};

		private View.OnClickListener emptyClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};

		private AccountAuditListFragment owner;
		/**
		 * Index 0 is the menu image for status 2, index 1 the image for disabled or rejected rows,
		 * and index 2 the image for enabled rows.
		 */
		private int[] icons = new int[] { R.drawable.ic_inner_btn_more_2,
				R.drawable.bg_imgbtn_qiyong, R.drawable.bg_imgbtn_forbidden };

		public AccountListAdapter(AccountAuditListFragment owner,
				Context context, List<DataNode> items) {
			super(context, items);
			this.owner = owner;
		}

		/**
		 * With ifMenu set, revert is ignored and the image sits at the bottom of its parent;
		 * otherwise it is centered vertically. The parent must be a LinearLayout for the casts to
		 * hold.
		 */
		private void setCommandImage(AccountViewHolder holder, boolean ifMenu,
				boolean revert) {
			if (ifMenu) {
				holder.actionImage.setImageResource(icons[0]);
				((LinearLayout) holder.actionImage.getParent())
						.setGravity(Gravity.BOTTOM);
			} else {
				if (revert) {
					holder.actionImage.setImageResource(icons[1]);
				} else {
					holder.actionImage.setImageResource(icons[2]);
				}

				((LinearLayout) holder.actionImage.getParent())
						.setGravity(Gravity.CENTER_VERTICAL);
			}

			holder.actionImage.setVisibility(View.VISIBLE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			AccountViewHolder holder;
			// New row views get a holder and the shared listener once; recycled views reuse the
			// holder stored in their tag.
			if (convertView == null) {
				holder = new AccountViewHolder();
				view = inflater.inflate(R.layout.main_auth__item, null);
				holder.nameText = (TextView) view.findViewById(R.id.inner_title);
				holder.statusText = (TextView) view.findViewById(R.id.inner_text);
				holder.roleText = (TextView) view.findViewById(R.id.inner_text_3);
				holder.mobileText = (TextView) view
						.findViewById(R.id.inner_text_4);
				holder.actionImage = (ImageView) view
						.findViewById(R.id.inner_img_2);
				holder.actionImage.setTag(holder);
				holder.actionImage.setOnClickListener(actionClickListener);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (AccountViewHolder) view.getTag();
			}

			DataNode userNode = items.get(position);
			// The position is rewritten on every bind because recycled views move between rows and
			// the click handler reads it.
			holder.position = position;

			holder.nameText.setText(userNode.getRawValue("EmpName"));
			holder.statusText.setText(userNode.getRawValue("EmpAuditStatusText"));
			holder.roleText.setText(userNode.getRawValue("RoleName"));
			holder.mobileText.setText(userNode.getRawValue("Mobile"));

			final String status = userNode.getRawValue("EmpAuditStatus");
			// Rows whose status is not 0, 2, 3 or 4 hide the image but keep its space.
			if ("2".equals(status)) {
				setCommandImage(holder, true, false);
			} else if ("0".equals(status)) {
				setCommandImage(holder, false, false);
			} else if ("3".equals(status) || "4".equals(status)) {
				setCommandImage(holder, false, true);
			} else {
				holder.actionImage.setVisibility(View.INVISIBLE);
			}
			setRowBackground(view, position, isSelected(userNode));
			return view;
		}

		private class AccountViewHolder {
			int position;
			TextView nameText;
			TextView statusText;
			TextView roleText;
			TextView mobileText;
			ImageView actionImage;
		}

	}

}
