/*
 * Shows one customer's detail screen: a title bar, a phase step bar, a tab pager whose pages are
 * built from the server's OperateMenuList, and a pop-up action menu. The data comes from the
 * fragment bundle's extra or from loadCustomerFromServer. showCustomer then caches the customer
 * record, works out mode and permissions in cacheAndComputePermissions, fills the contact fields
 * and rebuilds the tabs. The mode and permissions node set there decide which items showActionMenu
 * offers, and its selection handler reads the record back from the bundle backup under "_Cache_2".
 * Pull-in and VIP changes run as SafeTask jobs that either refetch the record or patch the cached
 * copy on success.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.coustom.AppBarStateListener;
import com.cyrotor.cces.mobile.coustom.CoordinatorTabLayout;
import com.cyrotor.cces.mobile.coustom.ReferralDetailFragment;
import com.cyrotor.cces.mobile.coustom.CustomerDealFragment;
import com.cyrotor.cces.mobile.coustom.CustomerFollowFragment;
import com.cyrotor.cces.mobile.coustom.CustomerInfoFragment;
import com.cyrotor.cces.mobile.coustom.CustomerReferralFragment;
import com.cyrotor.cces.mobile.coustom.PageFactory;
import com.cyrotor.cces.mobile.coustom.TabPagerAdapter;
import com.cyrotor.cces.mobile.notmix.MainNewHome_WebFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.stepview.HorizontalStepView;
import com.cyrotor.cces.view.stepview.StepItem;
import com.alvafen.task2.HttpTask;

import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerDetailFragment extends MobileBaseFragment {

    /**
     * Maps a tab icon key to its drawable. The two static blocks fill it, normal icons under the
     * bare key and selected icons under the key with "2" appended. Both blocks run when the class
     * initializes, before any call to iconResId can read the map.
     */
    private static final HashMap<String, Integer> ICON_RES_MAP = new HashMap<>();
    /**
     * Phone numbers and other contact text copied from the extra in showCustomer. They stay empty
     * strings until then, so the call and message buttons send empty values if tapped before data
     * arrives.
     */
    private String contactNumber = "";
    private String contactNumber2 = "";
    private String contactOther = "";
    /**
     * Taken from the passed-in customer data in onActivityCreated. loadCustomerFromServer uses it
     * as the query key, and the key button passes it to PairEstateFragment.
     */
    private String customerId;
    private String customerCode;
    /**
     * Holds the running SafeTask. setVip and loadCustomerInfo both assign it, so it always refers
     * to whichever of the two started last.
     */
    private SafeTask vipTask;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private HttpTask loadTask;
    private SafeTask acceptTask;
    /**
     * The app bar offset listener currently attached. bindTabListeners removes it before adding a
     * new one, so repeated tab builds never leave two listeners sending duplicate states.
     */
    private AppBarStateListener appBarListener;

    /**
     * First read from the "_Permissions" child of the passed-in data. cacheAndComputePermissions
     * may replace it with a freshly computed node. showActionMenu treats a key whose raw value is
     * "1" as a granted permission.
     */
    private DataNode permissions;// 用户权限相关的属性

    static {
        ICON_RES_MAP.put("基本信息", R.drawable.custom_detail_custom_info);
        ICON_RES_MAP.put("客户踪迹", R.drawable.custom_detail_custom_trail);
        ICON_RES_MAP.put("过往跟进", R.drawable.custom_detail_history);
        ICON_RES_MAP.put("转介信息", R.drawable.custom_detail_custom_ref);
        ICON_RES_MAP.put("交易信息", R.drawable.custom_detail_custom_deal);
        ICON_RES_MAP.put("流动图", R.drawable.custom_detail_flower);
    }

    /**
     * Looks up the drawable for a tab icon key, using the selected variant when isOn is set. For
     * example, "转介信息" with isOn true becomes "转介信息2" and gives the selected drawable. Any key not
     * in the map, including one whose "2" form is missing, falls back to R.drawable.ic_launcher.
     */
    private static int iconResId(String key, boolean isOn) {
        int id = R.drawable.ic_launcher;
        if (isOn) {
            // String concatenation builds a new local string, so the caller's tag value is not
            // changed.
            key += "2";
        }
        if (ICON_RES_MAP.containsKey(key)) {
            id = ICON_RES_MAP.get(key);
        }
        return id;
    }

    static {
        ICON_RES_MAP.put("基本信息2", R.drawable.coustom_detail_coustom_info_selected);
        ICON_RES_MAP.put("客户踪迹2", R.drawable.coustom_detail_coustom_trace_selected);
        ICON_RES_MAP.put("过往跟进2", R.drawable.coustom_detail_coustom_history_selected);
        ICON_RES_MAP.put("转介信息2", R.drawable.coustom_detail_coustom_rel_selected);
        ICON_RES_MAP.put("交易信息2", R.drawable.coustom_detail_coustom_deal_selected);
        ICON_RES_MAP.put("流动图2", R.drawable.custom_detail_flower_selected);
    }


    /**
     * Set to "p_zhuanlaifang" when the user picks the transfer-to-visit option. handleTransferFlag
     * later checks it to decide whether the returned record's delete flag should be carried over.
     */
    private String pendingPhaseKey;
    /**
     * Chooses which group of menu items and which index meanings showActionMenu uses.
     * cacheAndComputePermissions sets it to 1 for the public/shared customer rules and 0 for the
     * employee's own customer rules. The branch for 2 adds call and SMS with no permission check.
     */
    int mode;
    /**
     * Read from the "_CurType" value of the permissions node. A value of 1 adds the report item to
     * the mode 1 menu. A value of 0 lets an empty menu fall back to call and SMS.
     */
    private int fromWho;

    /**
     * Cleared at the start of loadCustomerFromServer's sibling loadCustomerInfo and set again by
     * cacheAndComputePermissions. While it is null, showActionMenu offers no VIP items.
     */
    DataNode cachedCustomer = null;// 缓存当前已经拉取到的客户信息
    /**
     * The "_Data" node passed in through the bundle backup. The computed permissions are attached
     * to it, and the pull-in, VIP and reload requests read their customer fields from it.
     */
    private DataNode customerData;// 传入的客户信息数据
    private ViewPager viewPager;
    private TabPagerAdapter tabAdapter;
    private CoordinatorTabLayout tabLayout;

    /**
     * Child pages of the pager, one per OperateMenuList entry. It is non-empty once tabs have been
     * built, and onActivityCreated uses that to choose refreshing the tabs over rebuilding them.
     */
    private List<MobileBaseFragment> fragments = new ArrayList<>();

    private String[] tabTitles = {"基本信息", "客户踪迹", "过往跟进", "转介信息", "交易信息", "流动客"};
    private boolean enabledFlag = false;

    // ========================= 自己单独引入页面内容 ================================ //
    private ImageView backImage;
    private TextView titleText;
    private ImageView otherButton;
    private View messageLayout;
    private View callLayout;
    private LinearLayout keyLayout;
    private View rootView;
    // ========================= 自己单独引入页面内容 ================================ //

    private android.support.v7.app.AppCompatActivity activity;


    /**
     * Finds the pager, tab layout and title bar views under rootView and wires their click
     * handlers. It must run before showCustomer, because showCustomer writes the title and builds
     * tabs into these fields.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp);
        tabLayout = (CoordinatorTabLayout) findViewById(R.id.coordinatortablayout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                Log.i("GZB", "开始执行了，，，，，");
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        titleText = (TextView) rootView.findViewById(R.id.titlebar_title);
        backImage = (ImageView) rootView.findViewById(R.id.titlebar_back_img);
        otherButton = (ImageView) rootView.findViewById(R.id.titlebar_btn_other);
        messageLayout = rootView.findViewById(R.id.ll_message);
        // The message button bundles all three contact fields into one node for realizeSMS. The
        // values are read at click time, so it uses whatever showCustomer stored most recently.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataNode item = new DataNode();
                item.putValue("ContactNumber", contactNumber);
                item.putValue("ContactNumber2", contactNumber2);
                item.putValue("ContactOther", contactOther);
                realizeSMS(item);
            }
        });
        // Calls the primary number only. The secondary and other contact values are used only by
        // the message button.
        callLayout = rootView.findViewById(R.id.ll_call_phone);
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realizeCall(contactNumber);
            }
        });


        // Opens the pair-estate page for this customer. The "1" argument is passed through
        // unchanged.
        keyLayout = (LinearLayout) rootView.findViewById(R.id.ll_key);
        keyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataNode item = new DataNode();
                item.putValue("CustomerID", customerId);
                item.putValue("CustomerCode", customerCode);
                PairEstateFragment.start(CustomerDetailFragment.this, item, "1");
            }
        });
        titleText.setText("客户详情");
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // The tab layout's own back and help images replace the title bar's buttons for leaving
        // the page and opening the action menu.
        tabLayout.getBackImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        tabLayout.getmImageViewHelp().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionMenu();
            }
        });

    }

    /**
     * Sends the app bar state to each child page whose type knows how to react: 0 expanded, 1
     * collapsed, 2 in between, as bindTabListeners sends them. The checks are independent ifs, so
     * a page matching more than one type gets every matching call. With no pages built, nothing is
     * sent.
     */
    private void dispatchScrollState(int state) {
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < fragments.size(); i++) {
                MobileBaseFragment fragment = fragments.get(i);
                if (fragment instanceof CustomerInfoFragment) {
                    ((CustomerInfoFragment) fragment).onPageSelected(state);
                }
                if (fragment instanceof ReferralDetailFragment) {
                    ((ReferralDetailFragment) fragment).logAppBarState(state);
                }
                if (fragment instanceof CustomerFollowFragment) {
                    ((CustomerFollowFragment) fragment).onAppBarStateChanged(state);
                }
                if (fragment instanceof CustomerReferralFragment) {
                    ((CustomerReferralFragment) fragment).onAppBarStateChanged(state);
                }
                if (fragment instanceof CustomerDealFragment) {
                    ((CustomerDealFragment) fragment).onAppBarStateChanged(state);
                }
                if (fragment instanceof MainNewHome_WebFragment) {
                    ((MainNewHome_WebFragment) fragment).onStateChange(state);
                }
            }
        }
    }

    //更改tabs的图标和相关的颜色。
    private void updateTabStyle(TabLayout.Tab tab) {
        // Repaints every tab, not just the two that changed. The selected position gets the orange
        // text and "on" icon, and all others get grey text and the normal icon. The icon key is
        // the tag fillTabIcons stored on each image view. Tabs without a custom view are skipped.
        int cur = tab.getPosition();
        for (int i = 0; i < tabLayout.getTabLayout().getTabCount(); i++) {
            LinearLayout layout = (LinearLayout) tabLayout.getTabLayout().getTabAt(i).getCustomView();
            if (layout != null) {
                ImageView iv = (ImageView) layout.findViewById(R.id.iv);
                TextView tv = (TextView) layout.findViewById(R.id.tv);
                if (i != cur) {
                    tv.setTextColor(Color.parseColor("#666666"));
                    iv.setImageResource(iconResId(iv.getTag().toString(), false));
                } else {
                    tv.setTextColor(Color.parseColor("#ff6b57"));
                    iv.setImageResource(iconResId(iv.getTag().toString(), true));
                }
            }
        }
    }

    /**
     * Pulls this customer into the current employee's estate. The request uses the operator fields
     * from App plus a single TaskInfoItem child holding the customer's ID and code.
     */
    private void acceptCustomer(final DataNode customer) {
        acceptTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode item = new DataNode();
                item.putValue("AcceptEmpID", App.empID);
                item.putValue("CompanyPath", App.companyPath);
                item.putValue("OperateName", App.empName);
                // Fixed operation label and platform/source codes sent with every pull-in. They
                // are passed through to privateCustPullIn as they are.
                item.putValue("OperateCon", "私客拉入");
                item.putValue("CustomerPlatform", "2");
                item.putValue("CustomerSource", "3");
                item.putValue("EstateID", App.estateID);

                List<DataNode> children = new ArrayList<>();
                DataNode child = new DataNode();
                child.putValue("CustomerID", customer.getRawValue("CustomerID"));
                child.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
                children.add(child);
                item.putChildren("TaskInfoItem", children);

                return App.sessionManager.privateCustPullIn(item.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                // On success, setCanCacheStatus("1") and handleTransferFlag run before
                // loadCustomerInfo. The flags are updated first, and the record, mode and
                // permissions are then refetched, so the menu reflects the new ownership.
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());

                    setCanCacheStatus("1");
                    handleTransferFlag();

                    loadCustomerInfo();
                } else {
                    result.show(context);
                }
            }
        };

        acceptTask.setProgressDialog("正在操作中...");
        acceptTask.execute(new XmlBuilder());
    }


    /**
     * Turns the phase list into steps for the header step bar. IsPass "1" becomes a step with
     * state 1 and "0" a step with state -1. Any other value, including a missing one, adds no
     * step, so the bar can have fewer steps than there are list items.
     */
    private void showPhaseSteps(List<DataNode> items) {
        List<StepItem> mCustomerStages = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String isPass = items.get(i).getRawValue("IsPass");
            if ("1".equals(isPass)) {
                mCustomerStages.add(new StepItem(items.get(i).getRawValue("ClassName"), 1));
            }
            if ("0".equals(isPass)) {
                mCustomerStages.add(new StepItem(items.get(i).getRawValue("ClassName"), -1));
            }
        }
        HorizontalStepView mCustomerStepView = tabLayout.getmStepView();
        //设置步骤条数据
        mCustomerStepView.setSteps(mCustomerStages)
                .setCompletedLineHeight(14) //已完成分割线高度
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white)) //已完成分割线颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color)) //未完成分割线颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white)) //已完成的字体颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color)) //未完成的字体颜色
                .setCompletedIcon(ContextCompat.getDrawable(getActivity(), R.drawable.custom_detail_step_completed)) //已完成的图标
                .setUncompletedIcon(ContextCompat.getDrawable(getActivity(), R.drawable.custom_detail_step_uncompleted)) //未完成的图标
                .setCurrentIcon(ContextCompat.getDrawable(getActivity(), R.drawable.custom_detail_step_completed))
                .build(); //创建步骤条
        // Made visible only after the steps are set and built, so the bar is shown already
        // populated.
        mCustomerStepView.setVisibility(View.VISIBLE);
    }


    /**
     * Sends a request to set or clear this customer's VIP flag. VIPDoType is "1" to set it and "0"
     * to clear it.
     */
    private void setVip(final boolean isVip) {
        vipTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {

                DataNode item = new DataNode();
                item.putValue("CustomerID", customerData.getRawValue("CustomerID"));
                item.putValue("VIPDoType", isVip ? "1" : "0");
                item.putValue("EstateID", App.estateID);
                item.putValue("EmpID", App.empID);
                item.putValue("CompanyPath", App.companyPath);

                return App.sessionManager.setVipCustomer(item.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // Patching the cached record instead of reloading makes the next
                    // showActionMenu call offer the opposite VIP action right away.
                    cachedCustomer.putValue("FlagVIP", isVip ? "1" : "0");
                } else {
                    result.show(context);
                }
            }
        };

        vipTask.setProgressDialog("正在操作中...");
        vipTask.execute(new XmlBuilder());
    }


    /**
     * Builds the action list from the mode and permission flags, then shows it in a pull-up menu.
     * The last argument of each createItem is the index that onSelected below switches on. The
     * same index can mean different actions in different modes: in mode 1 index 2 means assign,
     * while in mode 0 it means follow-up.
     */
    private void showActionMenu() {
        final List<ActionItem> items = new ArrayList<>();
        // Mode 1 reads the g_ keys for assign, follow-up, pull-in and transfer, matching the keys
        // cacheAndComputePermissions grants in its status > 1 branch.
        if (mode == 1) {
            if ("1".equals(permissions.getRawValue("p_dianhua")))
                items.add(ActionItem.createItem(context, 1, 0));// 打电话
            if ("1".equals(permissions.getRawValue("p_duanxin")))
                items.add(ActionItem.createItem(context, 2, 1));// 发短信

            // Both assign items use the same item type but different indexes. Index 2 comes from
            // g_fenpei and opens the assign page with _From "2". Index 3 comes from
            // g_fenpei_quyuke and uses _From "1".
            if ("1".equals(permissions.getRawValue("g_fenpei")))
                items.add(ActionItem.createItem(context, 3, 2));// 分配
            if ("1".equals(permissions.getRawValue("g_fenpei_quyuke")))
                items.add(ActionItem.createItem(context, 3, 3));// 分配
            if ("1".equals(permissions.getRawValue("g_genjin")))
                items.add(ActionItem.createItem(context, 4, 4));// 跟进
            if ("1".equals(permissions.getRawValue("g_laru")))
                items.add(ActionItem.createItem(context, 5, 5));// 拉入
            if ("1".equals(permissions.getRawValue("g_zhuanyi")))
                items.add(ActionItem.createItem(context, 6, 6));// 转移

            if ("1".equals(permissions.getRawValue("p_yuyue")))
                items.add(ActionItem.createItem(context, 7, 7));// 预约
            if ("1".equals(permissions.getRawValue("p_zhaunjie")))
                items.add(ActionItem.createItem(context, 8, 8));// 转介
            if ("1".equals(permissions.getRawValue("p_zhuanlaifang")))
                items.add(ActionItem.createItem(context, 10, 9));// 转来访
            if ("1".equals(permissions.getRawValue("p_wanshan")))
                items.add(ActionItem.createItem(context, 9, 10));// 完善

            if (fromWho == 1) {
                items.add(ActionItem.createItem(context, 31, 64));
            }
        } else if (mode == 2) {
            items.add(ActionItem.createItem(context, 1, 0));// 打电话
            items.add(ActionItem.createItem(context, 2, 1));// 发短信

            if ("1".equals(permissions.getRawValue("p_genjin")))
                items.add(ActionItem.createItem(context, 4, 2));// 跟进
            if ("1".equals(permissions.getRawValue("p_wanshan")))
                items.add(ActionItem.createItem(context, 9, 3));// 完善
        } else {
            if ("1".equals(permissions.getRawValue("p_dianhua")))
                items.add(ActionItem.createItem(context, 1, 0));// 打电话
            if ("1".equals(permissions.getRawValue("p_duanxin")))
                items.add(ActionItem.createItem(context, 2, 1));// 发短信

            // The VIP item depends on the cached record's current FlagVIP. It uses indexes 10 and
            // 11, which in mode 0 only the VIP actions use.
            if (MenuOptions.isVipPowerEnabled() && cachedCustomer != null) {
                if (cachedCustomer.isChecked("FlagVIP")) {
                    items.add(ActionItem.createItem(context, 30, 10));// 取消VIP
                } else {
                    items.add(ActionItem.createItem(context, 29, 11));// VIP
                }
            }

            if ("1".equals(permissions.getRawValue("p_genjin")))
                items.add(ActionItem.createItem(context, 4, 2));// 跟进

            if ("1".equals(permissions.getRawValue("p_yuyue")))
                items.add(ActionItem.createItem(context, 7, 3));// 预约
            if ("1".equals(permissions.getRawValue("p_zhaunjie")))
                items.add(ActionItem.createItem(context, 8, 4));// 转介
            if ("1".equals(permissions.getRawValue("p_zhuanlaifang")))
                items.add(ActionItem.createItem(context, 10, 5));// 转来访
            if ("1".equals(permissions.getRawValue("p_wanshan")))
                items.add(ActionItem.createItem(context, 9, 6));// 完善
        }

        // The call/SMS fallback applies only when fromWho is 0. Other callers with no granted
        // actions get the no-permission toast instead.
        if (fromWho == 0 && items.size() == 0) {
            // 没有任何操作时补充拨打电话和发短信
            items.add(ActionItem.createItem(context, 1, 0));// 打电话
            items.add(ActionItem.createItem(context, 2, 1));// 发短信
        }


        // _CanOperType is a comma-separated list, and it is wrapped in commas so only a whole
        // "laru" entry matches. For example, "genjin,laru" becomes ",genjin,laru," and matches. A
        // null value becomes the text ",null," and does not match. Pull-in uses index 100 so it
        // cannot clash with any mode's indexes.
        String operTypes = customerData.getValue("_CanOperType");
        if (("," + operTypes + ",").indexOf(",laru,") >= 0) {
            items.add(ActionItem.createItem(context, 5, 100));// 拉入
        }

        if (items.size() == 0) {
            DialogUtils.showToast(context, "你没有权限操作~");
        } else {
            showPullUpMenu(customerData, items, new ActionItem.IndexListener() {
                @Override
                public void onSelected(int idx) {
                    // Pull-in is handled before the mode dispatch and returns early. It needs a
                    // confirmation dialog first and works on customerData, not on the cached
                    // record.
                    if (idx == 100) {
                        DialogUtils.showConfirmWithTitle(context, "提示", "是否确定拉入本盘？",
                                new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        acceptCustomer(customerData);
                                    }
                                }, null);
                        return;

                    }

                    // The record that cacheAndComputePermissions stored in the bundle backup.
                    // Call, SMS, follow-up, reserve, referral and info pages all receive this
                    // cached copy, not the passed-in customerData.
                    final DataNode dataNode = bundle.getBackup().getChild("_Cache_2");
                    if (mode == 1) {

                        if (idx == 0) {
                            realizeCall(dataNode);
                        } else if (idx == 1) {
                            realizeSMS(dataNode);
                        } else if (idx == 2) {
                            // Assign, pull-in and transfer send the current customer as a one-item
                            // list under "LItem". _From tells CustomerAssignFragment which of the
                            // three entry points was used: "2", "1" or "3".
                            List<DataNode> temp = new ArrayList<>();
                            temp.add(customerData);

                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            holder.putList("LItem", temp);
                            holder.putString("_From", "2");
                            holder.putString("_CanCloseParent", "1");
                            to(CustomerAssignFragment.class, holder);


                        } else if (idx == 3) {
                            List<DataNode> temp = new ArrayList<>();
                            temp.add(customerData);
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            holder.putList("LItem", temp);
                            holder.putString("_From", "1");
                            holder.putString("_CanCloseParent", "1");
                            to(CustomerAssignFragment.class, holder);
                        } else if (idx == 4) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            // _CurType "1" goes into the holder's backup section, and the customer
                            // record goes in as "_Data".
                            holder.putBackupString("_CurType", "1");
                            holder.setData(bundle.getData());
                            holder.putString("_CanCloseParent", "1");
                            holder.putBackup("_Data", dataNode);
                            to(FollowUpPage.class, holder);
                        } else if (idx == 5) {

                            List<DataNode> temp = new ArrayList<>();
                            temp.add(customerData);

                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            holder.putList("LItem", temp);
                            holder.putString("_From", "3");
                            holder.putString("_CanCloseParent", "1");
                            to(CustomerAssignFragment.class, holder);

                        } else if (idx == 6) {
                            List<DataNode> temp = new ArrayList<>();
                            temp.add(customerData);
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            holder.putList("LItem", temp);
                            to(CustomerTransfer.class, holder);
                        } else if (idx == 7) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            // The empty "_CanSearch" node is put into this page's bundle before
                            // its data is copied into the holder. onEnterAnimationEnd later checks
                            // the same key when the page becomes visible again.
                            bundle.putData("_CanSearch", new DataNode());
                            holder.setData(bundle.getData());
                            toReserveFragment(holder, dataNode);
                        } else if (idx == 8) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            toReferralFragment(holder, dataNode);
                        } else if (idx == 9) {
                            // Marks the pending transfer-to-visit so handleTransferFlag can act on
                            // the result when this page reloads.
                            pendingPhaseKey = "p_zhuanlaifang";
                            toInforPerfectFragment(dataNode, null);
                        } else if (idx == 10) {
                            toInforPerfectFragment(dataNode, "2");
                        } else if (idx == 64) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.putBackupString("_CurType", "1");
                            holder.setData(bundle.getData());
                            // Writes _CurType "10" straight into the cached record, so the change
                            // is still on that shared node after the report page is opened.
                            dataNode.putValue("_CurType", "10");
                            toDetailFragment(CustomerReportPage.class, holder, dataNode);
                        }
                    } else if (mode == 2) {
                        if (idx == 0) {
                            realizeCall(dataNode);
                        } else if (idx == 1) {
                            realizeSMS(dataNode);
                        } else if (idx == 2) {
                        } else {
                            toInforPerfectFragment(dataNode, "1");
                        }
                    } else {
                        if (idx == 0) {
                            realizeCall(dataNode);
                        } else if (idx == 1) {
                            realizeSMS(dataNode);
                        } else if (idx == 2) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            toFollowFragment(holder, dataNode);
                        } else if (idx == 3) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            bundle.putData("_CanSearch", new DataNode());
                            holder.setData(bundle.getData());
                            toReserveFragment(holder, dataNode);
                        } else if (idx == 4) {
                            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                            holder.setData(bundle.getData());
                            toReferralFragment(holder, dataNode);
                        } else if (idx == 5) {
                            pendingPhaseKey = "p_zhuanlaifang";
                            toInforPerfectFragment(dataNode, null);
                        } else if (idx == 6) {
                            toInforPerfectFragment(dataNode, "2");
                        } else if (idx == 10) {
                            setVip(false);
                        } else if (idx == 11) {
                            setVip(true);
                        }
                    }
                }


            });
        }

    }

    /**
     * Stores the fetched customer record and recomputes mode and permissions from it. Both
     * showCustomer and loadCustomerInfo call it, so the menu always matches the latest record.
     */
    private void cacheAndComputePermissions(DataNode customerRaw) {

        // 缓存客户信息
        cachedCustomer = customerRaw;
        // Storing the record in the bundle backup is what lets the menu handler and
        // handleTransferFlag read it under "_Cache_2". The fills below change this same node, so
        // the stored copy gets them too.
        bundle.getBackup().putChild("_Cache_2", cachedCustomer);

        // 缺少的楼盘、员工字段用归属字段补全
        if (!customerRaw.containsKey("EstateID")) {
            // Each missing estate or employee field is copied from its Owned* counterpart, so
            // later pages that read EstateID, EstateName, EmpID or EmpName find a value. A field
            // that is already present is left untouched.
            customerRaw.putValue("EstateID", customerRaw.getRawValue("OwnedEstateID"));
        }
        if (!customerRaw.containsKey("EstateName")) {
            customerRaw.putValue("EstateName", customerRaw.getRawValue("OwnedEstateName"));
        }
        if (!customerRaw.containsKey("EmpID")) {
            customerRaw.putValue("EmpID", customerRaw.getRawValue("OwnedEmpID"));
        }
        if (!customerRaw.containsKey("EmpName")) {
            customerRaw.putValue("EmpName", customerRaw.getRawValue("OwnedEmpName"));
        }


        // When the incoming permissions already grant g_fenpei_quyuke, they are kept as they are
        // and mode is forced to 1. Otherwise a new permissions node replaces them and is rebuilt
        // from the record's status below.
        String hasPub = permissions.getRawValue("g_fenpei_quyuke");
        if ("1".equals(hasPub)) {
            mode = 1;
        } else {
            // 权限数据
            permissions = new DataNode();
            // Attaching the new node to customerData under "_Permissions" replaces the node that
            // onActivityCreated reads. It also keeps fromWho in "_CurType" so that value survives
            // the replacement.
            customerData.putChild("_Permissions", permissions);
            permissions.putValue("_CurType", fromWho + "");


            String curEmp = customerRaw.getRawValue("OwnedEmpID");
            int status = NumberUtils.parseIntOrZero(customerRaw.getRawValue("Status"));
            int vipStatus = NumberUtils.parseIntOrZero(customerRaw.getRawValue("CustomerClass"));

            // A status above 1 uses the mode 1 rules. The current employee can act as owner only
            // if they own the record and CustomerClass is above 1. Everyone else gets call and SMS
            // only when the record is not flagged IsPublic "1".
            if (status > 1) {
                mode = 1;

                if (App.empID.equals(curEmp) && vipStatus > 1) {
                    permissions.putValue("p_dianhua", "1");
                    permissions.putValue("p_duanxin", "1");
                    permissions.putValue("g_genjin", "1");

                    permissions.putValue("p_yuyue", "1");
                    permissions.putValue("p_zhaunjie", "1");
                    if (vipStatus < 2) {
                        permissions.putValue("p_zhuanlaifang", "1");
                    }
                    permissions.putValue("p_wanshan", "1");

                } else {
                    if (status >= 1 && !"1".equals(customerRaw.getRawValue("IsPublic"))) {
                        permissions.putValue("p_dianhua", "1");
                        permissions.putValue("p_duanxin", "1");
                        // Assign takes precedence over pull-in, so at most one of g_fenpei and
                        // g_laru is granted. Follow-up is granted separately.
                        if (MenuOptions.isPublicCustomerAssignEnabled()) {
                            permissions.putValue("g_fenpei", "1");
                        } else if (MenuOptions.isPublicCustomerPullEnabled()) {
                            permissions.putValue("g_laru", "1");
                        }

                        if (MenuOptions.isPublicFollowEnabled()) {
                            permissions.putValue("g_genjin", "1");
                        }
                    }
                }
            } else {
                // A status of 1 or below uses the mode 0 rules. Every action is granted only when
                // the record is owned by the current employee in the current estate and status is
                // between 1 and 4.
                mode = 0;

                if (App.empID.equals(curEmp) && App.estateID.equals(customerRaw.getRawValue("OwnedEstateID")) && status > 0 && status < 5) {
                    permissions.putValue("p_dianhua", "1");
                    permissions.putValue("p_duanxin", "1");
                    permissions.putValue("p_genjin", "1");

                    permissions.putValue("p_yuyue", "1");
                    permissions.putValue("p_zhaunjie", "1");
                    if (vipStatus < 2) {
                        permissions.putValue("p_zhuanlaifang", "1");
                    }
                    permissions.putValue("p_wanshan", "1");
                }
            }
        }
    }

    // 动态创建Tab，并且填充数据
    private void buildTabs(DataNode data, boolean isAdd) {
        // Before a full rebuild, the old child pages are removed from the child fragment manager
        // in one transaction. This keeps them from staying attached behind the new adapter's
        // pages.
        if (isAdd && tabAdapter != null) {
            FragmentTransaction fm = getChildFragmentManager().beginTransaction();
            if (tabAdapter.getCount() > 0) {
                int length = tabAdapter.getCount();
                for (int i = 0; i < length; i++) {
                    MobileBaseFragment frag = tabAdapter.getFragment(i);
                    fm.remove(frag);
                }
            }
            fm.commit();
        }

        List<DataNode> menus = data.getChildren("OperateMenuList");

        // isAdd always creates fresh pages. The final PageFactory argument is false here and true
        // when pages are first created during a refresh call.
        if (isAdd) {
            fragments = new ArrayList<>();
            for (int i = 0; i < menus.size(); i++) {
                DataNode menu = menus.get(i);
                fragments.add(PageFactory.createPage(this, data, menu, false));
            }
        } else {
            if (fragments.size() == 0) {
                fragments = new ArrayList<>();
                for (int i = 0; i < menus.size(); i++) {
                    DataNode menu = menus.get(i);
                    fragments.add(PageFactory.createPage(this, data, menu, true));
                }
            } else {
                // 刷新Tab
                if (fragments.size() == menus.size()) {
                    //如果集合的size相当，进行刷新数据的操作
                    for (int i = 0; i < menus.size(); i++) {
                        DataNode menu = menus.get(i);
                        MobileBaseFragment mb = fragments.get(i);
                        mb.getMyData().setExtra(bundle.getItem(menu.getRawValue("Action")));
                    }

                }
            }
        }

        // A new adapter is always created, even when existing pages are reused. The tabs, icons
        // and listeners below are then rebuilt to match it.
        tabAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, menus); // 最终生成fragment的内容，并填入界面
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        //绑定图标和背景图片的样式
        fillTabIcons(menus);
        bindTabListeners();
    }

    /**
     * Gives each tab a custom view with the menu's name and an icon. MenuIcon is stored as the
     * image tag because updateTabStyle looks icons up from that tag. The first tab is drawn as
     * selected to match the pager's starting page.
     */
    private void fillTabIcons(List<DataNode> menus) {
        for (int i = 0; i < tabLayout.getTabLayout().getTabCount(); i++) {
            Log.i("GZB", "TabLasyout的大小为：" + tabLayout.getTabLayout().getTabCount());
            String text = menus.get(i).getRawValue("MenuName");
            String action = menus.get(i).getRawValue("MenuIcon");
            LinearLayout tabView = (LinearLayout) getLayoutInflater().inflate(R.layout.customdetail_tabview_item, null);
            tabLayout.getTabLayout().getTabAt(i).setCustomView(tabView);
            ImageView iv = (ImageView) tabView.findViewById(R.id.iv);
            TextView tv = (TextView) tabView.findViewById(R.id.tv);
            // 设置给每个iv设置 tag
            iv.setTag(action);
            tv.setText(text);
            if (i == 0) {
                tv.setTextColor(Color.parseColor("#ff6b57"));
                iv.setImageResource(iconResId(action, true));
            } else {
                tv.setTextColor(Color.parseColor("#666666"));
                iv.setImageResource(iconResId(action, false));
            }
        }
    }


    /**
     * Refetches this customer's record after a pull-in and updates the cache and permissions. It
     * does not rebuild the tabs, title or steps.
     */
    private void loadCustomerInfo() {

        // Clearing the cache first hides the VIP menu items until the new record arrives.
        cachedCustomer = null;
        // 重新拉取客户信息
        vipTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
                qb.addEquals("CustomerID", customerData.getRawValue("CustomerID"));

                // A customer opened with _CurType "1" is queried in its own EstateID. Any other
                // customer is queried in the logged-in estate.
                String mCurCustomerType = customerData.getRawValue("_CurType");
                if ("1".equals(mCurCustomerType)) {
                    qb.addEquals("EstateID", customerData.getRawValue("EstateID"));
                } else {
                    qb.addEquals("EstateID", App.estateID);
                }

                qb.addEquals("CompanyPath", App.companyPath);

                return App.sessionManager.getMyCustomerInfo(qb.toJson(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DataNode data = result.getObj().getChild("ObjCustomer");
                    cacheAndComputePermissions(data);
                } else {
                    result.show(context);
                }
            }

            @Override
            public void onProgressDialogDismiss() {
                // This override calls back() from the progress dialog's dismiss callback, so this
                // page is closed from there.
                back();
            }
        };
        vipTask.setProgressDialog("正在努力加载...");
        vipTask.execute(new XmlBuilder());


    }


    /**
     * Runs after an action that may have changed the customer. It only does anything if the
     * transfer-to-visit option set pendingPhaseKey. If the cached record carries the delete flag,
     * the flag is copied onto customerData and the cache status is set to "1". The _curPermission
     * value is then cleared.
     */
    private void handleTransferFlag() {
        if (pendingPhaseKey != null) {
            if ("p_zhuanlaifang".equals(pendingPhaseKey)) {
                DataNode orig = bundle.getBackup().getChild("_Cache_2");
                if (orig != null && Helpers.DeleteFlag.isDeleteFlag(orig)) {
                    Helpers.DeleteFlag.setDeleteFlag(customerData, true);
                    setCanCacheStatus("1");
                }
            }
            permissions.putValue("_curPermission", "");
        }
    }

    /**
     * setOnTabSelectedListener keeps a single listener, so rebuilding the tabs replaces this
     * handler instead of adding another. Selecting a tab notifies its page, moves the pager and
     * repaints the tab styles. Reselecting only notifies the page, with the reselect flag set.
     */
    private void bindTabListeners() {

        // 由于tablayout和viewpager已经绑定在一起，只需要添加点击监听事件即可。
        tabLayout.getTabLayout().setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                PageFactory.setPageSelected(tabAdapter.getFragment(tab.getPosition()), tabAdapter.getMenuData(tab.getPosition()), false);
                LinearLayout tabview = (LinearLayout) tab.getCustomView();
                viewPager.setCurrentItem(tab.getPosition());
                updateTabStyle(tab); //更新tab的样式图标
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                PageFactory.setPageSelected(tabAdapter.getFragment(tab.getPosition()), tabAdapter.getMenuData(tab.getPosition()), true);
            }
        });

        //设置AppbarLayout移动事件监听器
        if (appBarListener != null) {
            tabLayout.getmAppbarLayout().removeOnOffsetChangedListener(appBarListener);
        }
        // Maps the app bar's expanded, collapsed and in-between states to 0, 1 and 2 for
        // dispatchScrollState.
        appBarListener = new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {

                Log.d("STATE", state.name());

                if (state == State.EXPANDED) {
                    //展开状态
                    LogUtils.logDebug("GZB", "appbarlayout展开了哈");
                    dispatchScrollState(0);
                } else if (state == State.COLLAPSED) {
                    //折叠状态
                    LogUtils.logDebug("GZB", "appbarlayout折叠了哈");
                    dispatchScrollState(1);

                } else {
                    //中间状态
                    LogUtils.logDebug("GZB", "appbarlayout处于中间状态");
                    dispatchScrollState(2);
                }
            }
        };
        tabLayout.getmAppbarLayout().addOnOffsetChangedListener(appBarListener);
    }

    /**
     * Reads the passed-in customer, its permissions and fromWho before any view work, because
     * showCustomer depends on all three. If pages already exist, the tabs are refreshed in place
     * with isAddTab false. Otherwise they are built from a previously stored extra. With neither,
     * the screen stays empty until onEnterAnimationEnd loads data.
     */
    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
        super.onActivityCreated(requestCode, savedInstanceState);

        // 获取传输过来的数据
        customerData = bundle.getBackup().getChild("_Data");
        permissions = customerData.getChild("_Permissions");
        fromWho = NumberUtils.parseIntOrZero(permissions.getRawValue("_CurType"));
        customerId = customerData.getRawValue("CustomerID");
        customerCode = customerData.getRawValue("CustomerCode");
        LogUtils.logDebug("GZB", "fromWho的值为：" + fromWho);

        if (ifCreateView()) {
            initViews();//初始化viewpager
        }

        if (fragments.size() > 0) {
            showCustomer(bundle.getExtra(), false);
        } else if (bundle.getExtra() != null) {
            showCustomer(bundle.getExtra(), true);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast requires the host to be an AppCompatActivity, and a ClassCastException is
        // thrown otherwise.
        this.activity = (android.support.v7.app.AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.public_customer_details_new, null);
        return rootView;
    }

    /**
     * Only the HttpTask load is cancelled here. SafeTask jobs started from the menu are left to
     * finish.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null && !loadTask.isIdle()) {
            loadTask.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the pager drop its pages when the view is destroyed, while
        // the fragments list stays for reuse.
        if (tabAdapter != null)
            viewPager.setAdapter(null);

        super.onDestroyView();
    }

    /**
     * Decides whether to fetch fresh data once the enter animation ends. Data is fetched when
     * nothing has been shown yet, or when "_CanSearch" is "1" either as a bundle string or inside
     * a bundle item. The empty "_CanSearch" node stored by the reserve options does not trigger a
     * reload by itself. handleTransferFlag runs before the reload so the delete flag is applied
     * first.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (bundle.getExtra() == null) {
            loadCustomerFromServer();
        } else if ("1".equals(bundle.getString("_CanSearch"))) {
            handleTransferFlag();
            loadCustomerFromServer();
        } else {
            DataNode node = bundle.getItem("_CanSearch");
            if (node != null && "1".equals(node.getRawValue("_CanSearch"))) {
                handleTransferFlag();
                loadCustomerFromServer();
            }
        }
    }


    @Override
    public void onStop() {
        // Saves each tab page's current data into the bundle under its menu's Action key.
        // buildTabs gives it back to the same pages when it refreshes them.
        if (tabAdapter != null) {
            int length = tabAdapter.getCount();
            for (int i = 0; i < length; i++) {
                DataNode menu = tabAdapter.getMenuData(i);
                MobileBaseFragment frag = tabAdapter.getFragment(i);
                bundle.putData(menu.getRawValue("Action"), frag.getMyData().getExtra());
            }
        }
        super.onStop();
    }


    /**
     * Fetches the full detail data for customerId and shows it with a full tab rebuild. On an
     * error, a null result or cancellation, the page closes only when nothing was shown before. If
     * data is already on screen, it stays.
     */
    private void loadCustomerFromServer() {
        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                DataNode data = new DataNode();
                data.putValue("CustomerID", customerId);
                return App.oldBagencyClient.getCustomerInfo(this, data);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result == null || !result.isSuccess()) {// api错误
                    if (result != null) {
                        result.showError(context);
                    }
                    if (bundle.getExtra() == null) {
                        back();
                    }
                } else {
                    showCustomer(result.getData(), true);
                }
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                if (bundle.getExtra() == null) {
                    back();
                }
            }
        };
        loadTask.showMessage("正在加载数据......");
        loadTask.execute();
    }

    /**
     * Shows a loaded customer. It stores the extra first, so later failed reloads see data present
     * and keep the page open. It then recomputes permissions from ObjCustomer before filling the
     * contact fields, title, steps and tabs. The app bar stays hidden until this first succeeds.
     */
    public void showCustomer(DataNode extra, boolean isAddTab) {
        bundle.setExtra(extra);
        cacheAndComputePermissions(extra.getChild("ObjCustomer"));
        contactNumber = extra.getRawValue("ContactNumber");
        contactNumber2 = extra.getRawValue("ContactNumber2");
        contactOther = extra.getRawValue("ContactOther");

        // 显示客户名
        String title = extra.getRawValue("CustName");
        titleText.setText(title);
        showPhaseSteps(extra.getChildren("CustomerPhaseList"));
        buildTabs(extra, isAddTab);
        refreshExtras();
        View appbarlayout = rootView.findViewById(R.id.appbar_layout);
        if (!appbarlayout.isShown()) {
            appbarlayout.setVisibility(View.VISIBLE);
        }

    }


    private void refreshExtras() {
    }


}
