/*
 * Lists the commission applications of the current estate, with a bar of filter chips above the
 * list and paging through PagedListFragment. Every request adds filters read from a search record
 * kept in the bundle under "_SearchRecord"; createDefaultFilters builds that record on first
 * access, and the filter screen edits it. A row click opens the detail or attachment screen, or
 * asks to confirm an audit, and records the row under "_SelectItem". After a successful audit,
 * only that record is fetched again through loadWithCondition and fetchWithCondition. When the
 * enter animation ends, a "_CanSearch" flag in the bundle picks a full reload or a single-record
 * reload, and is then reset to "0".
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 收佣复核
 */
public class ReceptionVerifyListFragment extends PagedListFragment {
    private ListAdapter2 adapter;
    /**
     * Holds the audit task that is currently running.
     */
    private SafeTask searchTask;

    private LinearLayout parentLayout;
    private LinearLayout filterLayout;
    private DataNode commData;
    private int curType;

    /**
     * Renders one application per row, with a verify button, a status label and an attachment
     * count.
     */
    private static class ListAdapter2 extends RecordAdapter {
        private ReceptionVerifyListFragment fragment;

        private ListAdapter2(ReceptionVerifyListFragment fragment, Context context, List<DataNode> data) {
            super(context, data);
            this.fragment = fragment;
        }

