/*
 * Builds a web view with JavaScript enabled and loads the data URI from the hosting activity's
 * intent. Its client lets http and https links load in place. Any other scheme is sent out as an
 * ACTION_VIEW intent, and the activity is then finished.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvania.android.R;

/**
 * Web view of BrowserActivity: it opens the URI the activity was started with and keeps the web
 * links followed from it inside the app; other addresses are handed to the app.
 */
public class BrowserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_browser, container, false);

        WebView webView = (WebView) ret.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An address a web view can't load, like the app's own evvania:// links, goes to the app.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Returning false lets the web view load the page itself.
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // The browser screen is closed once the address is handed off; returning true
                // keeps the web view from trying to load it.
                getActivity().finish();
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        Uri uri = getActivity().getIntent().getData();
        // Without a data URI, nothing is loaded and the web view stays blank.
        if (uri != null) {
            webView.loadUrl(uri.toString());
        }
        return ret;
    }
}
