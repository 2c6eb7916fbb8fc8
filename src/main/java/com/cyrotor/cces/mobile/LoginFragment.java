/*
 * Runs the login screen. It restores the saved username, password and city from preferences and
 * validates what the user types. It then runs password or Weixin login as a background SafeTask,
 * and a successful result goes through handleLoginResult, which loads the login info, opens a main
 * activity and exits. A city must be picked first through a pull-up search menu; the pick writes
 * the city, its endpoints and the registration flag into system preferences, which the rest of the
 * screen reads back. Other screens can hand over a username or a finished login result through
 * static pending fields, which onResume uses once. Each resume also checks for an app update and
 * consumes any Weixin auth code left in WXEntryActivity.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.BaseDraneRen;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.async.UpdateService;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.common.MortgageCalculatorAct;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.crypto.DesCipher;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.task2.ImageLoadTask;
import com.alvafen.image.ImageCacheUtil;
import com.alvafen.views.CircleImageView;

import java.util.List;

public class LoginFragment extends BaseFragment {
    /**
     * Set by setPendingLogin or setPendingLoginResult and cleared at the start of the next
     * onResume, so each hand-off is applied only once.
     */
    private static boolean hasPendingLogin;
    /**
     * Static handle to the most recently created fragment, assigned in onActivityCreated.
     */
    public static LoginFragment instance;
    private static String pendingUsername;
    /**
     * When non-null at resume, this is treated as an already finished login and sent straight to
     * handleLoginResult instead of filling the username box.
     */
    private static Result pendingLoginResult;
    private TextView cityText;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private CheckBox rememberPwdCheck;
    private View findPwdView;
    private Button registerButton;
    private View weixinButton;
    private FrameLayout pullUpMenu;
    /**
     * loginTask holds whichever login started last, password or Weixin, so a second tap replaces
     * the reference; all four task fields go through removeTask in onDestroy.
     */
    private SafeTask loginTask;
    private SafeTask otherTask;
    private SafeTask pendingTask;
    private SafeTask updateCheckTask;
    private ImageView calcButton;
    private CircleImageView userHeader;
    /**
     * Lets checkAppUpdate return early while the optional update dialog is open; the dialog's
     * dismiss listener clears it.
     */
    private boolean updateDialogShowing; // 是否正在显示更新对话框
    /**
     * Leaves pendingLoginResult untouched, so a result stored earlier by setPendingLoginResult
     * still takes priority in onResume.
     */
    public static void setPendingLogin(boolean hasPendingLogin, String user) {
        LoginFragment.hasPendingLogin = hasPendingLogin;
        pendingUsername = user;
    }

    /**
     * The next onResume runs handleLoginResult with this result and then copies the Weixin union
     * id and nickname from App.loginInfo into preferences.
     */
    public static void setPendingLoginResult(boolean hasPendingLogin, String user, Result result) {
        LoginFragment.hasPendingLogin = hasPendingLogin;
        pendingUsername = user;
        pendingLoginResult = result;
    }

    /**
     * Binds the views, routes their clicks to onClick, and restores the city, credentials, focus,
     * register button and avatar from preferences.
     */
    private void initViews() {
        pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);
        cityText = (TextView) findViewById(R.id.tv_city);
        userNameEdit = (EditText) findViewById(R.id.edt_uname);
        passwordEdit = (EditText) findViewById(R.id.edt_pwd);
        findPwdView = findViewById(R.id.btn_find_pwd);
        registerButton = (Button) findViewById(R.id.btn_register);
        rememberPwdCheck = (CheckBox) findViewById(R.id.chk_remember_pwd);
        loginButton = (Button) findViewById(R.id.btn_login);
        calcButton = (ImageView) findViewById(R.id.btn_calc);
        weixinButton = findViewById(R.id.btn_weixin);
        userHeader = (CircleImageView)findViewById(R.id.user_header);
        loginButton.setOnClickListener(this);
        rememberPwdCheck.setOnClickListener(this);
        cityText.setOnClickListener(this);
        findPwdView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        calcButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        findViewById(R.id.btn_download).setOnClickListener(this);
        String canReg = PreferenceScope.System.getStringOr(context,
                "IsEnableOutsideReg", null);

        // The city name is shown only when WebDomainName and IsEnableOutsideReg both exist and
        // HasWebApiUrl and HasDistrict are both true. In every other case CityName is blanked,
        // which forces a new city pick before login, find-password or register.
        if (PreferenceScope.System.getStringOr(context, "WebDomainName",
                        null) == null
                || canReg == null) {
            PreferenceScope.System.putString(context, "CityName", "");
            cityText.setText("");
        } else {

            if (PreferenceScope.System.getBoolean(context, "HasWebApiUrl")) {
                if (PreferenceScope.System.getBoolean(context, "HasDistrict")) {

                    cityText.setText(PreferenceScope.System.getString(context, "CityName"));
                } else {
                    PreferenceScope.System.putString(context, "CityName", "");
                    cityText.setText("");
                }
            } else {
                PreferenceScope.System.putString(context, "CityName", "");
                cityText.setText("");
            }
        }

        userNameEdit.setText(PreferenceScope.User.getString(context, "Username"));
        // The password is decrypted with the key that the password login saved beside it; when
        // remember-password was off, that login stored Password as an empty string.
        passwordEdit.setText(DesCipher.decrypt(PreferenceScope.User.getString(context, "Password"),
                        PreferenceScope.User.getString(context, "PasswordKey")));
        // Always starts checked; the stored RememberPwd flag is not read here.
        rememberPwdCheck.setChecked(true);

        // Focus goes to the first empty field: the username if it is blank, otherwise the password
        // if that is blank. When both are filled, no field is focused explicitly.
        if (userNameEdit.getText().length() > 0) {
            if (passwordEdit.length() <= 0) {
                passwordEdit.requestFocus();
            }
        } else {
            userNameEdit.requestFocus();
        }

        addEditListItem(userNameEdit);
        addEditListItem(passwordEdit);
        ((TextView) findViewById(R.id.tv_version)).setText("V" + App.getAppVersion(context));
        findViewById(R.id.tv_version).setOnClickListener(this);
        // Register visibility follows IsEnableOutsideReg, and the city picker refreshes it after
        // every pick.
        updateRegisterVisibility();
        userHeader.setBorderWidth(0);
        // This runs before layout, when the header width is normally still zero, so loadHeadPic
        // takes its cache-only path.
        loadHeadPic();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the root view's layout
        // parameters.
        return inflater.inflate(R.layout.login_new, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;
        initViews();
    }

    // 获取当前版本的描述信息
    private void checkAppUpdate() {
        // Skips the check while the optional dialog is showing. Otherwise any earlier check task
        // is removed, so only the newest one delivers a dialog.
        if(updateDialogShowing){
            return;
        }
        removeTask(updateCheckTask);
        updateCheckTask = new SafeTask(context) {

            @Override
            public Result doInBackground(
                    XmlBuilder... params) {
                return App.sessionManager
                        .checkAppVersionNormal();
            }

            @Override
            public void onPostExecute(Result result) {
                // Only the first row is read. A ForceUpdating value of "1" gives a one-button
                // alert whose button starts UpdateService with UpdateFilePath and exits this
                // screen. Otherwise the two-button dialog appears only when IsShow is checked.
                if (result.isOk()) {
                    List<DataNode> nodes = result
                            .getRows();
                    if (nodes != null && nodes.size() > 0) {
                        final DataNode node = nodes
                                .get(0);
                        boolean mustUpdate = "1".equals(node.getRawValue("ForceUpdating"));
                        String message = node.getRawValue("Updatecon");
                        if (mustUpdate) {
                            DialogUtils.showCustomAlert(context,
                                    "最新版本：" + node.getRawValue("Version"),
                                        message, "更新", new DialogUtils.ClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                UpdateService.start2(
                                                        context,
                                                        node.getRawValue("UpdateFilePath"));
                                                exit();
                                            }
                                        });
                        } else if (node.isChecked("IsShow")) {
                            // Set before the dialog is shown, so a resume while it is open returns
                            // early. The dismiss listener resets it whichever way the dialog
                            // closes.
                            updateDialogShowing = true;
                            DialogUtils.showTwoButtonAlertOnDismiss(
                                    context,
                                    "最新版本："
                                            + node.getRawValue("Version"),
                                    message,
                                    "更新", new DialogUtils.ClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            UpdateService.start2(
                                                    context,
                                                    node.getRawValue("UpdateFilePath"));
                                        }
                                    }, "下次再说", null,
                                    new DialogUtils.DismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            updateDialogShowing = false;
                                        }
                                    });
                        }
                    }
                }
            }

        };
        updateCheckTask.execute(new XmlBuilder());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending result takes priority. It is processed, both pending fields are cleared, and
        // the Weixin union id and nickname are saved so a later btn_weixin tap can log in by union
        // id without new authorization. The return skips the city refresh, the update check and
        // the auth-code handling.
        if (hasPendingLogin) {
            hasPendingLogin = false;
            if (!CommonUtils.isNull(pendingLoginResult)) {
                handleLoginResult(pendingLoginResult);
                pendingLoginResult = null;
                pendingUsername = null;
                PreferenceScope.System.putString(context, "WXData", App.loginInfo.getRawValue("WeiXinUnionid"));
                PreferenceScope.System.putString(context, "WeiXinNickname", App.loginInfo.getRawValue("WeiXinNickname"));
                return;
            }
            // Without a result, only the handed-back username is filled in and the password box is
            // emptied.
            userNameEdit.setText(pendingUsername);
            passwordEdit.setText("");
            pendingUsername = null;
        }
        // Re-read on every resume because the city picker rewrites CityName.
        cityText.setText(PreferenceScope.System.getString(context, "CityName"));
        checkAppUpdate();

        // WXEntryActivity leaves the auth code in a static field. It is passed to weixinLogin and
        // then nulled, so the next resume does not log in with the same code again.
        if (!CommonUtils.isEmptyString(WXEntryActivity.authCode)) {
            weixinLogin(/*code*/WXEntryActivity.authCode, /*unionid*/null);
            WXEntryActivity.authCode = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_city:
            showCityPicker(pullUpMenu, cityText);
            break;
        // Find-password and register both need a city first. With the label empty, the click is
        // redirected to the city label, which opens the picker.
        case R.id.btn_find_pwd: {

            if (cityText.getText().length() == 0) {
                cityText.performClick();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("TYPE_NAME", "TYPE_FIND_PWD");
            IntentUtils.startActivityWithExtras(context, LoginForOtherCaseAct.class, bundle);
        }
            break;

        case R.id.btn_login: {
            // Both fields are trimmed, so input made only of whitespace counts as empty, and a
            // password with outer spaces is sent without them.
            final String username = userNameEdit.getText().toString().trim();
            final String password = passwordEdit.getText().toString().trim();
            final String cityCode = PreferenceScope.System.getString(context, "CityCode");

            // The checks run in order and stop at the first failure: city label, username,
            // password, then the stored CityCode. Each failure shows a shaking toast on the field
            // concerned.
            if (cityText.getText().length() == 0) {
                DialogUtils.showShakeToast(context, cityText,
                            "请选择城市，否则后续操作将无法进行！");
                cityText.performClick();
            } else if (username.length() == 0) {
                DialogUtils.showShakeToast(context, userNameEdit, "请输入用户名");
                userNameEdit.requestFocus();
            } else if (password.length() == 0) {
                DialogUtils.showShakeToast(context, passwordEdit, "请输入密码");
                passwordEdit.requestFocus();
            } else if (cityCode.length() == 0) {
                DialogUtils.showShakeToast(context, cityText,
                            "请重新选择城市，否则后续操作将无法进行！");
            } else {
                String mac = App.getDeviceId3(context);
                // Login starts only when the device id is non-empty and not the zero string.
                // Otherwise an alert asks the user to allow access to device information, and its
                // button does nothing further.
                if (!isEmpty(mac) && !"000000000000000".equals(mac)){
                    // The request carries the app version, the trimmed credentials, platform "2",
                    // CityCode read from preferences as companyPath, and device id, account, MAC,
                    // model and OS version, all serialized as JSON.
                    loginTask = new SafeTask(context) {

                        @Override
                        public Result doInBackground(
                                XmlBuilder... params) {
                            DataNode node = new DataNode();
                            node.putValue("VersionNumber", App.getAppVersion(context));
                            node.putValue("LogonID", username);
                            node.putValue("NewPwd", password);
                            node.putValue("CustomerPlatform", "2");
                            node.putValue("companyPath", PreferenceScope.System.getString(context,
                                                "CityCode"));
                            node.putValue("MachineCode", App.getDeviceId3(context));
                            node.putValue("MachineName", App.getAccountEmail(context));
                            node.putValue("MachineMACCode", App.getMacAddress2(context));
                            node.putValue("MachineType", App.getDeviceModel());
                            node.putValue("SystemVersion", App.getOsVersion());

                            return App.sessionManager
                                    .userLoginManyWaysNorm(node.toJsonString(), App.buildUserParams());
                        }

                        @Override
                        public void onPostExecute(
                                Result result) {
                            // On success the username is always saved. The password is saved
                            // encrypted, with the cipher's key stored beside it for initViews,
                            // only when the box is checked; otherwise it is stored empty.
                            if (result.isSuccess()) {
                                PreferenceScope.User.putString(context, "Username",
                                        username);

                                if (rememberPwdCheck.isChecked()) {
                                    PreferenceScope.User.putString(context, "Password",
                                            DesCipher.getInstance().encrypt(password));
                                    PreferenceScope.User.putString(context, "PasswordKey",
                                            DesCipher.getInstance().getKey());
                                    PreferenceScope.User.putBoolean(context, "RememberPwd",
                                            true);
                                } else {
                                    PreferenceScope.User.putString(context, "Password", "");
                                    PreferenceScope.User.putBoolean(context, "RememberPwd",
                                            false);
                                }

                                handleLoginResult(result);
                            } else {
                                // Failed results show their own message, and the screen stays as
                                // it is.
                                result.show(context);
                            }
                        }

                    };
                    // A progress dialog with the given text is attached to the task before it
                    // executes.
                    loginTask.setProgressDialog("正在登录中...");
                    loginTask.execute(new XmlBuilder());
                } else {
                    DialogUtils.showAlert(context, "为了您能正常使用MO宝相关功能,请允许系统获取您登录设备的信息!", new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }

            }

        }
            break;

        case R.id.btn_register: {

            if (cityText.getText().length() == 0) {
                cityText.performClick();

            } else {
                Bundle bundle = new Bundle();
                bundle.putString("TYPE_NAME", "TYPE_REGISTER");
                IntentUtils.startActivityWithExtras(context, LoginForOtherCaseAct.class, bundle);

            }
        }
            break;
        // Both the download button and the version label open the same web page in MyWebAct, using
        // mode "11".
        case R.id.btn_download:
        case R.id.tv_version: {
            DataNode node = MyWebAct.buildParamsWithMode("MO宝二维码",
                "http://api.mobile-app.example/anzhuang/ad.html", null,
                "11");
            MyWebAct.start(context, node);
        }
        break;
        case R.id.btn_calc:
            IntentUtils.startActivity(context, MortgageCalculatorAct.class);
            break;
        case R.id.btn_weixin: {// 微信登录
            // Needs a stored CityCode. With a saved union id (WXData) it logs in directly.
            // Otherwise it requests Weixin authorization, and the auth code comes back through
            // WXEntryActivity.authCode to onResume.
            if (PreferenceScope.System.getString(context, "CityCode").length() == 0) {
                DialogUtils.showShakeToast(context, cityText,
                            "请重新选择城市，否则后续操作将无法进行！");
            } else {
                String wxData = PreferenceScope.System.getString(context, "WXData");
                if (CommonUtils.isEmptyString(wxData)) {
                    ShareUtils.requestWeixinAuth(context);
                } else {
                    weixinLogin(null, wxData);
                }
            }
        }
            break;
        default:
            break;
        }
    }

    /**
     * The callers shown pass exactly one non-null value: onResume passes an auth code and
     * btn_weixin passes a saved union id. The saved nickname and the same device fields as the
     * password login are added to the JSON request.
     */
    private void weixinLogin(final String code, final String unionid) {
        loginTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode node = new DataNode();
                node.putValue("companyPath", App.sessionManager.getCompanyPath());
                node.putValue("WeiXinCode", code);
                node.putValue("WeiXinUnionid", unionid);
                node.putValue("WeiXinNickname", PreferenceScope.System.getString(context, "WeiXinNickname"));
                node.putValue("VersionNumber", App.getAppVersion(context));
                node.putValue("CustomerPlatform", "2");
                node.putValue("companyPath", PreferenceScope.System.getString(context, "CityCode"));
                node.putValue("MachineCode", App.getDeviceId3(context));
                node.putValue("MachineName", App.getAccountEmail(context));
                node.putValue("MachineMACCode", App.getMacAddress2(context));
                node.putValue("MachineType", App.getDeviceModel());
                node.putValue("SystemVersion", App.getOsVersion());

                return App.sessionManager.getUserLoginByWeiXin(node.toJsonString(),
                        App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    // Result code "3" clears the saved union id and nickname and requests
                    // authorization again, so the next attempt uses a fresh auth code. Code "2"
                    // opens LoginForOtherCaseAct in binding mode with the returned object. Any
                    // other successful code is handled as a normal login.
                    if ("3".equals(result.getCode())) {
                        PreferenceScope.System.putString(context, "WXData", "");
                        PreferenceScope.System.putString(context, "WeiXinNickname", "");
                        ShareUtils.requestWeixinAuth(context);
                    } else if ("2".equals(result.getCode())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE_NAME", "TYPE_WeixinBinding");
                        bundle.putSerializable("__Data", result.getObj());
                        IntentUtils.startActivityWithExtras(context, LoginForOtherCaseAct.class, bundle);
                    } else {
                        handleLoginResult(result);
                    }
                } else {
                    result.show(context);
                }
            }
        };
        loginTask.setProgressDialog("微信登录中...");
        loginTask.execute(new XmlBuilder[0]);
    }

    /**
     * Any exception while reading the result ends in the error toast rather than a crash.
     */
    private void handleLoginResult(Result result) {
        try {
            // For a city that is not the default one, the result must contain at least one
            // estateItem child. Otherwise a toast is shown and nothing is loaded or saved.
            if (!MenuOptions.isDefaultCity(context)) {
                List<DataNode> list = result.getObj().getChildren(
                        "estateItem");
                if (list == null || list.size() == 0) {
                    showToast("请确认您是否已分配楼盘信息！");
                    return;
                }
            }
            App.loadLoginInfo(context, result.getObj());

            showToast(result.getMessage());
            App.justLoggedIn = true;
            // Saved so that loadHeadPic shows this user's avatar on the next visit to the login
            // screen.
            PreferenceScope.System.putString(context, "HeadPicUrl", App.loginInfo.getValueOrEmpty("HeadPicUrl"));

            // Special user types, outside the default city and under the old menu, go to the
            // bagency MainAct with inBagencyApp set. Everyone else goes to this package's MainAct,
            // and either way this screen exits.
            if (!MenuOptions.isDefaultCity(context) && !MenuOptions.isNewMenu()) {
                App.isSpecialUser = MenuOptions.isSpecialUserType();
                if (App.isSpecialUser) {
                    App.inBagencyApp = true;
                    toAct(com.cyrotor.bagency.fragment.MainAct.class, null);
                    exit();
                    return;
                }
            }
            toAct(MainAct.class, null);
            exit();
        } catch (Exception ex) {
            ex.printStackTrace();
            showToast("返回的数据有误，请及时与开发者联系！");
        }
    }

    @Override
    public void onDestroy() {
        // Every task field goes through removeTask before the base class tears the fragment down.
        removeTask(loginTask);
        removeTask(otherTask);
        removeTask(pendingTask);
        removeTask(updateCheckTask);
        super.onDestroy();
    }

    private void updateRegisterVisibility() {
        // Only the exact value "0" hides the button. A missing, empty or any other value shows it.
        // INVISIBLE keeps the button's space in the layout.
        if ("0".equals(PreferenceScope.System.getStringOr(context, "IsEnableOutsideReg", null))) {
            registerButton.setVisibility(View.INVISIBLE);
        } else {
            registerButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadHeadPic(){
        // Asks for a 128 by 128 version of the saved avatar URL under its image-cache key. If no
        // bitmap is produced, the callback falls back to the launcher icon.
        String headPicUrl = PreferenceScope.System.getString(context, "HeadPicUrl");
        final String url = App.appendImageSize(headPicUrl, 128 , 128 , true);
        String key = ImageCacheUtil.getCacheKey(url);

        ImageLoadTask task = new ImageLoadTask(context);
        task.setListener(new ImageLoadTask.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap) {

                if(bitmap != null){
                    userHeader.setImageBitmap(bitmap);
                }else {
                    userHeader.setImageResource(R.drawable.ic_launcher);
                }

            }
        });

        //如果是第一次加载,不下载网络图片,只加载本地的
        if(userHeader.getWidth() > 0){
            // After layout, the view's size caps the decoded bitmap and a network fetch is
            // allowed; before layout, only the local cache is tried.
            task.setMaxWidth(userHeader.getWidth());
            task.setMaxHeight(userHeader.getHeight());
            task.setLocalOnly(false);
        }else {
            task.setLocalOnly(true);
        }

        task.execute(url, key);
    }

    /**
     * Opens a searchable pull-up city list over draneRen. The callback loads the list in the
     * background, displays ShowName, marks the entry whose CityName matches the label, and saves
     * the chosen city.
     */
    public void showCityPicker(FrameLayout draneRen,
            final TextView cityText) {
        PullSearchListMenu.SearchCallback callback = new PullSearchListMenu.SearchCallback() {
            @Override
            public boolean canSearchInFirst() {
                return true;
            }

            @Override
            public boolean canSearchInHistory() {
                return true;
            }

            @Override
            public boolean compare(DataNode node, DataNode dataNode) {
                return cityText.getText().toString()
                        .equals(node.getRawValue("CityName"));
            }

            @Override
            public ApiResult doInBackground(
                    HttpTask task, String key) {
                // The app's Result is copied into the menu's ApiResult, keeping code, message and
                // data.
                Result result = App.sessionManager.getAppCityListNormal();
                ApiResult value = new ApiResult(result.getCode(), result.getMessage());
                value.setData(result.getData());
                return value;
            }

            @Override
            public String getShowStr(DataNode node) {
                return node
                        .getRawValue("ShowName");
            }

            @Override
            public String getTitleStr() {
                return "请选择城市";
            }

            @Override
            public List<DataNode> onPostExecute(
                    Context context,
                    ApiResult result) {
                // Returns null when the data or its Obj children cannot be read, because any
                // exception is swallowed here.
                List<DataNode> list = null;
                try {
                    list = result.getData().getChildren("Obj");

                } catch (Exception ex) {

                }
                return list;
            }

            @Override
            public void success(int type, DataNode node) {
                cityText.setText(node.getRawValue("CityName"));
                // Setting HasDistrict and HasWebApiUrl, together with the non-null WebDomainName
                // and IsEnableOutsideReg, is what lets initViews show this city on the next
                // launch.
                PreferenceScope.System.putBoolean(context, "HasDistrict", true);
                PreferenceScope.System.putBoolean(context, "HasWebApiUrl", true);
                PreferenceScope.System.putString(context, "District", node.getRawValue("District"));
                PreferenceScope.System.putString(context, "CityName", node.getRawValue("CityName"));
                PreferenceScope.System.putString(context, "CityWebservieUrl", node.getRawValue("CityWebservieUrl"));
                PreferenceScope.System.putString(context, "CityWebApiUrl", node.getRawValue("CityWebApiUrl"));
                PreferenceScope.System.putString(context, "CityCode", node.getRawValue("CityCode"));

                PreferenceScope.System.putString(context, "ShowName", node.getRawValue("ShowName"));
                PreferenceScope.System.putString(context, "WebDomainName", node.getValueOrEmpty("WebDomainName"));
                PreferenceScope.System.putString(context, "IsEnableOutsideReg", node.getValueOrEmpty("IsEnableOutsideReg"));
                // Re-evaluated because the chosen city may carry a different IsEnableOutsideReg
                // value.
                updateRegisterVisibility();
            }
        };

        new PullSearchListMenu(context, draneRen, callback).show();
    }

    @Override
    public boolean isOK() {
        // When the city menu is visible, this closes it and returns false; otherwise it returns
        // true.
        if (pullUpMenu.isShown()) {
            BaseDraneRen.resetLayout(pullUpMenu);
            return false;
        }
        return true;
    }


}
