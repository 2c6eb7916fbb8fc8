/*
 * Lists customers from getMyCustomerList page by page, below a search bar that filters by phone
 * number or name. The base list class calls requestData for each page, and createViewHolder and
 * bindViewHolder fill each row through CustomerListHolder. A single click listener serves every
 * row and its more button. A tap on the row opens CustomerEditFragment for that customer, and the
 * more button offers call, SMS and delete. Deleting sends the chosen customers together with the
 * operator's details, and only on success removes them from the adapter. The right title button
 * opens the edit form with no ID.
 */
package com.cyrotor.bagency.fragment.customer;

import android.content.Context;
import android.content.DialogInterface;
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
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的客户
 */
public class CustomerListFragment extends BaseListFragment {
    private LinearLayout container;
    /**
     * Computed once when the class loads. indent is four margins and sets the search box's left
     * and right inset.
     */
    private static int margin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
    private static int indent = margin + margin + margin + margin;
    private EditText searchInput;
    private ApiAsyncTask task;

    @Override
    protected String getEmptyText() {
        return "没有找到客户信息";
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int pageNo, boolean addToBottom) {
        // Paging comes from the page number alone. The search filters below are appended to
        // whatever buildItems returns.
        DataNode p = SearchFieldHelper.pageParams(pageNo);

        List<DataNode> items = buildItems();
        String s = searchInput.getText().toString().trim();
        // The text is trimmed first, so input of only spaces adds no filter and lists every
        // customer. A real term adds two like filters with the same text, one on ContactNumber and
        // one on CustName.
        if (!CommonUtils.isEmptyString(s)) {
            items.add(SearchFieldHelper.buildSearchField("CustNumber", "ContactNumber", null, s, "string", "like", "客户电话"));
            items.add(SearchFieldHelper.buildSearchField("CustNumber", "CustName", null, s, "string", "like", "客户姓名"));
        }
        return App.bagencyManager.getMyCustomerList(task, p, SearchFieldHelper.fieldsParams(items));
    }

    @Override
    public void filterItem(List<DataNode> searchFields, DataNode item) {
        // Builds an equality filter on this item's CustomerID, so a query using it matches just
        // that record.
        searchFields.add(SearchFieldHelper.buildSearchField("CustomerID", "CustomerID", null, item.getRawValue("CustomerID"), "string", "=", "客户ID"));
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Passes menuClickListener: the more button opens the action menu, a tap on the row body
        // opens the customer for editing.
        return new CustomerListHolder(this, inflater.inflate(R.layout.mo_item_customer_list, null), menuClickListener);
    }

