package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.view.MyWebView;

import java.util.ArrayList;
import java.util.List;

import app.draneren.ActionItem;

public class WebViewFragment extends MobileBaseFragment {

    private String url;
    private DataNode pageData;
    private String pageTitle;

    private MyWebView webView;
    private SafeTask auditTask;
    /**
     * Comma-delimited operation list from _Data; empty means the right button only refreshes.
     */
    private String canOperType;

    /**
     * The stored Url goes through WebServiceClient.asUrl before loading.
     */
    private void loadPageUrl() {
        webView.loadUrl(WebServiceClient.asUrl(url));
    }

    /**
     * Sends an audit request for the estate with OperType 1 and an empty return reason, showing a
     * progress dialog while it runs. On success it shows the server message, marks the cache
     * status and goes back; on failure the result reports itself.
     */
    private void startAudit(final DataNode estate) {
        auditTask = new SafeTask(context) {
            public Result requestAudit(XmlBuilder... builders) {
                DataNode requestData = new DataNode();
                requestData.putValue("EstateID", estate.getRawValue("EstateID"));
                requestData.putValue("OperType", "1");
                requestData.putValue("ReturnReason", "");
                return App.sessionManager.checkEstateInfo(requestData.toJsonString(), App.buildUserParams());
            }

            public void onAuditResult(Result result) {
                if (result.isSuccess()) {
                    DialogUtils.showToast(context, result.getMessage());
                    setCanCacheStatus("1");
                    setTitleRightBtn("刷新");
                    back();
                } else {
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... xmlBuilders) {
                return requestAudit(xmlBuilders);
            }

            @Override
            public void onPostExecute(Result o) {
                onAuditResult(o);
            }
        };
        auditTask.setProgressDialog("正在审核中...");
        auditTask.execute(new XmlBuilder[0]);
    }

    private void goBack() {

        back();
    }

    private void initWebView() {
        setTitle(pageTitle);
        setTitleLeftBtn("返回");

        if (TextUtils.isEmpty(canOperType)) {
            setTitleRightBtn("刷新");
        } else
            setTitleRightBtn("操作");

        webView = (MyWebView) findViewById(R.id.mywebview);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Returning true keeps every navigation in this view: the toback scheme closes the page
        // and any other URL is loaded here.
        webView.setWebViewClient(new MyWebView.MyWebViewClient(webView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("toback://")) {
                    goBack();
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        // The alert is confirmed at once so the page script continues, and the message is then
        // shown in a native dialog; returning true suppresses the WebView's own alert.
        webView.setWebChromeClient(new MyWebView.MyWebChromeClient(webView) {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //先确认结果，再以对话框显示消息

                result.confirm();
                DialogUtils.showAlert(context, message, null);

                return true;
            }

            // The page's own title replaces the one set in initWebView once it arrives.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
            }
        });
        webView.setCanMove(false);
        webView.setShowProgress(true);
    }

    @Override
    public void onActivityCreated(int status, Bundle savedInstance) {
        // _Data must be present, because its Url and CanOperType are read without a null check.
        super.onActivityCreated(status, savedInstance);
        pageData = bundle.getBackup().getChild("_Data");
        url = pageData.getRawValue("Url");
        canOperType = pageData.getRawValue("CanOperType");
        if (ifCreateView()) {
            initWebView();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                goBack();
                break;
            case R.id.titlebar_btn_other: {
                if (TextUtils.isEmpty(canOperType))
                    loadPageUrl();
                else {
                    Log.i("OperMenu", "WOWOWOWWOWOWOWOWWOWOWWOWOW");
                    String canOperType = pageData.getRawValue("CanOperType");

                    List<ActionItem> thisList = new ArrayList<>();
                    thisList.add(ActionItem.createItem(context, 36, 1));
                    // Matching needs the commas on both sides, so a value such as
                    // ",EstateAudit,EstateReturn," enables both items, while a value without a
                    // leading comma matches neither.
                    if (canOperType.indexOf(",EstateAudit,") >= 0) {
                        thisList.add(ActionItem.createItem(context, 25, 2));
                    }
                    if (canOperType.indexOf(",EstateReturn,") >= 0) {
                        thisList.add(ActionItem.createItem(context, 32, 3));
                    }
                    showPullUpMenu(pageData, thisList, new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int index) {
                            // Menu indexes follow the createItem calls: 1 reloads, 2 asks for
                            // confirmation before the audit, and 3 opens the estate return page
                            // with type 2.
                            if (index == 1) {
                                loadPageUrl();
                            } else if (index == 2) {
                                DialogUtils.showConfirm(context, "是否确认审核？", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startAudit(pageData);
                                    }
                                }, null);
                            } else if (index == 3) {
                                toDetailFragment(EstateReturnFragment.class, pageData, "2");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstance) {
        return inflater.inflate(R.layout.my_web_view, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads the page every time the enter animation ends.
        loadPageUrl();

    }
}
