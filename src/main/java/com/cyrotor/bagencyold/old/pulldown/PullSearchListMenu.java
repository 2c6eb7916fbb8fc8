/*
 * Shows an upward list menu with an optional search box, and a SearchCallback supplies the title,
 * the display text, the request, the parsing of its result and the handler for a choice. Every
 * change to the search text, and every show(), runs performSearch. performSearch either filters
 * the cached records locally or starts a new HttpTask whose result replaces records. Each list is
 * rebuilt with a fresh adapter and renderer, which marks the callback's selected record with a
 * check. Empty, failed or refused searches show a message in errorLayout.
 */
package com.cyrotor.bagencyold.old.pulldown;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.base.ListAdapter2;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import app.draneren.BaseDraneRen.Matcher2;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉列表菜单，上方带搜索框，方便搜索
 */
public class PullSearchListMenu extends BaseDraneRen {
	/**
	 * 列表内容布局：点击它则隐藏菜单
	 */
	private LinearLayout contentLayout;

	/**
	 * 标题
	 */
	private TextView titleView;

	private ListView listView;

	/**
	 * Rebuilt with each list, so it holds the selected record that the callback returned at that
	 * moment.
	 */
	private SearchItemRenderer itemRenderer;

	/**
	 * 搜索栏布局
	 */
	private View searchLayout;

	/**
	 * 搜索框
	 */
	private EditText searchEdit;

	/**
	 * 清除按钮
	 */
	private View clearButton;

	/**
	 * 错误信息布局
	 */
	private LinearLayout errorLayout;

	/**
	 * 搜索时显示进度条
	 */
	private ProgressBar progressBar;

	/**
	 * Matches for the current keyword within records; used only when canSearchInHistory allows
	 * local filtering.
	 */
	private List<DataNode> filteredRecords;
	/**
	 * Last list from the callback's onPostExecute, or an empty list after an empty search is
	 * refused; it is null when parsing fails.
	 */
	private List<DataNode> records;
	/**
	 * Set once the first non-empty list has been scanned for the selected record; later lists skip
	 * the scan and pass -1 to setSelection.
	 */
	private boolean selectionFound;
	private SearchCallback callback;

	/**
	 * The latest request, passed to cancelTask before a new search and cancelled by
	 * hideImmediately.
	 */
	private HttpTask searchTask;
	private ListAdapter2<DataNode> listAdapter;

	public PullSearchListMenu(Context context, FrameLayout container, SearchCallback callback) {
		super(context, container);
		this.setDirection(Direction.Up);
		this.callback = callback;
	}

	/**
	 * Defaults a caller may override; only success and doInBackground must be supplied.
	 */
	public static abstract class SearchCallback {
		/**
		 * 获取标题内容
		 */
		public String getTitleStr() {
			return "请选择";
		}

		/**
		 * 获取显示的字符串
		 */
		public String getShowStr(DataNode obj) {
			return obj.getValueOrEmpty("Name");
		}

		/**
		 * 从请求结果中得到数据
		 */
		public List<DataNode> onPostExecute(Context context, ApiResult result) {
			// On success the rows are read from the data's Obj child, and any exception while
			// reading them gives null. On failure the result shows its own error and null is
			// returned.
			if (result.isSuccess()) {
				try {
					return result.getData().getChild("Obj").getChildren("rows");
				} catch (Exception e) {
				}
			} else
				result.showError(context);
			return null;
		}

		/**
		 * 获取搜索栏中的文字
		 */
		public String getSearchStr(String srcStr) {
			// createView passes null here to get the starting text, so by default the box starts
			// empty.
			return srcStr != null ? srcStr : "";
		}

		/**
		 * 获取搜索栏中的提示文字
		 */
		public String getSearchHint() {
			return "请输入搜索的内容";
		}

		// ====================================

		/**
		 * 当前已选择的项目
		 */
		public DataNode getSelectRecord() {
			return null;
		}

		/**
		 * 是否允许在已搜索的结果中执行过滤
		 */
		public boolean canSearchInHistory() {
			return false;
		}

		/**
		 * 搜索内容为空时是否也执行搜索
		 */
		public boolean canSearchInFirst() {
			return false;
		}

		// ====================================

