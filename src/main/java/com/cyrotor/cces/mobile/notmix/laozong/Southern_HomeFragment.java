package com.cyrotor.cces.mobile.notmix.laozong;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

import java.net.URLEncoder;

public class Southern_HomeFragment extends MobileBaseFragment {

    private MyWebView webview;

    private String getUrl() {
        String params = "";
        try {
            // If any encode call throws, for example on a null App field, params stays empty and
            // the bare page URL is returned with none of the five fields.
            params = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
                    + "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
                    + "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
                    + "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
                    + "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return App.loginInfo.getRawValue("HomePageUrl") + params;
    }

    private String getUrlPrefix() {
        return App.loginInfo.getValueOrEmpty("HomeUrlPrefix");
    }

    private void initViews() {
        setTitle("首页");
        setTitleRightBtn("刷新");
        webview = (MyWebView) findViewById(R.id.mywebview);
        webview.getWebView().addJavascriptInterface(new Object() {
        }, "mo");
        // With LOAD_NO_CACHE, every load, refreshes included, fetches the page again instead of
        // using the WebView cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        refreshDatas();
        webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("trunurl://")) {
                    DataNode cacheNode = new DataNode();
                    bundle.putData("_Cache", cacheNode);
                    String urlReal = getUrlPrefix() + url.substring("trunurl://".length());
                    cacheNode.putValue("UrlPrefix", getUrlPrefix());
                    cacheNode.putValue("Url", urlReal);
                    toFragment(Southern_SecondFragment.class, cacheNode);
                } else {
                    view.loadUrl(url);
                }
                // Returning true in both branches stops the WebView from navigating on its own, so
                // ordinary links are loaded explicitly in this same view.
                return true;
            }
        });
        webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming at once lets the page script continue. Returning true suppresses the
                // WebView's built-in alert, so only the DialogUtils dialog appears.
                result.confirm();
                DialogUtils.showAlert(context, message, null);
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each page's title overwrites the fixed title set in initViews.
                setTitle(title);
            }
        });
        webview.setCanMove(false);
        webview.setShowProgress(true);
    }

    private void refreshDatas() {
        webview.loadUrl(getUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_web_view, null);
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
            case R.id.titlebar_btn_other:
                // Rebuilds the URL through getUrl, so App session values that have changed are
                // used on refresh.
                refreshDatas();
                break;

            default:
                break;
        }
    }

}
