/*
 * Base page for the house screens: it builds image download URLs from the login info's
 * ShowImageUrl, tags result DataNodes with success and origin keys, and adds title bars to the
 * ch__root layout. Navigation calls (to, toNotPush, toTab, toWithoutAnimation, back, pop) all go
 * through the hosting BaseMainActivity stored in baseAct. onActivityCreated is final and only
 * fills layoutRoot and calls the int overload while App.loginInfo is set, so subclasses build
 * their UI in that overload. setHasStatusBar must be called before onCreateView to pick the
 * layout.
 */
package com.cyrotor.other.centahouse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.KeyboardUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

public class BaseFragment extends BasePageFragment{
    /**
     * Read from loginInfo when the class loads, if available, and refreshed each time a download
     * URL is built while loginInfo is set.
     */
    public static String _ShowImageUrl = App.loginInfo != null ? App.loginInfo.getRawValue("ShowImageUrl") : null;

    /**
     * Rereads ShowImageUrl each time while logged in, so a new login's value is used; with no
     * login it returns the last cached value.
     */
    private static String showImageUrl() {
        if (App.loginInfo != null) {
            _ShowImageUrl = App.loginInfo.getRawValue("ShowImageUrl");
        }
        return _ShowImageUrl;
    }

    /**
     * A page back from the page stack keeps its views: the map view that onDestroy destroyed gives
     * its place and id to a new one, created with the saved state.
     */
    protected MapView replaceMapView(MapView old, Bundle savedState) {
        // Index and layout params are read before removal so the new view takes the same slot and
        // sizing among its siblings.
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        parent.removeViewAt(index);
        MapView fresh = new MapView(context);
        fresh.setId(old.getId());
        parent.addView(fresh, index, old.getLayoutParams());
        // The map view needs onCreate before it can draw; passing the saved state restores its
        // camera and similar state.
        fresh.onCreate(savedState);
        return fresh;
    }

    private BaseMainActivity baseAct;
    private boolean hasStatusBar;
    private boolean isAddToBackStack;

    protected LinearLayout layoutRoot;

    /**
     * Builds "<ShowImageUrl>?ImageID=<id>", e.g. id "42" gives "<base>?ImageID=42"; the id is
     * appended as given.
     */
    public final static String getDownloadUrl(String ImageID) {
        return showImageUrl() + "?" + "ImageID" + "=" + ImageID;
    }

    /**
     * Adds the size parameters to the base URL and appends "&IsThumb=1" only when IsThumb is true.
     */
    public final static String getDownloadUrl(String ImageID, int ImageWidth, int ImageHeight, boolean IsThumb) {
        if (IsThumb) {
            return showImageUrl() + "?" + "ImageID" + "=" + ImageID + "&ImageWidth=" + ImageWidth + "&ImageHeight="
                + ImageHeight + "&IsThumb=1";
        } else {
            return showImageUrl() + "?" + "ImageID" + "=" + ImageID + "&ImageWidth=" + ImageWidth + "&ImageHeight="
                + ImageHeight;
        }
    }

    public final static String getDownloadUrl(String ImageID, boolean IsThumb) {
        if (IsThumb) {
            return showImageUrl() + "?" + "ImageID" + "=" + ImageID + "&IsThumb=1";
        } else {
            return showImageUrl() + "?" + "ImageID" + "=" + ImageID;
        }
    }

    /**
     * Fixed 95 by 65 thumbnail size used for the estate list images.
     */
    public final static String getDownloadUrlForEstateThumb(String ImageID) {
        return showImageUrl() + "?" + "ImageID" + "=" + ImageID + "&ImageWidth=95" + "&ImageHeight=65" + "&IsThumb=1";
    }

    /**
     * 生成图片缩略图的URL
     *
     * @param ImageID 图片的ID
     */
    public final static String getDownloadUrlForThumb(String ImageID, int ImageWidth, int ImageHeight,
                                                      boolean IsThumb) {
        // Sizes arrive in pixels and are sent to the server after ScreenUtils.pxToDip, so the
        // request uses density-independent values.
        ImageWidth = ScreenUtils.pxToDip(ImageWidth);
        ImageHeight = ScreenUtils.pxToDip(ImageHeight);

        return showImageUrl() + "?" + "ImageID" + "=" + ImageID + "&ImageWidth=" + ImageWidth + "&ImageHeight="
            + ImageHeight + "&IsThumb=1";
    }