		/**
		 * 比较两个对象是否相等<br>
		 * 可用于{@link #getSelectRecord()}此处逻辑比较
		 * 
		 * @param current {@link ListAdapter2.ViewFactory#bindView(android.content.Context, int, android.view.View, Object)}中<tt>item</tt>
		 * @param selectedRecord 即{@link #getSelectRecord()}的返回值
		 * @return true则表示所比较的两条记录相同，否则为false
		 */
		public boolean compare(DataNode current, DataNode selectedRecord) {
			// Identity test: an equal but distinct DataNode does not match, and nothing matches
			// when no record is selected.
			return selectedRecord != null && current == selectedRecord;
		}

		public boolean showSearchBar() {
			return true;
		}

		/**
		 * 用于在搜索记录中执行过滤操作
		 */
		public boolean isIn(String keyword, DataNode record) {
			// Case-sensitive substring test on the display text, used by the local filter.
			return getShowStr(record).indexOf(keyword) >= 0;
		}

		/**
		 * 选择某项后的回调事件
		 */
		public abstract void success(int index, DataNode record);

		/**
		 * 用于在异步线程中执行耗时请求的地方
		 */
		public abstract ApiResult doInBackground(HttpTask task, String key);
	}

	/**
	 * Stored as each row view's tag, so bindView reuses the child views without looking them up
	 * again.
	 */
	private static class ItemViewHolder {
		ImageView checkIcon;
		TextView label;
		View divider;
	}

	private class SearchItemRenderer implements ListAdapter2.ViewFactory<DataNode> {
		public DataNode selectedRecord;
		private int normalTextColor = ColorPalette.SLATE;
		private int selectedTextColor = ColorPalette.CYAN_LIGHT;
		private boolean dividersEnabled;
		/**
		 * Left indent used for every divider except the last row's, which gets margin 0.
		 */
		private int[] dividerMargins = { ScreenUtil.getDimensionPx(R.dimen.dp_15), 0 };
		private ListAdapter2<DataNode> adapter;

		public SearchItemRenderer(DataNode selectRecord) {
			this.selectedRecord = selectRecord;
		}

		@Override
		public View createView(Context context, int position, LayoutInflater inflater, DataNode data) {
			ItemViewHolder holder = new ItemViewHolder();
			View newView = inflater.inflate(R.layout.bpullmenu_down_list__item, null);
			holder.label = (TextView) newView.findViewById(R.id.item_text);
			holder.checkIcon = (ImageView) newView.findViewById(R.id.item_check);
			holder.checkIcon.setVisibility(View.GONE);
			holder.divider = newView.findViewById(R.id.item_line);
			newView.setTag(holder);
			return newView;
		}

