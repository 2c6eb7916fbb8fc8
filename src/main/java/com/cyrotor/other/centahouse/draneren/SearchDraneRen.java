/*
 * Shows a searchable list of DataNodes in the sliding panel, entering from the bottom. Each text
 * change in the search box, and each show(), stops the running SafeTask and in most cases starts a
 * new search through the SearchCallback. Only the result of the latest task, arriving while the
 * panel is still shown, replaces the list. Picking a row animates the panel away and passes the
 * position and node to the callback. SearchCallback supplies the texts, query normalization, the
 * search itself, result parsing and the selection test.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchDraneRen extends BaseDraneRen {
	private SearchItemRenderer renderer;
	private ItemListAdapter<DataNode> adapter;
	private ListView listView;
	private View clearButton;
	private LinearLayout contentLayout;
	private TextView titleView;
	private EditText searchInput;
	private View searchLayout;
	private SearchCallback callback;
	
	private SafeTask searchTask;
	private List<DataNode> items;
	
	public SearchDraneRen(Context context, FrameLayout container, SearchCallback callback) {
		super(context, container);
		setDirection(Direction.Up);
		this.callback = callback;
	}

	/**
	 * Builds a new adapter and renderer for the current items on every call rather than updating
	 * the old ones, then scrolls the list to the index CommonUtils.indexOfItem gives for the
	 * callback's selected node.
	 */
	private void bindList() {
		adapter = new ItemListAdapter<DataNode>(context, items, renderer = new SearchItemRenderer(callback.getSelectedItem()));
		renderer.attachAdapter(adapter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				animateHide();
				if (callback != null) {
					callback.onItemSelected(position, adapter.getItemAt(position));
				}
			}
		});
		
		int index = CommonUtils.indexOfItem(items, callback.getSelectedItem());
		listView.setSelection(index);
	}
	
	private void runSearch() {
		// Any earlier search is stopped first, so only the newest query's task is left to deliver.
		SafeTask.stopTask(searchTask);
		String query = callback.normalizeQuery(searchInput.getText().toString().trim());
		// An empty query still goes on to search when empty queries are allowed or search is
		// disabled; otherwise the list is simply emptied and no task is started.
		if (query.length() == 0) {
			if (callback.isEmptyQueryAllowed()) {
				;
			} else if (callback.isSearchEnabled()) {
				items = new ArrayList<DataNode>();
				bindList();
				return;
			}
		}
		
		// Copied into a final local so the anonymous task can read it.
		final String fQuery = query;
		searchTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				return search(params);
			}
			@Override
			public void onPostExecute(Result arg) {
				onResult(arg);
			}
			public Result search(XmlBuilder... builders) {
				return callback.search(this, fQuery);
			}
			public void onResult(Result result) {
				// A result that arrives after the menu has closed, or from a superseded search, is dropped.
				if (searchTask != this || !contentView.isShown()) {
					return;
				} else {
					items = callback.parseResult(context, result);
					bindList();
				}
			}
		};
		searchTask.execute(new XmlBuilder[0]);
	}

	@Override
	protected int getContainerHeight() {
		return container.getHeight();
	}

	@Override
	protected View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.ch__draneren_up_list_search, null);
		contentLayout = (LinearLayout)view.findViewById(R.id.layout_content);
		titleView = (TextView)view.findViewById(R.id.title);
		listView = (ListView)view.findViewById(R.id.listview);
		listView.setDividerHeight(0);
		
		searchLayout = view.findViewById(R.id.layout_search);
		searchInput = (EditText)searchLayout.findViewById(R.id.edt_search);
		searchInput.setHint(callback.getHintText());
		clearButton = searchLayout.findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	searchInput.setText("");
            }
        });
		// The watcher updates the clear button, then the search runs again on every edit,
		// including the setText just below.
		searchInput.addTextChangedListener(new ClearButtonWatcher(clearButton) {
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				runSearch();
			}
		});
		// Fills the box with normalizeQuery(null), "" by default; this already fires the watcher
		// and so runs a first search.
		searchInput.setText(callback.normalizeQuery(null));
		// Taps on the content area that the list does not take close the panel at once, without
		// animation.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
			}
		});
			
		titleView.setText(callback.getTitleText());
		// With search disabled the box is hidden, but the list still loads through runSearch.
		if (!callback.isSearchEnabled()) {
			searchLayout.setVisibility(View.GONE);
		}
		bindList();
		return view;
	}

	@Override
	public void show() {
		// The base show() creates the view on first use; the search then reloads the list each
		// time the panel opens.
		super.show();
		runSearch();
	}

	@Override
	public void hide() {
		// The search is stopped before the base class resets the container.
		SafeTask.stopTask(searchTask);
		super.hide();
	}

	/**
	 * Stored in each row's tag, so bindView reaches the child views without looking them up again.
	 */
	private static class ItemHolder {
		TextView textView;
		ImageView checkView;
		View lineView;
	}
	
	/**
	 * An inner class so it can ask the callback for row text and for the selection test.
	 */
	private class SearchItemRenderer implements ItemListAdapter.ViewFactory<DataNode> {
		private ItemListAdapter<DataNode> adapter;
        private boolean showDivider;
		private int textColor = ColorPalette.SLATE_GRAY;
		private int selectedTextColor = ColorPalette.CORAL_ORANGE;
		/**
		 * Left inset of the divider: 15 dp on inner rows and 0 on the last row.
		 */
		private int[] margins = new int[] {
			ScreenUtils.getDimensionSize(R.dimen.dp_15), 0
        };
		public DataNode selectedItem;
		
		public SearchItemRenderer(DataNode selectedItem) {
			super();
			this.selectedItem = selectedItem;
		}
		
		@Override
		public View createView(Context context, int position, LayoutInflater inflater, DataNode item) {
			ItemHolder holder = new ItemHolder();

			View view = inflater.inflate(R.layout.ch__draneren_down_list__item, null);
			holder.textView = (TextView)view.findViewById(R.id.item_text);
			holder.checkView = (ImageView)view.findViewById(R.id.item_check);
			// The check icon stays hidden; selection shows only through text color and background.
			holder.checkView.setVisibility(View.GONE);
			holder.lineView = view.findViewById(R.id.item_line);
			view.setTag(holder);
			
			return view;
		}

		@Override
		public View bindView(Context context, int position, View view, DataNode item) {
			ItemHolder holder = (ItemHolder)view.getTag();
			holder.textView.setText(callback.getItemText(item));
			// The default isSelected compares by identity, so the selected node must be the very
			// object in the list.
			if (callback.isSelected(item, selectedItem)) {
				holder.textView.setTextColor(selectedTextColor);
				view.setBackgroundResource(R.drawable.ch__bg_search_focus);
			} else {
				holder.textView.setTextColor(textColor);
				view.setBackgroundResource(R.drawable.ch__bg_search_normal);
			}
			
			// showDivider turns true in attachAdapter, which bindList calls right after creating
			// the adapter.
			if (showDivider) {
                // The last row's divider spans the full width
                if (position + 1 == adapter.getCount()) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.lineView.getLayoutParams();
                    params.leftMargin = margins[1];
                } else {
                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.lineView.getLayoutParams();
                    params.leftMargin = margins[0];
                }
                // Setting the same params object again makes the view lay out with the new margin.
                holder.lineView.setLayoutParams(holder.lineView.getLayoutParams());
                holder.lineView.setVisibility(View.VISIBLE);
            }
			
			return view;
		}
		
		/**
		 * Must run before the first bindView, since the last-row test reads this adapter's count.
		 */
		public void attachAdapter(ItemListAdapter<DataNode> adapter) {
	        this.adapter = adapter;
	        this.showDivider = true;
	    }
	}

	/**
	 * Hooks for SearchDraneRen. Only onItemSelected is required; by default search returns a
	 * network error and nothing is selected.
	 */
	public static abstract class SearchCallback {
		public abstract void onItemSelected(int position, DataNode item);

		public boolean isSearchEnabled() {
			return true;
		}

		public boolean isSelected(DataNode item, DataNode selectedItem) {
			return selectedItem != null && item == selectedItem;
		}

		public boolean isEmptyQueryAllowed() {
			return false;
		}

		public DataNode getSelectedItem() {
			return null;
		}

		public String getHintText() {
			return "请输入搜索的内容";
		}

		public String getTitleText() {
			return "请选择";
		}

		/**
		 * Applied both to the trimmed text typed in the box and, with null, to the box's starting
		 * text.
		 */
		public String normalizeQuery(String query) {
			return query == null ? "" : query;
		}

		public Result search(SafeTask task, String query) {
			return Result.networkError();
		}

		/**
		 * Takes the "rows" children of the data's "Obj" child; an exception while reading them
		 * gives null, and a failed result is passed to result.show and also gives null.
		 */
		public List<DataNode> parseResult(Context context, Result result) {
			if (result.isSuccess()) {
				try {
					DataNode rows = result.getData().getChild("Obj");
					return rows.getChildren("rows");
				} catch (Exception e) {
				}
			} else {
				result.show(context);
			}
			return null;
		}

		/**
		 * Row text is the node's raw "Name" value.
		 */
		public String getItemText(DataNode item) {
			return item.getRawValue("Name");
		}
	}

}
