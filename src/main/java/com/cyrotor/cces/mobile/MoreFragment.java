/*
 * Builds the settings screen: initViews wires each row to this fragment's onClick, which opens
 * other screens, shows confirm dialogs, runs an update check or starts WeChat binding or
 * unbinding. Network calls run inside SafeTask subclasses whose onPostExecute writes to
 * App.loginInfo, to the System preference scope and to the views. A version found by the silent
 * check is saved under "_NewVersion" and shown by refreshVersionText. The avatar flow goes
 * showPhotoPicker, then onActivityResult (2001 or 2002 leads to a crop with code 901, and 901
 * leads to uploadHeadPic), then loadHeadPic.
 */
package com.cyrotor.cces.mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.cyrotor.cces.mobile.account.ChangeMobileAct;
import com.cyrotor.cces.mobile.account.FeedbackAct;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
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

public class MoreFragment extends MobileBaseFragment {
    private View profileLayout, logoutLayout, updateLayout, detailLayout, changePwdLayout, helpLayout, clearCacheLayout, qrcodeLayout;
    private LinearLayout weixinLayout;
    /**
     * Holds the task last started by checkUpdate or bindWeixin and is replaced on every call;
     * uploadHeadPic keeps its task in a local variable instead.
     */
    private SafeTask currentTask;

    private View headerLayout;
    private CircleImageView headerImage;

    /**
     * Uses findViewById, so it needs the inflated layout; onActivityCreated calls it only when
     * ifCreateView() is true.
     */
    private void initViews() {
        setTitle("更多");
        setTitlebarVisible(false);

        profileLayout = findViewById(R.id.layout_1);
        detailLayout = findViewById(R.id.layout_2);
        updateLayout = findViewById(R.id.layout_update);
        logoutLayout = findViewById(R.id.layout_logout);
        changePwdLayout = findViewById(R.id.layout_change_pwd);
        helpLayout = findViewById(R.id.layout_3);
        clearCacheLayout = findViewById(R.id.layout_clear);

        profileLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        changePwdLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);

        findViewById(R.id.layout_feedback).setOnClickListener(this);
        findViewById(R.id.layout_contact_us).setOnClickListener(this);

        qrcodeLayout = findViewById(R.id.layout_qrcode);
        weixinLayout = (LinearLayout) findViewById(R.id.layout_weixin);
        qrcodeLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        // Must come after weixinLayout is assigned, because refreshWeixinState reads that layout's
        // first two children.
        refreshWeixinState();

        if (MenuOptions.isHaiXinFangRelationEnabled())
            qrcodeLayout.setVisibility(View.VISIBLE);
        else
            qrcodeLayout.setVisibility(View.GONE);