        /**
         * One listener serves the verify button, the attachment area and the row itself, telling
         * them apart by identity with the holder's views. Whichever branch runs, the row is stored
         * under "_SelectItem" afterwards, and for the verify button that happens before the dialog
         * is answered.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder vh = (ViewHolder) v.getTag();
                final DataNode dataNode = rows.get(vh.position);
                if (v == vh.verifyButton) {
                    // The audit runs only from the dialog's positive callback; the null second
                    // callback means cancelling does nothing.
                    UiUtils.showTitledConfirmDialog(context, "提示", "是否审核？", new UiUtils.ClickCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.submitReview(dataNode);
                        }
                    }, null);
                } else if (v == vh.annexLayout) {
                    // The attachment area opens AttachmentFragment for this row, and any other
                    // click target opens the detail screen.
                    fragment.toDetailFragment(AttachmentFragment.class, dataNode);
                } else {
                    fragment.toDetailFragment(ReceptionVerifyDetailFragment.class, dataNode);
                }
                fragment.bundle.putData("_SelectItem", dataNode);
            }
        };

        @Override
        public void replaceRows(List<DataNode> data) {
            super.replaceRows(data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contract_reception_verify__item, null);
                vh = new ViewHolder();

                vh.commissionText = (TextView) convertView.findViewById(R.id.inner_commission);
                vh.commissionTitleText = (TextView) convertView.findViewById(R.id.inner_commission_title);
                vh.applyCountText = (TextView) convertView.findViewById(R.id.inner_apply_count);

                vh.verifyButton = convertView.findViewById(R.id.inner_btn_to_verify);
                vh.statusLayout = convertView.findViewById(R.id.inner_layout_status);
                vh.statusText = (TextView) convertView.findViewById(R.id.inner_status);
                vh.statusImage = (ImageView) convertView.findViewById(R.id.inner_status_img);

                vh.propertyNameText = (TextView) convertView.findViewById(R.id.inner_property_name);
                vh.timeText = (TextView) convertView.findViewById(R.id.inner_time);
                vh.annexLayout = convertView.findViewById(R.id.inner_layout_annex);
                vh.annexCountText = (TextView) convertView.findViewById(R.id.inner_annex_count);

                // The button and attachment area carry the holder as their own tag, since the
                // listener reads the holder from whichever view was clicked.
                vh.verifyButton.setTag(vh);
                vh.verifyButton.setOnClickListener(clickListener);
                vh.annexLayout.setTag(vh);
                vh.annexLayout.setOnClickListener(clickListener);
                convertView.setTag(vh);
                convertView.setOnClickListener(clickListener);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.position = position;
            DataNode dataNode = rows.get(position);
            vh.timeText.setText(dataNode.getRawValue("RegDate"));
            vh.propertyNameText.setText(dataNode.getRawValue("EstateName"));
            vh.applyCountText.setText(dataNode.getRawValue("DetailNum"));
            vh.commissionText.setText(dataNode.getRawValue("MoneyValue"));
            vh.commissionTitleText.setText(dataNode.getRawValue("MoneyTitle"));
            // Finance confirmation takes precedence over review. A row with FlagFinConfirm "1" and
            // FlagReview "1" shows the finance label, and INVISIBLE keeps the button's space in
            // the layout.
            if (NumberUtils.parseIntOrZero(dataNode.getRawValue("FlagFinConfirm")) > 0) {
                vh.verifyButton.setVisibility(View.INVISIBLE);
                vh.statusImage.setImageResource(ReceptionVerifyDetailFragment.statusIcons[1]);
                vh.statusText.setText("财务已确认");
                vh.statusLayout.setVisibility(View.VISIBLE);
            } else if ("1".equals(dataNode.getRawValue("FlagReview"))) {
                vh.verifyButton.setVisibility(View.INVISIBLE);
                vh.statusImage.setImageResource(ReceptionVerifyDetailFragment.statusIcons[1]);
                vh.statusText.setText("部门已审核");
                vh.statusLayout.setVisibility(View.VISIBLE);
            } else {
                vh.statusLayout.setVisibility(View.INVISIBLE);
                vh.verifyButton.setVisibility(View.VISIBLE);
            }

            vh.annexCountText.setText(dataNode.getRawValue("ImgNum"));
            return convertView;
        }

        class ViewHolder {
            TextView commissionText;
            TextView commissionTitleText;
            TextView applyCountText;
            View verifyButton;
            View statusLayout;
            TextView statusText;
            ImageView statusImage;
            TextView propertyNameText;
            TextView timeText;
            View annexLayout;
            TextView annexCountText;
            private int position;
        }
    }

    @Override
    public void onActivityCreated(int state, Bundle saved) {
        super.onActivityCreated(state, saved);
        commData = bundle.getBackup().getChild("_Data");
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        if (ifCreateView()) {
            initViews();
        }
        if (!restoreFromCache()) {
        }
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean initial) {
        QueryBuilder builder = new QueryBuilder();
        builder.setPageIndex(pageIndex);
        addFilterParams(builder);
        String json = builder.toJson();
        return App.sessionManager.getCommissionApplyListInfo(json, App.buildUserParams());
    }

    /**
     * Sends the same department audit as the detail screen: the current estate plus the row's
     * CommID under "Commid". On success it refreshes only that row's record instead of reloading
     * the list; on failure the result shows its error.
     */
    private void submitReview(final DataNode dataNode) {
        searchTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                QueryBuilder builder = new QueryBuilder();
                builder.setPageIndex(1);
                builder.addEquals("EstateID", App.estateID);
                builder.addEquals("Commid", dataNode.getRawValue("CommID"));
                String json = builder.toJson();
                return App.sessionManager.commissionApplyDepartmentAudit(json, App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    UiUtils.showToast(context, result.getMessage());
                    ReceptionVerifyListFragment.this.loadWithCondition(dataNode);
                } else {
                    result.show(context);
                }
            }

