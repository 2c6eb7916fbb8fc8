/*
 * Shows a web page in a WebView under a title bar, and loads the URL only after the enter
 * animation ends. The page's own title replaces any title passed in, and a share button is added
 * when a data record came with the URL. Links are intercepted: two custom schemes open the
 * embedded address in a new instance of this screen, a phone scheme dials its number, and any
 * other URL loads in place.
 */
package com.cyrotor.other.centahouse.fragment.notmix;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.MyWebView;
import com.cyrotor.cces.view.MyWebView.MyWebChromeClient;
import com.cyrotor.cces.view.MyWebView.MyWebViewClient;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.alvafen.util.CommonUtils;

public class CH_ShowUrlFragment extends BaseFragment
{
    private MyWebView myWebView;
    private View titleView;
    /**
     * Read back in onActivityCreated from the node built by newInstance; dataRecord is also the
     * share payload.
     */
    private DataNode relationData, dataRecord;
    private String titleStr, urlStr;

    private String getUrl()
    {
        return urlStr;
    }

    /**
     * Packs the URL under _Url and the optional record under _Data; with no _Title, the title bar
     * relies on the page's own title.
     */
    public static DataHolder newInstance(BaseFragment from, String url, DataNode data)
    {
        DataHolder data2 = new DataHolder();
        DataNode node = new DataNode();
        node.putValue("_Url", url);
        node.putChild("_Data", data);
        setRelationData(from.getMyData(), data2, node);
        return data2;
    }

    /**
     * Same as the public overload, but also stores a starting title under _Title.
     */
    private static DataHolder newInstance(BaseFragment from, String title, String url, DataNode data)
    {
        DataHolder data2 = new DataHolder();
        DataNode node = new DataNode();
        node.putValue("_Url", url);
        node.putValue("_Title", title);
        node.putChild("_Data", data);
        setRelationData(from.getMyData(), data2, node);
        return data2;
    }

    private void setTitle(String title)
    {
        ((TextView) titleView.findViewById(R.id.titlebar_title)).setText(title);
    }

    public void initViews()
    {
        if(titleView == null)
        {
            titleView = addTitlebar(0, titleStr, true);

            // The share button appears only when a record came with the URL, since that record is
            // what gets shared. The msglist and commonurl routes pass null, so their pages get no
            // button.
            if(dataRecord != null)
            {
                RelativeLayout layout = (RelativeLayout) titleView;
                LayoutParams params;
                ImageView rightButton;
                final int w = ScreenUtils.getDimensionSize(R.dimen.dp_48);

                params = new LayoutParams(w, w);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                rightButton = new ImageView(context);
                rightButton.setPadding(0, 0, 0, 0);
                rightButton.setImageResource(R.drawable.ch__btn_share);

                layout.addView(rightButton, params);
                rightButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        ShareUtils.share(getMyBaseAct(), dataRecord);
                    }
                });
            }
        }

        if(myWebView == null)
        {
            myWebView = new MyWebView(context);
            // LOAD_NO_CACHE makes every load go to the network instead of the cache.
            myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            myWebView.setShowProgress(true);
            myWebView.setCanMove(false);
            myWebView.setWebViewClient(new MyWebViewClient(myWebView) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Every branch returns true, so the WebView never follows a link by itself;
                    // plain URLs are loaded into this same view explicitly.
                    if(url != null)
                    {
                        if(url.startsWith("msglist://"))
                        {
                            String tmp = url.substring("msglist://".length());

                            if(tmp == null)
                            {
                                tmp = "";
                            }

                            if(tmp.startsWith("http//") || tmp.startsWith("https//"))
                            {
                                tmp = tmp.replace("//", "://");
                            }

                            DataHolder holder = newInstance(getFragment(), tmp, null);
                            to(CH_ShowUrlFragment.class, holder);
                            return true;
                        }
                        else if(url.startsWith("commonurl://"))
                        {
                            String tmp = url.substring("commonurl://".length());

                            if(tmp == null)
                            {
                                tmp = "";
                            }

                            if(tmp.startsWith("http//") || tmp.startsWith("https//"))
                            {
                                tmp = tmp.replace("//", "://");
                            }

                            DataHolder holder = newInstance(getFragment(), tmp, null);
                            to(CH_ShowUrlFragment.class, holder);
                            return true;
                        }
                        else if(url.startsWith("callnumber://"))
                        {
                            // The rest of the URL is passed on as the number; an empty number is
                            // consumed without dialing.
                            String tmp = url.substring("callnumber://".length());

                            if(!CommonUtils.isEmptyString(tmp))
                            {
                                IntentUtils.callPhone(context, tmp);
                            }

                            return true;
                        }
                    }

                    view.loadUrl(url);
                    return true;
                }
            });
            myWebView.setWebChromeClient(new MyWebChromeClient(myWebView) {
                @Override
                public void onReceivedTitle(WebView view, String title)
                {
                    super.onReceivedTitle(view, title);
                    // The page title overwrites the title bar text, including a title passed
                    // through newInstance.
                    setTitle(title);
                }
            });
            layoutRoot.addView(myWebView, ScreenUtils.createMatchParentLayoutParams());
        }
    }

    @Override
    public void onActivityCreated(int layoutID, Bundle savedInstanceState)
    {
        super.onActivityCreated(layoutID, savedInstanceState);
        relationData = getRelationData(bundle.getBackup());
        dataRecord = relationData.getChild("_Data");
        titleStr = relationData.getRawValue("_Title");
        urlStr = relationData.getRawValue("_Url");

        if(ifCreateView())
        {
            initViews();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.titlebar_back:
            exit();
            break;

        default:
            break;
        }
    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();

        // Loading waits for the enter animation and runs only when the view was created, because
        // myWebView is made in initViews under the same check.
        if(ifCreateView())
        {
            myWebView.loadUrl(getUrl());
        }
    }
}
