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
import com.cyrotor.cces.mobile.common.ReportAct;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

import java.net.URLEncoder;

/**
 * 报数平台页面
 */
public class Southern_RDataPlatformFragment extends MobileBaseFragment {
    /**
     * A value of 0, which the no-argument constructor also leaves, makes the left button open
     * ReportAct; any other value makes it exit.
     */
    private int fromType;

    private MyWebView webview;

    public Southern_RDataPlatformFragment() {
    }
    public Southern_RDataPlatformFragment(int fromType) {
        super();
        this.fromType = fromType;
    }

    private String getUrl() {
        try {
            String params = "&CompanyPath=" + URLEncoder.encode(App.companyPath, "UTF-8")
                    + "&EstateID=" + URLEncoder.encode(App.estateID, "UTF-8")
                    + "&EmpID=" + URLEncoder.encode(App.empID, "UTF-8")
                    + "&RoleName=" + URLEncoder.encode(App.roleName, "UTF-8")
                    + "&DeptPath=" + URLEncoder.encode(App.groupPath, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is the raw "RDataPlatformUrl" value from the login info, with nothing added
        // to it.
        String url = "";
        url = url + App.loginInfo.getRawValue("RDataPlatformUrl");
        return url;
    }

    private String getUrlPrefix() {
        return App.loginInfo.getValueOrEmpty("HomeUrlPrefix");
    }

    private void initViews() {
        setTitle("报数平台");
        setTitleRightBtn("刷新");
        if(fromType==0){
            setTitleLeftBtn("横屏");
        }else{
            setTitleLeftBtn("返回");
        }
        webview = (MyWebView)findViewById(R.id.mywebview);
        webview.getWebView().addJavascriptInterface(new Object() {}, "mo");
        {
            // No-cache mode makes every load, the refresh included, fetch the page again instead
            // of reusing a cached copy.
            webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        {
            refreshDatas();
        }
        {
            webview.setWebViewClient(new MyWebView.MyWebViewClient(webview) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null && url.startsWith("trunurl://")) {
                        DataNode cacheNode = new DataNode();
                        bundle.putData("_Cache", cacheNode);
                        url = getUrlPrefix() +  url.substring("trunurl://".length());
                        cacheNode.putValue("UrlPrefix", getUrlPrefix());
                        cacheNode.putValue("Url",url);
                        toFragment(Southern_SecondFragment.class, cacheNode);
                    } else {
                        // Both branches return true, so the WebView never navigates by itself;
                        // ordinary links are loaded here explicitly and stay in this view.
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Confirming first lets the page script continue at once. The message then
                    // appears in the app's own dialog, and returning true suppresses the WebView's
                    // default alert.
                    result.confirm();
                    DialogUtils.showAlert(context, message, null);
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String newTitle) {
                    super.onReceivedTitle(view, newTitle);
                    // The page's title replaces the initial "报数平台" once the page reports one.
                    setTitle(newTitle);
                }
            });
            webview.setCanMove(false);
            webview.setShowProgress(true);
        }
    }

    private void refreshDatas() {
        webview.loadUrl(getUrl());
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        //只有新建 View 时才初始化 View
        if (ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left: {
                // This is the same fromType test as in initViews, so the action matches the label
                // set there.
                if(fromType==0){
                    ReportAct.startWithContent(context, "_Content_RDataPlatform", null);
                }else{
                    exit();
                }
            }break;
            case R.id.titlebar_btn_other: refreshDatas(); break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_web_view, null);
    }

}
