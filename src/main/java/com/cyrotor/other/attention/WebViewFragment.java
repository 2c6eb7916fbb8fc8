/*
 * Shows a web page for the DataNode passed through newInstance, titled first from its ActiveName
 * and then from the loaded page's title. The URL from ActiveUrl gets the employee id and encoded
 * name appended when they are absent, plus a time parameter. It then loads with JavaScript on and
 * caching off.
 */
package com.cyrotor.other.attention;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.other.form.BaseFragment;

public class WebViewFragment extends BaseFragment {
    
    private DataNode data;

    private MyWebView webView;

    public static final ObjectCache.DataHolder newInstance(DataNode data) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.getBackup().putChild("__Data", data);
        return holder;
    }

    private void initWebView() {
        setTitle(data.getRawValue("ActiveName"));
        setTitleLeftBtn("返回");

        webView = (MyWebView) findViewById(R.id.mywebview);
        webView.setShowProgress(true);
        webView.setCanMove(false);

        String url = data.getValueOrEmpty("ActiveUrl");
        if (url.indexOf("?") >= 0) {
            url += "&";
        } else {
            url += "?";
        }
        // A plain substring test, so any occurrence of "empid" anywhere in the URL skips adding
        // it.
        if (url.indexOf("empid") < 0) {
            url += "empid=" + App.empID + "&";
        }
        if (url.indexOf("empname") < 0) {
            url += "empname=" + Uri.encode(App.empName) + "&";
        }
        // The current time in milliseconds is always appended, so every load uses a distinct URL.
        url += "ctime=" + System.currentTimeMillis();
        
        webView.loadUrl(url);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new MyWebView.MyWebViewClient(webView));
        webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Once received, the page title replaces the ActiveName title.
                WebViewFragment.this.setTitle(title);
            }
        });
        webView.getWebView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public boolean canBack() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_web_view, null);
    }

    @Override
    public void onActivityCreated(int creationType, Bundle savedInstanceState) {
        super.onActivityCreated(creationType, savedInstanceState);

        data = bundle.getBackup().getChild("__Data");

        if (ifCreateView()) {
            initWebView();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
        }
    }
}
