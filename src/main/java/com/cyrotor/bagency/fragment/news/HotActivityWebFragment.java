/*
 * Shows one hot-activity record's page in a web view, with a share button in the title bar.
 * newInstance stores the record under fromdata; onActivityCreated reads it back, takes its
 * ShowHotActivityUrl, wires the share button and calls initWebView, which creates the web view
 * once and loads that URL. The title starts empty and is replaced by each title the page reports,
 * and share builds share data from the record's title and image plus the same URL.
 */
package com.cyrotor.bagency.fragment.news;

import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;

import java.util.HashMap;

public class HotActivityWebFragment extends BaseFragment {

    private MyWebView webView;
    private LinearLayout webContainer;
    private String url;
    private DataNode hotActivity;

    public static FragmentArgs newInstance(BaseFragment oldFragment, DataNode hotActivity) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("fromdata", hotActivity);
        return newInstanceData(oldFragment, 0, data);
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> data) {
        super.onActivityCreated(requestCode, data);
        hotActivity = (DataNode) data.get("fromdata");
        // url is kept in a field because both initWebView and the share listener read it.
        url = hotActivity.getRawValue("ShowHotActivityUrl");
        Log.i("GZB", "页面浏览地址为：" + url);
        // Title bar setup and web view creation happen only when ifCreateView() is true.
        if (ifCreateView()) {
            setTitle("");
            setTitleLeftBtn(R.drawable.mo_btn_back);
            ImageView btn = (ImageView) findViewById(R.id.titlebar_right_img);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(url, hotActivity);
                }
            });
            btn.setBackgroundResource(R.drawable.mo_btn_share_white);

            /**
             * 初始化页面显示
             */
            initWebView();

        }
    }

    private void initWebView() {
        // The null check creates, attaches and loads the web view once, even if onActivityCreated
        // runs again.
        if (webView == null) {
            webView = new MyWebView(context);
            webContainer = addLinearLayoutParent(false);
            // LOAD_NO_CACHE makes the page load from the network instead of the WebView cache.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setShowProgress(true);
            webView.setCanMove(true);
            webView.setWebViewClient(new MyWebView.MyWebViewClient(webView) {
            });
            webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The title bar follows the page's own title, replacing the empty title set in
                    // onActivityCreated.
                    HotActivityWebFragment.this.setTitle(title);
                }
            });
            webContainer.addView(webView, ScreenUtils.createMatchParentLayoutParams());
            webView.loadUrl(url);
        }
    }
    /**
     * 设置分享的内容
     */
    private void share(String url, DataNode hotActivity) {
        // The share image is the activity image URL passed through App.appendImageSize for 150 by
        // 150; the last share argument is an empty string.
        String imageUrl = App.appendImageSize(hotActivity.getRawValue("HotActivityImageUrl"), 150, 150, false);
        DataNode data = ShareUtils.buildShareData(hotActivity.getRawValue("HotActivityTitle"), url, imageUrl, "");
        // The share id combines the fixed value 116 with the record's HotActivity field.
        ShareUtils.putShareId(data, "116", hotActivity.getRawValue("HotActivity"));
        ShareUtils.share(getDraneRenView(), data);
    }
}
