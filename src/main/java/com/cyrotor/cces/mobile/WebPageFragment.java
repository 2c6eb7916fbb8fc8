/*
 * Shows one web page in a WebView created in code. The URL travels in the arguments from the
 * one-argument constructor and is loaded once the activity is created.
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

    public WebPageFragment()
    {
    }

    public WebPageFragment(String url)
    {
        Bundle args = new Bundle();
        args.putString("url", url);
        setArguments(args);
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
        loadUrl();
    }

    private void loadUrl()
    {
        // The arguments must carry "url"; with the empty constructor and no setArguments call,
        // getArguments() is null.
        url = getArguments().getString("url");
        webView.loadUrl(url);
    }

}