    /**
     * baseUrl must already hold a query string, since the size parameters are joined with "&" and
     * no "?" is added.
     */
    public final static String getDownloadUrlToAddSize(String baseUrl, int ImageWidth, int ImageHeight,
                                                       boolean IsThumb) {
        if (IsThumb) {
            return baseUrl + "&ImageWidth=" + ImageWidth + "&ImageHeight=" + ImageHeight + "&IsThumb=1";
        } else {
            return baseUrl + "&ImageWidth=" + ImageWidth + "&ImageHeight=" + ImageHeight;
        }
    }

    /**
     * Relation data lives as the "_relationData" child of the page's DataNode; setRelationData
     * writes it and this reads it back.
     */
    public static DataNode getRelationData(DataNode data) {
        return data.getChild("_relationData");
    }

    /**
     * Writes the same relation node into both the live data of the first holder and the backup of
     * the second, so both copies carry it.
     */
    public static void setRelationData(DataHolder data, DataHolder back_data, DataNode relationData) {
        DataNode d = data.getData();
        setRelationData(d, relationData);
        DataNode backupData = back_data.getBackup();
        setRelationData(backupData, relationData);
    }

    public static void setRelationData(DataNode data, DataNode relationData) {
        data.putChild("_relationData", relationData);
    }

    /**
     * Type 0 inflates the plain title bar and type 1 the search bar; any other type adds nothing
     * and returns null. Clicks are routed to this fragment's onClick, and layoutRoot must already
     * be set, which only happens in onActivityCreated while logged in.
     */
    protected View addTitlebar(int type, String title, boolean show_back) {
        View v = null;
        if (type == 0) {
            v = getLayoutInflater().inflate(R.layout.ch___titlebar, null);
            if (show_back) {
                View btn_titlebar_back = v.findViewById(R.id.titlebar_back);
                btn_titlebar_back.setOnClickListener(this);
                btn_titlebar_back.setVisibility(View.VISIBLE);
            }
            TextView tv_titlebar_title = (TextView) v.findViewById(R.id.titlebar_title);
            tv_titlebar_title.setText(title);
            this.layoutRoot.addView(v, ScreenUtils
                .createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getDimensionSize(R.dimen.dp_48)));
        } else if (type == 1) {
            v = getLayoutInflater().inflate(R.layout.ch___titlebar_search, null);
            if (show_back) {
                v.findViewById(R.id.titlebar_back).setOnClickListener(this);
            } else {
                // The search bar's back button is hidden unless requested, while the plain bar
                // only shows it on request.
                v.findViewById(R.id.titlebar_back).setVisibility(View.GONE);
            }
            v.findViewById(R.id.titlebar_layout_center).setOnClickListener(this);
            v.findViewById(R.id.titlebar_other).setOnClickListener(this);
            TextView tv_titlebar_title = (TextView) v.findViewById(R.id.titlebar_title);
            tv_titlebar_title.setText(title);
            this.layoutRoot.addView(v, ScreenUtils
                .createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getDimensionSize(R.dimen.dp_48)));
        }
        return v;
    }

    @Override
    public void back() {
        this.baseAct.onFinishAction();
    }

    /**
     * An empty phone does nothing; a null message falls back to the default prompt, and dialling
     * only happens on confirm.
     */
    public void call(String message, final String phone) {
        if (!CommonUtils.isEmptyString(phone)) {
            String title;
            if (message == null) {
                title = "是否拨打电话？";
            } else {
                title = message;
            }

            DialogUtils.showConfirm(context, title, new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentUtils.callPhone(context, phone);
                }
            }, null);
        }
    }

    /**
     * True when the result was tagged by setResultSuccess with this fragment tag; response must be
     * non-null since equals is called on it.
     */
    public boolean compareResultResponse(DataNode result, String response) {
        String from = result.getRawValue("__response_from");
        return response.equals(from);
    }

    @Override
    public void exit() {
        back();
    }

    public void exitNoAnimation() {
        this.getActivity().finish();
    }

    public BaseFragment getFragment() {
        return this;
    }

    public BaseMainActivity getMainBaseAct() {
        return this.baseAct;
    }

    public FrameLayout getMainPullupmenuView() {
        return this.baseAct.getContentLayout();
    }

    public BaseMainActivity getMyBaseAct() {
        return (BaseMainActivity) this.getActivity();
    }

    /**
     * A null response or any "__success" value other than "1" counts as failure.
     */
    public boolean isResultSuccess(DataNode response) {
        return response != null && "1".equals(response.getRawValue("__success"));
    }

    public void onActivityCreated(int DATA_FROM, Bundle savedInstanceState) {
    }

    /**
     * While App.loginInfo is null neither layoutRoot nor the subclass hook is set up; the hook
     * always receives 0 here.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (App.loginInfo != null) {
            this.layoutRoot = (LinearLayout) this.findViewById(R.id.ch__root);
            onActivityCreated(0, savedInstanceState);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Chooses between the layouts with and without a status bar, so hasStatusBar has to be set
        // before the view is created.
        if (hasStatusBar) {
            return this.getLayoutInflater().inflate(R.layout.ch__main_layout, null);
        } else {
            return this.getLayoutInflater().inflate(R.layout.ch__main_layout_no_statusbar, null);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        baseAct.onEnterAnimationEnd();
    }

    @Override
    public void onEnterAnimationStart() {
        baseAct.onEnterAnimationStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the page stops being in front.
        KeyboardUtils.hideKeyboard(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        showStatusBarView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Same effect as back: the activity's finish action pops the page.
     */
    public void pop() {
        baseAct.onFinishAction();
    }

    public void runOnUiThread(Runnable r) {
        this.getActivity().runOnUiThread(r);
    }

    protected void setHasStatusBar(boolean hasStatusBar) {
        this.hasStatusBar = hasStatusBar;
    }

    public BaseFragment setIfAddToBackStack(boolean is) {
        this.isAddToBackStack = is;
        return this;
    }

    public void setMainBaseAct(BaseMainActivity baseAct) {
        this.baseAct = baseAct;
    }

    /**
     * 1 and 0 write "1" or "0"; any other value removes the key, so isResultSuccess then reports
     * failure.
     */
    public void setResultSuccess(DataNode response, int data) {
        if (data == 1) {
            response.putValue("__success", "1");
        } else if (data == 0) {
            response.putValue("__success", "0");
        } else {
            response.removeValue("__success");
        }
    }

    public void setResultSuccess(DataNode response, int data, String fragmentTag) {
        setResultSuccess(response, data);
        response.putValue("__response_from", fragmentTag);
    }

    protected void setStatusBarAlpha(int alpha) {
    }

    protected void setStatusBarColor(int color) {
    }

    protected void setStatusBarColorDefault() {
    }

    public void showStatusBarView() {
    }

    public void to(Class<?> cls, DataHolder data) {
        // 全局关闭键盘
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        // Falls back to the host activity when setMainBaseAct was never called; the other
        // navigation methods rely on baseAct already being set.
        if (this.baseAct == null) {
            this.baseAct = (BaseMainActivity) getActivity();
        }
        this.baseAct.replacePage(cls, data);
    }

    public void toNotPush(Class<?> cls, DataHolder data) {
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        // Opens the page for a result with the flag set to false, unlike to, which replaces the
        // current page.
        this.baseAct.startPageForResult(cls, data, false);
    }

    public void toTab(String tabId, Class<?> cls, DataHolder data) {
        this.baseAct.startPageWithTitle(tabId, cls, data);
    }

    public void toWithoutAnimation(Class<?> cls, DataHolder data) {
        // 全局关闭键盘
        BaseActivity.InputMethodUtils.hideKeyboard(getActivity());
        this.baseAct.startPage(cls, data);
    }

}
