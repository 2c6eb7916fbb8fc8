/*
 * Keeps a static registry of home-screen menu tiles keyed by title, each tying an icon resource
 * and title to the screen class it opens, plus predicates that turn per-user flags from
 * App.userConfig, App.permissions and App.systemConfig into booleans. getMainMenu and
 * loadVisibleOptions use those predicates to decide which shortcuts and tiles the current user
 * gets. loadVisibleOptions also fills three shared static fields (visibleOptions, selectedOptions,
 * currentOptions), which getSavedOptions then reads to rebuild the user's saved tile order.
 * queryOptionCount sends one session count query per badge-bearing tile, and openOption navigates
 * a fragment to a tile's target class.
 */
package com.cyrotor.cces.data;

import android.content.Context;

import com.cyrotor.bagencyold.old.task.CallTaskListFragment;
import com.cyrotor.bagencyold.old.task.SeatTelListFragment;
import com.cyrotor.bagencyold.old.task.SupplierListFragment;
import com.cyrotor.bagencyold.old.task.WorkflowListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.mobile.AccountAuditListFragment;
import com.cyrotor.cces.mobile.MachineAuthFragment;
import com.cyrotor.cces.mobile.MessageAct;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.ContractCompleteFragment;
import com.cyrotor.cces.mobile.OptionSelectFragment;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.mobile.adjust.AchieveConfirmFragment;
import com.cyrotor.cces.mobile.adjust.AdjustAuditFragment;
import com.cyrotor.cces.mobile.adjust.AdjustRecordFragment;
import com.cyrotor.cces.mobile.adjust.ContractAuditFragment;
import com.cyrotor.cces.mobile.adjust.ContractPaperFragment;
import com.cyrotor.cces.mobile.adjust.SalesRecordFragment;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.mobile.notmix.MainHome_SecondFragment;
import com.cyrotor.cces.mobile.notmix.PinControlTableFragment;
import com.cyrotor.cces.mobile.referral.CommissionListFragment;
import com.cyrotor.cces.mobile.referral.CustomerFollowFragment;
import com.cyrotor.cces.mobile.referral.CustomerPerfectFragment;
import com.cyrotor.cces.mobile.referral.DealDetailFragment;
import com.cyrotor.cces.mobile.referral.EstateCheckFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment2;
import com.cyrotor.cces.mobile.referral.FollowRecordFragment;
import com.cyrotor.cces.mobile.referral.HandledWorklistFragment;
import com.cyrotor.cces.mobile.referral.PublicCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReferralConfirmFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment;
import com.cyrotor.cces.mobile.referral.ReferralListFragment2;
import com.cyrotor.cces.mobile.referral.ReferralListFragment3;
import com.cyrotor.cces.mobile.referral.ReferralRecordFragment;
import com.cyrotor.cces.mobile.referral.ReferralSelectFragment;
import com.cyrotor.cces.mobile.referral.ReportList;
import com.cyrotor.cces.mobile.referral.ReserveCustomerFragment;
import com.cyrotor.cces.mobile.referral.ReserveListFragment;
import com.cyrotor.cces.mobile.referral.ReserveRecordFragment;
import com.cyrotor.cces.mobile.referral.SameClassCustomerFragment;
import com.cyrotor.cces.mobile.referral.TaskListFragment;
import com.cyrotor.cces.mobile.referral.TodoWorklistFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.other.attention.AttentionListFragment;
import com.cyrotor.other.attention.MyActivityList;
import com.cyrotor.other.centahouse.fragment.AttentionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuOptions {

    /**
     * A shortcut in the list built by getMainMenu or getMessageOnlyMenu, pairing an icon resource
     * and title with the class to open.
     */
    public static class ShortcutItem {

        public int iconRes;
        public String title;
        public Class<?> target;
        /**
         * Starts out false. In this class only the estate-audit shortcut in getMainMenu sets it to
         * true.
         */
        public boolean highlighted;

        public ShortcutItem(int iconRes, String title, Class<?> target) {
            this.iconRes = iconRes;
            this.title = title;
            this.target = target;
        }

        /**
         * Returns the same instance so the call can be chained onto the constructor inside a
         * list.add call.
         */
        public ShortcutItem setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

    }

    /**
     * One menu tile. Registry entries are keyed by title and always have a null key. When
     * authRequired is set, authKey names the query in queryOptionCount, and that query's result
     * belongs to this tile.
     */
    public static class MenuOption {

        public String key;
        public int iconRes;
        public String title;
        /**
         * Set to -1 by the constructor and never changed in this class. openOption passes a data
         * holder for the task tile only when order is above 0, so registry tiles with the default
         * -1 open with none.
         */
        public int order;
        public boolean authRequired;
        public String authKey;
        public Class<?> target;

        /**
         * Private, so tiles can only be created inside this class, which means the static registry
         * block is where they all come from.
         */
        private MenuOption(String key, int iconRes, String title) {
            this.key = key;
            this.iconRes = iconRes;
            this.title = title;
            this.order = -1;
        }

        /**
         * Returns this so the registry block can chain it after setTarget. Nine registry tiles set
         * it to true, and queryOptionCount has a branch for each of their nine authKeys.
         */
        public MenuOption setAuth(boolean authRequired, String authKey) {
            this.authRequired = authRequired;
            this.authKey = authKey;
            return this;
        }

        public MenuOption setTarget(Class<?> target) {
            this.target = target;
            return this;
        }

    }

    /**
     * Filled once by the static block below. Every list and map built by this class holds these
     * same MenuOption instances, not copies, so a change to a tile's fields shows up everywhere
     * that tile is used.
     */
    public static final HashMap<String, MenuOption> optionRegistry = new HashMap<String, MenuOption>();
    /**
     * Titles of the tiles picked by the last loadVisibleOptions call, joined with commas in pick
     * order. It is null until that method runs.
     */
    public static String currentOptions;
    /**
     * Rebuilt as a new map by each loadVisibleOptions call, keyed by title. getSavedOptions uses
     * it to decide which saved titles are still allowed.
     */
    public static HashMap<String, MenuOption> selectedOptions;
    /**
     * The list returned by the last loadVisibleOptions call. It is null until that method runs and
     * is replaced, not cleared, on each call.
     */
    public static List<MenuOption> visibleOptions;

    static {
        // Each put uses the tile's title as the map key and also as its title field, with a null
        // key field. All titles are distinct, so no entry overwrites another. Tiles chained with
        // setAuth(true, ...) are the ones whose counts queryOptionCount can fetch.
        optionRegistry.put("客户中心", new MenuOption(null, R.drawable.newoption_kehuzhongxin, "客户中心").setTarget(CallTaskListFragment.class));
        optionRegistry.put("电话供应商", new MenuOption(null, R.drawable.b_img_tel_supplier, "电话供应商").setTarget(SupplierListFragment.class));
        optionRegistry.put("坐席号码", new MenuOption(null, R.drawable.b_img_tel_supplier, "坐席号码").setTarget(SeatTelListFragment.class));
        optionRegistry.put("新待办事项", new MenuOption(null, R.drawable.b_img_tel_supplier, "新待办事项").setTarget(WorkflowListFragment.class));
        optionRegistry.put("待办事项", new MenuOption(null, R.drawable.newoption_daibanshixiang, "待办事项").setTarget(TodoWorklistFragment.class));
        optionRegistry.put("经办事项", new MenuOption(null, R.drawable.newoption_jingbanshixiang, "经办事项").setTarget(HandledWorklistFragment.class));
        optionRegistry.put("客户登记", new MenuOption(null, R.drawable.newoption_kehudengji, "客户登记").setTarget(ReferralDetailFragment.class));
        optionRegistry.put("客户转介", new MenuOption(null, R.drawable.newoption_kehuzhuanjie, "客户转介").setTarget(ReferralSelectFragment.class));
        optionRegistry.put("客户跟进", new MenuOption(null, R.drawable.newoption_kehugenjin, "客户跟进").setTarget(CustomerFollowFragment.class));
        optionRegistry.put("资料完善", new MenuOption(null, R.drawable.newoption_ziliaowanshan, "资料完善").setTarget(CustomerPerfectFragment.class));
        optionRegistry.put("客户预约", new MenuOption(null, R.drawable.newoption_kehuyuyue, "客户预约").setTarget(ReserveCustomerFragment.class));
        optionRegistry.put("同类盘客", new MenuOption(null, R.drawable.newoption_tongleipanke, "同类盘客").setTarget(SameClassCustomerFragment.class));
        optionRegistry.put("预约明细", new MenuOption(null, R.drawable.ic_option_yuyuemingxi, "预约明细").setTarget(ReserveListFragment.class));
        optionRegistry.put("跟进明细", new MenuOption(null, R.drawable.ic_option_genjinmingxi, "跟进明细").setTarget(FollowDetailFragment2.class));
        optionRegistry.put("转介明细", new MenuOption(null, R.drawable.ic_option_zhuanjiemingxi, "转介明细").setTarget(ReferralListFragment.class));
        optionRegistry.put("任务明细", new MenuOption(null, R.drawable.ic_option_renwumingxi, "任务明细").setTarget(ReferralListFragment2.class));
        optionRegistry.put("转介确认", new MenuOption(null, R.drawable.ic_option_zhuanjieshenhe, "转介确认").setTarget(ReferralConfirmFragment.class).setAuth(true, "ReferralAuditing"));
        optionRegistry.put("消息", new MenuOption(null, R.drawable.newoption_xiaoxi, "消息").setTarget(MessageAct.class).setAuth(true, "MyMessage"));
        optionRegistry.put("任务", new MenuOption(null, R.drawable.newoption_renwu, "任务").setTarget(TaskListFragment.class).setAuth(true, "MyTask"));
        optionRegistry.put("添加", new MenuOption(null, R.drawable.newoption_tianjia, "添加").setTarget(OptionSelectFragment.class));
        optionRegistry.put("报表", new MenuOption(null, R.drawable.ic_option_baobiao, "报表").setTarget(ReportList.class));
        optionRegistry.put("授权管理", new MenuOption(null, R.drawable.ic_option_auth, "授权管理").setTarget(MachineAuthFragment.class));
        optionRegistry.put("账号审核", new MenuOption(null, R.drawable.ic_option_zhanghaoshenhe, "账号审核").setTarget(AccountAuditListFragment.class));
        optionRegistry.put("成交客完善", new MenuOption(null, R.drawable.newoption_chengjiaokewanshan, "成交客完善").setTarget(ContractCompleteFragment.class).setAuth(true, "ContractCustComplete"));
        optionRegistry.put("成交审核", new MenuOption(null, R.drawable.ic_option_contract_audit, "成交审核").setTarget(ContractAuditFragment.class).setAuth(true, "ContractAuditing"));
        optionRegistry.put("转介维护", new MenuOption(null, R.drawable.ic_option_zhuanjieweihu, "转介维护").setTarget(ReferralListFragment3.class));
        optionRegistry.put("同类公客", new MenuOption(null, R.drawable.newoption_tongleigongke, "同类公客").setTarget(PublicCustomerFragment.class));
        optionRegistry.put("房贷计算器", new MenuOption(null, R.drawable.newoption_fangdaijisuanqi, "房贷计算器").setTarget(MortgageCalculatorFragment.class));
        optionRegistry.put("成交录入", new MenuOption(null, R.drawable.newoption_chengjiaoluru, "成交录入").setTarget(PinControlTableFragment.class));
        optionRegistry.put("销售记录", new MenuOption(null, R.drawable.newoption_xiaoshoujilu, "销售记录").setTarget(SalesRecordFragment.class).setAuth(true, "ContractBackRecord"));
        optionRegistry.put("变更记录", new MenuOption(null, R.drawable.newoption_biangengjilu, "变更记录").setTarget(AdjustRecordFragment.class).setAuth(true, "ContractAdjustBackRecord"));
        optionRegistry.put("变更审批", new MenuOption(null, R.drawable.ic_option_biangengshenpi, "变更审批").setTarget(AdjustAuditFragment.class).setAuth(true, "ContractAdjustAuditing"));
        optionRegistry.put("合同与放款完善", new MenuOption(null, R.drawable.newoption_hetongyufangkuan, "合同与放款完善").setTarget(ContractPaperFragment.class));
        optionRegistry.put("项目立项审核", new MenuOption(null, R.drawable.ic_option_xiangmushenhe, "项目立项审核").setTarget(EstateCheckFragment.class).setAuth(true, "EstateAudit"));
        optionRegistry.put("实收明细", new MenuOption(null, R.drawable.ic_option_shishoumingxi, "实收明细").setTarget(CommissionListFragment.class));
        optionRegistry.put("成交明细", new MenuOption(null, R.drawable.ic_option_chengjiaomingxi, "成交明细").setTarget(DealDetailFragment.class));
        optionRegistry.put("成交业绩确认", new MenuOption(null, R.drawable.ic_launcher, "成交业绩确认").setTarget(AchieveConfirmFragment.class));
        optionRegistry.put("个人业绩", new MenuOption(null, R.drawable.newoption_gerenyeji, "个人业绩").setTarget(MainHome_SecondFragment.class));
    }

    /**
     * The flag checks below share one pattern: "1".equals(value) is false when the config key is
     * missing, because equals on a constant handles a null argument. A flag therefore has to be
     * present and exactly "1" to count as on.
     */
    public static boolean isPublicCustomerPullEnabled() {
        return "1".equals(App.userConfig.get("pull_PublicCustomer"));
    }

    public static boolean isPublicCustomerAssignEnabled() {
        return "1".equals(App.userConfig.get("assign_PublicCustomer"));
    }

    public static boolean isVipPowerEnabled() {
        return "1".equals(App.permissions.get("IsVIPPower"));
    }

    public static boolean isReferralAuditEnabled() {
        return "1".equals(App.permissions.get("referral_Audit"));
    }

    public static boolean isCustomerSearchVisible() {
        return "1".equals(App.permissions.get("customer_Search"));
    }

    public static boolean isAreaSearchEnabled() {
        return "1".equals(App.userConfig.get("search_Area"));
    }

    public static boolean isCustomerAddEnabled() {
        return "1".equals(App.permissions.get("customer_Add"));
    }

    /**
     * True only for UserType "1", "2" or "4". Any other value, "3" included, and a missing key
     * give false.
     */
    public static boolean isSpecialUserType() {
        String str = App.userConfig.get("UserType");
        return "1".equals(str) || "2".equals(str) || "4".equals(str);
    }

    public static boolean isEstateAuditEnabled() {
        return "1".equals(App.userConfig.get("EstateAudit"));
    }

    /**
     * The check is negated, so browsing stays allowed when the key is missing or holds anything
     * but "1". Only the value "1" turns it off.
     */
    public static boolean canBrowsePublicCustomer() {
        return !"1".equals(App.userConfig.get("BrowsePublicCustomer"));
    }

    public static boolean isContractCustComplete() {
        return "1".equals(App.permissions.get("ContractCustComplete"));
    }

    /**
     * Unlike the "1"-only checks, this accepts any value that NumberUtils.parseIntOrZero maps to
     * something other than 0. For example, "2" passes here.
     */
    public static boolean hasContractAdjustListSearch() {
        return NumberUtils.parseIntOrZero(App.permissions.get("ContractAdjustList_Search")) != 0;
    }

    public static boolean hasContractListSearch() {
        return NumberUtils.parseIntOrZero(App.permissions.get("ContractList_Search")) != 0;
    }

    /**
     * Returns the raw permission text without conversion, for callers that need the exact value
     * and not just the yes/no answer from hasContractListSearch.
     */
    public static String getContractListSearch() {
        return App.permissions.get("ContractList_Search");
    }

    public static boolean isAgentShown() {
        return "1".equals(App.permissions.get("IsShowAgent"));
    }

    public static boolean isContractAuditEnabled() {
        return "1".equals(App.permissions.get("Contract_Audit"));
    }

    public static boolean isContractAntiAuditEnabled() {
        return "1".equals(App.permissions.get("Contract_AntiAudit"));
    }

    /**
     * Reads App.systemConfig, not the per-user maps, so the answer comes from system-level
     * configuration.
     */
    public static boolean isHaiXinFangRelationEnabled() {
        return "1".equals(App.systemConfig.getRawValue("IsMoRelationHaiXinFang"));
    }

    public static boolean isCustomerPhoneModifiable() {
        return "1".equals(App.permissions.get("IsModifyCustomerPhone"));
    }

    public static boolean isPrivateCustomerPullAllowed() {
        return "1".equals(App.permissions.get("PrivateCustPullInEstate"));
    }

    public static boolean isWorkflowAuthorized() {
        return "1".equals(App.userConfig.get("WorkFlowAuthority"));
    }

    /**
     * Returns the raw config value, which may be null when the key is absent. It is not reduced to
     * a boolean.
     */
    public static String getUrgentDeleteFlag() {
        return App.userConfig.get("UrgentDelete");
    }

    /**
     * Delegates the test to systemConfig.isChecked instead of comparing with "1". This flag
     * decides whether loadVisibleOptions puts the customer-center tile first.
     */
    public static boolean isCustomerCenterOpen() {
        return App.systemConfig.isChecked("IsOpenCustomerCenter");
    }

    /**
     * Reads the same customer_Search permission as isCustomerSearchVisible, so both methods always
     * return the same answer.
     */
    public static boolean isCustomerSearchEnabled() {
        return "1".equals(App.permissions.get("customer_Search"));
    }

    /**
     * Inverted default: upload is allowed unless the value is exactly "0", so a missing key allows
     * it.
     */
    public static boolean isHeadUploadAllowed() {
        return !"0".equals(App.userConfig.get("IsAllowUploadHead"));
    }

    public static boolean isPublicFollowEnabled() {
        return "1".equals(App.userConfig.get("pulice_Follow"));
    }

    public static boolean isEstateAddEnabled() {
        return "1".equals(App.permissions.get("EstateActivity_Add"));
    }

    public static boolean isNewMenu() {
        return "1".equals(App.userConfig.get("IsNewMenu"));
    }

    /**
     * A fixed one-item list holding only the message shortcut, with no permission checks.
     */
    public static List<ShortcutItem> getMessageOnlyMenu() {
        List<ShortcutItem> list = new ArrayList<ShortcutItem>();
        list.add(new ShortcutItem(R.drawable.cces_small_ic_xiaoxi, "消息", MessageAct.class));
        return list;
    }

    /**
     * Builds the shortcut strip in display order. The estate-audit shortcut, when present, always
     * comes first, and the message shortcut is always added last in both layouts.
     */
    public static List<ShortcutItem> getMainMenu() {
        List<ShortcutItem> list = new ArrayList<ShortcutItem>();

        // This is the only shortcut created highlighted.
        if (isEstateAuditEnabled())
            list.add(new ShortcutItem(R.drawable.bg_imgbtn_to_estate_audit, "项目审核", EstateCheckFragment.class).setHighlighted(true));

        // The IsNewMenu layout keeps just the optional workflow pair and messages. It skips the
        // attention, record and activity shortcuts that the other layout adds.
        if (isNewMenu()) {
            if (isWorkflowAuthorized()) {
                list.add(new ShortcutItem(R.drawable.ic_option_daibanshixiang, "待办事项", TodoWorklistFragment.class));
                list.add(new ShortcutItem(R.drawable.ic_option_jingbanshixiang, "经办事项", HandledWorklistFragment.class));
            }
            list.add(new ShortcutItem(R.drawable.cces_small_ic_xiaoxi, "消息", MessageAct.class));

        } else {
            // Both workflow shortcuts depend on the single WorkFlowAuthority flag, so they appear
            // or disappear together.
            if (isWorkflowAuthorized()) {
                list.add(new ShortcutItem(R.drawable.ic_option_daibanshixiang, "待办事项", TodoWorklistFragment.class));
                list.add(new ShortcutItem(R.drawable.ic_option_jingbanshixiang, "经办事项", HandledWorklistFragment.class));
            }
            // Exactly one attention shortcut is added, because this check and the one below test
            // opposite values of App.useAttentionList. The flag also decides its position:
            // AttentionListFragment goes before the customer record shortcuts, AttentionFragment
            // after them.
            if (App.useAttentionList)
                list.add(new ShortcutItem(R.drawable.cces_small_ic_wodeguanzhu, "我的关注", AttentionListFragment.class));
            // The follow, reserve, referral and task shortcuts all depend on the customer_Add
            // permission, the same one that gates several tiles in loadVisibleOptions.
            if (isCustomerAddEnabled()) {
                list.add(new ShortcutItem(R.drawable.cces_small_ic_genjinjilu, "跟进记录",
                        FollowRecordFragment.class));
                list.add(new ShortcutItem(R.drawable.cces_small_ic_yuyuejilu, "预约记录",
                        ReserveRecordFragment.class));
                list.add(new ShortcutItem(R.drawable.cces_small_ic_zhuanjiejilu, "转介记录",
                        ReferralRecordFragment.class));
                list.add(new ShortcutItem(R.drawable.cces_small_ic_renwu, "任务", TaskListFragment.class));
            }
            if (!App.useAttentionList)
                list.add(new ShortcutItem(R.drawable.cces_small_ic_wodeguanzhu, "我的关注", AttentionFragment.class));
            if (isEstateAddEnabled())
                list.add(new ShortcutItem(R.drawable.tab_dongtai_2, "我的动态", MyActivityList.class));
            list.add(new ShortcutItem(R.drawable.cces_small_ic_xiaoxi, "消息", MessageAct.class));
        }

        return list;
    }

    /**
     * Builds a page-1 filter for the given key and returns the Result of
     * App.sessionManager.getQueryInfoCount, passing the key again as the third argument. A null or
     * unmatched key makes no session call and returns a locally built Result("0", ""). The branch
     * keys match the nine authKeys set in the registry.
     */
    public static final Result queryOptionCount(String key) {
        Result result;
        if ("MyTask".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("AcceptEmpID", App.empID);
            // The IsFlow "0" filter here matches the IsFlow "0" search item that openOption passes
            // when it opens the task tile.
            qb.addEquals("IsFlow", "0");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "MyTask");

        } else if ("MyMessage".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("STATE", "1");
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("ReceiveEmpID", App.empID);
            // Counts only messages whose EffectDate is earlier than the current date-time to the
            // minute, so messages set to take effect later are left out.
            qb.addLessThan("EffectDate", DateUtils.currentDateTimeMinute());
            qb.addEquals("MesType", "2");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "MyMessage");

        } else if ("ReferralAuditing".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("AcceptEstateID", App.estateID);
            qb.addEquals("Status", "0");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ReferralAuditing");

        } else if ("ContractAuditing".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            // ContractAuditing and ContractAdjustAuditing send the same two filters. Only the key
            // passed to getQueryInfoCount tells them apart.
            qb.addEquals("FlagAudit", "0");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ContractAuditing");

        } else if ("ContractCustComplete".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("CompanyPath", App.companyPath);
            // Users without the ContractCustComplete permission get an extra OwnedEmpID filter,
            // which limits the count to their own records. Users with the permission count every
            // record for the estate and company path.
            if (!isContractCustComplete())
                qb.addEquals("OwnedEmpID", App.empID);
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ContractCustComplete");

        } else if ("ContractAdjustAuditing".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("FlagAudit", "0");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ContractAdjustAuditing");

        } else if ("EstateAudit".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("AuditEmpID", App.empID);
            qb.addEquals("AuditType", "0");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "EstateAudit");

        } else if ("ContractBackRecord".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("FlagReturn", "1");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ContractBackRecord");

        } else if ("ContractAdjustBackRecord".equals(key)) {
            Helpers.QueryBuilder qb = new Helpers.QueryBuilder();
            qb.setPageIndex(1);
            qb.addEquals("EstateID", App.estateID);
            qb.addEquals("FlagReturn", "1");
            // The FlagNewVer filter is the only difference from the ContractBackRecord query.
            qb.addEquals("FlagNewVer", "1");
            String jsonRequest = qb.toJson();
            result = App.sessionManager.getQueryInfoCount(jsonRequest, App.buildUserParams(), "ContractAdjustBackRecord");

        } else
            result = new Result("0", "");

        return result;
    }

    /**
     * Takes the stored service URL up to, but not including, the first '/' found at index 10 or
     * later, then appends the fixed contact page path and the stored city code as CompanyPath. For
     * example, a URL whose first such slash is at index 22 keeps its first 22 characters. It
     * returns "" when the URL preference is missing or empty, or when no slash is found.
     */
    public static String getContactUsUrl(Context context) {
        String webServiceUrl = PreferenceScope.System.getString(context, "CityWebservieUrl");
        String companyPath = PreferenceScope.System.getString(context, "CityCode");
        if (webServiceUrl != null && webServiceUrl.length() > 0) {
            // the host part ends at the first '/' after the scheme
            int i = webServiceUrl.indexOf('/', 10);
            // indexOf returns -1 when no slash follows, and that case falls through to the
            // empty-string return.
            if (i > 0) {
                String urlPrefix = webServiceUrl.substring(0, i);
                String contactUsUrl = urlPrefix + "/Chamber/frmContactUsMobile.aspx?CompanyPath=" + companyPath;
                return contactUsUrl;
            }
        }
        return "";
    }

    /**
     * Picks tiles in a fixed order from the permission predicates and records each pick three
     * times: in the returned list, in the comma-joined text, and in a new selectedOptions map.
     * Each title requested here exists in the registry, so the list gets no null entries. Registry
     * tiles never picked here, such as the workflow ones, cannot be shown through getSavedOptions.
     */
    public static final List<MenuOption> loadVisibleOptions() {
        // A fresh map on each call, so permissions revoked since the last call drop out of
        // selectedOptions.
        selectedOptions = new HashMap<String, MenuOption>();
        StringBuilder optionsText = new StringBuilder();
        List<MenuOption> list = new ArrayList<MenuOption>();

        // Append order sets the default tile order, and currentOptions keeps the same order.
        if (isCustomerCenterOpen()) {
            list.add(optionRegistry.get("客户中心"));
            optionsText.append(",").append("客户中心");
            selectedOptions.put("客户中心", optionRegistry.get("客户中心"));
        }
        if (isCustomerAddEnabled()) {
            list.add(optionRegistry.get("客户登记"));
            optionsText.append(",").append("客户登记");
            selectedOptions.put("客户登记", optionRegistry.get("客户登记"));

            list.add(optionRegistry.get("客户转介"));
            optionsText.append(",").append("客户转介");
            selectedOptions.put("客户转介", optionRegistry.get("客户转介"));
        }

        // Added for every user with no permission check. Counting the three picks from 480 to 499
        // too, six tiles always appear.
        list.add(optionRegistry.get("成交客完善"));
        optionsText.append(",").append("成交客完善");
        selectedOptions.put("成交客完善", optionRegistry.get("成交客完善"));

        list.add(optionRegistry.get("成交录入"));
        optionsText.append(",").append("成交录入");
        selectedOptions.put("成交录入", optionRegistry.get("成交录入"));

        // The ContractList_Search permission gates two tiles, this one and the contract-and-loan
        // tile below. The change-record tile between them uses the separate adjust permission.
        if (hasContractListSearch()) {
            list.add(optionRegistry.get("销售记录"));
            optionsText.append(",").append("销售记录");
            selectedOptions.put("销售记录", optionRegistry.get("销售记录"));
        }
        if (hasContractAdjustListSearch()) {
            list.add(optionRegistry.get("变更记录"));
            optionsText.append(",").append("变更记录");
            selectedOptions.put("变更记录", optionRegistry.get("变更记录"));
        }
        // Checked a second time instead of merged with the block above so this tile stays after
        // the change-record tile in the order.
        if (hasContractListSearch()) {
            list.add(optionRegistry.get("合同与放款完善"));
            optionsText.append(",").append("合同与放款完善");
            selectedOptions.put("合同与放款完善", optionRegistry.get("合同与放款完善"));
        }

        if (isCustomerAddEnabled()) {
            list.add(optionRegistry.get("客户预约"));
            optionsText.append(",").append("客户预约");
            selectedOptions.put("客户预约", optionRegistry.get("客户预约"));
        }
        if (isAreaSearchEnabled()) {
            list.add(optionRegistry.get("同类盘客"));
            optionsText.append(",").append("同类盘客");
            selectedOptions.put("同类盘客", optionRegistry.get("同类盘客"));
        }

        // From here on only the task tile is conditional, again on customer_Add.
        list.add(optionRegistry.get("同类公客"));
        optionsText.append(",").append("同类公客");
        selectedOptions.put("同类公客", optionRegistry.get("同类公客"));

        if (isCustomerAddEnabled()) {
            list.add(optionRegistry.get("任务"));
            optionsText.append(",").append("任务");
            selectedOptions.put("任务", optionRegistry.get("任务"));
        }
        list.add(optionRegistry.get("消息"));
        optionsText.append(",").append("消息");
        selectedOptions.put("消息", optionRegistry.get("消息"));

        list.add(optionRegistry.get("房贷计算器"));
        optionsText.append(",").append("房贷计算器");
        selectedOptions.put("房贷计算器", optionRegistry.get("房贷计算器"));

        list.add(optionRegistry.get("个人业绩"));
        optionsText.append(",").append("个人业绩");
        selectedOptions.put("个人业绩", optionRegistry.get("个人业绩"));
        // Each pick appends a leading comma, so substring(1) removes the first one. For example,
        // ",A,B" becomes "A,B".
        if (optionsText.length() == 0) {
            currentOptions = "";
        } else
            currentOptions = optionsText.substring(1);

        // The static field is replaced with the new list, and that same list object is returned.
        visibleOptions = list;
        return visibleOptions;
    }

    /**
     * Returns the argument unchanged, the same list object with no filtering or copying.
     */
    public static final List<MenuOption> passOptions(List<MenuOption> options) {
        return options;
    }

    /**
     * Navigates with fragment.to to the tile's target class. Only a tile whose authKey is "MyTask"
     * can get a data holder, and only when its order is above 0. Every other tile opens with null.
     */
    public static final void openOption(MobileBaseFragment fragment, MenuOption option) {
        if ("MyTask".equals(option.authKey)) {
            ObjectCache.DataHolder dh;
            // With the order of -1 set by the constructor this branch is skipped, so the task
            // screen opens without the preset search item.
            if (option.order > 0) {
                dh = new ObjectCache.DataHolder();
                DataNode dataNode = new DataNode();
                dataNode.putValue("IsFlow", "0");
                // Stores the search item under "MySearchItem" with IsFlow "0", the same filter
                // queryOptionCount uses to count tasks.
                dh.putBackup("MySearchItem", dataNode);
            } else
                dh = null;
            fragment.to(option.target, dh);
        } else
            fragment.to(option.target, null);
    }

    /**
     * True only when the stored CityCode is exactly "000". A missing code gives false.
     */
    public static boolean isDefaultCity(Context context) {
        String cityCode = PreferenceScope.System.getString(context, "CityCode");
        return "000".equals(cityCode);
    }

    /**
     * Returns the user's tiles in saved order, limited to the tiles the user's current permissions
     * allow.
     */
    public static final List<MenuOption> getSavedOptions(Context context) {
        // Must run first: it refreshes selectedOptions and currentOptions, and both are read just
        // below. Its side effect also replaces the static visibleOptions.
        loadVisibleOptions();
        // Without a saved "Options" preference, the default order that loadVisibleOptions just
        // built is used.
        String str = PreferenceScope.System.contains(context, "Options")
                ? PreferenceScope.System.getString(context, "Options")
                : currentOptions;
        // The split follows the comma-joined format written by loadVisibleOptions.
        String[] ary = str.split(",");
        List<MenuOption> list = new ArrayList<MenuOption>();

        // Saved titles are looked up in selectedOptions. Any title no longer selected is dropped,
        // and the rest keep their saved order. For example, a saved "A,B,C" where B was not picked
        // this time yields the tiles for A and C.
        for (String key : ary) {
            MenuOption option = selectedOptions.get(key);
            if (option != null)
                list.add(option);
        }
        return list;
    }

}