    @Override
    public void createLayout() {
        // The search bar is built only on the first call. Later calls go straight to
        // super.createLayout, so the bar is never added to the root twice.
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
            // The left padding is two search paddings plus the clear icon size. For example, if
            // those come to 8 px and 28 px, the text starts 8 + 8 + 28 = 44 px in.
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
                    // Only the keyboard's search action is consumed: it hides the soft keyboard
                    // and reloads with the current text. Any other action returns false, so
                    // default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ContextUtils.hideSoftInput(context);
                        reload();
                        return true;
                    } else
                        return false;
                }
            });

            imgClr.setPadding(paddingSearch, paddingSearch, paddingSearch, paddingSearch);
            // The icon starts hidden and is handed to the ClearButtonWatcher above, which receives
            // every text change.
            imgClr.setVisibility(View.INVISIBLE);
            imgClr.setImageResource(R.drawable.btn_clear);
            imgClr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Emptying the text and reloading at once shows the unfiltered list again.
                    editText.setText("");
                    reload();
                }
            });

            inner.setBackgroundDrawable(BitmapUtils.createFilledDrawable(ColorPalette.TRANSLUCENT_WHITE, imgClrSize, 0, 0));
            inner.addView(editText, ScreenUtil.LayoutParamsHelper.linearWeighted(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            inner.addView(imgClr, ScreenUtil.LayoutParamsHelper.linearParams(imgClrSize + imgClrSize, imgClrSize + imgClrSize));

            // The box is as tall as the clear button, which is twice the icon size. Its width is
            // the full width less indent on each side.
            LinearLayout.LayoutParams inlp = ScreenUtil.LayoutParamsHelper.linearWeighted(0, imgClrSize + imgClrSize, 1);
            inlp.topMargin = ScreenUtil.getDimensionPx(R.dimen.dp_4);
            inlp.leftMargin = indent;
            inlp.rightMargin = indent;
            container.addView(inner, inlp);

            container.setBackgroundColor(ColorPalette.SCARLET);

            LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ScreenUtil.getDimensionPx(R.dimen.dp_44));
            addViewToRoot(container, lp);

            // requestData reads searchInput on every request, so any reload must come after this
            // assignment. addEditListItem registers the field with the base list class.
            searchInput = editText;
            addEditListItem(searchInput);
        }

        super.createLayout();
        recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
    }
    @Override
    public void bindViewHolder(c viewHolder, int index, DataNode item) {
        // Delegates to the holder's a. For CustomerListHolder, that stores the customer and fills
        // the name, the phone text and the avatar.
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
            setTitle("我的客户");
            setTitleRightBtn("新增");
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Fetches only when no response has arrived yet, so a list that is already loaded is kept
        // when the screen is shown again.
        if (!hasResponse()) {
            reload();
        }
    }

    @Override
    protected void titleRightOnClick() {
        // A null ID makes buildArgs store an empty ID, which gives the edit form its new-customer
        // title and result code.
        toFragment(CustomerEditFragment.class, CustomerEditFragment.buildArgs(getFragment(), null));
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The row and its more button both carry the holder as their tag, so either view leads
            // back to the customer bound last.
            final CustomerListHolder holder = (CustomerListHolder) v.getTag();
            final DataNode customer = holder.customer;
            // A click outside the more button opens the customer's edit form. Action ids 1, 2 and
            // 10 map to call, SMS and delete in onAction below.
            if (v == holder.moreButton) {
                List<ActionItem> actions = new ArrayList<ActionItem>();
                // Each fromType call passes the same number twice. onAction then receives that id
                // and branches on it.
                ActionItem item = ActionItem.fromType(context, 1, 1);
                actions.add(item);
                item = ActionItem.fromType(context, 2, 2);
                actions.add(item);
                item = ActionItem.fromType(context, 10, 10);
                actions.add(item);
                showDraneRenForGrid("请选择您要执行的操作", actions, new ActionItem.ActionListener() {
                    @Override
                    public void onAction(int actionId) {
                        if (actionId == 1) {
                            // Call and SMS use the full ContactNumber, whereas the row displays
                            // ContactNumber_Hide.
                            final String phone = customer.getRawValue("ContactNumber");
                            UiUtils.showConfirmDialog(context, "是否呼叫" + phone + "？", new UiUtils.ClickCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dialing happens only after confirmation. The SMS branch
                                    // below opens without asking.
                                    callTelephone(phone);
                                }
                            }, null);
                        } else if (actionId == 2) {
                            final String phone = customer.getRawValue("ContactNumber");
                            callSMS(phone);
                        } else if (actionId == 10) {
                            UiUtils.showTitledConfirmDialog(context, "提示", "确认要删除吗？", new UiUtils.ClickCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteCustomer(customer);
                                }
                            }, null);
                        }
                    }
                });
            } else {
                // The tapped customer is recorded with setSelectObject before navigating, and its
                // CustomerID opens the form for editing.
                setSelectObject(customer);
                toFragment(CustomerEditFragment.class, CustomerEditFragment.buildArgs(getFragment(), customer.getRawValue("CustomerID")));
            }
        }
    };

    /**
     * Wraps one customer in a list so that single and batch deletes share deleteCustomers.
     */
    private void deleteCustomer(DataNode customer) {
        List<DataNode> customers = new ArrayList<DataNode>();
        customers.add(customer);
        deleteCustomers(customers);
    }

    private void deleteCustomers(final List<DataNode> customers) {
        task = new ApiAsyncTask(context) {

            @Override
            public Result runInBackground(Void... params) {
                // Each request row carries App.empID and App.empName along with the customer's ID
                // and code. An empty customer list sends an empty request list.
                List<DataNode> customerIds = new ArrayList<DataNode>();
                if (!CommonUtils.isEmptyList(customers)) {
                    int N = customers.size();
                    for (int i = 0; i < N; i++) {
                        DataNode r = customers.get(i);
                        DataNode dr = new DataNode();
                        dr.putValue("OperateEmpID", App.empID);
                        dr.putValue("OperateEmpName", App.empName);
                        dr.putValue("CustomerID", r.getRawValue("CustomerID"));
                        dr.putValue("CustomerCode", r.getRawValue("CustomerCode"));
                        customerIds.add(dr);
                    }
                }
                return App.bagencyManager.deleteCustomers(this, customerIds);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    UiUtils.showToast(context, result.getMessage());
                    // Removes the same DataNode objects from the adapter only after the server
                    // reports success, then refreshes the list state.
                    adapter.removeItems(customers);
                    refreshListState();
                } else {
                    // On failure the list is left unchanged.
                    result.handleError(context);
                }
            }
        };
        task.showDialog("正在删除中...");
        task.execute();
    }

    /**
     * Row view for one customer. The constructor gives the whole row and its more button the same
     * listener and tags both with this holder, so the listener can reach the bound customer.
     */
    public static class CustomerListHolder extends c {
        private BaseFragment fragment;
        private DataNode customer;
        private TextView titleView;
        private TextView contentView;
        private ImageView avatarView;
        private View moreButton;
        private int avatarSize = ScreenUtil.getDimensionPx(R.dimen.dp_48);

        public CustomerListHolder(final BaseFragment fragment, View view, View.OnClickListener clickListener) {
            super(view);
            this.fragment = fragment;
            titleView = (TextView) view.findViewById(R.id.inner_title);
            contentView = (TextView) view.findViewById(R.id.inner_content);
            avatarView = (ImageView) view.findViewById(R.id.inner_header);
            moreButton = view.findViewById(R.id.inner_btn_more);
            moreButton.setTag(this);
            moreButton.setOnClickListener(clickListener);
            view.setTag(this);
            view.setOnClickListener(clickListener);
        }

        @Override
        public void a(int index, DataNode data) {
            customer = data;
            titleView.setText(customer.getRawValue("CustName"));
            contentView.setText(customer.getRawValue("ContactNumber_Hide"));

            String customerId = customer.getRawValue("CustomerID");
            // The avatar is looked up by CustomerID at the fixed avatar size, with the same person
            // drawable passed for both drawable arguments.
            BaseFragment.loadImageWithPicasso(avatarView, customerId, avatarSize, avatarSize, R.drawable.mo_small_header_for_person_blue,
                R.drawable.mo_small_header_for_person_blue, null);
        }


    }
}
