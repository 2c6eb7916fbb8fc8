/*
 * Shows a web page or a piece of HTML inside a fragment and gives the page a JavaScript bridge
 * named MOCCES for viewing images, reading the device location and opening further pages. The
 * arguments carry a DataNode under "_Data"; onActivityCreated builds the title bar and MyWebView,
 * and the first load waits for onEnterAnimationEnd, which calls refreshMyself. Links the page
 * follows pass first through handleProtocol for the msglist, commonurl and callnumber schemes,
 * then stay in this view when on the same host or go to an outside app. Bridge calls arrive off
 * the main thread, so MyFunction posts UI work through a Handler, and answers reach the page
 * through callback, which runs script in the view. Back, the left title button and isOK all step
 * back through page history before leaving the fragment.
 */
package com.cyrotor.bagency.fragment.notmix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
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
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebBrowserFragment extends BaseFragment {

    /**
     * Created in onActivityCreated only when ifCreateView is true; every method that uses it
     * assumes that happened.
     */
    private MyWebView 			myWebView;
    /**
     * The "关闭" text is shown only while the web view has history, so the user can leave in one tap
     * while back steps through pages.
     */
    private TextView 			titleBarBackText;
    private MyFunction			myFunction;
    /**
     * dataRecord comes from the "_Data" argument; it decides between HTML and URL loading and
     * gives the host for isSameHost. otherRecord is its "content" child.
     */
    private DataNode			dataRecord, otherRecord;

    /**
     * Methods marked JavascriptInterface are called from page script as MOCCES.name(...), on a
     * WebView background thread rather than the UI thread.
     */
    public static class MyFunction
    {
        String				mParam;
        WebBrowserFragment 	fragment;
        Context 			mContext;
        MyWebView			myWebView;
        Handler				handler;

        public MyFunction(WebBrowserFragment     fragment,
                          MyWebView              myWebView)
        {
            this.fragment = fragment;
            this.mContext = fragment.context;
            this.myWebView = myWebView;
            // A Handler built with no Looper binds to the constructing thread, the one running
            // onActivityCreated, so posted runnables run there.
            handler = new Handler();
        }

        /**
         * 查看图片
         *
         * <code language="javascript">
         * {
         *     "images": [						// 所有图片
         *         "images1",
         *         "images2"
         *     ],
         *     "index": 0						// 需要查看的图片索引
         * }
         * </code>
         *
         * @param images			json格式的图片数据
         */
        @JavascriptInterface
        public void browseImages(String images)
        {
            String[]			localPaths = null,
                                relativePaths = null;
            // which stays -1 unless the whole JSON parses, including "index"; a JSONException
            // anywhere, such as a missing "images" or "index", leaves it -1 and nothing opens.
            int 				 			which = -1;
            try
            {
                JSONObject		root = new JSONObject(images);
                JSONArray  		array = root.getJSONArray("images");
                // Example: {"images":["a.jpg","b.jpg"],"index":1} gives two-element arrays and
                // which 1, so the viewer opens on b.jpg.
                relativePaths = new String[array.length()];
                localPaths = new String[relativePaths.length];
                for (int i = 0, c = relativePaths.length; i < c; i++)
                {
                    relativePaths[i] = array.getString(i);
                    // Each relative path maps to an absolute local file path; both arrays keep the
                    // same order for the viewer.
                    localPaths[i] = ImageFileUtil.getLocalFile(relativePaths[i]).getAbsolutePath();
                }
                which = root.getInt("index");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            if (which >= 0)
            {
                // Copied into finals for the Runnable, which runs later on the handler's thread.
                final String[]      fLocalPaths = localPaths,
                        fRelativePaths = relativePaths;
                final int           fWhich = which;
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        PhotoShowAct.startImageViewer(mContext, fLocalPaths, fRelativePaths, fWhich);
                    }
                });
            }
        }

        /**
         * 查看图片
         */
        @JavascriptInterface
        public void browseImages(String[] relativePaths, int which)
        {
            // Null or empty arrays are ignored; this overload starts the viewer on the calling
            // thread, not through handler.
            if (relativePaths != null && relativePaths.length > 0)
            {
                String[]			localPaths = new String[relativePaths.length];
                for (int i = 0, c = relativePaths.length; i < c; i++)
                {
                    localPaths[i] = ImageFileUtil.getLocalFile(relativePaths[i]).getAbsolutePath();
                }
                PhotoShowAct.startImageViewer(mContext, localPaths, relativePaths, which);
            }
        }

        /**获取当前位置，参数中 CallBack 为回调的js方法名
         * */
        @JavascriptInterface
        public void getMyLocation(String  			param) {
            // toRecords returns null on any parse failure; then the call is dropped and the page
            // gets no answer.
            final DataNode 			paramData = fragment.toRecords(param);
            if (paramData == null)
            {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Example: a param of {"CallBack":"onLoc"} ends by evaluating onLoc(...) with
                    // the JSON of latitude and longitude.
                    DataNode resdata = new DataNode();
                    resdata.putValue("latitude", LocationUtils.getLatitude(mContext));
                    resdata.putValue("longitude", LocationUtils.getLongitude(mContext));
                    fragment.callback(paramData.getRawValue("CallBack"), resdata);
                }
            });
        }

        /**加载网址*/
        @JavascriptInterface
        public void webNavigate(String  			param) {
            final String 			params = param;
            // Another site's address opens in the browser, so the auth header that
            // WebBrowserFragment2 sends goes only to this page's own host.
            final boolean 			otherHost = params != null && !fragment.isSameHost(params);
            // The host test runs before posting; a null param does not count as another host and
            // goes on to WebBrowserFragment2 with a null address.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (otherHost)
                    {
                        try
                        {
                            // If no app handles the address, the exception is only logged and
                            // nothing opens.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        return;
                    }
                    // Same-host addresses open in a new WebBrowserFragment2 with an empty title
                    // and response code 0, not in this view.
                    DataNode 				urlContent = WebBrowserFragment2.newDataRecord("", params, null);
                    ReferralDetailFragment.FragmentArgs  args = WebBrowserFragment2.newInstance(fragment, 0, urlContent);
                    fragment.toFragment(WebBrowserFragment2.class, args);
                }
            });
        }

    }

    /**
     * Builds the record this fragment reads: "Title" for the title bar, "UrlContent" for the
     * address and the "content" child as otherRecord.
     */
    public static DataNode newDataRecord(String title, String url, DataNode content)
    {
        DataNode			dataRecord = new DataNode();
        dataRecord.putValue("Title", title);
        dataRecord.putValue("UrlContent", url);
        dataRecord.putChild("content",content);
        return dataRecord;
    }
    /**
     * The markup goes under "_Data"; refreshMyself checks that key, so a record from here loads
     * HTML and never reads "UrlContent".
     */
    public static DataNode newDataRecordForHtml(String title, String htmlCode, DataNode content)
    {
        DataNode			dataRecord = new DataNode();
        dataRecord.putValue("Title", title);
        dataRecord.putValue("_Data", htmlCode);
        dataRecord.putChild("content",content);
        return dataRecord;
    }
    /**
     * The record goes under the args key "_Data", the key onActivityCreated reads; response is
     * passed on to newInstanceData unchanged.
     */
    public static ReferralDetailFragment.FragmentArgs newInstance(BaseFragment fragment, int response, DataNode dataRecord)
    {
        HashMap<String,Object> 		args = new HashMap<String,Object>();
        args.put("_Data", dataRecord);
        return newInstanceData(fragment, response, args);
    }
    @Override
    public boolean canBack()
    {
        // While the page has history, back goes one page back and returns false instead of the
        // base result; only with no history does the base class decide.
        if (canGoBack())
        {
            goBack();
            return false;
        }
        return super.canBack();
    }

    @Override
    public boolean isOK()
    {
        // Same history-first rule as canBack.
        if (canGoBack())
        {
            goBack();
            return false;
        }
        return super.isOK();
    }
    private void goBack()
    {
        myWebView.goBack();
    }
    private boolean canGoBack()
    {
        return myWebView.canGoBack();
    }
    private boolean isSameHost(String url)
    {
        // Compares against the address this fragment was opened with, not the page currently
        // shown.
        return WebBrowserFragment2.isSameHost(url, dataRecord.getValueOrEmpty("UrlContent"));
    }
    private void setBtnClose()
    {
        // Called at each page start and finish, so the close text follows the history state.
        if (myWebView.canGoBack())
        {
            titleBarBackText.setVisibility(View.VISIBLE);
        }else{
            titleBarBackText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(int action, HashMap<String, Object> args)
    {
        super.onActivityCreated(action, args);
        // args must hold a DataNode under "_Data"; it is read before ifCreateView, so a missing
        // one fails here even when no view is made.
        dataRecord = (DataNode) args.get("_Data");
        otherRecord=dataRecord.getChild("content");
        if (ifCreateView())
        {
            setTitle(dataRecord.getRawValue("Title"));
            setTitleLeftBtn(R.drawable.btn_back);
            setTitleRightBtn("刷新");
            // This second title-bar text becomes a close button that calls back() directly,
            // skipping the history step of titleLeftOnClick.
            titleBarBackText = (TextView) findViewById(R.id.titlebar_back_text2);
            titleBarBackText.setText("关闭");
            titleBarBackText.setVisibility(View.GONE);
            titleBarBackText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    back();
                }
            });
            myWebView = new MyWebView(context);
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The bridge is registered before any page loads, since loading starts only at
            // onEnterAnimationEnd.
            myWebView.getWebView().addJavascriptInterface(myFunction = new MyFunction(this, myWebView), "MOCCES");
            myWebView.setWebViewClient(new MyWebView.PageWebViewClient(myWebView) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    setBtnClose();
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    setBtnClose();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Always returning true means the WebView never follows a link by itself:
                    // custom schemes go to handleProtocol, same-host pages load here by loadUrl,
                    // and others open through ACTION_VIEW with NEW_TASK; with no matching app the
                    // error is only logged.
                    if (!handleProtocol(getFragment(), url))
                    {
                        if (isSameHost(url))
                        {
                            view.loadUrl(url);
                        }
                        else
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                }
            });
            myWebView.setWebChromeClient(new MyWebView.ProgressChromeClient(myWebView) {
                @Override
                public boolean onJsAlert(WebView view, String url, String message,
                                         JsResult result) {
                    // Confirming at once lets the page's script go on; the message is then shown
                    // in a native dialog.
                    result.confirm();
                    UiUtils.showAlertDialog(context, message, null);
                    return true;

                }

                @Override
                public void onReceivedTitle(WebView view, String title)
                {
                    super.onReceivedTitle(view, title);
                    // The page's own title replaces the record's "Title" once received.
                    setTitle(title);
                }
            });
            myWebView.setCanMove(true);
            myWebView.setShowProgress(true);
            addViewToRoot(myWebView, ScreenUtil.LayoutParamsHelper.linearMatchFill());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.web_browser, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first load waits until the enter animation ends; nothing loads when no view was
        // created.
        if (ifCreateView())
        {
            refreshMyself();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshMyself()
    {
        if (dataRecord.containsKey("_Data"))
        {
            // Example: a "_Data" of Done loads "<br><h1>Done</h1>".
            final String htmlData = "<br><h1>" + dataRecord.getRawValue("_Data") + "</h1>";
            myWebView.loadHtml(htmlData);
        }
        else
        {
            final String url = dataRecord.getRawValue("UrlContent");
            myWebView.setWebDescByUrl(url);
            Map<String,String>  				headers = new HashMap<>();
            // The vObjAuth header is rebuilt on every refresh as the JSON text of
            // ApiClient.buildCommonParams.
            headers.put("vObjAuth", ApiClient.buildCommonParams(context).toJsonString());
            myWebView.loadUrlWithHeaders(url, headers);
        }
    }

    @Override
    protected void titleRightOnClick()
    {
        // Refresh reloads the record's starting content, not the page now shown, so after
        // same-host links it returns to the first page.
        refreshMyself();
    }

    @Override
    protected void titleLeftOnClick()
    {
        // Steps back in page history first; only with none left does the base class handle the
        // button.
        if (canGoBack())
        {
            goBack();
        }
        else
        {
            super.titleLeftOnClick();
        }
    }

    /**
     * Any exception from JsonParser is logged and yields null, so callers must check for null.
     */
    public DataNode toRecords(String  			jsonParam) {
        DataNode  paramData = null;
        try {
            paramData = JsonParser.parseRecord(jsonParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramData;
    }

    public void callback(String  			callbackFun, final DataNode resdata)
    {

        // Example: callback("onLoc", node) evaluates onLoc(...) with the node's JSON; the name is
        // inserted as given.
        myWebView.evaluateJs(callbackFun +"(" + resdata.toJsonString() + ")");
    }
    public void callback(String  			callbackFun, String result ,final DataNode resdata)
    {

        // result goes inside single quotes: callback("done", "ok", node) evaluates done('ok',...)
        // with the node's JSON.
        myWebView.evaluateJs(callbackFun +"('"+result+"'," + resdata.toJsonString() + ")");
    }

    /**
     * Returns true when the address was consumed here; null and other schemes return false so the
     * caller handles them.
     */
    public static boolean handleProtocol(BaseFragment dataFragment, String data)
    {
        if (data == null)
        {
            return false;
        }
        else if (data.startsWith("msglist://"))
        {
            String 						content = data.substring("msglist://".length());
            if (content == null)
            {
                content = "";
            }
            else if (content.startsWith("http//") || content.startsWith("https//"))
            {
                content = content.replace("//", "://");
            }
            DataNode 					urlContent = WebBrowserFragment2.newDataRecord("", content, null);
            ReferralDetailFragment.FragmentArgs  args = WebBrowserFragment2.newInstance(dataFragment, 1001, urlContent);
            dataFragment.toFragment(WebBrowserFragment2.class, args);
            return true;
        }
        else if (data.startsWith("commonurl://"))
        {
            String 						content = data.substring("commonurl://".length());
            if (content == null)
            {
                content = "";
            }
            else if (content.startsWith("http//") || content.startsWith("https//"))
            {
                content = content.replace("//", "://");
            }
            DataNode 					urlContent = WebBrowserFragment2.newDataRecord("", content, null);
            ReferralDetailFragment.FragmentArgs  args = WebBrowserFragment2.newInstance(dataFragment, 1001, urlContent);
            dataFragment.toFragment(WebBrowserFragment2.class, args);
            return true;
        }
        else if (data.startsWith("callnumber://"))
        {
            String 						content = data.substring("callnumber://".length());
            // An empty number is skipped, yet true is still returned so the link is not loaded.
            if (!CommonUtils.isEmptyString(content))
            {
                ActivityStarter.dial(dataFragment.context, content);
            }
            return true;
        }
        else
        {
            return false;
        }
    }
}
