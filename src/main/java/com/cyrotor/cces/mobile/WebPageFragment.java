/*
 * Shows the page at the URL given to the constructor in a WebView that it creates in onCreateView
 * and loads once in onActivityCreated.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrotor.cces.base.BaseFragment;

public class WebPageFragment extends BaseFragment
{

    private String url;
    private WebView webView;

    public WebPageFragment(String url)
    {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        webView = new WebView(getActivity());
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists, after onCreateView has created the WebView.
        loadUrl();
    }

    private void loadUrl()
    {
        webView.loadUrl(url);
    }

}
