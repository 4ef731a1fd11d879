package com.evvania.android.fragment;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvania.android.R;

/**
 * Web view of BrowserActivity: it opens the URI the activity was started with and keeps the links
 * followed from it inside the app.
 */
public class BrowserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_browser, container, false);

        WebView webView = (WebView) ret.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        Uri uri = getActivity().getIntent().getData();
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
        return ret;
    }
}
