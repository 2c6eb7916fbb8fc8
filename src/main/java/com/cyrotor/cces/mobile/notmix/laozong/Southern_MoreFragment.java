/*
 * Builds an account screen: a header with the employee name and avatar, a generated menu section,
 * and rows for profile, help, version check, password, cache clearing, Weixin binding and logout.
 * onClick sends each row to a screen, dialog or background SafeTask. Changing the avatar is a
 * chain: startToGetPhoto opens the gallery (2001) or the camera (2002), onActivityResult sends
 * either result to cropping under request 901, saveHeader uploads the crop, and loadHearder shows
 * the new image. Binding Weixin starts an auth request; onResume later reads
 * WXEntryActivity.authCode and calls bindingWeixin. Binding state is kept in App.loginInfo and in
 * PreferenceScope.System.
 */
package com.cyrotor.cces.mobile.notmix.laozong;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.pulldown.ButtonDraneRen;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.async.UpdateService;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.ChangePwdAct;
import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.account.ChangeMobileAct;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.cyrotor.other.attention.AppQrCodeFragment;
import com.cyrotor.other.attention.FeatureIntroFragment;
import com.cyrotor.other.attention.MyQrCodeFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.image.ImageCacheUtil;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task2.ImageLoadTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class Southern_MoreFragment extends MobileBaseFragment {

    private View btnMyInfo, btnExplain, btnUpdate, btnLogout, btnFunctionIntroduce, btnChangePwd, btnClear;
    private LinearLayout layoutMine;
    /**
     * Holds the most recent SafeTask; checkVersion and bindingWeixin each replace it with a new
     * task.
     */
    private SafeTask task;
    private View layoutHeader;
    private CircleImageView headerView;

    private View btnQRCode;

    private LinearLayout btnWeixin;

    /**
     * Asks the session manager for the newest app version in the background and reacts on the UI
     * thread. Only the first row of the result is used; an OK result with no rows shows nothing.
     */
    private void checkVersion() {
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... arg0) {
                return App.sessionManager.checkAppVersionNormal();
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isOk()) {
                    List<DataNode> versionList = result.getRows();
                    if (versionList != null && versionList.size() > 0) {
                        DataNode n = versionList.get(0);
                        // Only the exact string "1" counts as forced. A forced update gets a
                        // single-button dialog that starts the download and then calls exit(). Any
                        // other value gets a two-button dialog whose second button only closes it.
                        boolean forceUpdating = "1".equals(n.getRawValue("ForceUpdating"));
                        String updateContent = n.getRawValue("Updatecon");
                        if (forceUpdating) {
                            DialogUtils.showCustomAlert(context, "最新版本：" + n.getRawValue("Version"),
                                    updateContent, "更新", new DialogUtils.ClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int buttonId) {
                                            UpdateService.start2(context,
                                                    n.getRawValue("UpdateFilePath"));
                                            exit();
                                        }
                                    });
                        } else {
                            DialogUtils.showTwoButtonAlert(context, "最新版本：" + n.getRawValue("Version"),
                                    updateContent, "更新", new DialogUtils.ClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int buttonId) {
                                            UpdateService.start2(context,
                                                    n.getRawValue("UpdateFilePath"));
                                        }
                                    }, "下次再说", null);
                        }
                    }
                } else {
                    // Failure code "2" is shown as a titled alert; every other failure code is
                    // shown as a toast.
                    if ("2".equals(result.getCode())) {
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                    } else {
                        DialogUtils.showToast(context, result.getMessage());
                    }
                }
            }
        };
        task.setProgressDialog("正在检测更新...");
        // doInBackground ignores its argument, so the empty XmlBuilder only meets the execute
        // signature.
        task.execute(new XmlBuilder());
    }

    /**
     * Binds the fixed rows to this fragment's onClick, shows the app version and build on the
     * update row, and adds the generated menu section to layout_mine. The header shows
     * App.empName, while the profile row shows empName from loginInfo.
     */
    private void initViews() {
        setTitle("更多");
        setTitlebarVisible(false);
        btnMyInfo = findViewById(R.id.layout_1);
        btnExplain = findViewById(R.id.layout_2);
        btnUpdate = findViewById(R.id.layout_update);
        btnLogout = findViewById(R.id.layout_logout);
        layoutMine = (LinearLayout) findViewById(R.id.layout_mine);
        btnFunctionIntroduce = findViewById(R.id.layout_3);
        btnChangePwd = findViewById(R.id.layout_change_pwd);
        btnClear = findViewById(R.id.layout_clear);
        btnMyInfo.setOnClickListener(this);
        btnExplain.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnChangePwd.setOnClickListener(this);
        btnFunctionIntroduce.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        ((TextView) btnMyInfo.findViewById(R.id.inner_text)).setText(App.loginInfo
                .getRawValue("empName"));
        btnMyInfo.findViewById(R.id.inner_arrow).setVisibility(View.VISIBLE);
        ((TextView) btnUpdate.findViewById(R.id.inner_text))
                .setText(App.getAppVersion(context) + "(" + App.getAppBuild(context) + ")");
        List<MenuOptions.ShortcutItem> subMenuItems;
        {
            subMenuItems = MenuOptions.getMessageOnlyMenu();
            int color_line_color = getResources().getColor(R.color.line_color);
            int color_line_color_2 = getResources().getColor(R.color.line_color_2);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, ViewUtils.dimenSize(R.dimen.round_1));

            LinearLayout sectionView = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.nh_main_mine_group, null);
            LinearLayout parentView = (LinearLayout) sectionView.findViewById(R.id.inner_layout);
            ((TextView) sectionView.findViewById(R.id.inner_title)).setText("我的");
            sectionView.findViewById(R.id.inner_header).setVisibility(View.GONE);
            parentView.findViewById(R.id.inner_arrow).setVisibility(View.GONE);
            LinearLayout layout2 = (LinearLayout) sectionView.findViewById(R.id.inner_layout_2);
            int size = subMenuItems.size();
            // Each item is followed by a divider. The last divider uses line_color and the others
            // use line_color_2. For example, with three items, the lines after items 0 and 1 use
            // line_color_2 and the line after item 2 uses line_color.
            for (int i = 0; i < size; i++) {
                MenuOptions.ShortcutItem ssi = subMenuItems.get(i);
                View itemView = getLayoutInflater().inflate(R.layout.nh_main_mine_child, null);
                ((TextView) itemView.findViewById(R.id.inner_title)).setText(ssi.title);
                ((ImageView) itemView.findViewById(R.id.inner_img)).setImageResource(ssi.iconRes);
                // The tag carries the ShortcutItem, which childOnClickListener reads back to
                // decide what the click does.
                itemView.setTag(ssi);
                itemView.setOnClickListener(childOnClickListener);
                layout2.addView(itemView);
                if (i == size - 1) {
                    View line = new View(context);
                    line.setBackgroundColor(color_line_color);
                    layout2.addView(line, lineParams);
                } else {
                    View line = new View(context);
                    line.setBackgroundColor(color_line_color_2);
                    layout2.addView(line, lineParams);
                }
            }

            btnQRCode = findViewById(R.id.layout_qrcode);
            btnWeixin = (LinearLayout) findViewById(R.id.layout_weixin);
            btnQRCode.setOnClickListener(this);
            btnWeixin.setOnClickListener(this);

            btnQRCode.setVisibility(View.GONE);
            // Must run after btnWeixin is assigned, because it reads that layout's children.
            setLayoutWeixinBindingStatus();

            layoutMine.addView(sectionView);
        }
        layoutHeader = findViewById(R.id.layout_header);
        headerView = (CircleImageView) layoutHeader.findViewById(R.id.inner_header);
        // The border starts at zero; loadHearder sets a 2 dp border only once a bitmap has loaded.
        headerView.setBorderWidth(0);
        ((TextView) layoutHeader.findViewById(R.id.inner_text)).setText(App.empName);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar does nothing unless MenuOptions allows head uploads.
                if (MenuOptions.isHeadUploadAllowed()) {
                    startToGetPhoto(getMainBaseAct());
                }
            }
        });
    }

    /**
     * Initialised with the fragment object, so it is already set when initViews adds it to the
     * menu items. Only the item titled "消息" opens the conversation list; any other item just shows
     * a toast.
     */
    private View.OnClickListener childOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuOptions.ShortcutItem ssi = (MenuOptions.ShortcutItem) v.getTag();
            if ("消息".equals(ssi.title)) {
                ActivityStarter.start(context, RongIMConversationListAct.class);
            } else {
                DialogUtils.showToast(context, "功能正在完善中...");
            }
        }
    };

    private boolean isBindingWeixin() {
        // The account counts as bound whenever loginInfo holds a non-empty WeiXinUnionid. Both the
        // row label and the onClick branch depend on this.
        return !App.loginInfo.isEmpty("WeiXinUnionid");
    }

    /**
     * Binding sends the auth code, empID and companyPath. Unbinding sends the stored WeiXinUnionid
     * and empID. After success the row labels are refreshed; on failure the Result shows its own
     * message.
     */
    private void bindingWeixin(final boolean binding, String weixinCode) {
        String progressDialogMessage;
        final DataNode strJson = new DataNode();
        if (binding) {
            progressDialogMessage = "正在绑定微信中...";
            strJson.putValue("WeiXinCode", weixinCode);
            strJson.putValue("empID", App.empID);
            strJson.putValue("companyPath", App.companyPath);
        } else {
            progressDialogMessage = "正在解除微信绑定...";
            strJson.putValue("WeiXinUnionid", App.loginInfo.getRawValue("WeiXinUnionid"));
            strJson.putValue("empID", App.empID);
        }
        task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... arg0) {
                return binding ? App.sessionManager.setAccountBindingWeiXin(
                        strJson.toJsonString(), App.buildUserParams()) : App.sessionManager
                        .setRelieveAccountBindingWeiXin(strJson.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    if (binding) {
                        // The new union id and nickname are kept in loginInfo for this session and
                        // stored as WXData and WeiXinNickname in system preferences.
                        App.loginInfo.putValue("WeiXinUnionid", result.getObj().getRawValue(
                                "WeiXinUnionid"));
                        App.loginInfo.putValue("WeiXinNickname", result.getObj().getRawValue(
                                "WeiXinNickname"));
                        PreferenceScope.System.putString(context, "WXData", App.loginInfo
                                .getRawValue("WeiXinUnionid"));
                        PreferenceScope.System.putString(context, "WeiXinNickname", App.loginInfo
                                .getRawValue("WeiXinNickname"));
                        DialogUtils.showToast(context, result.getMessage());

                    } else {
                        // The union id is read before it is cleared from loginInfo. The stored
                        // preferences are wiped only if WXData still matches that id, so a value
                        // saved for a different id is kept.
                        String wxUnionid = App.loginInfo.getRawValue("WeiXinUnionid");
                        String wxData = PreferenceScope.System.getString(context, "WXData");
                        App.loginInfo.putValue("WeiXinUnionid", (String) null);
                        if (wxData.equals(wxUnionid)) {
                            PreferenceScope.System.putString(context, "WXData", "");
                            PreferenceScope.System.putString(context, "WeiXinNickname", "");
                        }
                        DialogUtils.showToast(context, result.getMessage());
                    }
                    setLayoutWeixinBindingStatus();
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog(progressDialogMessage);
        task.execute();
    }

    private void setLayoutWeixinBindingStatus() {
        // Depends on the child order in layout_weixin: child 1 is the status text and child 2 is
        // the nickname.
        TextView tvState = (TextView) btnWeixin.getChildAt(1);
        TextView tvName = (TextView) btnWeixin.getChildAt(2);
        if (isBindingWeixin()) {
            tvState.setText("解除微信绑定");
            tvName.setText(App.loginInfo.getRawValue("WeiXinNickname"));
        } else {
            tvState.setText("绑定微信");
            tvName.setText("");
        }
    }

    /**
     * Requests a 128x128 version of HeadPicUrl, cached under a key taken from that sized URI.
     */
    private void loadHearder() {
        String uri = App.appendImageSize(App.loginInfo.getValueOrEmpty("HeadPicUrl"), 128, 128, true);
        String key = ImageCacheUtil.getCacheKey(uri);
        ImageLoadTask task = new ImageLoadTask(context);
        task.setListener(new ImageLoadTask.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bm) {
                if (bm != null) {
                    headerView.setBorderWidth(ScreenUtil.dpToPx(2));
                    headerView.setImageBitmap(bm);
                }
            }
        });
        // If the header view has been measured, decoding is limited to its size and a network
        // fetch is allowed. Before layout, with width 0, only a local copy is used.
        if (headerView.getWidth() > 0) {
            task.setMaxWidth(headerView.getWidth());
            task.setMaxHeight(headerView.getHeight());
            task.setLocalOnly(false);
        } else {
            task.setLocalOnly(true);
        }
        task.execute(uri, key);
    }

    /**
     * Uploads the cropped image file under a random UUID key to the login-supplied UploadImageUrl,
     * with the employee ID as JSON.
     */
    private void saveHeader() {
        SafeTask saveTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... arg0) {
                WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
                HashMap<String, File> files = new HashMap<String, File>();
                files.put(App.newUuid(), ImageFileUtil.getCropFile());
                String url = App.loginInfo.getValueOrEmpty("UploadImageUrl");
                DataNode node = new DataNode();
                node.putValue("empID", App.empID);
                String json = node.toJsonString();
                return App.sessionManager
                        .saveContractInfo(url, json, App.buildUserParams(), "", files, options);
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // The returned Pic URL is stored in loginInfo and in preferences and pushed to
                    // RongIMHelper before the header reloads, so all three hold the same address.
                    App.loginInfo.putValue("HeadPicUrl", result.getObj().getValueOrEmpty("Pic"));
                    PreferenceScope.System.putString(context, "HeadPicUrl", App.loginInfo
                            .getValueOrEmpty("HeadPicUrl"));
                    RongIMHelper.saveUserInfoNoHead(App.empID, App.empName,
                            App.loginInfo.getValueOrEmpty("HeadPicUrl"));
                    loadHearder();
                } else {
                    result.show(context);
                }
            }
        };
        saveTask.setProgressDialog("正在上传中...");
        saveTask.execute();
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        if (ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_1:
                to(ChangeMobileAct.class, null);
                break;
            case R.id.layout_2:
                // In this screen the layout_2 row opens AppQrCodeFragment.
                to(AppQrCodeFragment.class, null);
                break;
            case R.id.layout_3:
                to(FeatureIntroFragment.class, null);
                break;
            case R.id.layout_change_pwd:
                to(ChangePwdAct.class, null);
                break;
            case R.id.layout_qrcode:
                to(MyQrCodeFragment.class, null);
                break;
            case R.id.layout_weixin:
                // When already bound, a confirmation leads to unbinding. Otherwise an auth request
                // starts, and its code comes back through WXEntryActivity.authCode, which onResume
                // reads.
                if (isBindingWeixin()) {
                    DialogUtils.showConfirm(context, "是否解除微信绑定？", new DialogUtils.ClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            bindingWeixin(false, null);
                        }
                    }, null);
                } else {
                    ShareUtils.requestWeixinAuth(context);
                }
                break;
            case R.id.layout_clear:
                DialogUtils.showConfirm(context, "是否清除缓存", new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        App.localCache.clearAll();
                        DialogUtils.showToast(context, "已经清除缓存了！");
                    }
                }, null);
                break;
            case R.id.layout_update:
                checkVersion();
                break;
            case R.id.layout_logout:
                DialogUtils.showConfirmWithTitle(context, "提示", "是否退出？", new DialogUtils.ClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // The login screen is started before exit() closes this one.
                        toAct(LoginAct.class, null);
                        exit();
                    }
                }, null);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_more_2, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A waiting auth code is used once: it is passed to bindingWeixin and then set to null, so
        // a later resume does not bind again.
        if (!CommonUtils.isEmptyString(WXEntryActivity.authCode)) {
            bindingWeixin(true, WXEntryActivity.authCode);
            WXEntryActivity.authCode = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK (-1) is handled; other results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            int cropSizeDp = 128;
            // Both crop dimensions are the same 128 dp converted to pixels, so the crop is square.
            int px = ScreenUtil.dpToPx(cropSizeDp);
            switch (requestCode) {
                // 901 comes back from the crop step, whose output file saveHeader uploads.
                case 901:
                    saveHeader();
                    break;
                case 2001:
                    // 2001 is the gallery pick, so the picked image's Uri comes from the intent.
                    ActivityStarter.cropImage(getMainBaseAct(), data.getData(), px, px, 901, ImageFileUtil.getCropFile());
                    break;
                case 2002:
                    // 2002 is the camera. The photo is read from the camera file passed to
                    // takePhoto, not from the intent.
                    ActivityStarter.cropImage(getMainBaseAct(), Uri.fromFile(ImageFileUtil.getCameraFile()), px, px, 901, ImageFileUtil.getCropFile());
                    break;

                default:
                    break;
            }
        }
        // The super call runs for every request code and result code, after any handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu positions map to request codes that onActivityResult expects: 0 picks from the
     * gallery with 2001, and 1 takes a photo into the camera file with 2002.
     */
    public void startToGetPhoto(final BaseMainActivity act) {
        MenuOption[] menuOptions = new MenuOption[]{new MenuOption(0, "选择照片"),
                new MenuOption(1, "拍　照")};
        ButtonDraneRen selectMenu = new ButtonDraneRen(act, act.getContentLayout(), "请选择操作",
                menuOptions);
        selectMenu.setListener(new MenuOption.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) {
                    // 选择照片
                    ActivityStarter.pickImage(act, 2001);
                } else if (position == 1) {
                    // 拍照
                    ActivityStarter.takePhoto(act, 2002, ImageFileUtil.getCameraFile());
                }
            }
        });
        selectMenu.show();
    }

}
