/*
 * Lets the user pick one customer from a searchable, paged list and hands that customer back to
 * the screen that opened the list. The search bar, the page request and the row binding follow the
 * customer list: requestData adds phone and name filters for the typed text, and
 * CustomerSelectHolder fills each row. Tapping a row returns that customer's DataNode under
 * _ItemData with result code 1 and closes the screen.
 */
package com.cyrotor.bagency.fragment.customer;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 客户选择的列表
 */
public class CustomerSelectFragment extends BaseListFragment {
    /**
     * Request code 3001 with an empty argument map. The caller gets the chosen customer from the
     * result this fragment sets.
     */
    public static ReferralDetailFragment.FragmentArgs buildArgs(BaseFragment fragment) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        return newInstanceData(fragment, 3001, data);
    }

    private LinearLayout container;
    /**
     * Computed once when the class loads. indent is four margins and insets the search box on both
     * sides.
     */
    private static int margin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
    private static int indent = margin + margin + margin + margin;
    private EditText searchInput;

    @Override
    protected String getEmptyText() {
        return "没有找到客户信息";
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int pageNo, boolean addToBottom) {
        DataNode p = SearchFieldHelper.pageParams(pageNo);

        // Trimmed text that is not empty adds two like filters with the same text, on
        // ContactNumber and on CustName, after the base class's filters. Blank input lists every
        // customer.
        List<DataNode> items = buildItems();
        String s = searchInput.getText().toString().trim();
        if (!CommonUtils.isEmptyString(s)) {
            items.add(SearchFieldHelper.buildSearchField("CustNumber", "ContactNumber", null, s, "string", "like", "客户电话"));
            items.add(SearchFieldHelper.buildSearchField("CustNumber", "CustName", null, s, "string", "like", "客户姓名"));
        }
        return App.bagencyManager.getMyCustomerList(task, p, SearchFieldHelper.fieldsParams(items));
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new CustomerSelectHolder(this, inflater.inflate(R.layout.mo_item_customer_list, null), clickListener);
    }

    @Override
    public void createLayout() {
        // The search bar is built only on the first call, so repeated createLayout calls never add
        // a second bar to the root.
        if (container == null) {
            container = new LinearLayout(context);
            LinearLayout inner = new LinearLayout(context);
            final EditText editText = new EditText(context);
            ImageView imgClr = new ImageView(context);

            int imgClrSize = ScreenUtil.dpToPx(14);
            int paddingSearch = ScreenUtil.getDimensionPx(R.dimen.dp_4);
            editText.setTextColor(Color.WHITE);
            editText.setHintTextColor(Color.WHITE);
            editText.setTextSize(12);
            editText.setHint("请输入姓名或手机号");
            editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editText.setBackgroundDrawable(null);
            // The left padding is two search paddings plus the clear icon size. For example, 8 + 8
            // + 28 = 44 px when those come to 8 px and 28 px.
            editText.setPadding(paddingSearch + paddingSearch + imgClrSize, 0, 0, 0);
            editText.addTextChangedListener(new ClearButtonWatcher(imgClr) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                }
            });
            editText.setSingleLine(true);
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                    // The keyboard's search action hides the soft keyboard and reloads with the
                    // current text. Other actions return false.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ContextUtils.hideSoftInput(context);
                        reload();
                        return true;
                    } else
                        return false;
                }
            });

            imgClr.setPadding(paddingSearch, paddingSearch, paddingSearch, paddingSearch);
            imgClr.setVisibility(View.INVISIBLE);
            imgClr.setImageResource(R.drawable.btn_clear);
            imgClr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Emptying the text and reloading at once brings back the unfiltered list.
                    editText.setText("");
                    reload();
                }
            });

            inner.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.TRANSLUCENT_WHITE, imgClrSize, 0, 0));
            inner.addView(editText, ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            inner.addView(imgClr, ScreenUtil.LayoutParamsHelper.linearParams(imgClrSize + imgClrSize, imgClrSize + imgClrSize));

            // The box is as tall as the clear button, twice the icon size, and is inset by indent
            // on each side.
            LinearLayout.LayoutParams inlp = ScreenUtil.LayoutParamsHelper.linearWeighted(0, imgClrSize + imgClrSize, 1);
            inlp.topMargin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
            inlp.leftMargin = indent;
            inlp.rightMargin = indent;
            container.addView(inner, inlp);

            container.setBackgroundColor(ColorPalette.SCARLET);

            LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtil.getDimensionPx(R.dimen.dp_44));
            addViewToRoot(container, lp);

            // requestData reads this field on every request, so a reload must not come before this
            // assignment.
            searchInput = editText;
            addEditListItem(searchInput);
        }

        super.createLayout();
        recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
    }

    @Override
    public void bindViewHolder(c viewHolder, int index, DataNode item) {
        // Delegates to the holder's a. For CustomerSelectHolder, that stores the customer and
        // fills the row.
        viewHolder.a(index, item);
    }

    @Override
    public boolean activeEditListItem() {
        return true;
    }

    @Override
    public void onActivityCreated(int actionLayoutId, HashMap<String, Object> data) {
        super.onActivityCreated(actionLayoutId, data);
        if (ifCreateView()) {
            setTitle("请选择客户");
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when no response has arrived yet, so a list that is already shown is kept.
        if (!hasResponse())
            reload();
    }

    @Override
    protected void titleRightOnClick() {
        toFragment(CustomerEditFragment.class, CustomerEditFragment.buildArgs(getFragment(), null));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The holder is the tag of both the row and its more button. The customer is whichever
            // one was last bound to that holder.
            final CustomerSelectHolder holder = (CustomerSelectHolder) v.getTag();
            final DataNode customer = holder.customer;
            HashMap<String, Object> data = new HashMap<String, Object>();
            // The DataNode itself is placed in the result map. The caller reads it under _ItemData
            // with result code 1, and back closes the picker.
            data.put("_ItemData", customer);
            setResult(1, data);
            back();
        }
    };

    public static class CustomerSelectHolder extends c {

        private BaseFragment fragment;
        private DataNode customer;
        private TextView titleView;
        private TextView contentView;
        private ImageView avatarView;
        private View moreButton;
        private int avatarSize = ScreenUtil.getDimensionPx(R.dimen.dp_48);

        public CustomerSelectHolder(final BaseFragment fragment, View view, View.OnClickListener clickListener) {
            super(view);
            this.fragment = fragment;
            titleView = (TextView) view.findViewById(R.id.inner_title);
            contentView = (TextView) view.findViewById(R.id.inner_content);
            avatarView = (ImageView) view.findViewById(R.id.inner_header);
            moreButton = view.findViewById(R.id.inner_btn_more);
            // The more button keeps its space in the row but is hidden. It still gets the shared
            // listener, which only selects the row's customer.
            moreButton.setVisibility(View.INVISIBLE);
            moreButton.setTag(this);
            moreButton.setOnClickListener(clickListener);
            view.setTag(this);
            view.setOnClickListener(clickListener);
        }

        @Override
        public void a(int index, DataNode data) {
            // Runs on every bind. Replacing customer keeps the click listener's holder.customer
            // matched to the row on screen.
            customer = data;
            titleView.setText(customer.getRawValue("CustName"));
            contentView.setText(customer.getRawValue("ContactNumber_Hide"));

            String customerId = customer.getRawValue("CustomerID");
            // The avatar is fetched by CustomerID at the fixed avatar size, with the same person
            // drawable given for both drawable arguments.
            BaseFragment.loadImageWithPicasso(avatarView, customerId, avatarSize, avatarSize, R.drawable.mo_small_header_for_person_blue,
                R.drawable.mo_small_header_for_person_blue, null);
        }
    }
}
