/*
 * Base fragment that builds each page's layout and title bar, and passes request and response data
 * nodes between pages. onCreateView picks a layout from hasTitleBar and isScrollViewAlignTop.
 * onActivityCreated then finds the title bar views, makes sure a "_Request" node exists in the
 * backup, and calls the (int, DataNode) hook with that node's parsed "_RequestCode".
 * newInstanceData builds the request node that opens a page. setResult writes the result into the
 * opened page's request node. The calling page reads its "_Response" node once its enter animation
 * ends and passes it to onActivityResult. The fragment also offers helpers for separators,
 * pull-down menus, HTTP task cancelling, dialing and SMS.
 */
package com.cyrotor.bagencyold.old.dial;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.pulldown.ButtonDraneRen;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.bagencyold.old.pulldown.PullGridMenu;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.ContextUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseFragment extends MobileBaseFragment {




    /**
     * Adds an empty lavender view, so its size comes only from the caller's layoutParams, e.g. a
     * match-parent width and a height of a few pixels.
     */
    public static final void addLineSepView(LinearLayout linearLayout, LinearLayout.LayoutParams layoutParams) {
        View separatorView = new View(linearLayout.getContext());
        separatorView.setBackgroundColor(ColorPalette.BG_LAVENDER);
        linearLayout.addView(separatorView, layoutParams);
    }

    /**
     * Uses the shared _lineLayoutParams, which give a full-width line with a height of
     * dimenMedium, and a light gray background.
     */
    public static final void addLineView(LinearLayout linearLayout) {
        View separatorView = new View(linearLayout.getContext());
        separatorView.setBackgroundColor(ColorPalette.BG_GRAY_LIGHT);
        linearLayout.addView(separatorView, _lineLayoutParams);
    }

    public static final void addLineView(LinearLayout linearLayout, LinearLayout.LayoutParams layoutParams) {
        View separatorView = new View(linearLayout.getContext());
        separatorView.setBackgroundColor(ColorPalette.BG_GRAY_LIGHT);
        linearLayout.addView(separatorView, layoutParams);
    }

    /**
     * One params instance is reused by every separator that addLineView(LinearLayout) adds.
     */
    private static final LinearLayout.LayoutParams _lineLayoutParams = ScreenUtil.LayoutParamsHelper.linearParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.Dimens.dimenMedium);

    /**
     * Set as the click listener on the root and on containers from addLinearLayoutParent, so a tap
     * on blank space closes the soft keyboard.
     */
    public static final View.OnClickListener hideImeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ContextUtils.hideSoftInput(v.getContext());
        }
    };
    /**
     * The title bar fields are assigned in onActivityCreated only when hasTitleBar returns true
     * and stay null otherwise, which is why every title method checks hasTitleBar first.
     */
    protected View titleBarLayout;
    private TextView titleBarTitle;
    private View titleBarBackLayout;
    protected ImageView titleBarBackImg;
    private TextView titleBarBackText;
    private View titleBarRightLayout;
    private ImageView titleBarRightImg;
    private TextView titleBarRightText;
    protected LinearLayout layoutRoot;

    /**
     * Must run after onActivityCreated has found the title views. Both buttons share one listener
     * that dispatches by view id. Touches on the title go through a GestureDetector so single and
     * double taps reach separate hooks. Setting gestureDetector also tells setTitle that this
     * setup is done.
     */
    @Override
    protected void initTitle() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.titlebar_btn_left) {
                    titleLeftOnClick();
                } else if (v.getId() == R.id.titlebar_btn_right) {
                    titleRightOnClick();
                }
            }
        };
        titleBarBackLayout.setOnClickListener(onClickListener);
        titleBarRightLayout.setOnClickListener(onClickListener);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                titleOnDoubleClick();
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                titleOnClick();
                // onSingleTapConfirmed fires only when no second tap follows within the double-tap
                // timeout, so a double tap does not also call titleOnClick.
                return super.onSingleTapConfirmed(e);
            }
        });
        titleBarTitle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        titleBarTitle.setOnClickListener(this);
    }

    /**
     * Null until initTitle runs; setTitle treats null as the sign to run initTitle.
     */
    private GestureDetector gestureDetector;

    /**
     * Hook for subclasses, called on a confirmed single tap on the title text.
     */
    protected void titleOnClick() {

    }

    protected void titleOnDoubleClick() {
        // Does nothing
    }

    /**
     * By default the left button runs back(); subclasses override it to change that.
     */
    protected void titleLeftOnClick() {
        back();
    }

    protected void titleRightOnClick() {
    }

    /**
     * Read only when hasTitleBar returns true; true selects the layout variant with a scroll view.
     */
    public boolean isScrollViewAlignTop() {
        return false;
    }

    public boolean hasTitleBar() {
        return true;
    }

    /**
     * Example: a title bar with isScrollViewAlignTop true gives b_main_layout_with_scroll, a title
     * bar alone gives b_main_layout, and no title bar gives b_main_layout2 whatever
     * isScrollViewAlignTop returns. The view is inflated with a null parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        int resId;
        if (hasTitleBar()) {
            if (isScrollViewAlignTop()) {
                resId = R.layout.b_main_layout_with_scroll;
            } else {
                resId = R.layout.b_main_layout;
            }
        } else {
            resId = R.layout.b_main_layout2;
        }
        return inflater.inflate(resId, null);
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        // Makes sure an extra data node exists before any subclass hook runs.
        if (!bundle.hasExtra()) {
            bundle.setExtra(new DataNode());
        }
        // The null check covers layouts without __root, but addViewToRoot and
        // addLinearLayoutParent use layoutRoot without a check.
        layoutRoot = (LinearLayout) findViewById(R.id.__root);
        if (layoutRoot != null) {
            layoutRoot.setOnClickListener(hideImeOnClickListener);
        }
        if (hasTitleBar()) {
            titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
            titleBarBackText = (TextView) findViewById(R.id.titlebar_back_text);
            titleBarBackLayout = findViewById(R.id.titlebar_btn_left);

            titleBarBackImg = (ImageView) findViewById(R.id.titlebar_back_img);
            titleBarRightText = (TextView) findViewById(R.id.titlebar_right_text);
            titleBarRightImg = (ImageView) findViewById(R.id.titlebar_right_img);
            titleBarRightLayout = findViewById(R.id.titlebar_btn_right);
            // titleBarLayout is the direct parent of the title text, so hiding it hides the whole
            // bar.
            titleBarLayout = (View) titleBarTitle.getParent();
        }
        // A page opened without newInstanceData has no "_Request"; an empty node is stored so that
        // setResult and later getRequestForBMain calls find one.
        DataNode request = getRequestForBMain();
        if (request == null) {
            request = new DataNode();
            bundle.getBackup().putChild("_Request", request);
        }
        int requestCode = NumberUtils.parseIntOrZero(request.getRawValue("_RequestCode"));
        onActivityCreated(requestCode, request);
    }

    /**
     * Hook for subclasses, called once per onActivityCreated with the parsed request code and the
     * request node.
     */
    public void onActivityCreated(int requestCode, DataNode request) {
    }

    /**
     * Gives anonymous inner classes the fragment itself, since "this" inside them means the inner
     * object.
     */
    public BaseFragment getFragment() {
        return BaseFragment.this;
    }

    /**
     * A pending response is delivered after the enter animation rather than at creation.
     * "_Response" is set to null before onActivityResult is called.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        DataNode response = getResponseForBMain();
        if (response != null) {
            bundle.putData("_Response", (DataNode) null);
            onActivityResult(
                    NumberUtils.parseIntOrZero(response.getRawValue("_RequestCode")),
                    NumberUtils.parseIntOrZero(response.getRawValue("_ResponseCode")),
                    response);
        }
    }

    /**
     * Hook receiving the codes parsed from "_RequestCode" and "_ResponseCode" together with the
     * response node.
     */
    public void onActivityResult(int requestCode, int responseCode, DataNode response) {

    }

    /**
     * The request is kept in the backup store, while the response is read from the data store.
     */
    public DataNode getRequestForBMain() {
        return bundle.getBackup().getChild("_Request");
    }

    public DataNode getResponseForBMain() {
        return bundle.getData().getChild("_Response");
    }

    /**
     * Hides the keyboard first so it does not stay open over the replacing page.
     */
    public void toFragment(Class<?> clazz, DataHolder holder) {
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        getMainBaseAct().replacePage(clazz, holder);
    }

    /**
     * Same as the five-argument overload with no child lists.
     */
    public static DataHolder newInstanceData(MobileBaseFragment from, int requestCode, HashMap<String, String> values, HashMap<String, DataNode> children) {
        return newInstanceData(from, requestCode, values, children, null);
    }

    /**
     * Example: page A calls newInstanceData(A, 5, values, null). The new node gets values plus
     * "_RequestCode" = "5". That same node is passed to A's data as "_Response" and to the
     * holder's backup as "_Request". With a null from, nothing is stored on the caller.
     */
    public static DataHolder newInstanceData(MobileBaseFragment from, int requestCode, HashMap<String, String> values, HashMap<String, DataNode> children, HashMap<String, List<DataNode>> childLists) {
        DataHolder holder = new DataHolder();
        DataNode request = new DataNode();
        request.setValues(values);
        request.setChildren(children);
        request.setChildLists(childLists);
        request.putValue("_RequestCode", "" + requestCode);
        if (from != null) {
            from.getMyData().putData("_Response", request);
        }
        holder.putBackup("_Request", request);
        return holder;
    }

    /**
     * Writes into this page's "_Request" node. Example: setResult(1, {"Id":"7"}, null) puts
     * "_ResponseCode" = "1" and "Id" = "7". Before onActivityCreated has stored a request,
     * getRequestForBMain can return null.
     */
    public void setResult(int resultCode, HashMap<String, String> values, HashMap<String, DataNode> children) {
        DataNode response = getRequestForBMain();
        response.putValue("_ResponseCode", "" + resultCode);
        // Null maps are skipped, so a result can carry only its code.
        if (values != null) {
            java.util.Iterator<java.util.Map.Entry<String, String>> iterator = values.entrySet().iterator();
            java.util.Map.Entry<String, String> entry = null;
            while (iterator.hasNext()) {
                entry = iterator.next();
                response.putValue(entry.getKey(), entry.getValue());
            }
        }
        if (children != null) {
            java.util.Iterator<java.util.Map.Entry<String, DataNode>> it = children.entrySet().iterator();
            java.util.Map.Entry<String, DataNode> entry = null;
            while (it.hasNext()) {
                entry = it.next();
                response.putChild(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Shows nothing for an empty option list. The menu is attached to getDraneRenView.
     */
    public void showDraneRenForButton(String title, List<MenuOption> menuOptions, MenuOption.OnItemClickListener itemClickListener) {
        if (!DataUtils.isEmptyList(menuOptions)) {
            ButtonDraneRen menu = new ButtonDraneRen(context, getDraneRenView(), title, menuOptions);
            menu.setListener(itemClickListener);
            menu.show();
        }
    }

    /**
     * Same as the three-argument overload, plus control over the cancel entry.
     */
    public void showDraneRenForButton(boolean showCancel, String title, List<MenuOption> menuOptions, MenuOption.OnItemClickListener itemClickListener) {
        if (!DataUtils.isEmptyList(menuOptions)) {
            ButtonDraneRen menu = new ButtonDraneRen(context, getDraneRenView(), title, menuOptions);
            menu.setListener(itemClickListener);
            menu.setShowCancel(showCancel);
            menu.show();
        }
    }

    /**
     * Shows the search menu at once; results are handled through searchCallback.
     */
    public void showDraneRenForListSearch(PullSearchListMenu.SearchCallback searchCallback) {
        PullSearchListMenu menu = new PullSearchListMenu(context, getDraneRenView(), searchCallback);
        menu.show();
    }

    /**
     * Unlike the button menus, this one has no empty-list check before showing.
     */
    public void showDraneRenForGrid(String title, List<MenuOption> menuOptions, MenuOption.OnItemClickListener itemClickListener) {
        PullGridMenu menu = new PullGridMenu(context, getDraneRenView(), title, menuOptions);
        menu.setItemClickListener(itemClickListener);
        menu.show();
    }
    /**
     * No-argument constructor.
     */
    public BaseFragment() {
        super();
    }

    /**
     * Takes the holder built by newInstanceData, which carries "_Request" in its backup.
     */
    public BaseFragment(DataHolder holder) {
        super(holder);
    }

    /**
     * Delegates to the hosting activity's UI thread.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    /**
     * Runs initTitle on first use, so the title listeners exist before any text is set. Without a
     * title bar the call does nothing.
     */
    @Override
    public void setTitle(String title) {
        if (hasTitleBar()) {
            if (gestureDetector == null) {
                initTitle();
            }
            titleBarTitle.setText(title);
        }
    }

    public void setTitleLeftBtn(int resId) {
        setTitleLeftBtn(resId, null);
    }

    /**
     * A resId of -1 hides the icon and a null text hides the label. The left area is always made
     * visible, so setTitleLeftBtn(-1, null) shows an empty button area. Visibility is checked
     * first to skip redundant setVisibility calls.
     */
    public void setTitleLeftBtn(int resId, String text) {
        if (hasTitleBar()) {
            if (resId == -1) {
                titleBarBackImg.setVisibility(View.GONE);
            } else {
                titleBarBackImg.setImageResource(resId);
                if (titleBarBackImg.getVisibility() != View.VISIBLE) {
                    titleBarBackImg.setVisibility(View.VISIBLE);
                }
            }
            if (text == null) {
                titleBarBackText.setVisibility(View.GONE);
            } else {
                titleBarBackText.setText(text);
                if (titleBarBackText.getVisibility() != View.VISIBLE) {
                    titleBarBackText.setVisibility(View.VISIBLE);
                }
            }
            showTitleLeftBtn(true);
        }
    }

    /**
     * Text only: passes -1, so any icon is hidden.
     */
    @Override
    public void setTitleLeftBtn(String text) {
        setTitleLeftBtn(-1, text);
    }

    /**
     * Follows the same rules as setTitleLeftBtn, applied to the right-side views.
     */
    public void setTitleRightBtn(int resId, String text) {
        if (hasTitleBar()) {
            if (resId == -1) {
                titleBarRightImg.setVisibility(View.GONE);
            } else {
                titleBarRightImg.setImageResource(resId);
                if (titleBarRightImg.getVisibility() != View.VISIBLE) {
                    titleBarRightImg.setVisibility(View.VISIBLE);
                }
            }
            if (text == null) {
                titleBarRightText.setVisibility(View.GONE);
            } else {
                titleBarRightText.setText(text);
                if (titleBarRightText.getVisibility() != View.VISIBLE) {
                    titleBarRightText.setVisibility(View.VISIBLE);
                }
            }
            showTitleRightBtn(true);
        }
    }

    @Override
    public void setTitleRightBtn(String text) {
        setTitleRightBtn(-1, text);
    }

    /**
     * GONE removes the button from the layout as well as hiding it.
     */
    @Override
    public void showTitleLeftBtn(boolean show) {
        if (hasTitleBar()) {
            if (show) {
                titleBarBackLayout.setVisibility(View.VISIBLE);
            } else {
                titleBarBackLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showTitleRightBtn(boolean show) {
        if (hasTitleBar()) {
            if (show) {
                titleBarRightLayout.setVisibility(View.VISIBLE);
            } else {
                titleBarRightLayout.setVisibility(View.GONE);
            }
        }
    }

    protected View getTitleBarRightLayout() {
        return titleBarRightLayout;
    }

    /**
     * Wraps the new container in a scroll view by default.
     */
    public LinearLayout addLinearLayoutParent() {
        return addLinearLayoutParent(true);
    }

    /**
     * Each call appends a new vertical container to the bottom of layoutRoot. With setScrollView
     * the match-wrap params go on the scroll view, and the container sits inside it. Needs a
     * layout that contains __root.
     */
    public LinearLayout addLinearLayoutParent(boolean setScrollView) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
        if (setScrollView) {
            MyScrollView scrollView = new MyScrollView(context);
            scrollView.addView(linearLayout);
            layoutRoot.addView(scrollView, layoutParams);
        } else {
            layoutRoot.addView(linearLayout, layoutParams);
        }
        linearLayout.setOnClickListener(hideImeOnClickListener);
        return linearLayout;
    }

    public void addViewToRoot(View view) {
        layoutRoot.addView(view, ScreenUtil.LayoutParamsHelper.linearMatchWrap());
    }

    public void addViewToRoot(View view, LinearLayout.LayoutParams layoutParams) {
        layoutRoot.addView(view, layoutParams);
    }

    /**
     * A task may start when none exists yet or the existing one is idle.
     */
    public boolean canStartTask(HttpTask task) {
        return task == null || task.isIdle();
    }

    /**
     * Cancels only running tasks; null and idle tasks are ignored.
     */
    public void removeTask(HttpTask task) {
        if (task != null && !task.isIdle()) {
            task.cancel();
        }
    }

    /**
     * Cancels each running task in the list; an empty list does nothing.
     */
    public void removeTask(List<HttpTask> tasks) {
        if (!DataUtils.isEmptyList(tasks)) {
            int len = tasks.size();
            for (int i = 0; i < len; i++) {
                removeTask(tasks.get(i));
            }
        }
    }

    /**
     * Cancels each running task among the map's values; the keys are ignored.
     */
    public void removeTask(HashMap<?, HttpTask> tasks) {
        if (!DataUtils.isNull(tasks)) {
            for (Map.Entry<?, HttpTask> entry : tasks.entrySet()) {
                removeTask(entry.getValue());
            }
        }
    }

    private void callTelephone(DataNode mobile) {
    }

    /**
     * An empty list shows an alert. One entry is dialed directly. Several entries show a menu
     * labelled with each "Name", and the chosen position maps back to the same index in tmpTels.
     */
    public void callTelephone(List<DataNode> mobiles) {
        if (DataUtils.isEmptyList(mobiles)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else {
            if (mobiles.size() > 1) {
                final List<DataNode> tmpTels = mobiles;
                List<com.cyrotor.bagencyold.old.pulldown.MenuOption> menuOptions = new java.util.ArrayList<MenuOption>();
                int len = mobiles.size();
                for (int i = 0; i < len; i++) {
                    menuOptions.add(new MenuOption(i, mobiles.get(i).getRawValue("Name")));
                }
                showDraneRenForButton("请选择要拨打的电话", menuOptions, new MenuOption.OnItemClickListener() {

                    @Override
                    public void onItemClick(int position) {
                        callTelephone(tmpTels.get(position));
                    }
                });
            } else {
                callTelephone(mobiles.get(0));
            }
        }
    }
    /**
     * Splits on commas only when the first comma is past index 0. Example: "111,222" goes to two
     * recipients, while ",111" takes the single-number path. The message body is always empty.
     */
    private void callSMS(String phoneNum) {
        if (DataUtils.isEmpty(phoneNum)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else {
            if (phoneNum.indexOf(",") > 0) {
                String[] tmp = phoneNum.split(",");
                List<String> lists = new ArrayList<String>();
                for (int i = 0; i < tmp.length; i++) {
                    lists.add(tmp[i]);
                }
                ActivityStarter.sendSmsToMultiple(context, lists, "");
            } else {
                ActivityStarter.sendSms(context, phoneNum, "");
            }
        }
    }

    /**
     * Builds a leading comma before each "Code" and drops the first one. Example: codes "111" and
     * "222" give ",111,222" and then "111,222". A single entry yields no comma, so one SMS target.
     */
    public void callSMS(List<DataNode> mobiles) {
        if (DataUtils.isEmptyList(mobiles)) {
            UiUtils.showAlertDialog(context, "该客户没有联系方式，请先添加！", null);
        } else {
            StringBuilder strB = new StringBuilder();
            String sms = null;
            int len = mobiles.size();
            for (int i = 0; i < len; i++) {
                sms = mobiles.get(i).getRawValue("Code");
                strB.append(",").append(sms);
            }
            callSMS(strB.substring(1));
        }
    }

    /**
     * Menus are laid over the activity's content layout rather than inside this fragment's views.
     */
    public FrameLayout getDraneRenView() {
        return getMainBaseAct().getContentLayout();
    }

    /**
     * Delegates to the main activity, which owns the tab bar.
     */
    public void setTabUnreadIcon(int tabId, int unreadCount) {
        getMainBaseAct().setTabUnreadCount(tabId, unreadCount);
    }
}