        headerLayout = findViewById(R.id.layout_header);
        headerImage = headerLayout.findViewById(R.id.inner_header);
        // The avatar starts with no border; loadHeadPic sets a 2dp border only once a bitmap has
        // actually loaded.
        headerImage.setBorderWidth(0);
        ((TextView) headerLayout.findViewById(R.id.inner_text)).setText(App.empName);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When head upload is not allowed the tap is ignored and no picker opens.
                if (MenuOptions.isHeadUploadAllowed())
                    showPhotoPicker(getMainBaseAct());
            }
        });

        ((TextView) profileLayout.findViewById(R.id.inner_text)).setText(App.loginInfo.getRawValue("empName"));
        profileLayout.findViewById(R.id.inner_arrow).setVisibility(View.VISIBLE);

        // Placed after updateLayout is assigned, because refreshVersionText writes into that row.
        refreshVersionText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        return inflater.inflate(R.layout.main_more, null);
    }

    @Override
    public void onActivityCreated(int type, Bundle bundle) {
        super.onActivityCreated(type, bundle);
        // The views are set up only on a fresh view, but the silent update check runs on every
        // call; checkUpdate returns early if a new version is already recorded.
        if (ifCreateView()) {
            initViews();
        }
        checkUpdate(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_1:
                to(ChangeMobileAct.class, null);
                break;
            case R.id.layout_2:
                to(AppQrCodeFragment.class, null);
                break;
            case R.id.layout_3:
                to(FeatureIntroFragment.class, null);
                break;
            case R.id.layout_contact_us:
                // The page address comes from the login data, so the web page gets whatever
                // "ContactUsMobileUrl" holds, possibly empty.
                toFragment(MyWebFragment.class, MyWebAct.buildParams("联系我们", App.loginInfo.getRawValue("ContactUsMobileUrl"), null));
                break;
            case R.id.layout_update:
                checkUpdate(false);
                break;
            case R.id.layout_clear:
                DialogUtils.showConfirm(context, "是否清除缓存", new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.localCache.clearAll();

                        DialogUtils.showToast(context, "已经清除缓存了！");
                    }
                }, null);
                break;
            case R.id.layout_logout:
                DialogUtils.showConfirmWithTitle(context, "提示", "是否退出？", new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The login screen is started before exit() so that a screen is still open
                        // after this one closes.
                        toAct(LoginAct.class, null);
                        exit();
                    }
                }, null);
                break;
            case R.id.layout_change_pwd:
                to(ChangePwdAct.class, null);
                break;
            case R.id.layout_feedback:
                to(FeedbackAct.class, null);
                break;
            case R.id.layout_qrcode:
                to(MyQrCodeFragment.class, null);
                break;
            case R.id.layout_weixin:
                // Toggles binding: when bound, a confirm leads to unbinding; when not bound,
                // WeChat auth is requested, and the returned code reaches bindWeixin through
                // WXEntryActivity.authCode in onResume.
                if (isWeixinBound()) {
                    DialogUtils.showConfirm(context, "是否解除微信绑定？", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bindWeixin(false, null);
                        }
                    }, null);
                } else {
                    ShareUtils.requestWeixinAuth(context);
                }
                break;
        }
    }

    /**
     * silent=true stores any newer version and refreshes the label, and ignores failures and empty
     * results; silent=false shows a progress dialog and then an update dialog, an alert or a
     * toast.
     */
    private void checkUpdate(final boolean silent) {
        // 静默检测时若已记录新版本，则无需再检测
        if (silent && !CommonUtils.isEmptyString(PreferenceScope.System.getString(context, "_NewVersion")))
            return;

        currentTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... builders) {
                return App.sessionManager.checkAppVersionNormal();
            }

            @Override
            public void onPostExecute(Result result) {
                // In the silent branch only the first returned row is used, and only its "Version"
                // is kept for refreshVersionText.
                if (silent) {
                    if (result.isOk()) {
                        List<DataNode> list = result.getRows();
                        if (list != null && list.size() > 0) {
                            final DataNode node = list.get(0);
                            PreferenceScope.System.putString(context, "_NewVersion", node.getRawValue("Version"));
                            refreshVersionText();
                        }
                    }
                } else {
                    if (result.isOk()) {
                        List<DataNode> list = result.getRows();
                        if (list != null && list.size() > 0) {
                            final DataNode node = list.get(0);
                            // Only the exact string "1" makes the update compulsory; a missing or
                            // other value gives the optional dialog.
                            final boolean compulsory = "1".equals(node.getRawValue("ForceUpdating"));
                            String message = node.getRawValue("Updatecon");
                            // The compulsory dialog's one button starts the download from
                            // "UpdateFilePath" and then calls exit(), so the user cannot continue
                            // in the old build from this dialog.
                            if (compulsory) {
                                // 强制更新
                                DialogUtils.showCustomAlert(context, "最新版本：" + node.getRawValue("Version"), message, "更新", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdateService.start2(context, node.getRawValue("UpdateFilePath"));
                                        exit();
                                    }
                                });
                            } else {
                                // The second button, "下次再说", has no listener, so it only closes
                                // the dialog without downloading.
                                DialogUtils.showTwoButtonAlert(context, "最新版本：" + node.getRawValue("Version"), message, "更新", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UpdateService.start2(context, node.getRawValue("UpdateFilePath"));
                                    }
                                }, "下次再说", null);
                            }
                        }
                    } else if ("2".equals(result.getCode())) {
                        // A failure with code "2" is shown as a titled alert; every other failure
                        // is shown as a toast.
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                    } else {
                        DialogUtils.showToast(context, result.getMessage());
                    }
                }
            }
        };
        // The progress dialog is set only for a check the user asked for, so the automatic check
        // on start stays invisible.
        if (!silent)
            currentTask.setProgressDialog("正在检测更新...");
        // One empty XmlBuilder is passed; doInBackground ignores its arguments and calls the
        // session manager directly.
        currentTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public void onResume() {
        super.onResume();
        // WXEntryActivity leaves the auth code in a static field after WeChat returns; it is
        // cleared once used so the bind is not sent again on the next resume.
        if (!CommonUtils.isEmptyString(WXEntryActivity.authCode)) {
            bindWeixin(true, WXEntryActivity.authCode);
            WXEntryActivity.authCode = null;
        }
        // Reloads on every resume, so a new avatar or the first layout pass, when the view finally
        // has a width, can update the image.
        loadHeadPic();
    }

    /**
     * Binding sends the WeChat code, empID and companyPath; unbinding sends the stored union id
     * and empID. The progress text chosen here is given to the task below.
     */
    private void bindWeixin(final boolean isBind, String code) {
        final DataNode params = new DataNode();
        String message;
        if (isBind) { // 绑定微信
            message = "正在绑定微信中...";
            params.putValue("WeiXinCode", code);
            params.putValue("empID", App.empID);
            params.putValue("companyPath", App.companyPath);
        } else { // 解除微信绑定
            message = "正在解除微信绑定...";
            params.putValue("WeiXinUnionid", App.loginInfo.getRawValue("WeiXinUnionid"));
            params.putValue("empID", App.empID);
        }
        currentTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... builders) {
                return isBind ?
                        App.sessionManager.setAccountBindingWeiXin(params.toJsonString(), App.buildUserParams()) :
                        App.sessionManager.setRelieveAccountBindingWeiXin(params.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    if (isBind) {
                        // On a successful bind the union id and nickname go into loginInfo and are
                        // also saved in preferences under "WXData" and "WeiXinNickname".
                        App.loginInfo.putValue("WeiXinUnionid", result.getObj().getRawValue("WeiXinUnionid"));
                        App.loginInfo.putValue("WeiXinNickname", result.getObj().getRawValue("WeiXinNickname"));
                        PreferenceScope.System.putString(context, "WXData", App.loginInfo.getRawValue("WeiXinUnionid"));
                        PreferenceScope.System.putString(context, "WeiXinNickname", App.loginInfo.getRawValue("WeiXinNickname"));
                        DialogUtils.showToast(context, result.getMessage());
                    } else {
                        // Unbinding always clears the in-memory union id, but the saved
                        // preferences are emptied only if "WXData" matches the union id that was
                        // just unbound.
                        String unionId = App.loginInfo.getRawValue("WeiXinUnionid"),
                                savedUnionId = PreferenceScope.System.getString(context, "WXData");
                        App.loginInfo.putValue("WeiXinUnionid", (String) null);
                        if (savedUnionId.equals(unionId)) {
                            PreferenceScope.System.putString(context, "WXData", "");
                            PreferenceScope.System.putString(context, "WeiXinNickname", "");
                        }
                        DialogUtils.showToast(context, result.getMessage());
                    }
                    // Runs after loginInfo is updated, so isWeixinBound sees the new state and the
                    // button text switches.
                    refreshWeixinState();
                } else {
                    // On failure loginInfo and the button are left unchanged and the result
                    // reports its own error.
                    result.show(context);
                }
            }
        };
        currentTask.setProgressDialog(message);
        currentTask.execute();
    }

    /**
     * With no stored version it shows the installed version, for example "当前版本" + version + "(" +
     * build + ")", with the arrow visible. With a stored version such as "2.0" it shows "有新版本2.0",
     * shows the new badge and hides the arrow.
     */
    private void refreshVersionText() {
        String version = PreferenceScope.System.getString(context, "_NewVersion");
        if (CommonUtils.isEmptyString(version)) {
            updateLayout.findViewById(R.id.inner_img_new).setVisibility(View.INVISIBLE);
            updateLayout.findViewById(R.id.inner_arrow).setVisibility(View.VISIBLE);
            ((TextView) updateLayout.findViewById(R.id.inner_text)).setText("当前版本" + App.getAppVersion(context) + "(" + App.getAppBuild(context) + ")");
        } else {
            updateLayout.findViewById(R.id.inner_img_new).setVisibility(View.VISIBLE);
            updateLayout.findViewById(R.id.inner_arrow).setVisibility(View.INVISIBLE);
            ((TextView) updateLayout.findViewById(R.id.inner_text)).setText("有新版本" + version);
        }
    }

    private void refreshWeixinState() {
        // Assumes child 0 of the WeChat row is the button text and child 1 the nickname, and that
        // both are TextViews, or the casts fail.
        TextView btn = (TextView) weixinLayout.getChildAt(0), nick = (TextView) weixinLayout.getChildAt(1);
        if (isWeixinBound()) {
            btn.setText("解除微信绑定");
            nick.setText(App.loginInfo.getRawValue("WeiXinNickname"));
        } else {
            btn.setText("绑定微信");
            nick.setText("");
        }
    }

    /**
     * Bound means loginInfo has a non-empty "WeiXinUnionid", so clearing that value in bindWeixin
     * is what marks the account as unbound.
     */
    private boolean isWeixinBound() {
        return !App.loginInfo.isEmpty("WeiXinUnionid");
    }

    private void uploadHeadPic() {
        SafeTask task = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... xmlBuilders) {
                WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
                HashMap<String, File> files = new HashMap<String, File>();
                // The cropped image from onActivityResult is uploaded under a fresh UUID as its
                // form key, to the "UploadImageUrl" address.
                files.put(App.newUuid(), ImageFileUtil.getCropFile());

                String url = App.loginInfo.getValueOrEmpty("UploadImageUrl");
                DataNode params = new DataNode();
                params.putValue("empID", App.empID);
                return App.sessionManager.saveContractInfo(url, params.toJsonString(), App.buildUserParams(), "", files, options);
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    // The returned "Pic" becomes the new head URL; it is saved in preferences,
                    // pushed to the RongIM user info and then loaded into the header.
                    App.loginInfo.putValue("HeadPicUrl", result.getObj().getValueOrEmpty("Pic"));
                    PreferenceScope.System.putString(context, "HeadPicUrl", App.loginInfo.getValueOrEmpty("HeadPicUrl"));
                    RongIMHelper.saveUserInfoNoHead(App.empID, App.empName, App.loginInfo.getValueOrEmpty("HeadPicUrl"));
                    loadHeadPic();
                } else {
                    result.show(context);
                }
            }
        };
        task.setProgressDialog("正在上传中...");
        task.execute();
    }

    private void loadHeadPic() {
        // Asks for a 128×128 variant of the head URL and uses that sized URL's cache key as the
        // local file, so each size is cached separately.
        String url = App.appendImageSize(App.loginInfo.getValueOrEmpty("HeadPicUrl"), 128, 128, true);
        String file = ImageCacheUtil.getCacheKey(url);

        ImageLoadTask task = new ImageLoadTask(context);
        task.setListener(new ImageLoadTask.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap) {
                // A null bitmap leaves the current image and the zero border as they are.
                if (null != bitmap) {
                    headerImage.setBorderWidth(ScreenUtil.dpToPx(2));
                    headerImage.setImageBitmap(bitmap);
                }
            }
        });

        // Before layout the view width is 0, so only the local cache is tried; after layout a
        // network fetch is allowed, capped at the view's size.
        if (headerImage.getWidth() > 0) {
            task.setMaxWidth(headerImage.getWidth());
            task.setMaxHeight(headerImage.getHeight());
            task.setLocalOnly(false);
        } else {
            task.setLocalOnly(true);
        }

        task.execute(url, file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. 2001 (gallery) and 2002 (camera file) both start a
        // square crop of 128dp and request 901, and 901 means the crop file is ready to upload.
        if (resultCode == Activity.RESULT_OK) {
            int px128 = ScreenUtil.dpToPx(128);
            switch (requestCode) {
                case 2001:
                    ActivityStarter.cropImage(getMainBaseAct(), data.getData(), px128, px128, 901, ImageFileUtil.getCropFile());
                    break;
                case 2002:
                    ActivityStarter.cropImage(getMainBaseAct(), Uri.fromFile(ImageFileUtil.getCameraFile()), px128, px128, 901, ImageFileUtil.getCropFile());
                    break;
                case 901:
                    uploadHeadPic();
                    break;
            }
        }
        // Every result, handled or not, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showPhotoPicker(final BaseMainActivity activity) {
        MenuOption[] options = new MenuOption[]{
                new MenuOption(0, "选择照片"),
                new MenuOption(1, "拍　照")
        };
        ButtonDraneRen menu = new ButtonDraneRen(activity, activity.getContentLayout(), "请选择操作", options);
        menu.setListener(new MenuOption.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position 0 picks from the gallery with request 2001; position 1 takes a photo
                // into the camera file with request 2002. onActivityResult above handles these
                // codes.
                if (position == 0)
                    ActivityStarter.pickImage(activity, 2001);
                else if (position == 1)
                    ActivityStarter.takePhoto(activity, 2002, ImageFileUtil.getCameraFile());
            }
        });
        menu.show();
    }
}