            // Task callbacks hand over to the typed methods above.

        };
        searchTask.setProgressDialog("正在操作中...");
        searchTask.execute(new XmlBuilder[0]);
    }

    @Override
    protected Result fetchWithCondition(DataNode dataNode) {
        QueryBuilder builder = new QueryBuilder();
        builder.setPageIndex(1);
        addFilterParams(builder);
        builder.addEquals("CommID", dataNode.getRawValue("CommID"));
        String json = builder.toJson();
        return App.sessionManager.getCommissionApplyListInfo(json, App.buildUserParams());
    }

    /**
     * The order matters: addFilterParams maps the matched index to a query flag, and
     * createDefaultFilters offers these same strings as the status choices.
     */
    private static final String[] statusLabels = new String[] {
            "部门未审核", "部门已审核", "财务未确认", "财务已确认",
    };

    /**
     * The estate always comes from App.estateID, not from the estate filter item. A date item adds
     * a lower bound from ItemValue and an upper bound from ItemValue2, each only when not empty. A
     * status item is matched by its label text in ItemValue2: the third label adds FlagFinConfirm
     * = "0", and the fourth adds FlagFinConfirm > "0". A label that matches nothing adds no
     * condition.
     */
    private void addFilterParams(QueryBuilder builder) {
        builder.addEquals("EstateID", App.estateID);
        List<DataNode> list = getSearchRecord().getChildren("List");
        for (int i = 0, size = list.size(); i < size; i++) {
            DataNode dataNode = list.get(i);
            String itemCode = dataNode.getRawValue("ItemCode");
            if ("RegDate".equals(itemCode)) {
                if (!dataNode.isEmpty("ItemValue")) {
                    builder.addGreaterOrEqual("RegDate", dataNode.getRawValue("ItemValue"));
                }
                if (!dataNode.isEmpty("ItemValue2")) {
                    builder.addLessOrEqual("RegDate", dataNode.getRawValue("ItemValue2"));
                }
            } else if ("Status".equals(itemCode)) {
                if (!dataNode.isEmpty("ItemValue2")) {
                    String value = dataNode.getRawValue("ItemValue2");
                    for (int j = 0, len = statusLabels.length; j < len; j++) {
                        if (statusLabels[j].equals(value)) {
                            switch (j) {
                            case 0:
                                builder.addEquals("FlagReview", "0");
                                break;
                            case 1:
                                builder.addEquals("FlagReview", "1");
                                break;
                            case 2:
                                builder.addEquals("FlagFinConfirm", "0");
                                break;
                            case 3:
                                builder.addGreaterThan("FlagFinConfirm", "0");
                                break;
                            }
                            // This break leaves the label loop after the first match; the breaks
                            // inside the switch only leave the switch.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the three default filter items: a fixed estate item marked IsInvalid "1", an empty
     * date range, and a status item whose choices come from statusLabels. Name and Code are the
     * same label, which is the text addFilterParams later compares.
     */
    public static List<DataNode> createDefaultFilters() {
        List<DataNode> data = new ArrayList<DataNode>();
        DataNode dataNode;
        {
            // 项目
            dataNode = new DataNode();
            dataNode.putValue("ItemName", "项目");
            dataNode.putValue("ItemCode", "EstateID");
            dataNode.putValue("ItemType", "s");
            dataNode.putValue("ItemValue", App.estateID);
            // Reads App.currentEstate directly, so it must be set before defaults are first built.
            dataNode.putValue("ItemValue2", App.currentEstate.getRawValue("estateName"));
            dataNode.putValue("IsInvalid", "1");
            data.add(dataNode);

            // 申请日期
            dataNode = new DataNode();
            dataNode.putValue("ItemName", "收佣申请日期");
            dataNode.putValue("ItemCode", "RegDate");
            dataNode.putValue("ItemType", "dTd");
            dataNode.putValue("ItemValue", "");
            dataNode.putValue("ItemValue2", "");
            data.add(dataNode);

            // 状态
            dataNode = new DataNode();
            dataNode.putValue("ItemName", "状态");
            dataNode.putValue("ItemCode", "Status");
            dataNode.putValue("ItemType", "ss");
            dataNode.putValue("ItemValue", "");
            dataNode.putValue("ItemValue2", "");
            List<DataNode> list = new ArrayList<DataNode>();
            for (int i = 0, len = statusLabels.length; i < len; i++) {
                DataNode node = new DataNode();
                node.putValue("Name", statusLabels[i]);
                node.putValue("Code", statusLabels[i]);
                list.add(node);
            }
            dataNode.putChildren("Item", list);
            data.add(dataNode);
        }

        return data;
    }

    /**
     * Creates the record lazily and stores it in the bundle, so later calls and the filter screen
     * share the same node.
     */
    private DataNode getSearchRecord() {
        DataNode dataNode = bundle.getItem("_SearchRecord");
        if (dataNode == null) {
            dataNode = new DataNode();
            List<DataNode> list = createDefaultFilters();
            dataNode.putChildren("List", list);
            bundle.putData("_SearchRecord", dataNode);
        }
        return dataNode;
    }

    /**
     * Clears filterLayout together with the host layout, so refreshFilterBar builds a new scroll
     * view and adds it to the layout it just emptied.
     */
    private void initViews() {
        setTitle("收佣申请记录");
        setTitleLeftBtn("返回");
        setTitleRightBtn("筛选");
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        // Empties the host layout before the filter bar is added. filterLayout is cleared here so
        // the bar is added again to this layout.
        parentLayout.removeAllViews();
        filterLayout = null;
        adapter = new ListAdapter2(this, context, null);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(ColorPalette.GREY_SURFACE_2);
        listView.setDividerHeight(0);
        refreshFilterBar();
    }

    /**
     * Rebuilds the filter chips from the search record and hides the whole
     * bar when no filter has a value.
     */
    private void refreshFilterBar() {
        int margin10 = ScreenUtil.dpToPx(10);
        int startPadding = ScreenUtil.dpToPx(12);

        // The chip row sits inside a HorizontalScrollView built once per layout. Toggling that
        // parent's visibility shows or hides the whole bar.
        if (filterLayout == null) {
            int height = ScreenUtil.dpToPx(44);
            filterLayout = new LinearLayout(context);
            filterLayout.setGravity(Gravity.CENTER_VERTICAL);
            HorizontalScrollView scrollView = new HorizontalScrollView(context);
            scrollView.addView(filterLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.setBackgroundColor(ColorPalette.GREY_SURFACE_2);
            filterLayout.setPadding(0, 0, margin10, 0);
            parentLayout.addView(scrollView, ScreenUtil.LayoutParamsHelper.linearParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        filterLayout.removeAllViews();
        // The chip height is twice startPadding, 24 dp, and this one params object is shared by
        // every chip.
        LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, startPadding + startPadding);
        params.leftMargin = margin10;
        List<DataNode> list = getSearchRecord().getChildren("List");
        // Each chip gets its own drawable instance.
        Drawable drawable;
        // The first item (the fixed estate) gets no chip
        for (int i = 1, size = list.size(); i < size; i++) {
            DataNode node = list.get(i);
            // A filter whose formatted value is empty produces no chip.
            String value = SearchFilterFragment.formatItemValue(node);
            if (!CommonUtils.isEmptyString(value)) {
                TextView view = new TextView(context);
                view.setTextSize(12);
                view.setText(value);
                view.setTextColor(ColorPalette.CHARCOAL);
                drawable = BitmapUtils.createStrokeDrawable(startPadding, ScreenUtil.dpToPx(1),
                        ColorPalette.AZURE);
                view.setBackgroundDrawable(drawable);
                view.setGravity(Gravity.CENTER);
                view.setPadding(margin10, 0, margin10, 0);
                filterLayout.addView(view, params);
            }
        }
        // With no chips, the scroll view is set to GONE, so no empty 44 dp strip remains.
        if (filterLayout.getChildCount() > 0) {
            ((View) filterLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) filterLayout.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any title action, including opening the filter screen.
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
        case R.id.titlebar_btn_left:
            back();
            break;
        case R.id.titlebar_btn_other:
            // The filter screen receives the same search record node, so its edits feed the next
            // addFilterParams call.
            toFragment(SearchFilterFragment.class, getSearchRecord());
            break;
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        // A "_CanSearch" value of "2" rebuilds the chips and reloads the list, and "1" refreshes
        // only the selected row. Resetting it to "0" ensures each request is handled once.
        DataNode dataNode = bundle.getItem("_CanSearch");
        if (dataNode != null) {
            if ("2".equals(dataNode.getRawValue("_CanSearch"))) {
                refreshFilterBar();
                reload();
            } else if ("1".equals(dataNode.getRawValue("_CanSearch"))) {
                loadWithCondition(bundle.getItem("_SelectItem"));
            }
            dataNode.putValue("_CanSearch", "0");
        }
        super.onEnterAnimationEnd();
        // After the base class runs, a reload happens only when nothing was restored from cache.
        if (!hasCachedData()) {
            reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_reception_verify, null);
    }
}
