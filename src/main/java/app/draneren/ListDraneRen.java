/*
 * Shows a drop-down list of DataNode rows with an optional search bar and reports the user's
 * choice as an index into the full item list. The constructor stores the items and, when search
 * fields are given, builds the text matcher. createContentView inflates the layout, wires search
 * filtering, row clicks and initial scrolling, and hands this object to the adapter as its view
 * factory, so createView and bindView draw each row. Selection state (selectedKeys, selectedItem,
 * selectedObjects) is shared between binding and click handling. listView is only assigned in
 * createContentView, so measureContentHeight needs that to have run first.
 */
package app.draneren;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListDraneRen extends BaseDraneRen implements
		ItemListAdapter.ViewFactory<DataNode> {

	private ListView listView;
	private String title;
	private String keyField;
	private List<DataNode> items;
	private String[] searchFields;
	private SelectListener selectListener;
	private CheckListener multiSelectListener;
	/**
	 * Used as a set of selected key values (the map values are always null); bindView only
	 * consults it while selectedItem is null.
	 */
	private HashMap<String, Void> selectedKeys = new HashMap<>();
	private DataNode selectedItem;
	private HashMap<DataNode, Void> selectedObjects;
	/**
	 * Cached in each row's tag by createView; position is refreshed on every bind so the click
	 * handler can find the adapter row behind a clicked view.
	 */
	private static class ViewHolder {
		TextView label;
		ImageView checkIcon;
		int position;
	}

	/**
	 * Stays null when no search fields are given; the search bar is then hidden, so filterItems is
	 * never called with it.
	 */
	private Matcher2<DataNode> searchFilter;
	public ListDraneRen(Context context, FrameLayout addAnchorView, String title,
			List<DataNode> items, String valueField) {
		this(context, addAnchorView, title, items, valueField, null);
	}

	/**
	 * A null item list is replaced with an empty ArrayList, so later code can read items.size()
	 * and add to the list without null checks.
	 */
	public ListDraneRen(Context context, FrameLayout addAnchorView, String title,
			List<DataNode> items, String valueField, final String[] searchFields) {
		super(context, addAnchorView);
		setDirection(Direction.Down);
		this.title = title;
		this.keyField = valueField;
		this.items = items;
		this.searchFields = searchFields;
		if (this.items == null) {
			this.items = new ArrayList<DataNode>();
		}
		if (this.searchFields != null) {
			searchFilter = new Matcher2<DataNode>() {
				String fields[] = searchFields;
				@Override
				public boolean matches(String filter, DataNode item) {
					// Only the first one or two search fields are consulted. The filter arrives
					// already lowercased and trimmed, so item text is lowercased before the
					// substring test: filter "ab" matches "CABLE".
					if (fields.length == 1) {
						return item.getRawValue(fields[0]).toLowerCase()
								.indexOf(filter) >= 0;
					} else {
						return item.getValueOrEmpty(fields[0]).toLowerCase()
								.indexOf(filter) >= 0
								|| item.getValueOrEmpty(fields[1]).toLowerCase()
										.indexOf(filter) >= 0;
					}
				}
			};
		}
		// Caps the drop-down at 300dp however many rows measureContentHeight reports.
		setMaxHeight(ViewUtils.dpToPx(300.0F));

	}

	/**
	 * Keeps the original order, and with a null or empty filter returns the very same list
	 * instance rather than a copy.
	 */
	public static <T> List<T> filterItems(List<T> items, String filter,
			Matcher2<T> isMatch) {
		if (filter != null && filter.length() != 0) {
			List<T> filtered = new ArrayList<T>();
			for (int i = 0, size = items.size(); i < size; i++) {
				if (isMatch.matches(filter, items.get(i))) {
					filtered.add(items.get(i));
				}
			}
			return filtered;
		} else {
			return items;
		}
	}

	@Override
	protected int measureContentHeight() {
		int measuredHeight = 0;
		if (hasSearchFields()) {
			measuredHeight += ViewUtils.dpToPx(48.0F);
		}
		// Counts every item, not just the filtered ones. Example at 1px per dp with a 1px divider,
		// search bar shown and 5 items: 48 + 5 * (32 + 1) = 213.
		measuredHeight += items.size()
				* (ViewUtils.dpToPx(32.0F) + listView.getDividerHeight());
		return measuredHeight;
	}

	private ItemListAdapter<DataNode> adapter;
	private boolean multiSelect;
	private boolean useObjectSet;

	public ListDraneRen setSelectListener(SelectListener listener) {
		this.selectListener = listener;
		return this;
	}


	/**
	 * Compared by identity in bindView and createContentView, and while set it overrides
	 * selectedKeys for drawing check marks.
	 */
	public ListDraneRen setSelectedItem(DataNode value) {
		this.selectedItem = value;
		return this;
	}

	/**
	 * The key is matched against the keyField value of each row; in single-select mode, clicking a
	 * row whose key is here closes the list without reporting.
	 */
	public ListDraneRen addSelectedKey(String value) {
		selectedKeys.put(value, null);
		return this;
	}

	@Override
	public View createView(Context context, int index,
			LayoutInflater layoutInflater, DataNode data) {
		// The check icon is made visible here only as a default; bindView sets its real visibility
		// on every bind.
		ViewHolder holder = new ViewHolder();
		View root = layoutInflater.inflate(
				R.layout.old_draneren_up_list__item, null);

		holder.label = (TextView) root.findViewById(R.id.item_text);
		
		holder.checkIcon = (ImageView) root.findViewById(R.id.item_check);
		holder.checkIcon.setVisibility(View.VISIBLE);
		root.setTag(holder);
		return root;
	}

	@Override
	public View bindView(Context context, int index, View root, DataNode data) {
		ViewHolder holder = (ViewHolder) root.getTag();
		holder.label.setText(data.getRawValue(keyField));
		// Three sources decide the check mark, in order of precedence: the object set, then
		// selectedItem by identity, then selectedKeys by key value.
		if (useObjectSet) {
			if (selectedObjects.containsKey(data)) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			if (selectedItem == null) {
				if (selectedKeys.containsKey(data.getValueOrEmpty(keyField))) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				if (selectedItem == data) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				} else {
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			}
		}
		// Records the adapter position, which refers to the filtered list when a search is active.
		holder.position = index;
		return root;
	}

	@Override
	protected void onOverlayClick() {
		super.onOverlayClick();
	}

	public boolean hasSearchFields() {
		return searchFields != null;
	}

	@Override
	public void hideImmediately() {
		// The context is cast to Activity, so this list must be created with an Activity context.
		BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
		super.hideImmediately();
	}

	
	@Override
	public void animateDismiss() {
		BaseActivity.InputMethodUtils.hideKeyboard((Activity) context);
		super.animateDismiss();
	}

	@Override
	public View createContentView() {
		View root = LayoutInflater.from(context).inflate(
				R.layout.old_draneren_down_list, null);
		if (hasSearchFields()) {
			root.findViewById(R.id.searchbar_parent).setVisibility(
					View.VISIBLE);
			final EditText searchInput = (EditText) root
					.findViewById(R.id.searchbar_content);
			final View deleteButton = root.findViewById(R.id.searchbar_btn_del);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1) {
					searchInput.setText("");
				}
			});
			// Each text change lowercases and trims the query and swaps the adapter's items, while
			// items itself stays the full list.
			searchInput.addTextChangedListener(new ClearButtonWatcher(deleteButton) {
				@Override
				public void afterTextChanged(Editable s) {
					super.afterTextChanged(s);
					adapter.setItems(filterItems(items, s.toString()
							.toLowerCase().trim(), searchFilter));
				}
			});
		}
		if (multiSelect) {
			// multi-select lists start with a "不限" entry that clears the selection
			if (items.size() == 0 || !"不限".equals(items.get(0).getRawValue(keyField))) {
				
				DataNode dataNode = new DataNode();
				dataNode.putValue(keyField, "不限");
				items.add(0, dataNode);
			}
		}
		listView = (ListView) root.findViewById(R.id.listview);
		adapter = new ItemListAdapter<DataNode>(context, items, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.getTag() != null) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (multiSelect) {
						// The "不限" entry (items' row 0) clears all selections and reports an
						// all-false array.
						if (adapter.getItemAt(holder.position) == items.get(0)) {
							if (useObjectSet) {
								selectedObjects.clear();
							} else {
								selectedKeys.clear();
							}

							if (multiSelectListener != null) {
								// A fresh boolean array is all false, so no per-item loop is
								// needed here.
								boolean[] isChecked = new boolean[items.size()];
								multiSelectListener.onCheckedChanged(isChecked,
										holder.position, true);
							}
						} else {
							if (useObjectSet) {
								DataNode item = adapter.getItemAt(holder.position);
								if (selectedObjects.containsKey(item)) {
									selectedObjects.remove(item);
								} else {
									selectedObjects.put(item, null);
								}
								if (multiSelectListener != null) {
									// The array always covers the full items list, indexed as in
									// items, regardless of any active filter.
									boolean[] isChecked = new boolean[items.size()];
									for (int i = 0, len = items.size(); i < len; i++) {
										DataNode key = items.get(i);
										boolean checked = selectedObjects.containsKey(key);
										isChecked[i] = checked;
									}
									// indexOf locates the toggled item in the full list, because
									// holder.position may point into a filtered list.
									multiSelectListener.onCheckedChanged(isChecked, items.indexOf(item), selectedObjects.containsKey(item));
								}
							} else {
								String info = adapter.getItemAt(holder.position).getRawValue(keyField);

								if (selectedKeys.containsKey(info)) {
									selectedKeys.remove(info);
								} else {
									selectedKeys.put(info, null);
								}
								if (multiSelectListener != null) {
									boolean[] isChecked = new boolean[items.size()];
									for (int i = 0, len = items.size(); i < len; i++) {
										String key = items.get(i).getRawValue(keyField);
										boolean checked = selectedKeys.containsKey(key);
										isChecked[i] = checked;
									}
									multiSelectListener.onCheckedChanged(isChecked, items.indexOf(adapter.getItemAt(holder.position)),
											selectedKeys.containsKey(info));
								}
							}
							// Redraws rows so bindView can show the toggled check mark.
							adapter.notifyDataSetChanged();
							
						}
					} else {
						// The list is dismissed before any reporting, so a click on the already
						// selected row still closes it.
						hideImmediately();
						// The already selected row only closes the list.
						if (!selectedKeys.containsKey(adapter.getItemAt(holder.position).getValueOrEmpty(keyField))) {
							if (selectListener != null) {
								int resultIndex = holder.position;
								// Example: a search leaves only C visible at position 0, and C is
								// items[2], so onSelected receives 2. Identity matching means
								// equal-valued duplicates do not confuse the lookup.
								if (hasSearchFields()) {
									// map the position in the filtered list back to the full list
									DataNode item = adapter.getItemAt(holder.position);
									for (int k = 0, len = items.size(); k < len; k++) {
										if (items.get(k) == item) {
											resultIndex = k;
											break;
										}
									}
								}
								selectListener.onSelected(resultIndex);
							}
						}
					}
				}
			}
		});
		// Scrolls to the first preselected row only; later matches are ignored, and nothing moves
		// when no row matches.
		if (!multiSelect) {
			if (selectedItem == null) {
				for (int i = 0, len = items.size(); i < len; i++) {
					if (selectedKeys.containsKey(items.get(i).getRawValue(keyField))) {
						listView.setSelection(i);
						break;
					}
				}
			} else {
				for (int i = 0, len = items.size(); i < len; i++) {
					if (items.get(i) == selectedItem) {
						listView.setSelection(i);
						break;
					}
				}
			}
		}
		return root;
	}

	
}