		@Override
		public View bindView(Context context, int position, View convertView, DataNode item) {
			ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
			holder.label.setText(PullSearchListMenu.this.callback.getShowStr(item));
			if (PullSearchListMenu.this.callback.compare(item, this.selectedRecord)) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			} else {		
				holder.checkIcon.setVisibility(View.GONE);
			}
			if (dividersEnabled) {
				// Only the last row's divider starts at the edge: with 5 rows, position 4 takes
				// dividerMargins[1] and positions 0 to 3 take the 15dp indent.
				if (position + 1 == adapter.getCount())
					((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = dividerMargins[1];
				else
					((LinearLayout.LayoutParams) holder.divider.getLayoutParams()).leftMargin = dividerMargins[0];
				// Setting the same params object again makes the view apply the changed margin.
				holder.divider.setLayoutParams(holder.divider.getLayoutParams());
				holder.divider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		/**
		 * The adapter is needed so bindView can tell which row is the last one.
		 */
		public void enableDividers(ListAdapter2<DataNode> adapter) {
			dividersEnabled = true;
			this.adapter = adapter;
		}
	}

	/**
	 * 过滤记录
	 */
	public static <T> List<T> filterRecords(List<T> records, String keyword, Matcher2<T> matcher) {
		// Keeps, in their original order, the records that the matcher accepts for the keyword; an
		// empty keyword or an empty list yields a new empty list.
		List<T> filteredRecords;
		//如果关键字为空，或没有记录，则直接返回（空的），不需要下面的操作
		if (keyword == null || keyword.length() == 0 || CommonUtils.isEmptyList(records)) {
			return new ArrayList<T>();
		}
		filteredRecords = new ArrayList<T>();
		for (int i = 0, count = records.size(); i < count; i++) {
			if (matcher.matches(keyword, records.get(i))) {
				filteredRecords.add(records.get(i));
			}
		}
		return filteredRecords;
	}

	/**
	 * 显示出错信息
	 * @param messageWhat
	 */
	private void showMessage(int messageWhat) {
		// Code 0 (the default text) asks for a keyword; 1 means the search returned no data and -1
		// that the request failed, and both show the retry child. Code 100 means nothing matched
		// and shows no retry. Child 0 of errorLayout is the text and child 1 the retry view.
		boolean showRetryButton = false;
		String message = "亲，得输入搜索内容才能查询哦！";
		if (messageWhat == 1) {
			showRetryButton = true;
			message = "亲，没有查到数据哦！";
		} else if (messageWhat == -1) {
			showRetryButton = true;
			message = "亲，访问出错了！";
		} else if (messageWhat == 100) {
			message = "亲，没有符合条件的数据哦！";
		}
		((TextView) errorLayout.getChildAt(0)).setText(message);
		errorLayout.getChildAt(1).setVisibility(showRetryButton ? View.VISIBLE : View.INVISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike showAllRecords, it also switches between the list and the "no matching data" message.
	 */
	private void showRecords(List<DataNode> searchedRecords) {

		listAdapter = new ListAdapter2<DataNode>(context, searchedRecords, itemRenderer = new SearchItemRenderer(
				callback.getSelectRecord()));
		itemRenderer.enableDividers(listAdapter);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the list shown, so after filtering it points into
				// filteredRecords, not records.
				PullSearchListMenu.this.hide();
				if (PullSearchListMenu.this.callback != null)
					PullSearchListMenu.this.callback.success(position, listAdapter.getItemAt(position));
			}
		});
		int selectedIndex = -1;
		// Only the first non-empty list is scanned: if the selected record is third, the list
		// moves to index 2, and later calls pass -1.
		if (!DataUtils.isEmptyList(searchedRecords) && !selectionFound) {
			for (int i = 0, count = searchedRecords.size(); i < count; i++)
				if (callback.compare(searchedRecords.get(i), callback.getSelectRecord())) {
					selectedIndex = i;
					break;
				}
			selectionFound = true;
		}
		listView.setSelection(selectedIndex);

		if (DataUtils.isEmptyList(searchedRecords)) {
			showMessage(100);
		} else {
			errorLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows records as they are, without changing the visibility of errorLayout or listView.
	 */
	private void showAllRecords() {
		listAdapter = new ListAdapter2<DataNode>(context, records, itemRenderer = new SearchItemRenderer(
				callback.getSelectRecord()));
		itemRenderer.enableDividers(listAdapter);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PullSearchListMenu.this.hide();
				if (PullSearchListMenu.this.callback != null) {
					PullSearchListMenu.this.callback.success(position, listAdapter.getItemAt(position));
				}
			}
		});
		int selectedIndex = -1;
		if (!DataUtils.isEmptyList(records) && !selectionFound) {
			for (int i = 0, count = records.size(); i < count; i++)
				if (callback.compare(records.get(i), callback.getSelectRecord())) {
					selectedIndex = i;
					break;
				}
			selectionFound = true;
		}
		listView.setSelection(selectedIndex);
	}

