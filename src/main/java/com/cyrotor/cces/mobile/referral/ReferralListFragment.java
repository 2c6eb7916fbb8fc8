/*
 * Lists customer referrals for the current estate in two tabs, selected with a segmented radio
 * group. Tab 0 queries referrals applied from this estate and tab 1 queries those accepted by it,
 * by swapping which side's fields the shared conditions apply to. Each tab's last loaded data node
 * is cached in the bundle under the tab's label. Switching tabs shows cached rows at once and
 * reloads. Rows open a transfer detail screen. In one mode a row's menu button offers accept,
 * confirm or refuse actions, and each opens a screen that receives the chosen items under "LItem"
 * along with this fragment's bundle data.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferralListFragment extends SearchListFragment {

	private ReferralAdapter adapter;
	private int listType;
	private SegmentedRadioGroup radioGroup;
	private SegmentedRadioButton[] radioButtons;
	private int selectedIndex;// 0:转出 1:转入
	/**
	 * Used both as the radio button labels and as the bundle keys under which each tab's data is
	 * cached.
	 */
	private String[] tabNames = new String[] {"转出","转入" };
	private SafeTask loadTask;

	/**
	 * Single-item overloads below wrap the item in a one-element list, so every target screen
	 * receives a list.
	 */
	private void openConfirmPage(List<DataNode> list) {
		ObjectCache.DataHolder e = new ObjectCache.DataHolder();
		e.putBackupList("LItem", list);
		e.setData(bundle.getData());
		to(ReferralConfirmFragment2.class, e);
	}

	private void openConfirmPage(DataNode item) {
		List<DataNode> list = new ArrayList<DataNode>();
		list.add(item);
		openConfirmPage(list);
	}

	// 进入转介驳回
    private void openRefusePage(List<DataNode> list) {
        ObjectCache.DataHolder data = new ObjectCache.DataHolder();
        data.putBackupList("LItem", list);
        data.setData(bundle.getData());
        to(ReferralRefuseFragment.class, data);
    }
    
    private void openRefusePage(DataNode item) {
        List<DataNode> list = new ArrayList<DataNode>();
        list.add(item);
        openRefusePage(list);
    }

    // 进入转介接收
    private void openAcceptPage(List<DataNode> list) {
        ObjectCache.DataHolder data = new ObjectCache.DataHolder();
        data.putBackupList("LItem", list);
        data.setData(bundle.getData());
        to(ReferralAcceptFragment.class, data);
    }

    private void openAcceptPage(DataNode item) {
        List<DataNode> list = new ArrayList<DataNode>();
        list.add(item);
        openAcceptPage(list);
    }
	
	/**
	 * Runs only when the view was created. It must run before onActivityCreated indexes
	 * radioButtons. The radio group may have at most two children, as labels come from tabNames.
	 * Each button's tag is its index, which onClick reads back as the tab number.
	 */
	private void resetList() {
		setTitle("转介明细");
        setTitleLeftBtn("返回");
		radioGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
		radioButtons = new SegmentedRadioButton[radioGroup.getChildCount()];
		final int length = radioButtons.length;
		for (int i = 0; i < length; i++) {
			radioButtons[i] = (SegmentedRadioButton) radioGroup.getChildAt(i);
			radioButtons[i].setTag(Integer.valueOf(i));
			radioButtons[i].setText(tabNames[i]);
			radioButtons[i].setOnClickListener(this);
		}
		radioButtons[0].setChecked(true);
		
		adapter = new ReferralAdapter(ReferralListFragment.this, context, null);
		
	    listView.setAdapter(adapter);
        setPullEnabled(true);
	}

	/**
	 * Saves the current extra data under the active tab's label so that tab's rows can be restored
	 * on a later switch.
	 */
	private void saveTabData() {
		bundle.putData(tabNames[selectedIndex],bundle.getExtra());
	}
	
	@Override
	protected Result fetchPage(int page, boolean reload) {
		Helpers.QueryBuilder queryBuilder = buildQueryParams();
		queryBuilder.setPageIndex(page);
		// Tab 0 filters on this estate as applicant. It moves the employee condition to the
		// applicant side and the estate condition to the accepting side. Tab 1 filters on this
		// estate as acceptor and moves the estate condition to the applicant side.
		if (selectedIndex == 0) {
			queryBuilder.renameCondition("AcceptEmpID", "ApplyEmpID");
			queryBuilder.addEquals("ApplyEstateID",App.estateID);
			queryBuilder.renameCondition("EstateID", "AcceptEstateID");
		} else {
			queryBuilder.addEquals("AcceptEstateID",App.estateID);
			queryBuilder.renameCondition("EstateID", "ApplyEstateID");
		}
		String queryParams = queryBuilder.toJson();
		return App.sessionManager.getCustomerReferraInfo(queryParams, App.buildUserParams());
	}

	@Override
	public void applyConditions(String tag, DataNode e) {
		// A tag that does not parse as an integer yields 0, which onActivityCreated treats as no
		// preset tab.
		listType = NumberUtils.parseIntOrZero(tag);
		super.applyConditions(tag, e);
	}
	
	@Override
	public void onActivityCreated(int from, Bundle bdl) {
		super.initDateSection(
				new String[] { "ApplyDate","申请日期" },
				new String[] { "AcceptDate","接收日期" },
				new String[] { "RecordDate", "确认日期" },
				new String[] { "CheckDate", "来访确认日期" });
		super.onActivityCreated(from, bdl);
		if (ifCreateView()) {
			resetList();
		}
		 
		// Picks the starting tab: listType 1 selects tab 0 and listType 2 selects tab 1. Any other
		// value uses the saved "_curtype" string, defaulting to 0 if it is missing or unparsable.
		int listType = 0;
		if (this.listType == 1) {

			listType = 0;
		} else if (this.listType == 2) {
			listType = 1;
		} else {
			listType = NumberUtils.parseIntOrDefault(bundle.getString("_curtype"), 0);
		}
		radioButtons[listType].setChecked(true);
		selectedIndex = listType;
		this.adapter.setTransferOut(selectedIndex == 1);
		
		// If restoring search state reports a change and the selected index no longer matches the
		// chosen tab, the chosen tab is applied again.
		boolean modified = restoreSearchState();
		if (modified && selectedIndex != listType) {
			selectedIndex = listType;
			radioButtons[listType].setChecked(true);
		}
	}
	
	@Override
	public void onClick(View v) {

		if (v instanceof SegmentedRadioButton) {
			// Persists the new tab in "_curtype" and saves the outgoing tab's extra under its
			// label before selectedIndex changes. The order matters: swapping the two steps would
			// file the old data under the new tab.
			int listType = (Integer) v.getTag();
			bundle.putString("_curtype", "" + listType);
			this.adapter.setTransferOut(listType == 1);
			bundle.getExtra();
			bundle.putData(tabNames[selectedIndex],bundle.getExtra());
			selectedIndex = listType;
			DataNode items = bundle.getItem(tabNames[selectedIndex]);
			// With no cache, or a cached node without "rows", the list is hidden until the reload
			// fills it. Otherwise the cached rows and paging are shown immediately and a reload
			// still runs.
			if (items == null) {
				items = new DataNode();
				listView.setVisibility(View.INVISIBLE);
				hideStateLayouts();
				reloadWithDialog();
			} else {
				List<DataNode> childList = items.getChildren("rows");
				if (childList == null) {
					listView.setVisibility(View.INVISIBLE);
					hideStateLayouts();
					reloadWithDialog();
				} else {
					hideStateLayouts();
					updatePagingFromData(items);
					adapter.setItems(childList);

					if (!listView.isShown()) {
						listView.setVisibility(View.VISIBLE);
					}
					reloadWithDialog();
				}
			
			}
			// The new tab's node, possibly an empty new one, becomes the extra, so the next switch
			// saves it under this tab.
			bundle.setExtra(items);
		} else {
			switch (v.getId()) {
			case R.id.titlebar_btn_left:
				back();
				break;// 返回
			case R.id.titlebar_btn_other:
				break;
			default:
				super.onClick(v);
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle bundle2) {

		View layout = inflater.inflate(R.layout.home_customer_referral_list, null);
		
		// Supplies the property filter list that the base class loads for its conditions.
		dataProvider = new DataProvider() {
			@Override
			public List<DataNode> load(Context context) {
				return SearchFilters.getPropertyFilters(context);
			}
		};
		return layout;
	}

	@Override
	public void onDestroy() {
		// Removes the stored load task before base teardown.
		removeTask(loadTask);
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (!hasSearchItem()) {
			searchFromServer();
		}
	}

	private static class ReferralAdapter extends SearchListAdapter {
		
		private boolean transferOut;
		private ReferralListFragment owner;
		private int sizesDp[] = new int[] {
				ViewUtils.dpToPx(40.0F), ViewUtils.dpToPx(0.0F)
		};
		
		public ReferralAdapter(ReferralListFragment owner, Context context, List<DataNode> items) {
			super(context, items);
			this.owner = owner;
			transferOut = false;
		}

		public void setTransferOut(boolean out) {
			transferOut = out;
		}
		
		private void showActionMenu(View anchor, ViewHolder holder) {
        	ActionItem[] items;
			// Rows with "RecordStatus" "0" get a three-item menu; other rows get only the last two
			// items.
			if ("0".equals(ReferralAdapter.this.items.get(holder.position).getRawValue("RecordStatus"))) {
				items = new ActionItem[]{
						ActionItem.createItem(context, 23, 0),
	                    ActionItem.createItem(context, 11, 1),
	                    ActionItem.createItem(context, 12, 2)
	            };
			} else {
				items = new ActionItem[]{
						ActionItem.createItem(context, 11, 1),
	                    ActionItem.createItem(context, 12, 2)
	            };
			}
           
            owner.showPullUpMenu(ReferralAdapter.this.items.get(holder.position), items, new ActionItem.IndexListener() {
                @Override
                public void onSelected(int which) {
                    // The item is read again when an option is chosen. The listener sends index 1
                    // to the confirm page, 2 to the refuse page and 0 to the accept page.
                    DataNode item = ReferralAdapter.this.items.get(holder.position);
                    if (which == 1) {
                        owner.openConfirmPage(item);
                    } else if (which == 2) {
                        owner.openRefusePage(item);
                    } else if (which == 0) {
                        owner.openAcceptPage(item);
                    }
                }
            });
        }
		
		@Override
		public String getTransferInText(DataNode item) {
    		// With no accepting employee name, the text uses a generic prefix; otherwise the name
    		// is embedded. In both cases the customer name follows the colon.
    		String str = item.getRawValue("AcceptEmpName");
    		if (TextUtils.isEmpty(str)) {
    			str = "转介客户";
    		} else {
    			str = "转介给" + str + "的客户";
    		}
    		return str + "：" + item.getRawValue("CustName");
    	}
    	 
    	public String getApplyInfo(DataNode item) {
			return "申请人：" + item.getRawValue("ApplyEstateName") + "（" + item.getRawValue("ApplyEmpName") + "）";
		}
    	
    	@Override
		public String getTransferOutText(DataNode item) {
			return item.getRawValue("ApplyEmpName") + "转出客户：" + item.getRawValue("CustName");
		}
		
		public String getAcceptInfo(DataNode item) {
			return "接收人：" + item.getRawValue("AcceptEstateName") + "（" + item.getRawValue("AcceptEmpName") + "）";
		}
		
		View.OnClickListener moreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DataNode dataNode =  items.get(holder.position);
				setSelected(dataNode);
				showActionMenu(v, holder);
			}
		};
		
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder) v.getTag();
				DataNode item = items.get(holder.position);
				setSelected(item);
				// The tab data is saved before leaving, so a later tab switch can reuse it. The
				// detail screen gets mode "1" or "4" depending on "Status" when transferOut is
				// set, and "7" otherwise.
				owner.saveTabData();
				if (transferOut) {
					if ("0".equals(item.getRawValue("Status"))) {
						owner.toDetailFragment(TransferDetailFragment.class, item, "1");
					} else {
						owner.toDetailFragment(TransferDetailFragment.class, item, "4");
					}
				} else {
					owner.toDetailFragment(TransferDetailFragment.class, item, "7");
				}
				
				//查看此条记录详细信息
			}
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    ViewHolder holder;
		    if (convertView == null) {
		    	holder = new ViewHolder();
		        convertView = inflater.inflate(R.layout.main_referral_particular__item_2, null);
		        holder.title = (TextView) convertView.findViewById(R.id.inner_title);
		        holder.subtitle = (TextView) convertView.findViewById(R.id.inner_text);
		        holder.detailText = (TextView) convertView.findViewById(R.id.inner_text_2);
		        holder.dateText = (TextView) convertView.findViewById(R.id.inner_text_3);

		        holder.moreButton = (ImageView) convertView.findViewById(R.id.inner_img_2);
		        holder.statusIcon = (ImageView) convertView.findViewById(R.id.inner_contract_status);
                holder.sealLayout = convertView.findViewById(R.id.inner_layout_seal);

                convertView.setTag(holder);

                holder.moreButton.setImageResource(R.drawable.ic_inner_btn_more_2);
		        holder.moreButton.setTag(holder);
		        holder.moreButton.setOnClickListener(moreClickListener);
		        convertView.setOnClickListener(itemClickListener);
		    } else {
		        holder = (ViewHolder) convertView.getTag();
		    }
		    
		    final DataNode item = items.get(position);
		    holder.position = position;
	        
		    // When transferOut is set, the menu button shows only for rows with "Status" "0" while
		    // referral audit is enabled, and otherwise is INVISIBLE and keeps its space. In the
		    // other mode it is GONE, and the title and subtitle use the transfer-out and acceptor
		    // texts.
		    if (transferOut) {
		    	if("0".equals(item.getRawValue("Status"))) {
		    		
		    		if (MenuOptions.isReferralAuditEnabled()) {
		    			holder.moreButton.setVisibility(View.VISIBLE);
		    		} else {
		    			holder.moreButton.setVisibility(View.INVISIBLE);
		    		}
		    	} else {
		    		holder.moreButton.setVisibility(View.INVISIBLE);
		    	}
		    	holder.title.setText(getTransferInText(item));
		    	holder.subtitle.setText(getApplyInfo(item));
		    } else {
		    	holder.moreButton.setVisibility(View.GONE);
		    	holder.title.setText(getTransferOutText(item));
		    	holder.subtitle.setText(getAcceptInfo(item));
		    }
		    
		    // "IsContract" "1" and "0" pick one of two seal icons; any other value hides the icon.
		    String value = item.getRawValue("IsContract");
		    if ("1".equals(value)) {
		    	holder.statusIcon.setImageResource(R.drawable.ic_seal_contract);
		    	holder.statusIcon.setVisibility(View.VISIBLE);
		    } else if ("0".equals(value)) {
		    	holder.statusIcon.setImageResource(R.drawable.ic_seal_contract_not);
		    	holder.statusIcon.setVisibility(View.VISIBLE);
		    } else {
		        holder.statusIcon.setVisibility(View.INVISIBLE);
		    }

            TransferDetailFragment.bindSealStatus(holder.sealLayout, item);
		    
		    holder.dateText.setText(item.getRawValue("ApplyDate"));
			boolean selected = isSelected(item);
		    // The background reflects the row's position and whether its item is the selected one.
		    setRowBackground(convertView, position, selected);
		    return convertView;
		}

		private class ViewHolder {
			TextView title;
		    TextView subtitle;
		    TextView detailText;
		    TextView dateText;
		    ImageView moreButton;
		    ImageView statusIcon;
		    View sealLayout;
		    int position;
		}

	}

}
