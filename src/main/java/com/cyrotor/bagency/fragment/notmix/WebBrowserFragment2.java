/*
 * Hosts a web page or an HTML snippet inside a fragment and links page script to native features.
 * onActivityCreated reads the DataNode passed under "_Data" and builds the title bar and a
 * MyWebView. That view's client keeps same-host links inside the view and hands other hosts to an
 * outside activity. onEnterAnimationEnd then loads the content through refreshMyself. Page script
 * calls MyFunction, registered as "BAgency", which posts its work to the main thread and answers
 * through callback by evaluating a script call in the same view. Back, OK and the left title
 * button first step back through web history and only then leave the fragment.
 */
package com.cyrotor.bagency.fragment.notmix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyrotor.bagency.api.ApiClient;
import com.cyrotor.bagency.api.JsonParser;
import com.cyrotor.bagency.api.LocationUtils;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.PhotoShowAct;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserFragment2 extends BaseFragment {

    private DataNode otherRecord;
    /**
     * Close text in the title bar; onReceivedTitle shows it only while the web view has history to
     * go back to.
     */
    private TextView titleBarBackText;
    private MyWebView myWebView;
    /**
     * Bridge object registered as the script interface "BAgency"; it holds this fragment and the
     * web view.
     */
    private MyFunction myFunction;

    private DataNode dataRecord; // 用户主动传入参数

    /**
     * Arguments for loading a URL: "UrlContent" is loaded and is also the base host for every
     * isSameHost check. content may be null, as webNavigate passes it.
     */
    public static DataNode newDataRecord(String title, String urlContent, DataNode content) {
        DataNode data = new DataNode();
        data.putValue("Title", title);
        data.putValue("UrlContent", urlContent);
        data.putChild("content", content);
        return data;
    }

    /**
     * Arguments for showing raw HTML. The "_Data" key is what sends refreshMyself to the HTML
     * branch, so a record holding both keys shows the HTML.
     */
    public static DataNode newDataRecordForHtml(String title, String htmlData, DataNode content) {
        DataNode data = new DataNode();
        data.putValue("Title", title);
        data.putValue("_Data", htmlData);
        data.putChild("content", content);
        return data;
    }

    /**
     * The record goes under "_Data", the same key onActivityCreated reads back, so any record
     * built by the two methods above fits here.
     */
    public static ReferralDetailFragment.FragmentArgs newInstance(BaseFragment fragment, int requestCode,
            DataNode dataRecord) {
        HashMap<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("_Data", dataRecord);
        return newInstanceData(fragment, requestCode, arguments);
    }

    /**
     * Loads the original content from the arguments, not the page currently shown; used by the
     * refresh button and after the enter animation.
     */
    private void refreshMyself() {
        if (dataRecord.containsKey("_Data")) {
            // The text is wrapped as a heading, so "Hi" becomes "<br><h1>Hi</h1>".
            String htmlData = "<br>" + "<h1>" + dataRecord.getRawValue("_Data") + "</h1>";
            myWebView.loadHtml(htmlData);
        } else {
            String urlContent = dataRecord.getValueOrEmpty("UrlContent");
            myWebView.setWebDescByUrl(urlContent);
            Map<String, String> header = new HashMap<String, String>();
            // Every URL load carries the common API parameters as a JSON string in the "vObjAuth"
            // request header.
            header.put("vObjAuth", ApiClient.buildCommonParams(context).toJsonString());
            myWebView.loadUrlWithHeaders(urlContent, header);
        }
    }

    /**
     * Runs the named script function with the node as its JSON argument, e.g. "onLoc" with a
     * location node runs onLoc({"latitude":..,"longitude":..}); the name is inserted as is.
     */
    public void callback(String callback, DataNode param) {
        // 回调
        myWebView.evaluateJs(callback + "(" + param.toJsonString() + ")");
    }

    /**
     * Builds fn('result',{...}); result is placed between single quotes as is, so it must not
     * contain a single quote for the script to parse.
     */
    public void callback(String callback, String result, DataNode param) {
        // 回调
        myWebView.evaluateJs(new StringBuilder().append(callback).append("('").append(result).append("',")
                .append(param.toJsonString()).append(")").toString());
    }

    @Override
    public boolean canBack() {
        // Returning false keeps the fragment open after a step back in web history; the base class
        // decides only once there is no history left.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return super.canBack();
    }

    @Override
    public boolean isOK() {
        // Same rule as canBack, applied to the OK action.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return super.isOK();
    }

    private boolean canGoBack() {
        return myWebView.canGoBack();
    }

    private void goBack() {
        myWebView.goBack();
    }


    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> arguments) {
        super.onActivityCreated(requestCode, arguments);
        // Needs the map built by newInstance; without a "_Data" entry the next line fails on null.
        dataRecord = (DataNode) arguments.get("_Data");

        otherRecord = dataRecord.getChild("content"); // 其他fragment在这里传参数

        // myWebView and titleBarBackText exist only when this holds, and onEnterAnimationEnd
        // checks the same condition before loading.
        if (ifCreateView()) {
            // 设置标题
            setTitle(dataRecord.getRawValue("Title"));
            // 设置按钮
            setTitleLeftBtn(R.drawable.btn_back);
            setTitleRightBtn("刷新");

            // 关闭文字按钮
            titleBarBackText = (TextView) findViewById(R.id.titlebar_back_text2);
            titleBarBackText.setText("关闭");
            // Starts hidden; onReceivedTitle shows it once the view can go back.
            titleBarBackText.setVisibility(View.GONE);
            titleBarBackText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves the fragment at once and skips the web history that the left button
                    // walks back through.
                    back();
                }
            });

            // webView定制化
            myWebView = new MyWebView(context);
            // The bridge is attached before any page loads, so scripts on the first page already
            // see BAgency.
            myWebView.getWebView().addJavascriptInterface(myFunction = new MyFunction(this, myWebView), "BAgency");

            myWebView.setWebViewClient(new MyWebView.PageWebViewClient(myWebView) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 优先检查特殊协议
                    if (WebBrowserFragment.handleProtocol(getFragment(), url)) {
                        return true;
                    }
                    // Compared with the URL from the arguments, not the current page. A URL
                    // without a host, such as tel:123, never matches and goes to an outside
                    // activity.
                    if (isSameHost(url, dataRecord.getValueOrEmpty("UrlContent"))) {
                        view.loadUrl(url); // 同站点在webview跳转
                    } else {
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            // No app handles the URL, so the tap is dropped and the page stays
                            // where it is.
                            e.printStackTrace();
                        }
                    }

                    // True in every case, because the same-host load was done by hand above.
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

            });
            myWebView.setWebChromeClient(new MyWebView.ProgressChromeClient(myWebView) {

                @Override
                public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                    // The script alert is confirmed at once, so page script goes on without
                    // waiting; the message appears in a native dialog over this fragment instead.
                    result.confirm();
                    UiUtils.showAlertDialog(WebBrowserFragment2.this.context, message, null); // 提示要在当前fragment的界面
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // Runs for each new page, so the title bar and the close text follow
                    // navigation.
                    super.onReceivedTitle(view, title);
                    // titleBar 显示 title
                    setTitle(title);

                    // 关闭按钮
                    if (myWebView.canGoBack()) {
                        titleBarBackText.setVisibility(View.VISIBLE);
                    } else {
                        titleBarBackText.setVisibility(View.GONE);
                    }
                }
            });

            myWebView.setCanMove(true); // 能拖动
            myWebView.setShowProgress(true); // 显示进度条

            addViewToRoot(myWebView, ScreenUtil.LayoutParamsHelper.linearMatchFill());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_browser, null);
    }


    @Override
    protected void titleLeftOnClick() {
        // Walks back through web history first, as canBack does, before the base handling.
        if (canGoBack()) {
            goBack();
        } else {
            super.titleLeftOnClick();
        }
    }

    @Override
    protected void titleRightOnClick() {
        refreshMyself();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading waits until the enter animation has finished.
        if (ifCreateView()) {
            refreshMyself();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The WebView calls these methods on its own background thread, so UI work is posted to
     * handler.
     */
    public static class MyFunction {
        WebBrowserFragment2 fragment;
        String mParam;
        Context mContext;
        MyWebView myWebView;
        Handler handler;

        public MyFunction(final WebBrowserFragment2 fragment, MyWebView myWebView) {
            this.fragment = fragment;
            this.mContext = fragment.context;
            this.myWebView = myWebView;
            handler = new Handler(); // 构造时在主线程
        }

        @JavascriptInterface
        public void getMyLocation(String param) {
            // The argument must parse into a record with "CallBack", the script function to
            // answer. A parse failure gives null and the call gets no reply.
            final DataNode record = fragment.toRecords(param);
            if (record != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DataNode location = new DataNode();
                        // Coordinates are read on the main thread when the posted task runs, not
                        // at call time.
                        location.putValue("latitude", LocationUtils.getLatitude(mContext));
                        location.putValue("longitude", LocationUtils.getLongitude(mContext));
                        fragment.callback(record.getRawValue("CallBack"), location);
                    }
                });
            }
        }

        @JavascriptInterface
        public void browseImages(String param) {
            // -1 marks failure: bad JSON, a missing "images" or a missing "index" all skip the
            // viewer. Example: {"images":["a.jpg","b.jpg"],"index":1} opens the viewer at the
            // second image.
            int index = -1;
            String[] localImages = null;
            String[] urlImages = null;
            try {
                JSONObject jObj = new JSONObject(param);
                JSONArray jArray = jObj.getJSONArray("images");
                urlImages = new String[jArray.length()];
                localImages = new String[urlImages.length];
                for (int i = 0, size = urlImages.length; i < size; i++) {
                    urlImages[i] = jArray.getString(i);
                    // Each URL is paired by position with a local file path, and the viewer gets
                    // both arrays.
                    localImages[i] = ImageFileUtil.getImageFile(urlImages[i]).getAbsolutePath();
                }
                index = jObj.getInt("index");
            } catch (JSONException e) {
                index = -1;
                e.printStackTrace();
            }

            if (index >= 0) {
                final String[] tempImgs = localImages;
                final String[] tempUrls = urlImages;
                final int tempIndex = index;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PhotoShowAct.startImageViewer(mContext, tempImgs, tempUrls, tempIndex);
                    }
                });
            }
        }

        /**
         * This overload starts the viewer on the calling thread, without the handler; a null or
         * empty array does nothing.
         */
        @JavascriptInterface
        public void browseImages(String[] imgs, int index) {
            if (imgs != null && imgs.length > 0) {
                int size = imgs.length;
                String[] localImages = new String[size];
                for (int i = 0; i < size; i++) {
                    localImages[i] = ImageFileUtil.getImageFile(imgs[i]).getAbsolutePath();
                }
                PhotoShowAct.startImageViewer(mContext, localImages, imgs, index);
            }
        }

        @JavascriptInterface
        public void webNavigate(final String url) {
            // Another site's address opens in the browser, so the auth header goes only to this
            // page's own host.
            final boolean sameHost = isSameHost(url, fragment.dataRecord.getValueOrEmpty("UrlContent"));
            // The host is checked before posting, and the result is kept in sameHost.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!sameHost) {
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // A same-host link opens a new instance of this fragment with an empty title,
                    // which onReceivedTitle later replaces, and with no content child.
                    DataNode record = newDataRecord("", url, null);
                    ReferralDetailFragment.FragmentArgs fa = WebBrowserFragment2.newInstance(fragment, 0, record);
                    fragment.toFragment(WebBrowserFragment2.class, fa);
                }
            });
        }
    }

    static boolean isSameHost(String url, String baseUrl) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }

    /**
     * Returns null instead of throwing when the string does not parse; callers check for null.
     */
    public DataNode toRecords(String str) {
        DataNode result = null;
        try {
            result = JsonParser.parseRecord(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