	private void performSearch() {
		// 对于联动类（记录事先已经缓存好，此处直接搜索）：
		String keyword = callback.getSearchStr(searchEdit.getText().toString().trim());
		// Local path: when the keyword is not empty and canSearchInHistory is true, the cached
		// records are filtered and no request is sent.
		if (!DataUtils.isEmpty(keyword)) {
			if (callback.canSearchInHistory()) {
				filteredRecords = filterRecords(records, keyword, new Matcher2<DataNode>() {
					@Override
					public boolean matches(String item1, DataNode item2) {
						return callback.isIn(item1, item2);
					}
				});
				if (filteredRecords == null)
					filteredRecords = new ArrayList<DataNode>();
				showRecords(filteredRecords);
				return;
			}
		} else if (!DataUtils.isEmptyList(records) && callback.canSearchInHistory()) {
			// An emptied keyword restores the whole cached list; when there is no cache, the code
			// falls through to a request.
			showRecords(records);
			return;
		}

		// The previous request goes to cancelTask before a new search is decided on.
		cancelTask(searchTask);
		progressBar.setVisibility(View.INVISIBLE);

		// 搜索内容为空且不允许空搜索时，清空列表并提示输入搜索内容
		if (callback.showSearchBar() && keyword.length() == 0 && !callback.canSearchInFirst()) {
			// Refused empty search: records is reset to empty, so a later local filter finds
			// nothing, and the prompt replaces the list.
			records = new ArrayList<DataNode>();
			showAllRecords();
			showMessage(0);
			return;
		}

		// 使用异步线程执行获取数据
		searchTask = new HttpTask(context) {
			@Override
			public ApiResult doInBackground2(Void... params) {
				// Uses the keyword that was in the box when the search started.
				return callback.doInBackground(this, keyword);
			}

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// The bar set to visible just before execute stays visible when the task starts;
				// onPreExecute runs on the worker thread, so the change is posted to the view.
				progressBar.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
			};

			@Override
			public void onResult(ApiResult result) {
				progressBar.setVisibility(View.INVISIBLE);
				// Is about to be hidden -- nothing to do
				if (!contentView.isShown())
					return;
				// The result replaces the cache, even with null when parsing fails.
				records = callback.onPostExecute(context, result);
				if (callback.canSearchInHistory()) {
					// The text is read again because it may have changed while the request ran, so
					// the filter uses the current keyword.
					String keyword = callback.getSearchStr(searchEdit.getText().toString().trim());
					if (DataUtils.isEmpty(keyword)) {
						showAllRecords();
					} else {
						filteredRecords = filterRecords(records, keyword, new Matcher2<DataNode>() {
							@Override
							public boolean matches(String item1, DataNode item2) {
								return callback.isIn(item1, item2);
							}
						});
						if (filteredRecords == null)
							filteredRecords = new ArrayList<DataNode>();
						showRecords(filteredRecords);
					}
				} else {
					showAllRecords();
				}
				// When the result is empty, message 1 (no data) or -1 (request failed) replaces
				// any message shown above; both offer retry.
				if (DataUtils.isEmptyList(records)) {
					if (result.isSuccess()) {
						PullSearchListMenu.this.showMessage(1);
					} else {
						PullSearchListMenu.this.showMessage(-1);
					}
				}
			}
		};
		// The old message is cleared and the progress bar shown before execute; onResult hides the
		// bar again.
		errorLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		searchTask.execute();
	}

	@Override
	protected int getContainerHeight() {
		return container.getHeight();
	}

	@Override
	protected View createView() {
		View view = LayoutInflater.from(context).inflate(R.layout.bpullmenu_up_list_search, null);
		contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
		titleView = (TextView) view.findViewById(R.id.title);
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setDividerHeight(0);
		searchLayout = view.findViewById(R.id.layout_search);
		errorLayout = (LinearLayout) view.findViewById(R.id.layout_error);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		searchEdit = (EditText) searchLayout.findViewById(R.id.edt_search);
		searchEdit.setHint(callback.getSearchHint());
		clearButton = searchLayout.findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher below, which runs a new search.
				searchEdit.setText("");
			}
		});
		// The starting text is set before the watcher is added, so it starts no search; show()
		// runs the first one.
		searchEdit.setText(callback.getSearchStr(null));
		searchEdit.addTextChangedListener(new ClearButtonWatcher(clearButton) {
			/**
			 * 搜索框文字变化后执行搜索
			 */
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				performSearch();
			}
		});
		contentLayout.setOnClickListener(new View.OnClickListener() {
			//内容区点击时，隐藏菜单，相当于没有内容时的效果，也就是点击哪都隐藏
			@Override
			public void onClick(View v) {
				hideImmediately();
			}
		});
	    errorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only states with a visible retry child (codes 1 and -1) react to a tap, by
				// hiding the message and searching again.
				if (errorLayout.getChildAt(1).getVisibility() == View.VISIBLE) {
					errorLayout.setVisibility(View.GONE);
					performSearch();
				}
			}
		});
		if (callback.showSearchBar()) {
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			searchLayout.setVisibility(View.GONE);
		}
		titleView.setText(callback.getTitleStr());
		//一开始显示所有数据
		showAllRecords();
		return view;
	};

	@Override
	public void show() {
		super.show();
		// Each opening runs a search with the box's current text.
		performSearch();
	}
	
	@Override
	public void hide() {
		if (callback.showSearchBar()) {
		        searchEdit.clearFocus();
		}
		super.hide();
	};

	@Override
	public void hideImmediately() {
		HttpTask.cancelIfRunning(searchTask);
		super.hideImmediately();
	}
}
