/*
 * Slides up a searchable pick list whose query, parsing, texts and selection rules come from a
 * SearchCallback subclass. show runs the first search, and each later edit of the search box
 * triggers another through the text watcher. search cancels the earlier task and runs
 * callback.performQuery in the background. It then parses the result into items and rebuilds the
 * list through setupList, showing a message when the list comes back empty. Picking a row closes
 * the panel and reports the row to onItemSelected; the clear-data button closes it and calls
 * onClear.
 */
package com.cyrotor.bagency.popup;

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

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ListAdapter2;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class PullUpSearchMenu extends DraneRen {
    private View clearButton;
    private TextView clearDataButton;
    private EditText searchEdit;
    private TextView titleView;
    private LinearLayout contentLayout;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private View searchLayout;
    private ListView listView;

    private List<DataNode> items;
    private ApiAsyncTask task;
    private ListAdapter2<DataNode> adapter;
    private ItemProvider provider;
    private SearchCallback callback;

    public PullUpSearchMenu(Context context, FrameLayout container,
                            SearchCallback callback) {
        super(context, container);
        setDirection(Direction.Up);
        // Gives the callback a back reference to the menu it was handed to.
        this.callback = callback;
        if (this.callback != null)
            this.callback.menu = this;
    }

    /**
     * Child 0 of the error layout holds the message and child 1 the retry element. Reason 1
     * (nothing found) and reason -1 (request failed) show retry. Any other reason, used when input
     * is needed, hides retry with INVISIBLE, so the layout keeps its space.
     */
    private void showError(int reason) {
        String msg = null;
        boolean showRetry;
        if (reason == 1) {
            msg = "亲，没有查到数据哦！";
            showRetry = true;
        }
        else if (reason == -1) {
            msg = "亲，访问出错了！";
            showRetry = true;
        }
        else {
            msg = "亲，得输入搜索内容才能查询哦！";
            showRetry = false;
        }
        ((TextView) errorLayout.getChildAt(0)).setText(msg);
        errorLayout.getChildAt(1).setVisibility(showRetry ? View.VISIBLE : View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the adapter and the item provider on every call, so the provider's selected item is
     * read again from getDefaultItem each time, and attach turns dividers on.
     */
    private void setupList() {
        adapter = new ListAdapter2<DataNode>(context, items,
                provider = new ItemProvider(callback.getDefaultItem()));
        provider.attach(adapter);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null)
                {
                    // When isDismissOnSelect is true this calls hide; when false it calls dismiss,
                    // which also cancels a running query. Either way the panel closes before the
                    // selection is reported.
                    if (callback.isDismissOnSelect())
                        hide();
                    else
                        dismiss();
                    callback.onItemSelected(position,
                            (DataNode) adapter.getItemAt(position));
                }
                else
                    hide();
            }
        });
        // Moves the list selection to the default item's position, as found by
        // CommonUtils.indexOfItem.
        int index = CommonUtils.indexOfItem(items, callback.getDefaultItem());
        listView.setSelection(index);
    }

    private void search() {
        cancelTask(task);
        // With the default getInitialText, the trimmed text passes through unchanged, so a box
        // holding only spaces counts as empty.
        final String keyword = callback.getInitialText(searchEdit.getText().toString().trim());
        // A query runs when searching is switched off, when there is a keyword, or when the
        // callback allows loading on an empty keyword. Only an enabled search with an empty
        // keyword and no load-on-empty skips straight to an empty list and reason 0.
        if (!callback.isSearchEnabled() || keyword.length() != 0 || callback.isLoadOnEmpty()) {
            task = new ApiAsyncTask(context) {
                @Override
                public Result runInBackground(Void... nil) {
                    return callback.performQuery(this, keyword);
                }

                @Override
                public void onFinished(Result result) {
                    super.onFinished(result);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onResult(Result result) {
                    // Results that arrive after the panel has left the screen are dropped, and the
                    // previous list stays in place.
                    if (!contentView.isShown())
                        return;

                    items = callback.parseResult(context, result);
                    setupList();

                    // An empty list after a successful request means nothing matched (reason 1);
                    // after a failed request it means the request failed (reason -1).
                    if (CommonUtils.isEmptyList(items)) {
                        if (result.isOk()) {
                            showError(1);
                        }
                        else {
                            showError(-1);
                        }
                    }
                }
            };
            // The old error is hidden and the spinner shown before the start call. onFinished hides
            // the spinner again whatever the outcome.
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            task.execute();
        } else {
            items = new ArrayList<DataNode>();
            setupList();
            showError(0);
        }

    }

    @Override
    protected int getContainerHeight() {
        return container.getHeight();
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.draneren_up_list_search, null);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
        titleView = (TextView) view.findViewById(R.id.title);
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setDividerHeight(0);
        searchLayout = view.findViewById(R.id.layout_search);
        errorLayout = (LinearLayout) view.findViewById(R.id.layout_error);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        clearDataButton = (TextView) view.findViewById(R.id.btn_clear_data);
        searchEdit = (EditText) searchLayout.findViewById(R.id.edt_search);
        searchEdit.setHint(callback.getHint());
        clearButton = searchLayout.findViewById(R.id.btn_clear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        // The initial text is set before the watcher is attached, so it does not start a query;
        // the first query comes from show.
        searchEdit.setText(callback.getInitialText((String) null));
        searchEdit.addTextChangedListener(new ClearButtonWatcher(
                clearButton) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                search();
            }
        });

        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null)
                    callback.onClear();
            }
        });

        // Taps that reach the content layout itself, outside any child that handles them, close
        // the panel.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a message that offers retry reacts to a tap; the input-needed message stays
                // where it is.
                if (errorLayout.getChildAt(1).getVisibility() == View.VISIBLE) {
                    errorLayout.setVisibility(View.GONE);
                    search();
                }
            }
        });

        if (callback.isSearchEnabled())
            searchLayout.setVisibility(View.VISIBLE);
        else
            searchLayout.setVisibility(View.GONE);
        String title = callback.getTitle();
        if (title == null)
            title = "";

        // 去除全角和半角空格
        title = title.replaceAll("\u3000", "").replaceAll(" ", "");
        titleView.setText(title);

        // Builds the list once here with whatever items holds, so an adapter exists before the
        // first search replaces it.
        setupList();

        return view;
    }

    @Override
    public void show() {
        super.show();
        search();
    }

    @Override
    public void hide() {
        // Focus is cleared from the search box only when the box is shown.
        if (callback.isSearchEnabled())
            searchEdit.clearFocus();
        super.hide();
    }

    @Override
    public void dismiss() {
        // Stops any query still in flight before the base class removes the panel; hide does not
        // do this.
        ApiAsyncTask.cancelIfRunning(task);
        super.dismiss();
    }

    /**
     * Creates and binds the list rows. selected is the default item at creation time, and
     * showDivider stays false until attach supplies the adapter whose row count bindView reads.
     */
    private class ItemProvider implements ListAdapter2.ViewFactory<DataNode> {
        public DataNode selected;
        private ListAdapter2<DataNode> adapter;
        private int[] margins = {
                ScreenUtil.getDimensionPx(R.dimen.dp_15), 0
        };
        private int colorNormal = ColorPalette.INK_BLUE;
        private int colorSelected = ColorPalette.SCARLET;
        private boolean showDivider;

        public ItemProvider(DataNode selected) {
            this.selected = selected;
        }

        @Override
        public View createView(Context context, int position, LayoutInflater inflater,
                               DataNode record) {
            // bindView reads back the holder stored as the tag, so bindView works only on views
            // made here.
            ItemHolder holder = new ItemHolder();
            View view = inflater.inflate(R.layout.draneren_down_list__item, null);
            holder.text = (TextView) view.findViewById(R.id.item_text);
            holder.check = (ImageView) view.findViewById(R.id.item_check);
            holder.check.setVisibility(View.GONE);
            holder.check.setImageResource(R.drawable.pullupmenu_selected);
            holder.line = view.findViewById(R.id.item_line);
            view.setTag(holder);
            return view;
        }

        @Override
        public View bindView(Context context, int position, View convertView, DataNode record) {
            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.text.setText(callback.getItemText(record));

            if (callback.isSelectedItem(record, selected)) {
                holder.check.setVisibility(View.VISIBLE);
            }
            else {
                holder.check.setVisibility(View.GONE);
            }

            // The last row's divider takes the second margin, 0, and spans the full width; every
            // other divider is inset by dp_15. With 5 rows, position 4 gives 4 + 1 == 5 and takes
            // margin 0. The params are set again so the new margin is laid out.
            if (showDivider) {
                if (position + 1 == adapter.getCount()) {
                    ((LinearLayout.LayoutParams)holder.line.getLayoutParams()).leftMargin = margins[1];
                }
                else {
                    ((LinearLayout.LayoutParams)holder.line.getLayoutParams()).leftMargin = margins[0];
                }
                holder.line.setLayoutParams(holder.line.getLayoutParams());
                holder.line.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public void attach(ListAdapter2<DataNode> adapter) {
            this.adapter = adapter;
            this.showDivider = true;
        }
    }

    private static class ItemHolder {
        TextView text;
        ImageView check;
        View line;
    }

    public static abstract class SearchCallback {
        /**
         * Assigned by the PullUpSearchMenu constructor, which can reach this private field because
         * both belong to the same top-level class.
         */
        private PullUpSearchMenu menu;

        public abstract Result performQuery(ApiAsyncTask task, String keyword);

        public String getItemText(DataNode item) {
            return item.getRawValue("Name");
        }

        public String getInitialText(String text) {
            return text == null ? "" : text;
        }

        /**
         * Returns the "rows" children under "Obj" of a successful result. Any exception during
         * that lookup, such as a missing "Obj" node, is caught and yields null. A failed result is
         * first passed to handleError, then also yields null.
         */
        public List<DataNode> parseResult(Context context, Result result) {
            if (result.isOk()) {
                try {
                    return result.getData().getChild("Obj").getChildren("rows");
                } catch (Exception e) {
                }
            }
            else
                result.handleError(context);

            return null;
        }

        public abstract void onItemSelected(int position, DataNode item);

        public boolean isSearchEnabled() {
            return true;
        }

        /**
         * Matches by identity, so only the same DataNode instance counts as selected, not an equal
         * copy; a null selected matches nothing.
         */
        public boolean isSelectedItem(DataNode item, DataNode selected) {
            return selected != null && item == selected;
        }

        public String getHint() {
            return "请输入搜索的内容";
        }

        public String getTitle() {
            return "请选择";
        }

        public DataNode getDefaultItem() {
            return null;
        }

        public boolean isLoadOnEmpty() {
            return false;
        }

        /**
         * The default of true makes a selection call hide rather than dismiss.
         */
        public boolean isDismissOnSelect() {
            return true;
        }

        public abstract void onClear();
    }
}
