/*
 * Displays a news article from a WebView page and adds a share button to the title bar.
 * newInstance carries the article node, and onActivityCreated reads it and its ShowNewsUrl. It
 * then sets up the title bar and share button and calls initWebView once. The loaded page's title
 * fills the initially empty title, and share builds its data from the same node and URL.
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

public class NewsDetailFragment extends BaseFragment {

    private MyWebView webView;

    private LinearLayout webContainer;

    private DataNode item;

    private String url;

    /**
     * The node is stored under "fromdata" for onActivityCreated to read back.
     */
    public static FragmentArgs newInstance(BaseFragment from, DataNode item) {
        HashMap<String, Object> to = new HashMap<>();
        to.put("fromdata", item);
        return newInstanceData(from, 0, to);
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    private void initWebView() {
        // The null check limits setup and loading to the first call.
        if (webView == null) {
            webView = new MyWebView(this.context);
            webContainer = addLinearLayoutParent(false);
            WebSettings settings = webView.getSettings();
            // LOAD_NO_CACHE makes each visit load the page from the network instead of the WebView
            // cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setShowProgress(true);
            webView.setCanMove(true);
            webView.setWebViewClient(new MyWebView.MyWebViewClient(webView) {
            });
            webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // Fills the empty title from onActivityCreated with the title the page
                    // reports.
                    NewsDetailFragment.this.setTitle(title);
                }
            });
            webContainer.addView(webView, ScreenUtils.createMatchParentLayoutParams());
            webView.loadUrl(url);
        }
    }

    private void share(final String targetUrl, DataNode node) {
        String imageUrl = node.getRawValue("NewsImagesUrl");

        // A 150 x 150 version of the article image is requested for the shared thumbnail.
        imageUrl = App.appendImageSize(imageUrl, 150, 150, false);

        DataNode data = ShareUtils.buildShareData(node.getRawValue("News_Title"), targetUrl, imageUrl, "");
        // The share data carries the fixed id "118" together with the article's News_ID.
        ShareUtils.putShareId(data, "118", node.getRawValue("News_ID"));

        ShareUtils.share(getDraneRenView(), data);
    }

    @Override
    public void onActivityCreated(int transition, HashMap<String, Object> to) {
        super.onActivityCreated(transition, to);
        item = (DataNode) to.get("fromdata");
        // Read before the view check so the share listener and initWebView both use the same URL.
        url = item.getRawValue("ShowNewsUrl");
        Log.i("GZB", "页面浏览地址为：" + url);

        if (ifCreateView()) {
            setTitle("");
            setTitleLeftBtn(R.drawable.mo_btn_back);

            ImageView btn = (ImageView) findViewById(R.id.titlebar_right_img);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(url, item);
                }
            });
            btn.setBackgroundResource(R.drawable.mo_btn_share_white);

            initWebView();
        }
    }

}
