package com.cyrotor.cces.mobile.notmix.laozong;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

public class Southern_SecondFragment extends MobileBaseFragment {

    /**
     * This holds "Url" and "UrlPrefix". It is replaced by an empty DataNode when the backup has no
     * "_Data" child, so later reads never hit a null record.
     */
    private DataNode dataRecord;
    private MyWebView webview;

    private String getUrl() {
        return dataRecord.getRawValue("Url");
    }

    private String getUrlPrefix() {
        return dataRecord.getRawValue("UrlPrefix");
    }

    private void initViews() {
        // The title stays empty until the page reports its own through onReceivedTitle.
        setTitle("");
        setTitleLeftBtn("返回");
        setTitleRightBtn("刷新");
        webview = (MyWebView)findViewById(R.id.mywebview);
        webview.getWebView().addJavascriptInterface(new Object() {}, "mo");
        {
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
                        // Here the prefix comes from this record and not from the login info, so
                        // the same prefix passes unchanged down each level.
                        url = getUrlPrefix() +  url.substring("trunurl://".length());
                        cacheNode.putValue("UrlPrefix", getUrlPrefix());
                        cacheNode.putValue("Url",url);
                        toFragment(Southern_SecondFragment.class, cacheNode);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            webview.setWebChromeClient(new MyWebView.MyWebChromeClient(webview) {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    DialogUtils.showAlert(context, message, null);
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String newTitle) {
                    super.onReceivedTitle(view, newTitle);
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
        // This must run before initViews, which loads getUrl() from this record.
        dataRecord = bundle.getBackup().getChild("_Data");
        if (dataRecord == null) {
            dataRecord = new DataNode();
        }

        //只有新建 View 时才初始化 View
        if(ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Unlike the reporting page, the left button here always goes back.
            case R.id.titlebar_btn_left: back(); break;
            case R.id.titlebar_btn_other: refreshDatas(); break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_web_view, null);
    }

}
